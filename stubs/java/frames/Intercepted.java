// Stand-in for the renamed language runtime's debug probes; no probe is installed.
package frames;

import continuations.Continuation;

public final class Intercepted {
  private Intercepted() {
  }

  public static Continuation probeCoroutineCreated(Continuation completion) {
    return completion;
  }
}
