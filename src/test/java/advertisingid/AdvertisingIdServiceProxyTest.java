/*
 * Checks the proxy against a local Binder that enforces the interface token, writes a no-exception
 * header and records each transaction. Code 1 answers with a string; any other code logs its int
 * argument and answers 0. The expected log shows that isLimitAdTrackingEnabled(false) sends code 2
 * with argument 1 and reads 0 as false.
 */
package advertisingid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Binder;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
  @Test
  public void sendsTransactionsAndReturnsReplies() throws Exception {
    List<String> sent = new ArrayList<>();
    AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) {
          sent.add("1");
          reply.writeString("the-id");
        } else {
          sent.add(code + ":" + data.readInt());
          reply.writeInt(0);
        }
        return true;
      }
    });
    assertEquals("the-id", proxy.getId());
    assertFalse(proxy.isLimitAdTrackingEnabled(false));
    assertEquals(List.of("1", "2:1"), sent);
  }
}
