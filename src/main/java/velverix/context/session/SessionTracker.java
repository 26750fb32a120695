package velverix.context.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsHandler;
import velverix.context.util.AppLog;

/**
 * Starts a new session id when the app comes to the foreground with no session yet, or after it
 * was in the background for longer than ContextSdk.getSessionTimeout minutes.
 */
public class SessionTracker {
    private final Context context;
    private int startedActivities = 0;
    /** elapsedRealtime when the last started activity stopped, -1 while never in background. */
    private long backgroundSince = -1;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ > 0) return;

            try {
                long timeoutMs = ContextSdk.getSessionTimeout(context) * 60 * 1000L;
                if (backgroundSince >= 0 && SystemClock.elapsedRealtime() - backgroundSince > timeoutMs) {
                    new ContextSdk(context).setSessionID(context);
                } else {
                    // Starts a session only when none is stored yet.
                    AnalyticsHandler.prepare(context);
                }
            } catch (Exception ex) {
                AppLog.log("Exception : " + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Activities started before start() was called are not counted.
            if (startedActivities > 0 && --startedActivities == 0) {
                backgroundSince = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    };

    public SessionTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Nothing to prepare: the callbacks are built with the tracker. */
    public void init(boolean force) {
    }

    public void start() {
        try {
            ((Application) context).registerActivityLifecycleCallbacks(callbacks);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    public void stop() {
        try {
            ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
