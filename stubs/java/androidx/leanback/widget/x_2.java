// Stand-in for the renamed TV library's item bridge adapter; the hooks are for subclasses, nothing here calls them.
package androidx.leanback.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class x_2 {
  List<?> items;
  e_2 wrapper;
  int focusZoom;
  boolean focusDimmer;

  public void H(List<?> items) {
    this.items = items;
  }

  public void M(e_2 wrapper) {
    this.wrapper = wrapper;
  }

  /** Drops the items. */
  public void z() {
    this.items = null;
  }

  /** A presenter's view type was added. */
  public void B(h0_2 presenter, int viewType) {
  }

  /** A holder was created. */
  public void C(d_2 holder) {
  }

  /** A holder was bound to its item. */
  public void D(d_2 holder) {
  }

  /** A holder's view was attached to the window. */
  protected void E(d_2 holder) {
  }

  /** A holder was unbound. */
  public void G(d_2 holder) {
  }

  /** The holder of one item: the presenter's holder v and the item w. */
  public static class d_2 extends RecyclerView.c0_2 {
    final h0_2.a_2 v;
    Object w;

    public d_2(View view, h0_2.a_2 holder, Object item) {
      super(view);
      this.v = holder;
      this.w = item;
    }

    public final h0_2.a_2 Q() {
      return v;
    }
  }

  /** Wraps item views. */
  public abstract static class e_2 {
  }
}
