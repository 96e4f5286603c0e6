/*
 * Builds rows that show a row's items in a HorizontalGridView inside a ListRowView, and keeps each
 * row's height, padding and selection state in step with the row's state. i creates the view and
 * its ViewHolder. p then wires that holder: it builds the shared v0_2 once, attaches a
 * ListRowPresenterItemBridgeAdapter, and installs child-selection and unhandled-key listeners. u
 * hands a z_2 row's d() items to that adapter and attaches it, and A detaches and clears it, so p
 * must run on a holder before u. x and y recompute height, vertical padding (from the paddings
 * captured in ViewHolder) and the s state.
 */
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

public class ListRowPresenter extends p0_2 {
  /**
   * These three are static and shared by every presenter; initStatics loads them and
   * setVerticalPadding reads them.
   */
  private static int selectedRowPadding;
  private static int expandedSelectedRowTopPadding;
  private static int expandedRowBottomPadding;
  /**
   * f is the row height returned by getRowHeight and given to each new grid when nonzero; a
   * nonzero g replaces it for a selected row in x.
   */
  private int f;
  private int g;
  /**
   * Built by p for the first holder and reused afterwards; it stays null until then, which E and
   * applySelectLevelToChild both check.
   */
  v0_2 p;
  /**
   * When non-null, the holder's s is driven with it in selectChildView and
   * updateFooterViewSwitcher, and setVerticalPadding keeps the captured bottom padding instead of
   * expandedRowBottomPadding.
   */
  private i0_2 h;
  /**
   * Passed to setNumRows at the end of p, so it only affects holders prepared after it is set.
   */
  private int e;
  private boolean k;
  private int l;
  private boolean m;
  private boolean n;
  /**
   * Per-presenter pool sizes read by getRecycledPoolSize; the bridge adapter applies them per view
   * type.
   */
  private HashMap o;
  private x_2.e_2 q;
  /**
   * The zoom factor (i) and focus-drawing flag (j) are checked in the constructor and handed to
   * k_2.c for every holder's adapter in p.
   */
  private int i;
  private boolean j;

  public final boolean areChildRoundedCornersEnabled() {
    return this.m;
  }

  public ListRowPresenter() {
    // Defaults to zoom factor 2 without focus drawing.
    this(2);
  }

  public ListRowPresenter(int zoomFactor) {
    this(zoomFactor, false);
  }

  protected v0_2.b_2 createShadowOverlayOptions() {
    return v0_2.b_2.d;
  }

