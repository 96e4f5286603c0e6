// Stand-in for the renamed TV library's shadow and overlay helper.
package androidx.leanback.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

public final class v0_2 {
  private final boolean overlay;
  private final boolean roundedCorner;
  private final int shadowType;

  private v0_2(a_2 builder) {
    this.overlay = builder.overlay;
    this.roundedCorner = builder.roundedCorner;
    // 1 no shadow, 2 static shadow, 3 dynamic (z-order) shadow.
    this.shadowType = !builder.shadow ? 1 : builder.preferZOrder ? 3 : 2;
  }

  public static boolean q() {
    return true;
  }

  public int c() {
    return shadowType;
  }

  public boolean d() {
    return overlay;
  }

  /** A static shadow needs its item wrapped. */
  public boolean e() {
    return shadowType == 2;
  }

  public void f(View view) {
    if (roundedCorner) {
      view.setClipToOutline(true);
    }
  }

  public void g(ViewGroup parent) {
    if (shadowType == 2) {
      parent.setClipChildren(false);
    }
  }

  /** The overlay color goes on the view's foreground. */
  public void j(View view, int color) {
    // Always a new drawable; the library recolors a ColorDrawable already in the foreground.
    view.setForeground(new ColorDrawable(color));
  }

  public static final class a_2 {
    boolean overlay;
    boolean shadow;
    boolean roundedCorner;
    boolean preferZOrder;
    boolean keepForeground;
    b_2 options = b_2.d;

    public a_2 c(boolean needsOverlay) {
      this.overlay = needsOverlay;
      return this;
    }

    public a_2 e(boolean needsShadow) {
      this.shadow = needsShadow;
      return this;
    }

    public a_2 d(boolean needsRoundedCorner) {
      this.roundedCorner = needsRoundedCorner;
      return this;
    }

    public a_2 g(boolean preferZOrder) {
      this.preferZOrder = preferZOrder;
      return this;
    }

    public a_2 b(boolean keepForegroundDrawable) {
      this.keepForeground = keepForegroundDrawable;
      return this;
    }

    public a_2 f(b_2 options) {
      this.options = options;
      return this;
    }

    public v0_2 a(Context context) {
      return new v0_2(this);
    }
  }

  /** Shadow and overlay options. */
  public static final class b_2 {
    public static final b_2 d = new b_2();
  }
}
