// Stand-in for the renamed language runtime's coroutine context; instances are told apart by identity.
package continuations;

public class CoroutineContext {
}
