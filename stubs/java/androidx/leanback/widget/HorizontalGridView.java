// Stand-in for the renamed TV library's horizontal grid view; it records what it is set to and lays nothing out.
package androidx.leanback.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalGridView extends b_2 {
  int rowHeight;
  int fadingLeftEdgeLength;
  boolean scrollEnabled = true;
  boolean animateChildLayout = true;
  boolean focusDrawingOrderEnabled;
  int numRows = 1;
  x_2 adapter;
  d0_2 childSelectedListener;
  e_2 unhandledKeyListener;
  /** The holders of the items by position, and the selected position (-1 for none). */
  final List<RecyclerView.c0_2> holders = new ArrayList<>();
  int selectedPosition = -1;
  private final Pool pool = new Pool();

  public HorizontalGridView(Context context) {
    super(context);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
  }

  public void setRowHeight(int height) {
    this.rowHeight = height;
  }

  public void setFadingLeftEdgeLength(int length) {
    this.fadingLeftEdgeLength = length;
  }

  /**
   * Nothing here moves the selection, so this stays -1 unless code in the package sets it; the
   * library asks its layout manager.
   */
  public int getSelectedPosition() {
    return selectedPosition;
  }

  /** The holder at that position, or null. */
  public RecyclerView.c0_2 e0(int position) {
    return position >= 0 && position < holders.size() ? holders.get(position) : null;
  }

  /** The holder of that view, or null. */
  public RecyclerView.c0_2 l0(View child) {
    for (RecyclerView.c0_2 holder : holders) {
      if (holder.a == child) {
        return holder;
      }
    }
    return null;
  }

  public void setScrollEnabled(boolean enabled) {
    this.scrollEnabled = enabled;
  }

  public void setAnimateChildLayout(boolean animate) {
    this.animateChildLayout = animate;
  }

  public void setFocusDrawingOrderEnabled(boolean enabled) {
    this.focusDrawingOrderEnabled = enabled;
  }

  public void setOnChildSelectedListener(d0_2 listener) {
    this.childSelectedListener = listener;
  }

  public void setOnUnhandledKeyListener(e_2 listener) {
    this.unhandledKeyListener = listener;
  }

  /**
   * Only stored; the library passes it to the layout manager and requests a new layout.
   */
  public void setNumRows(int numRows) {
    this.numRows = numRows;
  }

  public void setAdapter(x_2 adapter) {
    this.adapter = adapter;
  }

  public Pool getRecycledViewPool() {
    return pool;
  }

  public void setChildrenVisibility(int visibility) {
    for (int index = 0; index < getChildCount(); index++) {
      getChildAt(index).setVisibility(visibility);
    }
  }

  /** How many recycled views to keep per view type. */
  public static class Pool {
    final Map<Integer, Integer> maxByType = new HashMap<>();

    public void m(int viewType, int max) {
      maxByType.put(viewType, max);
    }
  }
}
