package errors;

import core.ErrorCode;
import core.ErrorSource;

/**
 * The error code and target class are kept alongside the source and message given to
 * BaseException.
 */
public class ServiceException extends BaseException {
  protected final ErrorCode param;
  protected final Class targetClass;

  public ServiceException(ErrorSource source, String message, final ErrorCode param, Class targetClass) {
    super(source, message);
    this.param = param;
    this.targetClass = targetClass;
  }
}
