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
public class RowPresenterTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private a0_2.d_2 holder(a0_2 presenter, int paddingBottom) {
    HorizontalGridView grid = new HorizontalGridView(ctx);
    grid.setPadding(0, 0, 0, paddingBottom);
    return new a0_2.d_2(new FrameLayout(ctx), grid, presenter);
  }

  private static void setStatic(String name, int value) throws Exception {
    Field f = a0_2.class.getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(null, value);
  }

  @Test
  public void zoomFactorIsCheckedAndHandedToTheAdapter() {
    try {
      new a0_2(5);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Unhandled zoom factor", e.getMessage());
    }
    a0_2.d_2 plain = holder(new a0_2(), 0);
    plain.p.p(plain);
    assertEquals(2, plain.r.focusZoom);
    assertFalse(plain.r.focusDimmer);
    a0_2.d_2 large = holder(new a0_2(3, true), 0);
    large.p.p(large);
    assertEquals(3, large.r.focusZoom);
    assertTrue(large.r.focusDimmer);
  }

  @Test
  public void rowPaddingFollowsSelectionAndExpansion() throws Exception {
    setStatic("r", 10);
    setStatic("s_4", 24);
    setStatic("t", 30);
    a0_2 presenter = new a0_2();
    a0_2.d_2 h = holder(presenter, 4);
    presenter.x(h, true);
    assertEquals(6, h.o().getPaddingTop());
    assertEquals(10, h.o().getPaddingBottom());
    presenter.x(h, false);
    assertEquals(0, h.o().getPaddingTop());
    assertEquals(4, h.o().getPaddingBottom());

    View header = new View(ctx);
    header.setPadding(0, 0, 0, 8);
    h.header = new o0_2.a_2(header);
    presenter.x(h, true);
    presenter.y(h, true);
    assertEquals(16, h.o().getPaddingTop());
    assertEquals(30, h.o().getPaddingBottom());
  }
}
