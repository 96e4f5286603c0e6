package errors;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

public abstract class ErrorWithContext extends JsonProcessingException {
  protected transient JsonGenerator generator;

  /**
   * Always passes a null location; the generator travels only in the transient field.
   */
  protected ErrorWithContext(String message, JsonGenerator generator) {
    super(message, (JsonLocation) null);
    this.generator = generator;
  }
}
