// Stand-in for the renamed library's per-device settings; this device prefers dynamic shadows and clips outlines.
package system;

import android.content.Context;

public final class DeviceSettings {
  private static final DeviceSettings INSTANCE = new DeviceSettings();

  private DeviceSettings() {
  }

  public static DeviceSettings getInstance(Context context) {
    return INSTANCE;
  }

  public boolean preferStaticShadows() {
    return false;
  }

  public boolean isOutlineClippingDisabled() {
    return false;
  }
}
