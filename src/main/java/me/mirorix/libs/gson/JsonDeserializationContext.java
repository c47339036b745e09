package me.mirorix.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 *
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object. It should never be invoked on the
   * element received as a method parameter.
   *
   * @param json element to deserialize
   * @param typeOfT type of the expected returned object
   * @param <T> the type of the desired object
   * @return an object of type typeOfT
   * @throws JsonParseException if the parse is malformed
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
