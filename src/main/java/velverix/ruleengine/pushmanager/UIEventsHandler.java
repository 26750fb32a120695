package velverix.ruleengine.pushmanager;

import android.app.Activity;
import android.os.Bundle;

import velverix.context.util.AppLog;

/**
 * Receives notification clicks and action buttons, hands them to PushReceiver and finishes. It
 * has no UI: the host manifest declares it with Theme.NoDisplay.
 */
public class UIEventsHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The action is handled before finish(); the activity shows nothing in between.
            new PushReceiver().handleNotificationAction(this, getIntent());
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        // Runs even when handling throws, so no blank activity stays open.
        finish();
    }
}
