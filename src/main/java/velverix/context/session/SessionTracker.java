package velverix.context.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsHandler;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;

/**
 * Starts a new session id when the app comes to the foreground with no session yet, or after it
 * was in the background for longer than ContextSdk.getSessionTimeout minutes, also when that
 * began in an earlier process.
 */
public class SessionTracker {
    /** Whether this process has checked when the last one went to the background. */
    private static boolean processChecked = false;
    private final Context context;
    /** The started activities this tracker saw start. */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /** elapsedRealtime when the last started activity stopped, -1 while never in background. */
    private long backgroundSince = -1;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Read before the add, so only the first activity to start after a background period
            // decides about the session.
            boolean inForeground = !startedActivities.isEmpty();
            startedActivities.add(activity);
            if (inForeground) return;

            try {
                // backgroundSince stays -1 until this process sees its first stop. elapsedRealtime
                // is used, so wall-clock changes do not shorten or lengthen the measured time
                // away.
                if (backgroundSince >= 0 && awayTooLong(SystemClock.elapsedRealtime() - backgroundSince)) {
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
            // An activity that started before start() is not in the set: its stop counts only
            // when no other is left.
            startedActivities.remove(activity);
            if (startedActivities.isEmpty()) {
                backgroundSince = SystemClock.elapsedRealtime();
                // The wall-clock time is saved because elapsedRealtime from this process is not
                // what start() of a later process compares against.
                Preferences.putString("sessionBackgroundTime", String.valueOf(System.currentTimeMillis()), context);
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
        // Keeps the application context, so the tracker holds no activity and start and stop can
        // cast it to Application.
        this.context = context.getApplicationContext();
    }

    /** Nothing to prepare: the callbacks are built with the tracker. */
    public void init(boolean force) {
    }

    /**
     * In a new process, a new session starts when the last process went to the background
     * (wall-clock time) longer ago than the timeout.
     */
    public void start() {
        try {
            String since = Preferences.getString("sessionBackgroundTime", context);
            // The flag is static, so a second tracker or a second start() in the same process does
            // not start another session. An empty preference means no earlier background time was
            // saved.
            if (!processChecked && since.length() > 0
                    && awayTooLong(System.currentTimeMillis() - Long.parseLong(since))) {
                new ContextSdk(context).setSessionID(context);
            }
            // Set even when no session was started, so this check runs only once per process.
            processChecked = true;
            ((Application) context).registerActivityLifecycleCallbacks(callbacks);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    private boolean awayTooLong(long awayMs) {
        // The timeout is in minutes. For example, 30 gives 1,800,000 ms. Exactly the timeout does
        // not count as too long.
        return awayMs > ContextSdk.getSessionTimeout(context) * 60 * 1000L;
    }

    public void stop() {
        try {
            ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
