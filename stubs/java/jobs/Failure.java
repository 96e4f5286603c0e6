// Stand-in for the renamed coroutine library's completed-with-exception state.
package jobs;

public class Failure {
  public final Throwable cause;

  /** The handled flag, default mask and marker have no use here. */
  public Failure(Throwable cause, boolean handled, int mask, Object marker) {
    this.cause = cause;
  }
}
