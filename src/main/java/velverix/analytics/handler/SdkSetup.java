package velverix.analytics.handler;

import android.content.Context;

import velverix.context.util.AppLog;

/**
 * Makes TLS 1.2 available on API 19 and below through Play services' ProviderInstaller, called by
 * reflection since the host app may not ship it.
 */
public class SdkSetup {

    public static void install(Context context) {
        try {
            // When Play services is absent, the class lookup throws and is only logged.
            Class.forName("com.google.android.gms.security.ProviderInstaller")
                    .getMethod("installIfNeeded", Context.class)
                    .invoke(null, context);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
