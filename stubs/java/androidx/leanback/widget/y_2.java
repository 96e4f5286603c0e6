// Stand-in for the renamed TV library's wrapper that puts items in shadow and overlay containers.
package androidx.leanback.widget;

public class y_2 extends x_2.e_2 {
  final v0_2 helper;

  public y_2(v0_2 helper) {
    this.helper = helper;
  }
}
