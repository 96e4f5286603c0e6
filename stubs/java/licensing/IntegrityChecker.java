// Stand-in for the licensing library's stored-licence check: no granted licence is ever stored.
package licensing;

import android.content.Context;

public class IntegrityChecker implements IntegrityCheck {
    public IntegrityChecker(Context context, ObfuscatedSecret secret) {
    }

    // No granted licence is stored.
    public boolean check() {
        return false;
    }
}
