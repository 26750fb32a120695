/*
 * Messages that ContextSdk recognises are reported as received and then handed back to ContextSdk.
 * handleAppICEPushNotification, also called by CampaignForcer, parses a JSON payload and posts it.
 * Each post takes one id from the shared counter, and that id keys the notification, its
 * PendingIntent request codes and its intent actions, so the intents of two notifications differ.
 * Button and dismiss intents start from copies of the click extras: buttons add "bi" and "bt", and
 * the dismiss copy replaces "f" with "d".
 */
package velverix.ruleengine.pushmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import velverix.activitysdk.ContextSdk;
import velverix.context.util.AppLog;
import velverix.util.config.types.CampaignConstants.CampaignEventType;

/**
 * Receives Firebase messages and shows the SDK's campaign pushes as notifications. Clicks and
 * action buttons open UIEventsHandler, a dismissal reaches NotificationDismissReceiver; both
 * carry the extras PushReceiver reads.
 */
public class SdkFcmListenerService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "velverix_push";

    // Positive, and different for each notification posted, also within one millisecond
    private static final AtomicInteger nextNotificationId = new AtomicInteger((int) (System.currentTimeMillis() % 1000000000L));

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages ContextSdk does not recognise are left untouched by this service.
        if (ContextSdk.isAppICENotification(message)) {
            ContextSdk.pushNotificationReceived(message, this);
            ContextSdk.handleAppICEPush(message, this);
        }
    }

    /**
     * Posts the notification for an "ai_pn" payload that is not silent ("sp"). The content intent
     * is pIntent when given.
     */
    public void handleAppICEPushNotification(String payload, PendingIntent pIntent, Context context) {
        try {
            JSONObject data = new JSONObject(payload);
            // For example, {"ai_tag":"AI_PN"} goes on because the match ignores case, while
            // {"ai_tag":"ai_pn","sp":true} returns without posting.
            if (!data.optString("ai_tag").equalsIgnoreCase("ai_pn") || data.optBoolean("sp", false)) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists keeps its set importance, so this can run
                // on every post.
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            // With the seed at its maximum of 999,999,999, the first id is 1,000,000,000 and the
            // highest button request code 1,000,000,003, still well inside int range.
            int notificationId = nextNotificationId.incrementAndGet();

            // A missing "nh" or "nd" gives an empty title or text instead of an exception.
            builder.setContentTitle(data.optString("nh", ""))
                    .setContentText(data.optString("nd", ""))
                    .setSmallIcon(getSmallIcon(context))
                    .setAutoCancel(true);

            String expandedText = data.optString("end", "");
            if (expandedText.length() > 0) {
                builder.setStyle(new Notification.BigTextStyle().bigText(expandedText));
            }

            Bundle extras = buildExtras(payload, data, notificationId);

            // A caller's pIntent replaces only the click intent; button and dismiss intents are
            // still built from the payload.
            if (pIntent != null) {
                builder.setContentIntent(pIntent);
            } else {
                builder.setContentIntent(activityIntent(context, extras, notificationId, 0));
            }

            JSONArray actions = data.optJSONArray("actions");
            if (actions != null) {
                // The loop stops at three entries, one for each button type. Entry k is sent as
                // code 2001 + k, so k = 2 gives 2003. An entry that is not an object still adds a
                // button, with empty text.
                for (int k = 0; k < actions.length() && k < 3; k++) {
                    JSONObject action = actions.optJSONObject(k);
                    String buttonText = action != null ? action.optString("bt", "") : "";
                    // Copying keeps each button's "bi" and "bt" out of the click bundle and out of
                    // the other buttons.
                    Bundle actionExtras = new Bundle(extras);
                    actionExtras.putInt("bi", CampaignEventType.CmpPushTypeBtn1.getCode() + k);
                    actionExtras.putString("bt", buttonText);
                    // Index k + 1 gives request codes notificationId + 1 to + 3 and action
                    // suffixes 1 to 3, apart from the click intent at index 0.
                    builder.addAction(0, buttonText, activityIntent(context, actionExtras, notificationId, k + 1));
                }
            }

            Bundle dismissExtras = new Bundle(extras);
            dismissExtras.putString("f", "d");
            Intent dismissIntent = new Intent(context, NotificationDismissReceiver.class);
            // An action unique to this notification stops FLAG_UPDATE_CURRENT from rewriting
            // another notification's dismiss extras.
            dismissIntent.setAction("velverix.push.dismiss." + notificationId);
            dismissIntent.putExtras(dismissExtras);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismissIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // Each push shows on its own under its id, and setAutoCancel removes it once it is
            // clicked.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /** The drawable named by the "notificationSmallIcon" custom variable, else the app icon. */
    private int getSmallIcon(Context context) {
        int icon = 0;
        try {
            Object iconName = ContextSdk.getCustomVariable("notificationSmallIcon", context);
            if (iconName instanceof String && ((String) iconName).length() > 0) {
                // getIdentifier returns 0 for an unknown name, which falls through to the next
                // choice below.
                icon = context.getResources().getIdentifier((String) iconName, "drawable", context.getPackageName());
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        if (icon == 0) icon = context.getApplicationInfo().icon;
        // Last choice: the platform's default app icon.
        if (icon == 0) icon = android.R.drawable.sym_def_app_icon;
        return icon;
    }

    /** The click extras (f=c) that PushReceiver.handleNotificationAction reads. */
    private Bundle buildExtras(String payload, JSONObject data, int notificationId) throws Exception {
        String campId = data.optString("camp_id", "");
        String url = data.optString("eurl", "");

        Bundle extras = new Bundle();
        extras.putString("ai_content", payload);
        extras.putString("ai_tag", data.optString("ai_tag", ""));
        extras.putString("camp_id", campId);
        extras.putString("mid", data.optString("mid", ""));
        extras.putString("userid", data.optString("userid", ""));
        extras.putString("f", "c");
        extras.putString("i", campId);
        extras.putInt("n", notificationId);
        // The URL is form-encoded in UTF-8; for example, "a b&c" becomes "a+b%26c".
        extras.putString("u", URLEncoder.encode(url, "UTF-8"));
        extras.putString("x", data.optString("et", ""));
        // "r" is set only when "eurl" is non-empty, while "t" is copied whenever the key exists,
        // even if it is empty.
        if (url.length() > 0) extras.putString("r", "exturl");
        if (data.has("t")) extras.putString("t", data.optString("t", ""));
        // PushReceiver url-decodes "ex" as it does "u"
        if (data.has("cdata")) extras.putString("ex", URLEncoder.encode(data.optString("cdata", ""), "UTF-8"));
        return extras;
    }

    /** Each intent gets its own action, so one PendingIntent never replaces another's extras. */
    private PendingIntent activityIntent(Context context, Bundle extras, int notificationId, int index) {
        Intent intent = new Intent(context, UIEventsHandler.class);
        intent.setAction("velverix.push.click." + notificationId + "." + index);
        // NEW_TASK is needed because the context may be a service or the application, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        // FLAG_IMMUTABLE fixes the extras at creation, and the request code notificationId + index
        // separates the click intent from the button intents.
        return PendingIntent.getActivity(context, notificationId + index, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
