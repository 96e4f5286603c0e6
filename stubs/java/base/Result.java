// Stand-in for the renamed language runtime's result box: a value travels as itself, a failure as Result.Failure.
package base;

public final class Result {
  public static final Companion Companion = new Companion();

  private Result() {
  }

  public static Object of(Object value) {
    return value;
  }

  public static final class Companion {
    private Companion() {
    }
  }

  /** What ResultFactory.createFailure makes: a result that holds an exception. */
  public static final class Failure {
    public final Throwable exception;

    Failure(Throwable exception) {
      this.exception = exception;
    }
  }
}
