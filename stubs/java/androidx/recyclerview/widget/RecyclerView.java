// Stand-in for the renamed list library's recycler view: a view group whose children have holders.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerView extends ViewGroup {
  public RecyclerView(Context context) {
    super(context);
  }

  /** The holder of one child view. */
  public static class c0_2 {
    public View a;

    /**
     * Null accepted; the library throws IllegalArgumentException.
     */
    public c0_2(View view) {
      this.a = view;
    }
  }
}
