package me.mirorix.libs.gson.internal;

import java.io.IOException;

import me.mirorix.libs.gson.stream.JsonReader;

/**
 * Gives internal code access to {@link JsonReader} operations that aren't part of the public API.
 */
public abstract class JsonReaderInternalAccess {

  /**
   * The installed implementation.
   */
  public static JsonReaderInternalAccess INSTANCE;

  /**
   * Changes the type of the stream's next token to be a name.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
