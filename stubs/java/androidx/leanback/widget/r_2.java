// Stand-in for the renamed TV library's hover card switcher.
package androidx.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public class r_2 {
  ViewGroup parent;
  i0_2 selector;
  Object item;

  public void c(ViewGroup parent, i0_2 selector) {
    this.parent = parent;
    this.selector = selector;
  }

  public void k(HorizontalGridView grid, View child, Object item) {
    this.item = item;
  }

  public void j() {
    this.item = null;
  }
}
