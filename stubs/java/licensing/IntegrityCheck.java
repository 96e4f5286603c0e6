// Stand-in for the licensing library's integrity-check interface.
package licensing;

public interface IntegrityCheck {
    boolean check();
}
