// Stand-in for the renamed language runtime's continuation interface.
package continuations;

public interface Continuation {
  CoroutineContext getContext();

  /** Takes a value, or a failure from base.ResultFactory.createFailure. */
  void resumeWith(Object result);
}
