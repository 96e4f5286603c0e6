// Stand-in for the renamed language runtime's coroutine stack frame marker.
package frames;

public interface CoroutineStackFrame {
}
