// Stand-in for the renamed library's interface that describes the libraries in use.
package app.versioning;

public interface VersionDescriber {
  String describe();
}
