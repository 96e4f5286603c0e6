// Stand-in for the renamed coroutine library's state symbols.
package jobs;

public final class Symbol {
  public static final Symbol COMPLETING_WAITING = new Symbol();

  private Symbol() {
  }

  /** No state is boxed here, so the state is the value. */
  public static Object unbox(Object state) {
    return state;
  }
}
