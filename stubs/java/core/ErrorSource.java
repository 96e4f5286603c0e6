// Stand-in for the renamed library's reader that can tell where in the input it is.
package core;

public interface ErrorSource {
  String getCurrentLocation();
}
