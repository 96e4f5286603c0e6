// Stand-in for the renamed TV library's listener told when a grid selects a child.
package androidx.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public interface d0_2 {
  void a(ViewGroup parent, View view, int position, long id);
}
