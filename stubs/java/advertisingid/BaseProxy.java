// Stand-in for play-services-ads-identifier's binder proxy base (com.google.android.gms.internal.ads_identifier.zza, whose names are obfuscated).
package advertisingid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseProxy implements IInterface {
  private final IBinder remote;
  private final String descriptor;

  protected BaseProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  protected Parcel obtainRequest() {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(descriptor);
    return request;
  }

  /** Sends the request, checks the reply for a remote exception and recycles the request; the caller recycles the reply. */
  protected Parcel transactAndRead(int code, Parcel request) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
    } finally {
      request.recycle();
    }
    return reply;
  }
}
