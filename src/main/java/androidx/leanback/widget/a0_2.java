package androidx.leanback.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import resources.Dimens;
import resources.Styleables;
import system.DeviceSettings;

public class a0_2 extends p0_2 {
  private static int r;
  private static int s_4;
  private static int t;
  private int f;
  private int g;
  v0_2 p;
  private i0_2 h;
  private int e;
  private boolean k;
  private int l;
  private boolean m;
  private boolean n;
  private HashMap o;
  private x_2.e_2 q;
  private int i;
  private boolean j;

  public final boolean J() {
    return this.m;
  }

  public a0_2() {
    // Defaults to zoom factor 2 without focus drawing.
    this(2);
  }

  public a0_2(int zoomFactor) {
    this(zoomFactor, false);
  }

  protected v0_2.b_2 K() {
    return v0_2.b_2.d;
  }

  public a0_2(int zoomFactor, boolean useFocusDrawing) {
    this.e = 1;
    this.k = true;
    this.l = -1;
    this.m = true;
    this.n = true;
    this.o = new HashMap();
    // Zoom factors k_2.b rejects throw before any field depends on them.
    if (!k_2.b(zoomFactor)) {
      throw new IllegalArgumentException("Unhandled zoom factor");
    } else {
      this.i = zoomFactor;
      this.j = useFocusDrawing;
    }
  }

  public int L() {
    // When g is 0, selected and unselected rows share height f.
    return this.g == 0 ? this.f : this.g;
  }

  public int M(h0_2 presenter) {
    // Presenters without an entry get a recycled-view pool size of 24.
    return this.o.containsKey(presenter) ? ((Integer)this.o.get(presenter)).intValue() : 24;
  }

  public int N() {
    return this.f;
  }

  public final boolean O() {
    return this.k;
  }

  /**
   * With l() present it supplies the header space; otherwise the header view's bottom padding; 0
   * without a header.
   */
  private int P(d_2 rowViewHolder) {
    o0_2.a_2 headerViewHolder = rowViewHolder.b();
    if (headerViewHolder != null) {
      if (this.l() != null) {
        return this.l().j(headerViewHolder);
      } else {
        return headerViewHolder.a.getPaddingBottom();
      }
    } else {
      return 0;
    }
  }

  public boolean R() {
    return true;
  }

  public boolean S() {
    return v0_2.q();
  }

  public boolean T(Context context) {
    return !DeviceSettings.getInstance(context).preferStaticShadows();
  }

  public boolean U(Context context) {
    return !DeviceSettings.getInstance(context).isOutlineClippingDisabled();
  }

  final boolean V() {
    return this.R() && this.n();
  }

  final boolean W() {
    return this.S() && this.O();
  }

  /**
   * With a view, acts only when holder.h is set; a null view clears state and reports a null item.
   */
  void X(final d_2 holder, View itemView, boolean fireEvent) {
    if (itemView != null) {
      if (holder.h) {
        x_2.d_2 itemViewHolder = (x_2.d_2)holder.q.l0(itemView);
        if (this.h != null) {
          holder.s.k(holder.q, itemView, itemViewHolder.w);
        }

        if (fireEvent) {
          if (holder.d() != null) {
            holder.d().a(itemViewHolder.v, itemViewHolder.w, holder, holder.e);
          }
        }
      }
    } else {
      if (this.h != null) {
        holder.s.j();
      }

      if (fireEvent) {
        if (holder.d() != null) {
          holder.d().a(null, null, holder, holder.e);
        }
      }
    }

  }

  private static void Q(Context context) {
    // Static, so the first context loaded sets the values for all instances. If selectedRowPadding
    // resolves to 0, this reloads on every call.
    if (r == 0) {
      r = context.getResources().getDimensionPixelSize(Dimens.selectedRowPadding);
      s_4 = context.getResources().getDimensionPixelSize(Dimens.expandedSelectedRowTopPadding);
      t = context.getResources().getDimensionPixelSize(Dimens.expandedRowBottomPadding);
    }

  }

  @Override
  protected p0_2.b_2 i(ViewGroup parent) {
    Q(parent.getContext());
    final ListRowView rowView = new ListRowView(parent.getContext());
    this.Z(rowView);
    // A height of 0 leaves the grid's own row height.
    if (this.f != 0) {
      rowView.getGridView().setRowHeight(this.f);
    }

    final d_2 rowViewHolder = new d_2(rowView, rowView.getGridView(), this);
    return rowViewHolder;
  }

