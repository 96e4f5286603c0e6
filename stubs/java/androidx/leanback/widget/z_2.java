// Stand-in for the renamed TV library's list row: its items and its content description.
package androidx.leanback.widget;

import java.util.List;

public class z_2 {
  private final List<?> items;
  private final CharSequence contentDescription;

  public z_2(List<?> items, CharSequence contentDescription) {
    this.items = items;
    this.contentDescription = contentDescription;
  }

  public final List<?> d() {
    return items;
  }

  /**
   * No header fallback, unlike the library's row.
   */
  public CharSequence e() {
    return contentDescription;
  }
}
