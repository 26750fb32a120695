package velverix.context.util;

import android.content.Context;

/**
 * Reads the advertising id through Play services ads by reflection, since the host app may not
 * ship that library. Call it off the main thread.
 */
public class AdvertisingIdHelper {

    /** Null when the library is absent or the lookup fails. */
    public static AdvertisingInfo getAdvertisingInfo(Context context) {
        // Reflection lets this run without the ads library. A missing class throws into the catch,
        // and the method returns null.
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // The method is static, so it is invoked with a null target.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            // A null limit flag counts as not limited.
            return new AdvertisingInfo(id, limited != null && limited);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return null;
    }

    public static class AdvertisingInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdvertisingInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
