package coroutines;

import base.Result;
import base.ResultFactory;

import continuations.Continuation;
import continuations.CoroutineContext;

import intrinsics.CoroutineIntrinsics;

import frames.CoroutineStackFrame;
import frames.Intercepted;

import functions.SuspendFunction;

import typing.TypeIntrinsics;

import jobs.Debugging;
import jobs.Failure;
import jobs.Symbol;

import internals.ScopedCoroutine;
import internals.StackTraceRecovery;
import internals.ThreadContext;

public abstract class CoroutineRunner {
  public static final void runUndispatched(SuspendFunction block, Object receiver, Continuation completion) {
    Continuation probeCompletion = Intercepted.probeCoroutineCreated(completion);
    Object result;
    try {
      CoroutineContext context = completion.getContext();
      // Runs the block on the calling thread with the coroutine's thread context installed.
      Object oldValue = ThreadContext.updateThreadContext(context, null);
      try {
        result = ((SuspendFunction) TypeIntrinsics.checkArity(block, 2)).invoke(receiver, probeCompletion);
      } finally {
        // Restored even when the block throws.
        ThreadContext.restoreThreadContext(context, oldValue);
      }
    } catch (Throwable e) {
      Result.Companion companion = Result.Companion;
      // A throw from the block completes the coroutine with a failure instead of propagating.
      probeCompletion.resumeWith(Result.of(ResultFactory.createFailure(e)));
      return;
    }

    // On the suspended marker the block resumes completion itself later, so it is not resumed
    // here.
    if (result != CoroutineIntrinsics.suspendedMarker()) {
      probeCompletion.resumeWith(Result.of(result));
    }
  }

  public static final Object runUndispatchedOrReturn(ScopedCoroutine coroutine, Object receiver, SuspendFunction block) {
    try {
      Object blockResult;
      try {
        blockResult = ((SuspendFunction) TypeIntrinsics.checkArity(block, 2)).invoke(receiver, coroutine);
      } catch (Throwable e) {
        // Turns the throw into a Failure so it goes through completeOnce like a normal result.
        blockResult = new Failure(e, false, 2, null);
      }

      Object result;
      if (blockResult == CoroutineIntrinsics.suspendedMarker()) {
        result = CoroutineIntrinsics.suspendedMarker();
      } else {
        Object state = coroutine.completeOnce(blockResult);
        // Still waiting to complete, so the caller suspends.
        if (state == Symbol.COMPLETING_WAITING) {
          result = CoroutineIntrinsics.suspendedMarker();
        } else {
          if (state instanceof Failure) {
            Throwable cause = ((Failure) state).cause;
            Continuation uCont = coroutine.continuation;
            // The stack trace is recovered only when debugging is on and the continuation is a
            // stack frame.
            throw Debugging.recoverStackTraces() && uCont instanceof CoroutineStackFrame
                ? StackTraceRecovery.recover(cause, (CoroutineStackFrame) uCont) : cause;
          }
          // Unwraps the boxed completion state into the value returned to the caller.
          result = Symbol.unbox(state);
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
