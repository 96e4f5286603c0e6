package coroutines;

import base.Result;
import base.ResultFactory;
import base.Unit;

import continuations.Continuation;

import intrinsics.CoroutineIntrinsics;

import functions.Block;
import functions.SuspendFunction;

import internals.CoroutineStarter;

public abstract class CoroutineHelpers {
  /**
   * Reports the failure to the continuation first, then rethrows the same throwable to the caller.
   */
  private static final void resumeWithException(Continuation continuation, Throwable t) {
    try {
      Result.Companion companion = Result.Companion;
      continuation.resumeWith(Result.of(ResultFactory.createFailure(t)));
      throw t;
    } catch (Throwable thrown) {
      // Rethrows checked throwables unchanged without declaring them.
      throw sneakyThrow(thrown);
    }
  }

  public static final void startCoroutineUnintercepted(Continuation continuation, Continuation fatalCompletion) {
    try {
      Continuation intercepted = CoroutineIntrinsics.intercepted(continuation);
      Result.Companion companion = Result.Companion;
      // Mask 2 marks the cancellation handler as omitted, so the default applies.
      CoroutineStarter.resumeCancellableWith$default(intercepted, Result.of(Unit.INSTANCE), null, 2, null);
    } catch (Throwable e) {
      // Any failure while starting is routed to fatalCompletion rather than the started
      // continuation.
      resumeWithException(fatalCompletion, e);
    }
  }

  public static final void startCancellable(SuspendFunction block, Object receiver, Continuation completion, Block onCancellation) {
    try {
      Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutine(block, receiver, completion));
      Result.Companion companion = Result.Companion;
      CoroutineStarter.resumeCancellableWith(intercepted, Result.of(Unit.INSTANCE), onCancellation);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  public static void startCancellable$default(SuspendFunction block, Object receiver, Continuation completion,
      Block onCancellation, int mask, Object marker) {
    // Bit 4 means onCancellation was omitted, so null is passed.
    startCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
  }

  /**
   * Erasure makes the cast unchecked; the return type lets callers write "throw sneakyThrow(...)".
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
