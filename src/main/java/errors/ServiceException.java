package errors;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * The input token type and target class are kept alongside the source and message given to
 * BaseException.
 */
public class ServiceException extends BaseException {
  protected final JsonToken inputType;
  protected final Class targetClass;

  public ServiceException(JsonParser source, String message, final JsonToken inputType, Class targetClass) {
    super(source, message);
    this.inputType = inputType;
    this.targetClass = targetClass;
  }
}
