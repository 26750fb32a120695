/*
 * Gathers stateless helpers around a small amount of process-wide static state: two logging
 * switches and the stopped flag. Most helpers catch any exception, log it through log and fall
 * back to a default such as "", "none", true or doing nothing, so callers never see a throw from
 * them. Preference reads and writes go through Preferences, and urls are opened with intents
 * marked as new tasks so any context can start them.
 */
package velverix.context.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import velverix.logging.LogScheduler;

/**
 * Static helpers shared by the whole SDK: logging, the stopped state, manifest metadata,
 * network state and opening urls.
 */
public class AppLog {

    /**
     * The same tag names logcat lines and the lines queued for the file log.
     */
    private static final String TAG = "AppICE";

    /** While true, log lines also go to the file log (see LogScheduler). */
    public static boolean loggingEnabled = false;

    /**
     * Gates only logcat output; loggingEnabled gates the file log independently, so a message can
     * go to either, both or neither.
     */
    private static boolean debug = false;
    // In memory only, so a new process starts enabled again.
    private static volatile boolean stopped = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
        if (loggingEnabled) {
            LogScheduler.enqueue(TAG, msg);
        }
    }

    /**
     * A null context counts as disabled even while not stopped; the context is only null-checked,
     * never read.
     */
    public static boolean isEnabled(Context context) {
        return context != null && !stopped;
    }

    public static void setStopped(boolean isStopped, Context context) {
        // Static and volatile, so the change is seen at once by every caller on any thread,
        // whatever context is passed.
        stopped = isStopped;
    }

    /** True when the device has no connected active network. */
    public static boolean shouldSkipConfigFetch(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info == null || !info.isConnected();
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        // Reached only after an exception, so a failed connectivity check is treated like having
        // no network.
        return true;
    }

    /** The manifest meta-data value for key, else for legacyKey, as text; "" when neither. */
    public static String getMetaData(String key, String legacyKey, Context context) {
        try {
            // GET_META_DATA is needed for ai.metaData to be filled; without it the bundle is null
            // and the method returns "".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                Object value = metaData.get(key);
                if (value == null && legacyKey != null) {
                    value = metaData.get(legacyKey);
                }
                if (value != null) {
                    // Meta-data can be typed, so an integer value 5 in the manifest comes back as
                    // "5".
                    return value.toString();
                }
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return "";
    }

    public static ConnectionInfo getConnectionInfo(Context context) {
        String type = "none";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getTypeName() != null) {
                // Locale.US keeps the lowercasing independent of the device language, so "WIFI"
                // always becomes "wifi".
                type = info.getTypeName().toLowerCase(Locale.US);
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return new ConnectionInfo(type);
    }

    public static String readValue(String key, Context context) {
        return Preferences.getString(key, context);
    }

    public static void openLandingPage(String url, Context context) {
        try {
            String target = url.contains("://") ? url : "https://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /** Opens the deep link, or the app's launch activity when nothing handles it. */
    public static void openDeepLink(String url, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (pm.resolveActivity(intent, 0) == null) {
                // The launch intent can itself be null, in which case the check below makes the
                // call do nothing.
                intent = pm.getLaunchIntentForPackage(context.getPackageName());
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void setFirstRegister(boolean value, Context context) {
        Preferences.putBoolean("isFirstRegister", value, context);
    }

    public static String newMessageId() {
        // A fresh random UUID on every call, so two calls never share an id in practice.
        return UUID.randomUUID().toString();
    }

    /** Copies the String, int, long, double and boolean values; others are left out. */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        if (bundle == null) {
            // A null bundle yields an empty bundle rather than null.
            return result;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                // Only these exact boxed types match, so, for example, a Float or a String array
                // is skipped without error.
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            }
        }
        return result;
    }

    /**
     * Immutable holder for the lowercase network type found by getConnectionInfo.
     */
    public static class ConnectionInfo {
        private final String networkType;

        ConnectionInfo(String networkType) {
            this.networkType = networkType;
        }

        /** "wifi", "mobile", ... or "none". */
        public String getNetworkType() {
            return networkType;
        }
    }
}
