package me.mirorix.libs.gson;

import java.lang.reflect.Field;

/**
 * <p>An interface that defines a naming strategy when fields are serialized or deserialized from
 * JSON. A JSON field name may be completely different from the Java field name.</p>
 */
public interface FieldNamingStrategy {
  /**
   * Translates the field name into its JSON field name representation.
   *
   * @param f the field object that is being translated
   * @return the translated field name.
   */
  public String translateName(Field f);
}
