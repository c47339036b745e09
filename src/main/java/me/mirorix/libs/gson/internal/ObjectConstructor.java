package me.mirorix.libs.gson.internal;

/**
 * A simple construction facility used by Gson for object creation.
 */
public interface ObjectConstructor<T> {
  /**
   * Returns a new instance.
   */
  public T construct();
}
