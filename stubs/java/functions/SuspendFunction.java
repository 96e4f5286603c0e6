// Stand-in for the renamed language runtime's two-argument suspend function: (receiver, continuation).
package functions;

public interface SuspendFunction {
  /** Returns the value, or intrinsics.CoroutineIntrinsics.suspendedMarker() when it will resume the continuation later. */
  Object invoke(Object receiver, Object continuation);
}
