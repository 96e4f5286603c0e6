// Stand-in for the renamed coroutine library's cancellable resume; without dispatchers it resumes at once.
package internals;

import continuations.Continuation;

import functions.Block;

public final class CoroutineStarter {
  private CoroutineStarter() {
  }

  public static void resumeCancellableWith(Continuation continuation, Object result, Block onCancellation) {
    continuation.resumeWith(result);
  }

  /** Bit 2 of mask: onCancellation was omitted, so it is null. */
  public static void resumeCancellableWith$default(Continuation continuation, Object result, Block onCancellation,
      int mask, Object marker) {
    resumeCancellableWith(continuation, result, (mask & 2) != 0 ? null : onCancellation);
  }
}
