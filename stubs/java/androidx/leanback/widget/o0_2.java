// Stand-in for the renamed TV library's row header presenter.
package androidx.leanback.widget;

import android.view.View;

public class o0_2 {
  /** The space under the header text's baseline: here the header view's bottom padding. */
  public int j(a_2 holder) {
    // The library adds a TextView's font descent too.
    return holder.a.getPaddingBottom();
  }

  /** The holder of a row's header view. */
  public static class a_2 extends h0_2.a_2 {
    public a_2(View view) {
      super(view);
    }
  }
}
