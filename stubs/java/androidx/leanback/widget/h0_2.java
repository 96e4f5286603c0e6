// Stand-in for the renamed TV library's item presenter.
package androidx.leanback.widget;

import android.view.View;

public class h0_2 {
  /** The view an item presenter made. */
  public static class a_2 {
    public final View a;

    public a_2(View view) {
      this.a = view;
    }
  }
}
