package me.mirorix.libs.gson;

import java.io.IOException;

import me.mirorix.libs.gson.stream.JsonReader;

/**
 * Defines a strategy for deserializing a JSON number.
 */
public interface ToNumberStrategy {

  /**
   * Reads a number from a given JSON reader.
   *
   * @param in the JSON reader
   * @return the number represented by the next JSON token
   * @throws IOException in case of I/O errors
   */
  public Number readNumber(JsonReader in) throws IOException;
}
