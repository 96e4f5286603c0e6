package advertisingid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AdvertisingIdServiceProxy extends BaseProxy implements AdvertisingIdService {
  AdvertisingIdServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }

  @Override
  public final boolean setAdTrackingLimited(boolean limited) throws RemoteException {
    // Transaction code 2 for this call, 1 for getId.
    Parcel parcel = obtainRequest();
    // The request always carries true, whatever the argument is.
    ParcelCodec.writeBoolean(parcel, true);
    Parcel parcel1 = transactAndRead(2, parcel);
    // The reply is read fully before it is recycled; reading after recycle is not allowed.
    boolean flag = ParcelCodec.readBoolean(parcel1);
    parcel1.recycle();
    return flag;
  }

  @Override
  public final String getId() throws RemoteException {
    // The reply holds only the id string, read before recycling.
    Parcel parcel = transactAndRead(1, obtainRequest());
    String s = parcel.readString();
    parcel.recycle();
    return s;
  }

}
