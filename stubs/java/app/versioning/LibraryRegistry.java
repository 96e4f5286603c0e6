// Stand-in for firebase-common's GlobalLibraryVersionRegistrar, process-wide; its getRegisteredVersions is package-private there.
package app.versioning;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LibraryRegistry {
  private static final LibraryRegistry INSTANCE = new LibraryRegistry();
  private final Set<LibraryInfo> libraries = new LinkedHashSet<>();

  private LibraryRegistry() {
  }

  public static LibraryRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized void add(LibraryInfo library) {
    libraries.add(library);
  }

  /** A snapshot in the order added. */
  public synchronized Set<LibraryInfo> getLibraries() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(libraries));
  }
}
