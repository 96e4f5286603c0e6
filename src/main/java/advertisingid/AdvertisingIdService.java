/*
 * Declares a binder interface that reports an advertising ID and whether ad tracking is limited.
 */
package advertisingid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface
{
  boolean isLimitAdTrackingEnabled(boolean defaultHint)
    throws RemoteException;

  String getId()
    throws RemoteException;
}
