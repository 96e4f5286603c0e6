// Stand-in for the renamed language runtime's cancellation handler function; only passed along here.
package functions;

public interface Block {
}
