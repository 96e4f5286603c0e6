// Stand-in for firebase-common's com.google.firebase.platforminfo.LibraryVersion (name and version), which is package-private there.
package app.versioning;

public final class LibraryInfo {
  private final String name;
  private final String version;

  private LibraryInfo(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static LibraryInfo create(String name, String version) {
    return new LibraryInfo(name, version);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  // A value in sets: equal name and version are the same entry.
  @Override
  public boolean equals(Object other) {
    return other instanceof LibraryInfo && java.util.Objects.equals(name, ((LibraryInfo) other).name)
        && java.util.Objects.equals(version, ((LibraryInfo) other).version);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(name, version);
  }
}
