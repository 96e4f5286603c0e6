// Stand-in for the licensing library's LicenseChecker: always refuses. It never answers
// onLicenseAllowed; each check posts onLicenseReset to the main looper.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import licensing.IntegrityChecker;
import licensing.LicenseCallback;

public class LicenseChecker {
    private static final int NOT_LICENSED = 0;

    /**
     * Ignores the key; the licensing library decodes it here, throwing IllegalArgumentException if
     * malformed.
     */
    public LicenseChecker(Context context, IntegrityChecker checker, String publicKey) {
    }

    public void checkAccess(final LicenseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onLicenseReset(NOT_LICENSED);
            }
        });
    }

    // Same call as checkAccess under its other name.
    public void f(LicenseCallback callback) {
        checkAccess(callback);
    }

    public void onDestroy() {
    }
}
