package me.mirorix.libs.gson.internal.bind;

import me.mirorix.libs.gson.TypeAdapter;

/**
 * Type adapter that exposes the adapter it delegates serialization to.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the adapter this one hands serialization to, so callers can look through it.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
