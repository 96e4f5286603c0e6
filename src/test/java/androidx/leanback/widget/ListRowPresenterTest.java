/*
 * Runs ListRowPresenter under Robolectric, with holders built directly around a bare
 * HorizontalGridView so the presenter's hooks can be called one by one. setStatic writes the
 * private static paddings by reflection, and these stick because initStatics reloads only while
 * selectedRowPadding is 0.
 */
package androidx.leanback.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListRowPresenterTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * paddingBottom becomes the holder's captured u, which setVerticalPadding starts from.
   */
  private ListRowPresenter.ViewHolder holder(ListRowPresenter presenter, int paddingBottom) {
    HorizontalGridView grid = new HorizontalGridView(ctx);
    grid.setPadding(0, 0, 0, paddingBottom);
    return new ListRowPresenter.ViewHolder(new FrameLayout(ctx), grid, presenter);
  }

  private static void setStatic(String name, int value) throws Exception {
    Field f = ListRowPresenter.class.getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(null, value);
  }

  @Test
  public void zoomFactorIsCheckedAndHandedToTheAdapter() {
    try {
      new ListRowPresenter(5);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Unhandled zoom factor", e.getMessage());
    }
    ListRowPresenter.ViewHolder plain = holder(new ListRowPresenter(), 0);
    // Running p builds the adapter whose zoom settings the test reads back.
    plain.p.p(plain);
    assertEquals(2, plain.r.focusZoom);
    assertFalse(plain.r.focusDimmer);
    ListRowPresenter.ViewHolder large = holder(new ListRowPresenter(3, true), 0);
    large.p.p(large);
    assertEquals(3, large.r.focusZoom);
    assertTrue(large.r.focusDimmer);
  }

  @Test
  public void rowPaddingFollowsSelectionAndExpansion() throws Exception {
    setStatic("selectedRowPadding", 10);
    setStatic("expandedSelectedRowTopPadding", 24);
    setStatic("expandedRowBottomPadding", 30);
    ListRowPresenter presenter = new ListRowPresenter();
    ListRowPresenter.ViewHolder h = holder(presenter, 4);
    // With no header and u = 4, a selected row gets bottom 10 and top 10 - 4 = 6.
    presenter.x(h, true);
    assertEquals(6, h.o().getPaddingTop());
    assertEquals(10, h.o().getPaddingBottom());
    presenter.x(h, false);
    assertEquals(0, h.o().getPaddingTop());
    assertEquals(4, h.o().getPaddingBottom());

    View header = new View(ctx);
    header.setPadding(0, 0, 0, 8);
    // A header with bottom padding 8 sets the header space, so the expected top is 24 - 8 = 16,
    // and with no h the bottom is expandedRowBottomPadding, 30.
    h.header = new o0_2.a_2(header);
    presenter.x(h, true);
    presenter.y(h, true);
    assertEquals(16, h.o().getPaddingTop());
    assertEquals(30, h.o().getPaddingBottom());
  }
}
