package me.mirorix.libs.gson;

/**
 * A strategy definition that helps to specify whether a field or a class should be skipped from
 * serialization and/or deserialization. <p> Here is
 * a simple example: <pre>{@code
 *     private static class SpecificClassExclusionStrategy implements ExclusionStrategy {
 *       public boolean shouldSkipClass(Class<?> clazz) {
 *         return clazz == Foo.class;
 *       }
 *
 *       public boolean shouldSkipField(FieldAttributes field) {
 *         return false;
 *       }
 *     }
 * }</pre> <p> Now, if we use the above {@code SpecificClassExclusionStrategy}, then the {@code Foo} type
 * will not be serialized and deserialized.
 * </p>
 */
public interface ExclusionStrategy {
  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return {@code true} if the class should be ignored; otherwise {@code false}
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
