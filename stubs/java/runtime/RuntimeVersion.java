// Stand-in for the renamed language runtime's version class.
package runtime;

public final class RuntimeVersion {
  // An object, not a constant: readers load this class at run time.
  public static final RuntimeVersion CURRENT = new RuntimeVersion("1.0.0");
  private final String version;

  private RuntimeVersion(String version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return version;
  }
}
