/*
 * Exercises the SDK's push and inbox paths end to end under Robolectric, against the BackendStub
 * that SdkTestBase starts. Most tests call startSdk so that the device is registered. They then
 * feed payloads built by pn or inboxMsg in one of three ways: through the FCM listener service,
 * through handleAppICEPush, or as the backend's data. Each test checks the notifications posted to
 * the shadow NotificationManager, the activities and jobs started when a tap is replayed, and the
 * events the backend recorded. Backend records are written from the AsyncTask pool, so assertions
 * on them come after waitFor or settle.
 */
package velverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.analytics.handler.AppInfoHelper;
import velverix.backend.BackendStub;
import velverix.context.ui.appInbox.AppICEInboxMessage;
import velverix.ruleengine.pushmanager.FcmManager;
import velverix.ruleengine.pushmanager.NotificationDismissReceiver;
import velverix.ruleengine.pushmanager.PushContent;
import velverix.ruleengine.pushmanager.SdkFcmListenerService;
import velverix.ruleengine.pushmanager.UIEventsHandler;

/** Push notifications, taps and dismissals, forced campaigns, FCM setup, in-app gating and the inbox. */
public class PushInboxTest extends SdkTestBase {

    /**
     * Status codes passed to the inbox calls. 0 asks for every status that is not deleted, and 1
     * to 4 each ask for one status. The count loop in inboxSyncCountListAndUpdate walks 1 to 4 for
     * this reason, and an update to 0 is refused.
     */
    static final int ALL = 0, UNREAD = 1, READ = 2, VIEWED = 3, DELETED = 4;

    /**
     * Its name contains "Login", so it matches the APPICE_INAPP_EXCLUDE entry by substring.
     */
    public static class LoginHelpActivity extends Activity { }
    /**
     * Matches no exclude entry; notificationTapRules also declares it as the launcher activity.
     */
    public static class HomeActivity extends Activity { }

    /** An ai_pn payload for campaign c1 with two buttons, plus extra fields. */
    static String pn(String extra) {
        // extra is pasted just before the closing brace, so it must start with a comma; for
        // example, pn(",\"sp\":true") ends in ...}],"sp":true}. A key repeated in extra comes
        // after the first one, and the tests expect the later one to win (title "Forced", four
        // buttons).
        return "{\"ai_tag\":\"ai_pn\",\"camp_id\":\"c1\",\"mid\":\"m1\",\"nh\":\"Sale\",\"nd\":\"Half price\","
                + "\"end\":\"All week\",\"userid\":[\"alice\"],\"actions\":[{\"bt\":\"Buy\"},{\"bt\":\"Later\"}]" + extra + "}";
    }

    /**
     * The payload goes under the single data key "message"; a message with only an "other" key
     * shows nothing.
     */
    static RemoteMessage msg(String payload) {
        return new RemoteMessage(Collections.singletonMap("message", payload));
    }

    /**
     * Tap handling cancels the notification, so this list becomes empty again after a tap.
     */
    List<Notification> posted() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Gives back the Intent the PendingIntent wraps, so a test can replay a tap, button or
     * dismissal by handing it to UIEventsHandler or NotificationDismissReceiver.
     */
    static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> seg(String key) {
        // Takes the first event with that key; it throws when none is recorded yet, so callers
        // wait first.
        return (Map<String, Object>) events(key).get(0).get("segmentation");
    }

    /**
     * The mid also builds the campaign id and the title, so "1" gives camp_id "c1" and title "T1".
     * users must already be JSON array text, and extra starts with a comma.
     */
    static String inboxMsg(String mid, String users, String extra) {
        return "{\"mid\":\"" + mid + "\",\"camp_id\":\"c" + mid + "\",\"nh\":\"T" + mid + "\",\"nd\":\"D\",\"userid\":"
                + users + extra + "}";
    }

