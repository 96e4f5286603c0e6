// Stand-in for the renamed TV library's row presenter.
package androidx.leanback.widget;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public abstract class p0_2 {
  o0_2 headerPresenter;
  boolean selectEffectEnabled = true;

  /** The header presenter, or null (none unless a caller sets one). */
  public final o0_2 l() {
    return headerPresenter;
  }

  /** Whether rows dim when not selected. */
  public final boolean n() {
    return selectEffectEnabled;
  }

  /** Whether the row view dims itself. */
  public boolean r() {
    return true;
  }

  protected abstract b_2 i(ViewGroup parent);

  /** Tells the holder's selected listener that the row, with no item, was selected. */
  protected void j(b_2 holder, boolean selected) {
    if (selected && holder.d() != null) {
      holder.d().a(null, null, holder, holder.f());
    }
  }

  /** Freezes the row while activated; nothing to freeze here. */
  public void k(b_2 holder, boolean activated) {
  }

  protected void p(b_2 holder) {
  }

  /** Binds the row. */
  protected void u(b_2 holder, Object item) {
    holder.e = item;
  }

  protected void A(b_2 holder) {
    holder.e = null;
  }

  /** The row became selected or unselected. */
  protected void x(b_2 holder, boolean selected) {
    holder.h = selected;
    j(holder, selected);
  }

  /** The row became expanded or collapsed. */
  protected void y(b_2 holder, boolean expanded) {
    // Only stored; the library also updates header visibility and activation.
    holder.i = expanded;
  }

  public void B(b_2 holder, boolean visible) {
  }

  /** The select level changed. */
  protected void z(b_2 holder) {
  }

  /** The holder of one row. Field h = selected and i = expanded, but method h() = expanded and i() = selected. */
  public static class b_2 extends h0_2.a_2 {
    Object e;
    boolean h;
    boolean i;
    boolean activated;
    final Dimmer l = new Dimmer();
    o0_2.a_2 header;
    OnItemClicked clickedListener;
    OnItemSelected selectedListener;
    View.OnKeyListener keyListener;

    public b_2(View view) {
      super(view);
    }

    public final o0_2.a_2 b() {
      return header;
    }

    public final OnItemClicked c() {
      return clickedListener;
    }

    public final OnItemSelected d() {
      return selectedListener;
    }

    public final View.OnKeyListener e() {
      return keyListener;
    }

    /** The row bound. */
    public final Object f() {
      return e;
    }

    public final boolean h() {
      return i;
    }

    public final boolean i() {
      return h;
    }

    /** Gives an item view the row's activated state. */
    public final void m(View view) {
      // Always applied here; the library leaves the view alone until an activated state is
      // assigned.
      view.setActivated(activated);
    }

    /** Holds the paint whose color dims the row's items. */
    public static class Dimmer {
      private final Paint paint = new Paint();

      public Paint b() {
        return paint;
      }
    }

    public interface OnItemClicked {
      void a(h0_2.a_2 itemHolder, Object item, b_2 rowHolder, Object row);
    }

    public interface OnItemSelected {
      void a(h0_2.a_2 itemHolder, Object item, b_2 rowHolder, Object row);
    }
  }
}
