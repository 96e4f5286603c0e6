// Stand-in for the renamed language runtime's coroutine intrinsics; there are no dispatchers here.
package intrinsics;

import base.Result;
import base.ResultFactory;

import continuations.Continuation;
import continuations.CoroutineContext;

import frames.Intercepted;

import functions.SuspendFunction;

public final class CoroutineIntrinsics {
  private static final Object SUSPENDED = new Object();

  private CoroutineIntrinsics() {
  }

  public static Object suspendedMarker() {
    return SUSPENDED;
  }

  /** Without a dispatcher the continuation runs as it is. */
  public static Continuation intercepted(Continuation continuation) {
    return continuation;
  }

  /**
   * A coroutine that runs block(receiver, completion) when resumed with a value and resumes completion
   * with its value or its failure; resumed with a failure, it hands that to completion without running.
   */
  public static Continuation createCoroutine(final SuspendFunction block, final Object receiver, Continuation completion) {
    final Continuation target = Intercepted.probeCoroutineCreated(completion);
    return new Continuation() {
      @Override
      public CoroutineContext getContext() {
        return target.getContext();
      }

      @Override
      public void resumeWith(Object result) {
        if (result instanceof Result.Failure) {
          target.resumeWith(result);
          return;
        }
        Object value;
        try {
          value = block.invoke(receiver, target);
        } catch (Throwable e) {
          target.resumeWith(Result.of(ResultFactory.createFailure(e)));
          return;
        }
        if (value != SUSPENDED) {
          target.resumeWith(Result.of(value));
        }
      }
    };
  }
}
