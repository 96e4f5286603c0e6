// Stand-in for the renamed TV library's transition helper.
package androidx.leanback.transition;

import android.view.ViewGroup;

public final class b_2 {
  private b_2() {
  }

  /** Marks the group to move as one in activity transitions. */
  public static void e(ViewGroup group, boolean transitionGroup) {
    group.setTransitionGroup(transitionGroup);
  }
}
