package errors;

import core.BaseError;
import core.ErrorSource;

public abstract class BaseException extends BaseError {
  /**
   * Transient, so a deserialized instance has a null source.
   */
  protected transient ErrorSource source;
  protected BaseException(ErrorSource source, String message) {
    // A null source gives a null location instead of throwing.
    super(message, source == null ? null : source.getCurrentLocation());
    this.source = source;
  }

  @Override
  public String getMessage()
  {
    return super.getMessage();
  }

  protected BaseException(ErrorSource source, String message, Throwable throwable) {
    super(message, source == null ? null : source.getCurrentLocation(), throwable);
    this.source = source;
  }
}
