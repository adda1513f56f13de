package app.music.classic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network check without a Context argument; the context is registered once by init. */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** True when the active network is connected, and when no context has been registered. */
    public static boolean isConnected() {
        if (context == null)
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
