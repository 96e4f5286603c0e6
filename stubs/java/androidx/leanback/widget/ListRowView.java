// Stand-in for the renamed TV library's list row view: a layout holding one horizontal grid.
package androidx.leanback.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ListRowView extends LinearLayout {
  private final HorizontalGridView gridView;

  public ListRowView(Context context) {
    super(context);
    gridView = new HorizontalGridView(context);
    addView(gridView);
  }

  public HorizontalGridView getGridView() {
    return gridView;
  }
}
