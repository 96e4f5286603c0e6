package errors;

import core.BaseError;
import core.ErrorMetadata;

public abstract class ErrorWithContext extends BaseError {
  protected transient ErrorMetadata errorMetadata;

  /**
   * Always passes a null location; context travels only in the transient metadata.
   */
  protected ErrorWithContext(String message, ErrorMetadata errorMetadata) {
    super(message, null);
    this.errorMetadata = errorMetadata;
  }
}
