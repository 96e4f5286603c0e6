/*
 * Starts coroutines through the cancellable dispatch path and resumes each one with Unit after
 * intercepting it. If starting throws, the given completion is resumed with a failure holding that
 * throwable, and the throwable is then rethrown unchecked.
 */
package coroutines;

import base.Result;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineHelpers {
  private static final void resumeWithException(Continuation continuation, Throwable t) {
    try {
      continuation.resumeWith(Result.of(ResultKt.createFailure(t)));
      // Rethrowing after the resume lets the caller still see the failure; if resumeWith itself
      // throws, that throwable propagates instead.
      throw t;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static final void startCoroutineUnintercepted(Continuation continuation, Continuation fatalCompletion) {
    try {
      Continuation intercepted = IntrinsicsKt.intercepted(continuation);
      DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.of(Unit.INSTANCE), null);
    } catch (Throwable e) {
      resumeWithException(fatalCompletion, e);
    }
  }

  public static final void startCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
    try {
      Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
      DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.of(Unit.INSTANCE), onCancellation);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  public static void startCancellable$default(Function2 block, Object receiver, Continuation completion,
      Function1 onCancellation, int mask, Object marker) {
    // Bit value 4 marks onCancellation as omitted. With mask 4, 4 & 4 = 4, so null is passed; with
    // mask 0 the argument is kept.
    startCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
  }

  /**
   * Erasure turns the cast into a no-op, so checked throwables escape without a throws clause, and
   * the return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
