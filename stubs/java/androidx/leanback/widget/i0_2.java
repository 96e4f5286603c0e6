// Stand-in for the renamed TV library's presenter selector.
package androidx.leanback.widget;

public abstract class i0_2 {
}