    /**
     * The callback arrives from background work. done stays null until then, so waitFor polls
     * until the callback sets true or false, and that value is returned.
     */
    boolean sync() throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        ContextSdk.synchronizeInbox(done::set, ALL, ctx);
        waitFor(() -> done.get() != null);
        return done.get();
    }

    /**
     * Ids come in the order getInboxMessage returns them, which the list comparisons depend on.
     */
    List<String> mids(int status, String... users) {
        List<String> out = new ArrayList<>();
        for (AppICEInboxMessage m : ContextSdk.getInboxMessage(status, users, ctx)) out.add(m.getMessageId());
        return out;
    }

    /** The backend's inbox, counted and listed by status and user, expired ones left out; a status change is kept and reported. */
    @Test
    public void inboxSyncCountListAndUpdate() throws Exception {
        startSdk(new SdkConfig());
        ContextSdk.setUser(new String[]{"alice"}, ctx);
        // Seconds since the epoch plus an hour, so message 4's exp is still ahead, while message
        // 3's exp of 1000 is long past.
        long future = System.currentTimeMillis() / 1000 + 3600;
        // Five messages, one per case: 1 alice with no st, 2 bob read, 3 alice expired, 4 alice
        // viewed and not yet expired, 5 alice deleted.
        backend.setData("{\"inbox\":[" + inboxMsg("1", "[\"alice\"]", "") + ","
                + inboxMsg("2", "[\"bob\"]", ",\"st\":\"read\"") + "," + inboxMsg("3", "[\"alice\"]", ",\"exp\":1000") + ","
                + inboxMsg("4", "[\"alice\"]", ",\"exp\":" + future + ",\"st\":\"viewed\"") + ","
                + inboxMsg("5", "[\"alice\"]", ",\"st\":\"deleted\"") + "]}");
        assertTrue(sync());

        // Counts 1, 2 and 4: the expired message 3 and the deleted message 5 are left out.
        assertEquals(3, ContextSdk.getMessageCount(ALL, ctx));
        int[] byStatus = new int[5];
        // Index 0 stays 0; statuses 1 to 4 each match one message (1 unread, 2 read, 4 viewed, 5
        // deleted), giving {0,1,1,1,1}.
        for (int status = 1; status < 5; status++) byStatus[status] = ContextSdk.getMessageCount(status, ctx);
        assertArrayEquals(new int[]{0, 1, 1, 1, 1}, byStatus);
        assertEquals(2, ContextSdk.getMessageCount(ALL, new String[]{"alice", "bob"}, ctx)); // bob never registered
        // User ids match case by case, so "Alice" finds nothing.
        assertEquals(0, ContextSdk.getMessageCount(ALL, new String[]{"Alice"}, ctx));
        // Only messages 1 and 4 are listed for alice; 5 is left out because ALL excludes deleted.
        assertEquals(Arrays.asList("1", "4"), mids(ALL, "alice"));
        assertEquals(Arrays.asList("5"), mids(DELETED, "alice"));

        AppICEInboxMessage m1 = ContextSdk.getInboxMessageForId("1", ctx);
        assertEquals("T1", m1.getTitle());
        assertEquals("c1", m1.getCampId());
        // A message with no st comes back as "unread".
        assertEquals("unread", m1.getStatus());
        // A lookup that finds nothing returns a message with an empty id rather than null.
        assertEquals("", ContextSdk.getInboxMessageForId("3", ctx).getMessageId()); // expired
        assertEquals("", ContextSdk.getInboxMessageForId("2", "alice", ctx).getMessageId()); // bob's

        // After this update alice has no unread messages left, and READ overall goes from 1 to 2
        // (messages 1 and 2).
        assertTrue(ContextSdk.updatedInboxMessage("1", READ, "alice", ctx));
        assertEquals(0, ContextSdk.getMessageCount(UNREAD, new String[]{"alice"}, ctx));
        assertEquals(2, ContextSdk.getMessageCount(READ, ctx));
        // The event is sent from the background, so the test waits before reading its
        // segmentation.
        waitFor(() -> !events("Inbox_Read").isEmpty());
        Map<String, Object> seg = seg("Inbox_Read");
        assertEquals("1", seg.get("mid"));
        assertEquals("c1", seg.get("campid"));
        assertEquals("alice", seg.get("userid"));
    }

    /** Status records: kept across a new sync (per-user record replaced, mid record), invalid updates refused, sync before registration fails. */
    @Test
    public void inboxStatusRules() throws Exception {
        // startSdk has not run yet, so the callback gives false.
        assertFalse(sync()); // device not registered
        startSdk(new SdkConfig());
        ContextSdk.setUser(new String[]{"alice"}, ctx);
        // Message 3 has an empty user array; its status is set with an empty user id and kept
        // under the mid.
        backend.setData("{\"inbox\":[" + inboxMsg("1", "[\"alice\"]", "") + "," + inboxMsg("2", "[\"alice\"]", "") + ","
                + inboxMsg("3", "[]", "") + "]}");
        assertTrue(sync());
        assertTrue(ContextSdk.updatedInboxMessage("1", READ, "alice", ctx));
        assertTrue(ContextSdk.updatedInboxMessage("2", VIEWED, "alice", ctx)); // replaces alice's record
        assertTrue(ContextSdk.updatedInboxMessage("3", DELETED, "", ctx)); // kept under the mid
        // 0 and 9 are not statuses a message can be set to, and an empty mid is refused; none of
        // these sends an event.
        assertFalse(ContextSdk.updatedInboxMessage("1", ALL, "alice", ctx));
        assertFalse(ContextSdk.updatedInboxMessage("1", 9, "alice", ctx));
        assertFalse(ContextSdk.updatedInboxMessage("", READ, "alice", ctx));

        assertTrue(sync()); // the backend still sends all three unread
        // Stored statuses override the unread state the backend sends again, leaving 1 read, 2
        // viewed, 3 deleted and nothing unread.
        assertEquals(Arrays.asList("1"), mids(READ, "alice"));
        assertEquals(Arrays.asList("2"), mids(VIEWED, "alice"));
        assertEquals(1, ContextSdk.getMessageCount(DELETED, ctx));
        assertEquals(0, ContextSdk.getMessageCount(UNREAD, ctx));
        // Each accepted update sent one event of its own kind, and the re-sync sent none more.
        waitFor(() -> events("Inbox_Deleted").size() == 1);
        assertEquals(1, events("Inbox_Read").size());
        assertEquals(1, events("Inbox_Viewed").size());
    }

    /** An FCM message becomes a notification with title, text and buttons; received and viewed events reach the backend. */
    @Test
    public void pushMessageShowsNotification() throws Exception {
        startSdk(new SdkConfig());
        RemoteMessage m = msg(pn(""));
        // The ai_tag of "ai_pn" is what marks the message as one the SDK handles.
        assertTrue(ContextSdk.isAppICENotification(m));
        // Calls the listener service directly, as FCM would on delivery.
        Robolectric.buildService(SdkFcmListenerService.class).create().get().onMessageReceived(m);

        // nh becomes the title, nd the text and end the big text; each action's bt becomes a
        // button title.
        Notification n = posted().get(0);
        assertEquals("Sale", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("All week", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertEquals(2, n.actions.length);
        assertEquals("Later", String.valueOf(n.actions[1].title));
        // The tap intent's extras carry the push, and appICEPushContent rebuilds it from them.
        PushContent pc = ContextSdk.appICEPushContent(saved(n.contentIntent).getExtras());
        assertEquals("Sale", pc.getTitle());
        assertEquals("m1", pc.getMessageId());

        ContextSdk.pushNotificationViewed(m, ctx);
        waitFor(() -> !events("Campaign_Received").isEmpty() && !events("Campaign_Viewed").isEmpty());
        Map<String, Object> seg = seg("Campaign_Received");
        assertEquals("c1", seg.get("campid"));
        assertEquals("m1", seg.get("mid"));
        // userid arrives as JSON array text, not as a list.
        assertEquals("[\"alice\"]", seg.get("userid"));
    }

    /** Silent and foreign messages show nothing; at most three buttons. */
    @Test
    public void pushMessageRules() throws Exception {
        startSdk(new SdkConfig());
        // A single service instance receives all three messages.
        SdkFcmListenerService service = Robolectric.buildService(SdkFcmListenerService.class).create().get();
        // sp true makes the push silent: nothing is posted, but it still counts as received.
        RemoteMessage silent = msg(pn(",\"sp\":true"));
        assertTrue(ContextSdk.isSilentPush(silent));
        service.onMessageReceived(silent);
        RemoteMessage foreign = msg("{\"ai_tag\":\"other\",\"camp_id\":\"c2\",\"nh\":\"x\"}");
        assertFalse(ContextSdk.isAppICENotification(foreign));
        assertFalse(ContextSdk.isSilentPush(msg(pn(""))));
        service.onMessageReceived(foreign);
        // No "message" key at all.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "{}")));
        // There is no condition to wait for, so the test settles before checking that nothing was
        // posted.
        settle();
        assertTrue(posted().isEmpty());

        // Four buttons are given, and only the first three end up on the notification.
        ContextSdk.handleAppICEPush(pn(",\"actions\":[{\"bt\":\"a\"},{\"bt\":\"b\"},{\"bt\":\"c\"},{\"bt\":\"d\"}]"), null, ctx);
        assertEquals(3, posted().get(0).actions.length);
        waitFor(() -> !events("Campaign_Received").isEmpty());
        assertEquals(1, events("Campaign_Received").size()); // the silent one, none for the foreign one
    }

    /** A tap opens the landing page and reports the click, a button sends its response, a dismissal is reported; each reaches the host's service as a job. */
    @Test
    public void notificationTapButtonAndDismiss() throws Exception {
        startSdk(new SdkConfig());
        // The host app's service answers the action com.appice.campaignEvent; the SDK schedules
        // its tap, button and dismissal jobs for this service.
        ComponentName hostService = new ComponentName(ctx.getPackageName(), "host.CampaignService");
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.addServiceIfNotPresent(hostService);
        spm.addIntentFilterForService(hostService, new IntentFilter("com.appice.campaignEvent"));
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // The eurl has no scheme and et is "lp"; the tap is expected to open it as an https web
        // page.
        ContextSdk.handleAppICEPush(pn(",\"eurl\":\"example.com/deal\",\"et\":\"lp\""), null, ctx);
        Notification n = posted().get(0);

        // Replaying the content intent into UIEventsHandler is what a tap does.
        Robolectric.buildActivity(UIEventsHandler.class, saved(n.contentIntent)).create();
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/deal", opened.getDataString());
        assertTrue(posted().isEmpty()); // cancelled
        // The tap's job carries the campaign id, and "true" as a string under tap.
        JobInfo job = js.getAllPendingJobs().get(0);
        assertEquals(hostService, job.getService());
        assertEquals("c1", job.getExtras().getString("campid"));
        assertEquals("true", job.getExtras().getString("tap"));

        // The first button's intent; its response must carry that button's bt, "Buy".
        Robolectric.buildActivity(UIEventsHandler.class, saved(n.actions[0].actionIntent)).create();
        new NotificationDismissReceiver().onReceive(ctx, saved(n.deleteIntent));
        // The dismissal's job is now the first pending one, and its tap is "false".
        assertEquals("false", js.getAllPendingJobs().get(0).getExtras().getString("tap"));
        waitFor(() -> !((List<?>) received("responses")).isEmpty() && !events("Campaign_Deleted").isEmpty());
        String response = String.valueOf(((List<?>) received("responses")).get(0));
        // The response is checked in its text form, so the message shows all of it if a part is
        // missing.
        assertTrue(response, response.contains("campid=c1") && response.contains("value=Buy") && response.contains("qid=2001"));
        assertEquals("c1", seg("Campaign_Clicked").get("campid"));
        assertEquals("c1", seg("Campaign_Deleted").get("campid"));

        // custom data from a url that can't be fetched: the tap still reaches the host, without it
        BackendStub gone = BackendStub.start(0);
        // Stopped at once, so fetching the cdata url fails.
        gone.stop();
        // Clears the earlier jobs so the next pending job is the new tap's.
        js.cancelAll();
        ContextSdk.handleAppICEPush(pn(",\"eurl\":\"example.com/deal\",\"et\":\"lp\",\"cdata\":\"" + gone.url() + "/cdata\""), null, ctx);
        Robolectric.buildActivity(UIEventsHandler.class, saved(posted().get(0).contentIntent)).create();
        waitFor(() -> !js.getAllPendingJobs().isEmpty());
        // The fetch failed, so the job still goes out but has no cdata extra.
        assertNull(js.getAllPendingJobs().get(0).getExtras().getString("cdata"));
    }

    /** Taps without a url or with an unresolved deep link open the app; a transactional click is marked; no flag, no event. */
    @Test
    public void notificationTapRules() throws Exception {
        startSdk(new SdkConfig());
        // HomeActivity is declared with MAIN and LAUNCHER, so opening the app resolves to it.
        ComponentName launcher = new ComponentName(ctx, HomeActivity.class);
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(launcher, main);

        // Two cases: a push with t "1" and no url, and a deep link on a scheme nothing handles.
        for (String extra : new String[]{",\"t\":\"1\"", ",\"eurl\":\"shop://deal\",\"et\":\"dl\""}) {
            ContextSdk.handleAppICEPush(pn(extra), null, ctx);
            Intent tap = saved(posted().get(0).contentIntent);
            Robolectric.buildActivity(UIEventsHandler.class, tap).create();
            assertEquals(launcher, shadowOf(ctx).getNextStartedActivity().getComponent());
            // With the "f" extra removed, the replayed tap starts nothing and reports nothing.
            tap.removeExtra("f");
            Robolectric.buildActivity(UIEventsHandler.class, tap).create();
            assertNull(shadowOf(ctx).getNextStartedActivity());
        }
        // One click per case; the replays without the flag added none.
        waitFor(() -> events("Campaign_Clicked").size() == 2);
        // Exactly one of the two clicks carries camp_type "transactional".
        assertEquals(1, events("Campaign_Clicked").stream()
                .filter(e -> "transactional".equals(((Map<?, ?>) e.get("segmentation")).get("camp_type"))).count());
    }

    /** The started SDK keeps the FCM token and subscribes the four topics. */
    @Test
    public void fcmSetup() throws Exception {
        // Clears FirebaseMessaging's static instance so topics from an earlier test don't carry
        // over.
        setStatic("com.google.firebase.messaging.FirebaseMessaging", "instance", null);
        startSdk(new SdkConfig());
        // Setup resets the token to null, so a non-empty token shows the start fetched one.
        assertFalse(FcmManager.fcmToken.isEmpty());
        // Topics are built from the app id "app1", with the app version code after -av- and the
        // platform release after -pv-. The list is compared in order.
        assertEquals(Arrays.asList("android-app1", "android-app1-av-" + AppInfoHelper.getAppVersionCode(ctx),
                "android-app1-pv-" + Build.VERSION.RELEASE, "android-app1-sv-2434"),
                new ArrayList<>(FirebaseMessaging.getInstance().getSubscribedTopics()));
    }

    /** A forced campaign from the backend is shown; an unknown one shows nothing. */
    @Test
    public void forcedCampaign() throws Exception {
        startSdk(new SdkConfig());
        // Campaigns are keyed by id; the nh in extra overrides "Sale" with "Forced".
        backend.setData("{\"campaigns\":{\"c9\":" + pn(",\"nh\":\"Forced\"") + "}}");
        // c8 is not in the backend's campaigns, so after settling nothing has been posted.
        ContextSdk.forceCampaign(ctx, "c8");
        settle();
        assertTrue(posted().isEmpty());
        ContextSdk.forceCampaign(ctx, "c9");
        waitFor(() -> !posted().isEmpty());
        assertEquals("Forced", String.valueOf(posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** No in-app on an activity named in APPICE_INAPP_EXCLUDE (substring), yes elsewhere; the tap handler does not count. */
    @Test
    public void inAppGating() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("APPICE_INAPP_EXCLUDE", "Splash, Login");
        // The exclude list is put into the app's metadata before start, as comma-separated entries
        // with a space.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = meta;
        startSdk(new SdkConfig());
        // No activity is current yet, so in-app is allowed.
        assertTrue(ContextSdk.canShowInAppOnActivity());
        // setup runs the activity through resume, so it becomes the current one.
        Robolectric.buildActivity(LoginHelpActivity.class).setup();
        assertFalse(ContextSdk.canShowInAppOnActivity());
        // UIEventsHandler does not replace the current activity, so the login activity still
        // blocks in-app.
        Robolectric.buildActivity(UIEventsHandler.class).setup();
        assertFalse(ContextSdk.canShowInAppOnActivity());
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(ContextSdk.canShowInAppOnActivity());
    }
}
