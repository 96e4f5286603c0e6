// Stand-in for the renamed TV library's focus highlight helper.
package androidx.leanback.widget;

public final class k_2 {
  private k_2() {
  }

  /** Zoom factors: 0 none, 1 small, 2 medium, 3 large, 4 extra small. */
  public static boolean b(int zoomIndex) {
    return zoomIndex >= 0 && zoomIndex <= 4;
  }

  /** Gives the adapter's items the zoom-on-focus highlight. */
  public static void c(x_2 adapter, int zoomIndex, boolean useDimmer) {
    adapter.focusZoom = zoomIndex;
    adapter.focusDimmer = useDimmer;
  }
}
