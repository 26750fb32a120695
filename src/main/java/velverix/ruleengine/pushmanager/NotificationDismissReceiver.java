package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.context.util.AppLog;

/**
 * Receives the delete intent of a campaign notification (f=d) and hands it to PushReceiver.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The intent carries f=d and the click extras. Any exception is logged instead of
            // escaping onReceive.
            new PushReceiver().handleNotificationAction(context, intent);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
