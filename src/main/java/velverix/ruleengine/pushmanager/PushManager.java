package velverix.ruleengine.pushmanager;

import android.content.Context;

import velverix.context.util.AppLog;
import velverix.util.config.EventScopeSet.EventScope;

/**
 * Starts Firebase messaging for the SDK: the token request on init, the topic subscriptions on
 * start.
 */
public class PushManager {

    /** Cleared by ContextSdk.openPlayServiceUpdate once the user was sent to the update. */
    public static boolean suppressUpdate = false;

    private static PushManager instance = null;

    private final Context context;

    private PushManager(Context context) {
        this.context = context;
    }

    /** A new instance is made when the application context differs from the one held. */
    public static synchronized PushManager getInstance(Context context) {
        // Holds the application context when there is one, so the singleton keeps no activity
        // alive.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity; a different application context replaces the instance.
        if (instance == null || instance.context != appContext) {
            instance = new PushManager(appContext);
        }
        return instance;
    }

    /**
     * Every call runs FcmManager.initialize again.
     */
    public void init(boolean forced) {
        FcmManager.initialize(context);
    }

    public void start(EventScope scope, boolean forced) {
        FcmManager.subscribeTopics(context);
    }

    /**
     * Only logs; topic subscriptions made by start stay in place.
     */
    public void stop(EventScope scope) {
        AppLog.log("Push manager stopped");
    }
}
