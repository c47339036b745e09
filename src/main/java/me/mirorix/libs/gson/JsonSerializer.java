package me.mirorix.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json. You should write a custom serializer, if you
 * are not happy with the default serialization done by Gson.
 *
 */
public interface JsonSerializer<T> {
  /**
   * Gson invokes this call-back method during serialization when it encounters a field of the
   * specified type.
   *
   * <p>In the implementation of this call-back method, you should consider invoking
   * {@link JsonSerializationContext#serialize(Object, Type)} method to create Json
   * objects for any non-trivial field of the {@code src} object. However, you should never invoke
   * it on the {@code src} object itself since that will cause an infinite loop
   * (Gson will call your call-back method again).</p>
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual genericized type of src object.
   * @return a {@link JsonElement} corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