  /**
   * Defaults are one grid row, shadow on, fading edge not yet read, rounded corners and n on, and
   * an empty pool-size map.
   */
  public ListRowPresenter(int zoomFactor, boolean useFocusDrawing) {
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

  public int getExpandedRowHeight() {
    // When g is 0, selected and unselected rows share height f.
    return this.g == 0 ? this.f : this.g;
  }

  public int getRecycledPoolSize(h0_2 presenter) {
    // Presenters without an entry get a recycled-view pool size of 24.
    return this.o.containsKey(presenter) ? ((Integer)this.o.get(presenter)).intValue() : 24;
  }

  public int getRowHeight() {
    return this.f;
  }

  public final boolean getShadowEnabled() {
    return this.k;
  }

  /**
   * With l() present it supplies the header space; otherwise the header view's bottom padding; 0
   * without a header.
   */
  private int getSpaceUnderBaseline(ViewHolder rowViewHolder) {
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

  /**
   * Always true here, so needsDefaultListSelectEffect depends on n() alone.
   */
  public boolean isUsingDefaultListSelectEffect() {
    return true;
  }

  public boolean isUsingDefaultShadow() {
    return v0_2.q();
  }

  /**
   * In p this also requires rounded corners before z-order is requested from the v0_2 builder.
   */
  public boolean isUsingZOrder(Context context) {
    return !DeviceSettings.getInstance(context).preferStaticShadows();
  }

  public boolean isUsingOutlineClipping(Context context) {
    return !DeviceSettings.getInstance(context).isOutlineClippingDisabled();
  }

  final boolean needsDefaultListSelectEffect() {
    return this.isUsingDefaultListSelectEffect() && this.n();
  }

  final boolean needsDefaultShadow() {
    return this.isUsingDefaultShadow() && this.getShadowEnabled();
  }

  /**
   * With a view, acts only when holder.h is set; a null view clears state and reports a null item.
   */
  void selectChildView(final ViewHolder holder, View itemView, boolean fireEvent) {
    if (itemView != null) {
      if (holder.h) {
        // l0 returns the grid's holder for the child view; its w goes to s.k and its v and w to
        // the selection listener.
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

  private static void initStatics(Context context) {
    // Static, so the first context loaded sets the values for all instances. If selectedRowPadding
    // resolves to 0, this reloads on every call.
    if (selectedRowPadding == 0) {
      selectedRowPadding = context.getResources().getDimensionPixelSize(Dimens.selectedRowPadding);
      expandedSelectedRowTopPadding = context.getResources().getDimensionPixelSize(Dimens.expandedSelectedRowTopPadding);
      expandedRowBottomPadding = context.getResources().getDimensionPixelSize(Dimens.expandedRowBottomPadding);
    }

  }

  @Override
  protected p0_2.b_2 i(ViewGroup parent) {
    initStatics(parent.getContext());
    final ListRowView rowView = new ListRowView(parent.getContext());
    this.setupFadingEffect(rowView);
    // A height of 0 leaves the grid's own row height.
    if (this.f != 0) {
      rowView.getGridView().setRowHeight(this.f);
    }

    final ViewHolder rowViewHolder = new ViewHolder(rowView, rowView.getGridView(), this);
    return rowViewHolder;
  }

  /**
   * Only the left edge gets a fading length; the right edge is left as the grid has it.
   */
  private void setupFadingEffect(ListRowView rowView) {
    HorizontalGridView gridView = rowView.getGridView();
    // -1 marks not yet read; the theme is read once per presenter.
    if (this.l < 0) {
      TypedArray ta = gridView.getContext().obtainStyledAttributes(Styleables.theme);
      // A theme without the attribute yields 0, which is stored, so the theme is not read again.
      this.l = (int)ta.getDimension(Styleables.themeRowsFadingEdgeLength, 0.0F);
      ta.recycle();
    }

    gridView.setFadingLeftEdgeLength(this.l);
  }

  @Override
  protected void j(p0_2.b_2 holder, boolean selected) {
    ViewHolder rowViewHolder = (ViewHolder)holder;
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
    ViewHolder rowViewHolder = (ViewHolder)holder;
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
    final ViewHolder rowViewHolder = (ViewHolder)holder;
    Context context = holder.a.getContext();
    // Built once from the first holder's context and shared by every later row; q exists only when
    // p.e() holds.
    if (this.p == null) {
      // The options cover the list select effect and default shadow as the needs* methods decide,
      // z-order only with rounded corners, outline clipping from device settings, n, and
      // createShadowOverlayOptions; a(context) then builds the instance.
      this.p = (new v0_2.a_2()).c(this.needsDefaultListSelectEffect()).e(this.needsDefaultShadow()).d(this.isUsingZOrder(context) && this.areChildRoundedCornersEnabled()).g(this.isUsingOutlineClipping(context)).b(this.n).f(this.createShadowOverlayOptions()).a(context);
      if (this.p.e()) {
        this.q = new y_2(this.p);
      }
    }

    // Each holder gets its own adapter bound to that holder, while M receives the shared q, which
    // is null when p.e() was false.
    rowViewHolder.r = new ListRowPresenterItemBridgeAdapter(rowViewHolder);
    rowViewHolder.r.M(this.q);
    this.p.g(rowViewHolder.q);
    k_2.c(rowViewHolder.r, this.i, this.j);
    // Focus drawing order stays on unless p.c() is 3.
    rowViewHolder.q.setFocusDrawingOrderEnabled(this.p.c() != 3);
    // Selection changes inside the grid always fire the row's listener, unlike
    // updateFooterViewSwitcher's silent reselection.
    rowViewHolder.q.setOnChildSelectedListener(new d0_2() {
      @Override
      public void a(ViewGroup parent, View view, int position, long id) {
        ListRowPresenter.this.selectChildView(rowViewHolder, view, true);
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
    ViewHolder rowViewHolder = (ViewHolder)holder;
    z_2 row = (z_2)item;
    // Items are set before the adapter is attached so the grid binds them at once.
    rowViewHolder.r.H(row.d());
    rowViewHolder.q.setAdapter(rowViewHolder.r);
    // The row's e() text becomes the grid's content description.
    rowViewHolder.q.setContentDescription(row.e());
  }

  @Override
  protected void A(p0_2.b_2 holder) {
    ViewHolder rowViewHolder = (ViewHolder)holder;
    // Detached from the grid before the adapter is cleared.
    rowViewHolder.q.setAdapter(null);
    rowViewHolder.r.z();
    super.A(holder);
  }

  @Override
  protected void x(p0_2.b_2 holder, boolean selected) {
    super.x(holder, selected);
    ViewHolder rowViewHolder = (ViewHolder)holder;
    // Height switches only when selected and unselected heights differ.
    if (this.getRowHeight() != this.getExpandedRowHeight()) {
      int rowHeight = selected ? this.getExpandedRowHeight() : this.getRowHeight();
      rowViewHolder.o().setRowHeight(rowHeight);
    }

    // Padding is recomputed before updateFooterViewSwitcher, which reads the selected child.
    this.setVerticalPadding(rowViewHolder);
    this.updateFooterViewSwitcher(rowViewHolder);
  }

  @Override
  protected void y(p0_2.b_2 holder, boolean focused) {
    super.y(holder, focused);
    ViewHolder rowViewHolder = (ViewHolder)holder;
    this.setVerticalPadding(rowViewHolder);
    this.updateFooterViewSwitcher(rowViewHolder);
  }

  /**
   * Only when both holder fields i and h are set does s.c attach the presenter's h into the root
   * view; the grid's current child is then reselected without firing events (null if there is
   * none). In every other case s.j() runs.
   */
  private void updateFooterViewSwitcher(ViewHolder rowViewHolder) {
    if (rowViewHolder.i && rowViewHolder.h) {
      if (this.h != null) {
        rowViewHolder.s.c((ViewGroup)rowViewHolder.a, this.h);
      }

      HorizontalGridView gridView = rowViewHolder.q;
      RecyclerView.c0_2 ivh = (x_2.d_2)gridView.e0(gridView.getSelectedPosition());
      this.selectChildView(rowViewHolder, ivh == null ? null : ivh.a, false);
    } else {
      if (this.h != null) {
        rowViewHolder.s.j();
      }

    }
  }

  /**
   * Paddings derive from those captured in ViewHolder. Example: h() false and i() true with
   * selectedRowPadding = 10, u = 4 give bottom 10 and top 6; h() true and i() true with
   * expandedSelectedRowTopPadding = 24 and header space 8 give top 16.
   */
  private void setVerticalPadding(ViewHolder rowViewHolder) {
    int top;
    int bottom;
    if (rowViewHolder.h()) {
      int headerSpace = this.getSpaceUnderBaseline(rowViewHolder);
      int paddingFull = rowViewHolder.i() ? expandedSelectedRowTopPadding : rowViewHolder.t;
      top = paddingFull - headerSpace;
      if (this.h == null) {
        // Without h, the expanded bottom padding is the static expandedRowBottomPadding, e.g. 30
        // in the test; with h, the captured bottom u is kept.
        bottom = expandedRowBottomPadding;
      } else {
        bottom = rowViewHolder.u;
      }
    } else if (rowViewHolder.i()) {
      bottom = selectedRowPadding;
      top = bottom - rowViewHolder.u;
    } else {
      bottom = rowViewHolder.u;
      top = 0;
    }

    // Left and right always stay the captured v and w, so only the top and bottom ever change.
    rowViewHolder.o().setPadding(rowViewHolder.v, top, rowViewHolder.w, bottom);
  }

  @Override
  public void B(p0_2.b_2 holder, boolean visible) {
    super.B(holder, visible);
    ViewHolder rowViewHolder = (ViewHolder)holder;
    // Hidden children keep their layout space.
    rowViewHolder.q.setChildrenVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  protected void z(p0_2.b_2 holder) {
    super.z(holder);
    ViewHolder rowViewHolder = (ViewHolder)holder;
    int count = rowViewHolder.q.getChildCount();

    // Reapplies the focus color to each child currently attached.
    for(int index = 0; index < count; ++index) {
      this.applySelectLevelToChild(rowViewHolder, rowViewHolder.q.getChildAt(index));
    }

  }

  /**
   * The color comes from the holder's l.b(), and p.j applies it to the given child view.
   */
  protected void applySelectLevelToChild(ViewHolder rowViewHolder, View focusView) {
    // Applied only when p exists and p.d() holds.
    if (this.p != null && this.p.d()) {
      int color = rowViewHolder.l.b().getColor();
      this.p.j(focusView, color);
    }

  }

  /**
   * Holds the grid q, the adapter r (set in p), the owning presenter, s, and the grid paddings
   * captured at construction: t top, u bottom, v left and w right.
   */
  public static class ViewHolder extends p0_2.b_2 {
    final HorizontalGridView q;
    x_2 r;
    final ListRowPresenter p;
    final r_2 s;
    final int t;
    final int u;
    final int v;
    final int w;

    public ViewHolder(View rootView, HorizontalGridView gridView, ListRowPresenter presenter) {
      super(rootView);
      this.s = new r_2();
      this.q = gridView;
      this.p = presenter;
      // Original grid paddings, kept so setVerticalPadding recomputes from them rather than
      // compounding.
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

  /**
   * Non-static, so it can read the presenter's p and pool sizes; k is the row holder it serves.
   */
  class ListRowPresenterItemBridgeAdapter extends x_2 {
    ViewHolder k;

    ListRowPresenterItemBridgeAdapter(ViewHolder holder) {
      this.k = holder;
    }

    @Override
    public void B(h0_2 presenter, int viewType) {
      // Sets the recycled-view pool size per view type from the presenter's setting.
      this.k.o().getRecycledViewPool().m(viewType, ListRowPresenter.this.getRecycledPoolSize(presenter));
    }

    @Override
    public void C(final x_2.d_2 ivh) {
      ListRowPresenter.this.applySelectLevelToChild(this.k, ivh.a);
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
            x_2.d_2 childViewHolder = (x_2.d_2)ListRowPresenterItemBridgeAdapter.this.k.q.l0(ivh.a);
            if (ListRowPresenterItemBridgeAdapter.this.k.c() != null) {
              // The row's item e is cast to z_2 before being passed to the click listener.
              ListRowPresenterItemBridgeAdapter.this.k.c().a(ivh.v, childViewHolder.w,
                  ListRowPresenterItemBridgeAdapter.this.k, (z_2)ListRowPresenterItemBridgeAdapter.this.k.e);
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
      if (ListRowPresenter.this.p != null) {
        ListRowPresenter.this.p.f(ivh.a);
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
