// Stand-in for the renamed library's error parameter; serializable, as exceptions keep it in a non-transient field.
package core;

public class ErrorCode implements java.io.Serializable {
}
