// Stand-in for the renamed library's base exception that carries where in the input it arose.
package core;

public class BaseError extends RuntimeException {
  private final String location;

  public BaseError(String message) {
    this(message, null, null);
  }

  // No (String, Throwable) form: a call passing null as the second argument must resolve to this one.
  public BaseError(String message, String location) {
    this(message, location, null);
  }

  public BaseError(String message, String location, Throwable cause) {
    super(message, cause);
    this.location = location;
  }

  /** The location given, or null. */
  public String getLocation() {
    return location;
  }
}