  private void Z(ListRowView rowView) {
    HorizontalGridView gridView = rowView.getGridView();
    // -1 marks not yet read; the theme is read once per presenter.
    if (this.l < 0) {
      TypedArray ta = gridView.getContext().obtainStyledAttributes(Styleables.theme);
      this.l = (int)ta.getDimension(Styleables.themeRowsFadingEdgeLength, 0.0F);
      ta.recycle();
    }

    gridView.setFadingLeftEdgeLength(this.l);
  }

  @Override
  protected void j(p0_2.b_2 holder, boolean selected) {
    d_2 rowViewHolder = (d_2)holder;
    HorizontalGridView gridView = rowViewHolder.q;
    x_2.d_2 ivh = (x_2.d_2)gridView.e0(gridView.getSelectedPosition());
    // With nothing selected in the grid, the inherited handling applies.
    if (ivh == null) {
      super.j(holder, selected);
    } else {
      if (selected) {
        if (holder.d() != null) {
          holder.d().a(ivh.Q(), ivh.w, rowViewHolder, rowViewHolder.f());
        }
      }

    }
  }

  @Override
  public void k(p0_2.b_2 holder, boolean activated) {
    d_2 rowViewHolder = (d_2)holder;
    // While activated the grid neither scrolls nor animates child layout.
    rowViewHolder.q.setScrollEnabled(!activated);
    rowViewHolder.q.setAnimateChildLayout(!activated);
  }

  @Override
  public final boolean r() {
    return false;
  }

  @Override
  protected void p(p0_2.b_2 holder) {
    super.p(holder);
    final d_2 rowViewHolder = (d_2)holder;
    Context context = holder.a.getContext();
    // Built once from the first holder's context and shared by every later row; q exists only when
    // p.e() holds.
    if (this.p == null) {
      this.p = (new v0_2.a_2()).c(this.V()).e(this.W()).d(this.T(context) && this.J()).g(this.U(context)).b(this.n).f(this.K()).a(context);
      if (this.p.e()) {
        this.q = new y_2(this.p);
      }
    }

    rowViewHolder.r = new c_2(rowViewHolder);
    rowViewHolder.r.M(this.q);
    this.p.g(rowViewHolder.q);
    k_2.c(rowViewHolder.r, this.i, this.j);
    // Focus drawing order stays on unless p.c() is 3.
    rowViewHolder.q.setFocusDrawingOrderEnabled(this.p.c() != 3);
    rowViewHolder.q.setOnChildSelectedListener(new d0_2() {
      @Override
      public void a(ViewGroup parent, View view, int position, long id) {
        a0_2.this.X(rowViewHolder, view, true);
      }
    });
    rowViewHolder.q.setOnUnhandledKeyListener(new androidx.leanback.widget.b_2.e_2() {
      @Override
      public boolean a(KeyEvent event) {
        // Keys the grid leaves unhandled go to the row's key listener, with the row's root view as
        // source.
        return rowViewHolder.e() != null && rowViewHolder.e().onKey(rowViewHolder.a, event.getKeyCode(), event);
      }
    });
    rowViewHolder.q.setNumRows(this.e);
  }

  @Override
  protected void u(p0_2.b_2 holder, Object item) {
    super.u(holder, item);
    d_2 rowViewHolder = (d_2)holder;
    z_2 row = (z_2)item;
    // Items are set before the adapter is attached so the grid binds them at once.
    rowViewHolder.r.H(row.d());
    rowViewHolder.q.setAdapter(rowViewHolder.r);
    rowViewHolder.q.setContentDescription(row.e());
  }

  @Override
  protected void A(p0_2.b_2 holder) {
    d_2 rowViewHolder = (d_2)holder;
    // Detached from the grid before the adapter is cleared.
    rowViewHolder.q.setAdapter(null);
    rowViewHolder.r.z();
    super.A(holder);
  }

  @Override
  protected void x(p0_2.b_2 holder, boolean selected) {
    super.x(holder, selected);
    d_2 rowViewHolder = (d_2)holder;
    // Height switches only when selected and unselected heights differ.
    if (this.N() != this.L()) {
      int rowHeight = selected ? this.L() : this.N();
      rowViewHolder.o().setRowHeight(rowHeight);
    }

    // Padding is recomputed before the a0_2 pass, which reads the selected child.
    this.Y(rowViewHolder);
    this.a0(rowViewHolder);
  }

  @Override
  protected void y(p0_2.b_2 holder, boolean focused) {
    super.y(holder, focused);
    d_2 rowViewHolder = (d_2)holder;
    this.Y(rowViewHolder);
    this.a0(rowViewHolder);
  }

  private void a0(d_2 rowViewHolder) {
    if (rowViewHolder.i && rowViewHolder.h) {
      if (this.h != null) {
        rowViewHolder.s.c((ViewGroup)rowViewHolder.a, this.h);
      }

      HorizontalGridView gridView = rowViewHolder.q;
      RecyclerView.c0_2 ivh = (x_2.d_2)gridView.e0(gridView.getSelectedPosition());
      this.X(rowViewHolder, ivh == null ? null : ivh.a, false);
    } else {
      if (this.h != null) {
        rowViewHolder.s.j();
      }

    }
  }

