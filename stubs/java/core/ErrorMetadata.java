// Stand-in for the renamed library's context object attached to an error.
package core;

public class ErrorMetadata {
}
