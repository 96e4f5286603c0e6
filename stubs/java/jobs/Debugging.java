// Stand-in for the renamed coroutine library's debug switches; debugging is off.
package jobs;

public final class Debugging {
  private Debugging() {
  }

  public static boolean recoverStackTraces() {
    return false;
  }
}
