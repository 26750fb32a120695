package velverix.activitysdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import velverix.analytics.handler.EventDispatcher;
import velverix.context.util.AppLog;
import velverix.util.config.AppConfig;

/**
 * Holds the application context for the static event paths and turns crash reports into
 * "App_Crash" events, which stay queued until they are sent.
 */
public class ContextApplication extends Application {
    /**
     * Set once in onCreate. Before that the static crash paths pass null to getInstance, which
     * throws, so the crash is only logged.
     */
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * thread must not be null, since crashData reads its name.
     */
    public static void saveNativeException(Throwable exception, String version, Thread thread) {
        Map<String, Object> data = crashData("native", exception, thread);
        data.put("version", version);
        tagCrash(appContext, data);
    }

    public static void saveManagedException(Throwable exception, Thread thread) {
        tagCrash(appContext, crashData("managed", exception, thread));
    }

    public static void saveUnityException(Context context, String logcat, String baseurl) {
        // A base URL passed in is used only while none is configured, so it never replaces one
        // already set.
        if (baseurl != null && baseurl.length() > 0
                && (AppConfig.baseUrl == null || AppConfig.baseUrl.length() == 0)) {
            AppConfig.baseUrl = baseurl;
        }

        // There is no Throwable here, so the event has no message or stacktrace; the logcat text
        // carries the details.
        Map<String, Object> data = crashData("unity", null, Thread.currentThread());
        data.put("logcat", logcat);
        tagCrash(context, data);
    }

    private static Map<String, Object> crashData(String type, Throwable exception, Thread thread) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", type);
        data.put("thread", thread.getName());
        if (exception != null) {
            data.put("message", exception.getMessage());
            data.put("stacktrace", Log.getStackTraceString(exception));
        }
        return data;
    }

    private static void tagCrash(Context ctx, Map<String, Object> data) {
        try {
            // Each crash counts once with sum 1.0 and is queued like any other event.
            EventDispatcher.getInstance(ctx).tagEvent("App_Crash", data, 1, 1.0);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
