package velverix.analytics.handler;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextSdk;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;

/**
 * The analytics handler that Api starts: hands tagged events to EventDispatcher and replays the
 * event queue when it starts.
 */
public class AnalyticsHandler {
    private final Context context;

    public AnalyticsHandler(Context context) {
        this.context = context;
    }

    /**
     * Fills appContext only when ContextApplication.onCreate has not, so an existing value is
     * kept.
     */
    public static void initialize(Context ctx) {
        if (ContextApplication.appContext == null) {
            ContextApplication.appContext = ctx.getApplicationContext();
        }
    }

    /**
     * Starts a session when none is stored yet.
     */
    public static void prepare(Context ctx) {
        try {
            // An existing session id is kept; a new one is made only when the stored value is
            // empty.
            if (Preferences.getString("sessionUniqueIDValue", ctx).length() == 0) {
                new ContextSdk(ctx).setSessionID(ctx);
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * force is ignored; this only makes sure appContext is set.
     */
    public void init(boolean force) {
        initialize(context);
    }

    /**
     * Replays the queued events in the background.
     */
    public void start() {
        try {
            EventDispatcher.replay(context);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Nothing is held between start and stop: queued events stay in the cache.
     */
    public void stop() {
    }

    public void tagEvent(String name, Map<String, Object> data) {
        try {
            // Reporting stays on when the preference was never written. When it is off the event
            // is dropped, not queued.
            if (!Preferences.getBoolean("analyticsallowedstate", true, context)) return;

            EventDispatcher.getInstance(context).tagEvent(name, data, 1, 1.0);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Packages used in the last minute, newest first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String getForegroundPkgsApi24(Context ctx) {
        Set<String> pkgs = new LinkedHashSet<String>();
        try {
            // Needs usage access granted by the user; without it the query yields nothing and ""
            // is returned.
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Copied into a new list so it can be sorted here.
            List<UsageStats> stats = new ArrayList<UsageStats>(
                    usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 1000, now));

            // Newest first. The LinkedHashSet then keeps that order and drops a package seen in
            // more than one bucket.
            Collections.sort(stats, new Comparator<UsageStats>() {
                @Override
                public int compare(UsageStats a, UsageStats b) {
                    return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
                }
            });

            // Daily buckets also hold apps used earlier in the day.
            for (UsageStats s : stats) {
                if (s.getLastTimeUsed() >= now - 60 * 1000) pkgs.add(s.getPackageName());
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return TextUtils.join(",", pkgs);
    }

    /**
     * Comma-separated packages of foreground processes, without localPkgName; "" when none or on
     * failure.
     */
    public static String getForegroundPkgsApi21(Context ctx, String localPkgName) {
        Set<String> pkgs = new LinkedHashSet<String>();
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || info.pkgList == null) continue;

                // One process can carry several packages, and each is added once.
                for (String pkg : info.pkgList) {
                    if (!pkg.equals(localPkgName)) {
                        pkgs.add(pkg);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return TextUtils.join(",", pkgs);
    }

    public static String getForegroundPkgsLegacy(Context ctx) {
        String pkg = "";
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is asked for, so at most one package comes back; "" when there is
            // none.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                pkg = tasks.get(0).topActivity.getPackageName();
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return pkg;
    }
}
