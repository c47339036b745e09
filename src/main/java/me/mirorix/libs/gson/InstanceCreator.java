package me.mirorix.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface for creating instances of a type.
 */
public interface InstanceCreator<T> {
  /**
   * Returns an instance to populate for the given type during deserialization.
   */
  public T createInstance(Type type);
}
