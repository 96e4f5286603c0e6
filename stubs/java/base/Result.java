// Stand-in for the language runtime's kotlin.Result constructor (constructor-impl), a name Java cannot call:
// a value travels as itself, a failure as what kotlin.ResultKt.createFailure makes.
package base;

public final class Result {
  private Result() {
  }

  public static Object of(Object value) {
    return value;
  }
}
