// Stand-in for the renamed library's theme attribute table; a framework attribute stands in for its own.
package resources;

public abstract class Styleables {
  public static int[] theme = {android.R.attr.fadingEdgeLength};
  public static int themeRowsFadingEdgeLength = 0;
}
