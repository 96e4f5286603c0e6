// Stand-in for the renamed library's dimension ids; framework dimensions stand in for the library's own.
package resources;

public abstract class Dimens {
  // Non-final: read at run time, and a caller may point them at other dimensions.
  public static int selectedRowPadding = android.R.dimen.app_icon_size;
  public static int expandedSelectedRowTopPadding = android.R.dimen.notification_large_icon_height;
  public static int expandedRowBottomPadding = android.R.dimen.notification_large_icon_width;
}
