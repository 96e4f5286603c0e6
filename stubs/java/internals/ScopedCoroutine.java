// Stand-in for the renamed coroutine library's scope coroutine; it has no children, so it never waits to complete.
package internals;

import continuations.Continuation;

public class ScopedCoroutine {
  public final Continuation continuation;
  private boolean completed;

  public ScopedCoroutine(Continuation continuation) {
    this.continuation = continuation;
  }

  /** Completes with the given state (a value or a jobs.Failure) and returns it; a second call throws. */
  public synchronized Object completeOnce(Object proposedUpdate) {
    if (completed) {
      throw new IllegalStateException("Already completed");
    }
    completed = true;
    return proposedUpdate;
  }
}
