package me.mirorix.libs.gson.internal;

/**
 * Build information of the bundled Gson library.
 */
public final class GsonBuildConfig {

  /**
   * Version string of the bundled library, kept as a constant.
   */
  public static final String VERSION = "2.10.1";

  private GsonBuildConfig() {
  }
}
