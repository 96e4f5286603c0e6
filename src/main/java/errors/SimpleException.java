/*
 * A JSON processing exception built from a message alone.
 */
package errors;

import com.fasterxml.jackson.core.JsonProcessingException;

public class SimpleException extends JsonProcessingException {
  public SimpleException(String message) {
    super(message);
  }
}
