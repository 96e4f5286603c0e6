/*
 * A single static int field holding the main layout's resource ID.
 */
package resourceids;

public abstract class LayoutResIds {
  public static int mainLayoutId = 2130968933;
}
