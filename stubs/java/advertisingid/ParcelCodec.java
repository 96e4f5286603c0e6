// Stand-in for play-services-ads-identifier's parcel helper (com.google.android.gms.internal.ads_identifier.zzc, obfuscated); a boolean travels as int 1 or 0.
package advertisingid;

import android.os.Parcel;

public final class ParcelCodec {
  private ParcelCodec() {
  }

  public static void writeBoolean(Parcel parcel, boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }

  public static boolean readBoolean(Parcel parcel) {
    return parcel.readInt() != 0;
  }
}
