// Stand-in for the push service's token source: one random token per client id, kept in preferences.
package utilslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class TokenHelper {
    public interface RefreshListener {
        void onTokenRefreshed(String token);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE);
    }

    public static String getToken(Context context, String clientId) {
        return prefs(context).getString("token_" + clientId, null);
    }

    public static void refreshToken(Context context, String clientId, final RefreshListener listener) {
        final String token = UUID.randomUUID().toString();
        prefs(context).edit().putString("token_" + clientId, token).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenRefreshed(token);
            }
        });
    }
}
