// Stand-in for the renamed coroutine library's stack-trace recovery; the exception is kept as it is.
package internals;

import frames.CoroutineStackFrame;

public final class StackTraceRecovery {
  private StackTraceRecovery() {
  }

  public static Throwable recover(Throwable exception, CoroutineStackFrame frame) {
    return exception;
  }
}
