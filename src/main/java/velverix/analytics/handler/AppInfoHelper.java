package velverix.analytics.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

import velverix.context.util.AppLog;

/**
 * The host app's version and package, and the device metrics sent with requests.
 */
public class AppInfoHelper {

    /** The app's versionName, "" when unknown. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return "";
    }

    /** The app's versionCode, 0 when unknown. */
    public static int getAppVersionCode(Context context) {
        try {
            // versionCode is the int field; any failure gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return 0;
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /** _os, _os_version, _device, _resolution ("WxH"), _locale, _app_version and _carrier. */
    public static JSONObject getMetricsJson(Context context) {
        JSONObject metrics = new JSONObject();
        // On a failure partway, the keys already put stay and the partial object is returned.
        try {
            metrics.put("_os", "Android");
            metrics.put("_os_version", Build.VERSION.RELEASE);
            metrics.put("_device", Build.MODEL);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // E.g. a 1080 by 2400 display gives "1080x2400", as the display metrics report it.
            metrics.put("_resolution", dm.widthPixels + "x" + dm.heightPixels);
            metrics.put("_locale", Locale.getDefault().toString());
            metrics.put("_app_version", getAppVersion(context));
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // "" when the device has no telephony service.
            metrics.put("_carrier", tm != null ? tm.getNetworkOperatorName() : "");
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return metrics;
    }

    /** getMetricsJson as text, URL-encoded when asked. */
    public static String getMetrics(Context context, boolean urlEncoded) {
        String metrics = getMetricsJson(context).toString();
        if (urlEncoded) {
            try {
                // If encoding fails, the plain JSON text is returned instead.
                return URLEncoder.encode(metrics, "UTF-8");
            } catch (Exception ex) {
                AppLog.log("Exception : " + ex.getLocalizedMessage());
            }
        }
        return metrics;
    }
}
