/*
 * Implements that interface over an IBinder. Each call obtains a request parcel from the base
 * proxy, sends it under a fixed transaction code, reads one value from the reply and recycles the
 * reply.
 */
package advertisingid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AdvertisingIdServiceProxy extends BaseProxy implements AdvertisingIdService {
  AdvertisingIdServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }

  @Override
  public final boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
    Parcel request = obtainRequest();
    // The request always carries true, whatever the argument is.
    ParcelCodec.writeBoolean(request, true);
    // Transaction code 2 is used here and code 1 in getId.
    Parcel reply = transactAndRead(2, request);
    boolean flag = ParcelCodec.readBoolean(reply);
    reply.recycle();
    return flag;
  }

  @Override
  public final String getId() throws RemoteException {
    Parcel reply = transactAndRead(1, obtainRequest());
    String s = reply.readString();
    reply.recycle();
    return s;
  }

}
