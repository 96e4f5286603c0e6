// Stand-in for the renamed language runtime's helper that makes a failed result.
package base;

public final class ResultFactory {
  private ResultFactory() {
  }

  public static Object createFailure(Throwable exception) {
    return new Result.Failure(exception);
  }
}
