// Stand-in for the renamed language runtime's type intrinsics.
package typing;

import functions.SuspendFunction;

public final class TypeIntrinsics {
  private TypeIntrinsics() {
  }

  /** Returns the function if it takes {@code arity} arguments (a SuspendFunction takes 2); otherwise a ClassCastException. */
  public static Object checkArity(Object function, int arity) {
    if (function != null && !(function instanceof SuspendFunction && arity == 2)) {
      throw new ClassCastException(function.getClass().getName() + " is not a function of arity " + arity);
    }
    return function;
  }
}
