/*
 * Base JSON processing exception that records the parser's current location, or no location for a
 * null parser. The parser itself is kept in a transient field, which is excluded from
 * serialization.
 */
package errors;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;

public abstract class BaseException extends JsonProcessingException {
  protected transient JsonParser source;
  protected BaseException(JsonParser source, String message) {
    super(message, source == null ? null : source.getCurrentLocation());
    this.source = source;
  }

  @Override
  public String getMessage()
  {
    return super.getMessage();
  }

  protected BaseException(JsonParser source, String message, Throwable throwable) {
    super(message, source == null ? null : source.getCurrentLocation(), throwable);
    this.source = source;
  }
}
