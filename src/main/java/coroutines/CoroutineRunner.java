/*
 * Runs a two-argument suspend block directly on the calling thread instead of dispatching it.
 * runUndispatched reports the outcome to a completion continuation. runUndispatchedOrReturn
 * completes a ScopeCoroutine and returns its value or the suspension marker, or throws its failure
 * cause.
 */
package coroutines;

import base.Result;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.DebugKt;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import internals.StackTraceRecovery;

public abstract class CoroutineRunner {
  public static final void runUndispatched(Function2 block, Object receiver, Continuation completion) {
    // The block and all later resumes use the continuation returned by the probe, not the raw
    // completion.
    Continuation probeCompletion = DebugProbesKt.probeCoroutineCreated(completion);
    Object result;
    try {
      CoroutineContext context = completion.getContext();
      Object oldValue = ThreadContextKt.updateThreadContext(context, null);
      try {
        result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probeCompletion);
      } finally {
        // Restoring in finally keeps the caller's thread context intact even when the block
        // throws.
        ThreadContextKt.restoreThreadContext(context, oldValue);
      }
    } catch (Throwable e) {
      probeCompletion.resumeWith(Result.of(ResultKt.createFailure(e)));
      return;
    }

    // A block that suspended will resume the completion itself later, so resuming it here would
    // complete it twice.
    if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      probeCompletion.resumeWith(Result.of(result));
    }
  }

  public static final Object runUndispatchedOrReturn(ScopeCoroutine coroutine, Object receiver, Function2 block) {
    try {
      Object blockResult;
      try {
        blockResult = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, coroutine);
      } catch (Throwable e) {
        // Turns the throw into a CompletedExceptionally so it goes through makeCompletingOnce like a
        // normal result.
        blockResult = new CompletedExceptionally(e, false);
      }

      Object result;
      if (blockResult == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
      } else {
        Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(blockResult);
        // The coroutine's own value is set but its children are still running, so the caller is
        // told to suspend.
        if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
          result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        } else {
          if (state instanceof CompletedExceptionally) {
            Throwable cause = ((CompletedExceptionally) state).cause;
            Continuation uCont = coroutine.uCont;
            // When stack recovery is on and uCont is a stack frame, the cause is rethrown with a
            // recovered trace; otherwise it is thrown unchanged.
            throw DebugKt.getRECOVER_STACK_TRACES() && uCont instanceof CoroutineStackFrame
                ? StackTraceRecovery.recover(cause, (CoroutineStackFrame) uCont) : cause;
          }
          // unboxState unwraps the stored final state into the plain value returned to the caller.
          result = JobSupportKt.unboxState(state);
        }
      }

      return result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