  /**
   * Paddings derive from those captured in d_2. Example: h() false and i() true with r = 10, u = 4
   * give bottom 10 and top 6; h() true and i() true with s_4 = 24 and header space 8 give top 16.
   */
  private void Y(d_2 rowViewHolder) {
    int top;
    int bottom;
    if (rowViewHolder.h()) {
      int headerSpace = this.P(rowViewHolder);
      int paddingFull = rowViewHolder.i() ? s_4 : rowViewHolder.t;
      top = paddingFull - headerSpace;
      if (this.h == null) {
        bottom = t;
      } else {
        bottom = rowViewHolder.u;
      }
    } else if (rowViewHolder.i()) {
      bottom = r;
      top = bottom - rowViewHolder.u;
    } else {
      bottom = rowViewHolder.u;
      top = 0;
    }

    rowViewHolder.o().setPadding(rowViewHolder.v, top, rowViewHolder.w, bottom);
  }

  @Override
  public void B(p0_2.b_2 holder, boolean visible) {
    super.B(holder, visible);
    d_2 rowViewHolder = (d_2)holder;
    // 0 is View.VISIBLE, 4 View.INVISIBLE; hidden children keep their layout space.
    rowViewHolder.q.setChildrenVisibility(visible ? 0 : 4);
  }

  @Override
  protected void z(p0_2.b_2 holder) {
    super.z(holder);
    d_2 rowViewHolder = (d_2)holder;
    int count = rowViewHolder.q.getChildCount();

    // Reapplies the focus color to each child currently attached.
    for(int index = 0; index < count; ++index) {
      this.I(rowViewHolder, rowViewHolder.q.getChildAt(index));
    }

  }

  protected void I(d_2 rowViewHolder, View focusView) {
    // Applied only when p exists and p.d() holds.
    if (this.p != null && this.p.d()) {
      int color = rowViewHolder.l.b().getColor();
      this.p.j(focusView, color);
    }

  }

  public static class d_2 extends p0_2.b_2 {
    final HorizontalGridView q;
    x_2 r;
    final a0_2 p;
    final r_2 s;
    final int t;
    final int u;
    final int v;
    final int w;

    public d_2(View rootView, HorizontalGridView gridView, a0_2 presenter) {
      super(rootView);
      this.s = new r_2();
      this.q = gridView;
      this.p = presenter;
      // Original grid paddings, kept so Y recomputes from them rather than compounding.
      this.t = gridView.getPaddingTop();
      this.u = gridView.getPaddingBottom();
      this.v = gridView.getPaddingLeft();
      this.w = gridView.getPaddingRight();
    }

    public final x_2 n() {
      return this.r;
    }

    public final HorizontalGridView o() {
      return this.q;
    }
  }

  class c_2 extends x_2 {
    a0_2.d_2 k;

    c_2(a0_2.d_2 holder) {
      this.k = holder;
    }

    @Override
    public void B(h0_2 presenter, int viewType) {
      // Sets the recycled-view pool size per view type from the presenter's setting.
      this.k.o().getRecycledViewPool().m(viewType, a0_2.this.M(presenter));
    }

    @Override
    public void C(final x_2.d_2 ivh) {
      a0_2.this.I(this.k, ivh.a);
      this.k.m(ivh.a);
    }

    @Override
    public void D(final x_2.d_2 ivh) {
      if (this.k.c() != null) {
        // Installed only if c() is set at bind; G removes it under the same check.
        ivh.v.a.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Looks the holder up at click time, so the reported item is the one bound then.
            x_2.d_2 childViewHolder = (x_2.d_2)a0_2.c_2.this.k.q.l0(ivh.a);
            if (a0_2.c_2.this.k.c() != null) {
              a0_2.c_2.this.k.c().a(ivh.v, childViewHolder.w, a0_2.c_2.this.k, (z_2)a0_2.c_2.this.k.e);
            }

          }
        });
      }
    }

    @Override
    protected void E(x_2.d_2 ivh) {
      if (ivh.a instanceof ViewGroup) {
        androidx.leanback.transition.b_2.e((ViewGroup)ivh.a, true);
      }

      // p is still null before any holder has passed through p.
      if (a0_2.this.p != null) {
        a0_2.this.p.f(ivh.a);
      }

    }

    @Override
    public void G(x_2.d_2 ivh) {
      if (this.k.c() != null) {
        ivh.v.a.setOnClickListener(null);
      }

    }
  }
}
