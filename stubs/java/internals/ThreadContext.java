// Stand-in for the renamed coroutine library's thread context: one context installed per thread.
package internals;

import continuations.CoroutineContext;

public final class ThreadContext {
  private static final ThreadLocal<CoroutineContext> INSTALLED = new ThreadLocal<>();

  private ThreadContext() {
  }

  /** Installs the context on this thread and returns what was there before. */
  public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
    CoroutineContext old = INSTALLED.get();
    INSTALLED.set(context);
    return old;
  }

  public static void restoreThreadContext(CoroutineContext context, Object oldState) {
    INSTALLED.set((CoroutineContext) oldState);
  }
}
