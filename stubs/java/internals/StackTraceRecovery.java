// Stand-in for the coroutine library's private recoverFromStackFrame, which Java cannot call; the exception is kept as it is.
package internals;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class StackTraceRecovery {
  private StackTraceRecovery() {
  }

  public static Throwable recover(Throwable exception, CoroutineStackFrame frame) {
    return exception;
  }
}
