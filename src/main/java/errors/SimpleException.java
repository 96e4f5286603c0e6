package errors;

import core.BaseError;

/**
 * Carries only a message, with no source location.
 */
public class SimpleException extends BaseError {
  public SimpleException(String message) {
    super(message);
  }
}
