/*
 * Two flags gate the event: init reads allowed from preferences, and start and stop set started
 * and write "isRulesActive". onContextChange tags an event only when both flags are true, so a
 * call before start or after stop does nothing.
 */
package velverix.ruleengine.bulk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import velverix.analytics.handler.EventDispatcher;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;

/**
 * Reports context changes as "Context_Change" events while rule-engine events are allowed
 * (SdkConfig's rule-engine setting, stored as "ruleallowedstate") and the engine is started.
 */
public class RuleEngine {
    private final Context context;
    private boolean allowed = true;
    private boolean started = false;

    public RuleEngine(Context context) {
        this.context = context;
    }

    public void init(boolean force) {
        // A missing "ruleallowedstate" reads as true, matching the field's default; init must run
        // before start for a stored false to reach "isRulesActive".
        allowed = Preferences.getBoolean("ruleallowedstate", true, context);
    }

    public void start() {
        // Records the allowed flag rather than plain true, so a disallowed engine reports itself
        // inactive even while started.
        Preferences.putBoolean("isRulesActive", allowed, context);
        started = true;
    }

    public void stop() {
        Preferences.putBoolean("isRulesActive", false, context);
        started = false;
    }

    public void onContextChange(String scope) {
        if (!allowed || !started) return;

        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("scope", scope);
            EventDispatcher.getInstance(context).tagEvent("Context_Change", data, 1, 1.0);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
