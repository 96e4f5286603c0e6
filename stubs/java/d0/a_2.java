// Stand-in for the Dropbox SDK's sign-in (renamed d0.a_2): b() marks sign-in pending and keeps the
// app Context (k0/Files.java puts the local "cloud" under its files dir); a() then hands back a
// fixed token, null before sign-in.
package d0;

import android.content.Context;

public class a_2 {
    public static final String TOKEN = "dropbox-stub-token";

    public static Context context;
    private static boolean pending;

    public static void b(Context ctx, String appKey) {
        context = ctx.getApplicationContext();
        pending = true;
    }

    public static String a() {
        return pending ? TOKEN : null;
    }
}
