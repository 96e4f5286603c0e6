// Stand-in for the renamed TV library's base grid view.
package androidx.leanback.widget;

import android.content.Context;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

public abstract class b_2 extends RecyclerView {
  public b_2(Context context) {
    super(context);
  }

  /** Gets the keys the grid leaves unhandled. */
  public interface e_2 {
    boolean a(KeyEvent event);
  }
}
