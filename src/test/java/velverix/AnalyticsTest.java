/*
 * Robolectric tests that drive the public ContextSdk calls and then check what the test backend
 * received. They cover variables and user data in the user body, tagged events and their
 * segmentation, screen durations, sessions across activity stops and new processes, the combined
 * current context, queuing while sends fail, sensitive-view filtering and crash reports. Most
 * tests start the SDK, make calls, then poll with waitFor until the expected payload shows up.
 * Received JSON is read as nested maps in which whole numbers are Long and fractions are Double.
 */
package velverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velverix.activitysdk.*;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.util.config.AppConfig;

/** Analytics, sessions, user data, context and rule-engine events. */
@SuppressWarnings("unchecked")
public class AnalyticsTest extends SdkTestBase {

    /**
     * The segmentation entry is itself a map; this cast is unchecked, which the class-level
     * suppression covers.
     */
    private static Map<String, Object> seg(Map<String, Object> event) {
        return (Map<String, Object>) event.get("segmentation");
    }

    /** The last /i/V1/user/put body the stand-in got from this device, or an empty map. */
    private Map<String, Object> put() {
        Map<String, Object> users = received("users");
        // The empty-map default lets waitFor conditions poll before anything has arrived without a
        // NullPointerException.
        return (Map<String, Object>) users.getOrDefault(Api.getDeviceId(ctx), new HashMap<>());
    }

    private Map<String, Object> vars() {
        return (Map<String, Object>) put().getOrDefault("variables", new HashMap<>());
    }

    private Map<String, Object> byField(String key, String field, Object value) {
        // Returns the segmentation of the first matching event. value.equals is called, so value
        // must be non-null and of the received type, such as a String or Long.
        for (Map<String, Object> e : events(key)) if (value.equals(seg(e).get(field))) return seg(e);
        throw new AssertionError(key + " with " + field + "=" + value + " not received");
    }

    private static ActivityController<Activity> activity() {
        // setup() drives the activity through create, start, resume and visible, leaving it in the
        // foreground.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    private static void away(ActivityController<Activity> a, int minutes) {
        a.pause().stop();
        // Advances the main looper's clock by that many minutes, so work scheduled on it within
        // that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void customVariablesAndAttributesReachTheBackend() throws Exception {
        startSdk(new SdkConfig());
        // Until setInstaller is called, the installer reads back as "self".
        assertEquals("self", ContextSdk.getInstaller(ctx));
        ContextSdk.setCustomVariable("s", "text", ctx);
        ContextSdk.setCustomVariable("i", 7, ctx);
        ContextSdk.setCustomVariable("f", 1.5f, ctx);
        ContextSdk.setCustomVariable("l", 1L << 40, ctx);
        ContextSdk.setCustomVariable("b", true, ctx);
        ContextSdk.setCustomVariable("t", 5, ctx);
        // The later string replaces the earlier int under the same key.
        ContextSdk.setCustomVariable("t", "five", ctx);
        ContextSdk.setCustomVariable("gone", 1, ctx);
        ContextSdk.removeCustomVariable("gone", ctx);
        ContextSdk.setChildId("c1", ctx);
        ContextSdk.setReferrer("r1", ctx);
        ContextSdk.setInstallReferrer("ir1", ctx);
        ContextSdk.setInstaller("store", ctx);
        ContextSdk.setAsTestDevice(true, ctx);
        ContextSdk.setSmallIcon("ic_bell", ctx);
        settle();
        ContextSdk.setAlias("al", ctx);

        assertEquals("text", ContextSdk.getCustomVariable("s", ctx));
        assertEquals(7, ContextSdk.getCustomVariable("i", ctx));
        // These use assertEquals(Object, Object), so the boxed types must match: a Float for 1.5f,
        // and a Long for 1L << 40 = 1099511627776, which is beyond int range.
        assertEquals(1.5f, ContextSdk.getCustomVariable("f", ctx));
        assertEquals(1L << 40, ContextSdk.getCustomVariable("l", ctx));
        assertEquals(true, ContextSdk.getCustomVariable("b", ctx));
        assertEquals("five", ContextSdk.getCustomVariable("t", ctx));
        assertNull(ContextSdk.getCustomVariable("gone", ctx));
        assertEquals("al", ContextSdk.getAlias(ctx));
        assertEquals("c1", ContextSdk.getChildId(ctx));
        assertEquals("r1", ContextSdk.getReferrer(ctx));
        assertEquals("ir1", ContextSdk.getInstallReferrer(ctx));
        assertEquals("store", ContextSdk.getInstaller(ctx));
        assertTrue(ContextSdk.getIsTestDevice(ctx));
        // setSmallIcon is stored as the custom variable notificationSmallIcon.
        assertEquals("ic_bell", ContextSdk.getCustomVariable("notificationSmallIcon", ctx));

        // _alias is the last value set, so the test waits for it before checking the rest of the
        // body.
        waitFor(() -> "al".equals(vars().get("_alias")));
        Map<String, Object> variables = vars();
        assertEquals("text", variables.get("s"));
        // On the wire the int 7 arrives as Long 7 and the float 1.5 as Double 1.5.
        assertEquals(7L, variables.get("i"));
        assertEquals(1.5, variables.get("f"));
        assertEquals(1L << 40, variables.get("l"));
        assertEquals(true, variables.get("b"));
        assertEquals("five", variables.get("t"));
        assertFalse(variables.containsKey("gone"));
        // SDK setters arrive under their own keys: child id as _childId, referrer as _ref, install
        // referrer as _installAtt, installer as _installer and the test-device flag as
        // _test_device.
        assertEquals("c1", variables.get("_childId"));
        assertEquals("r1", variables.get("_ref"));
        assertEquals("ir1", variables.get("_installAtt"));
        assertEquals("store", variables.get("_installer"));
        assertEquals(true, variables.get("_test_device"));
        assertEquals("ic_bell", variables.get("notificationSmallIcon"));
        waitFor(() -> !events("Context_Change").isEmpty());
        // A variable change also raises a Context_Change event with scope VARIABLES.
        assertEquals("VARIABLES", seg(events("Context_Change").get(0)).get("scope"));
    }

    @Test
    public void userProfileAndIdsReachTheBackend() throws Exception {
        startSdk(new SdkConfig());
        User u = new User();
        u.setName("Ann");
        u.setEmail("ann@example.org");
        u.setDob(946684800L);
        u.setMarried(true);
        u.setAge(31);
        ContextSdk.setUser(u, ctx);
        settle();
        // The array overload stores the ids as a JSON array string, so getUserId reads them back
        // as ["id1","id2"].
        ContextSdk.setUser(new String[]{"id1", "id2"}, ctx);

        User back = ContextSdk.getUser(ctx);
        assertEquals("Ann", back.getName());
        assertEquals("ann@example.org", back.getEmail());
        assertEquals(946684800L, back.getDob());
        assertTrue(back.isMarried());
        assertEquals(31, back.getAge());
        assertEquals("[\"id1\",\"id2\"]", ContextSdk.getUserId(ctx));

        List<String> ids = Arrays.asList("id1", "id2");
        // userids arrives as a list; List.equals checks both order and contents.
        waitFor(() -> ids.equals(put().get("userids")));
        Map<String, Object> sent = (Map<String, Object>) put().get("user");
        // The sent user object uses short keys: n name, e email, a age (as a Long) and m married.
        assertEquals("Ann", sent.get("n"));
        assertEquals("ann@example.org", sent.get("e"));
        assertEquals(31L, sent.get("a"));
        assertEquals(true, sent.get("m"));
    }

    @Test
    public void taggedEventsReachTheBackend() throws Exception {
        startSdk(new SdkConfig());
        Map<String, String> stringData = new HashMap<>();
        stringData.put("item", "book");
        // The empty key is dropped, so Buy's segmentation holds only item.
        stringData.put("", "no key");
        ContextSdk.tagEvent("Buy", stringData, ctx);
        Map<String, Object> objectData = new HashMap<>();
        objectData.put("price", 9.5);
        objectData.put("qty", 2);
        // The null entry is dropped, and the list is sent in its toString form "[a, b]".
        objectData.put("none", null);
        objectData.put("tags", Arrays.asList("a", "b"));
        ContextSdk.tagEventObj("Pay", objectData, ctx);
        ContextSdk.tagEventObj("Ship", Collections.singletonMap("fast", true));
        waitFor(() -> !events("Buy").isEmpty() && !events("Pay").isEmpty() && !events("Ship").isEmpty());

        Map<String, Object> buy = events("Buy").get(0);
        // Each tagged event carries count 1 and sum 1.
        assertEquals(1L, buy.get("count"));
        assertEquals(1.0, ((Number) buy.get("sum")).doubleValue(), 0);
        assertEquals(Collections.singletonMap("item", "book"), seg(buy));
        Map<String, Object> pay = seg(events("Pay").get(0));
        assertEquals(9.5, pay.get("price"));
        assertEquals(2L, pay.get("qty"));
        assertEquals("[a, b]", pay.get("tags"));
        assertFalse(pay.containsKey("none"));
        assertEquals(true, seg(events("Ship").get(0)).get("fast"));
        // Exactly one of each name arrives, so none was sent twice.
        assertEquals(3, events("Buy").size() + events("Pay").size() + events("Ship").size());
    }

    @Test
    public void sdkConfigSwitchesOffAnalyticsAndRuleEngineEvents() throws Exception {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(false);
        config.setRuleEngineEventStateAllowed(false);
        startSdk(config);
        ContextSdk.tagEvent("Off", new HashMap<>(), ctx);
        ContextSdk.tagScreenStart("Home", ctx);
        ContextSdk.setCustomVariable("v", 1, ctx);
        settle();
        // Crash reports still go out with both switches off; the test waits for one before
        // asserting that the other events never arrived.
        ContextSdk.saveManagedException(new RuntimeException("sentinel"), Thread.currentThread());
        waitFor(() -> !events("App_Crash").isEmpty());
        assertTrue(events("Off").isEmpty());
        assertTrue(events("Screen_Start").isEmpty());
        assertTrue(events("Context_Change").isEmpty());
    }

    @Test
    public void withoutSdkConfigAnalyticsAndRuleEngineEventsAreAllowed() throws Exception {
        // A null config leaves analytics and rule-engine events allowed.
        startSdk(null);
        ContextSdk.tagEvent("On", new HashMap<>(), ctx);
        ContextSdk.setCustomVariable("v", 1, ctx);
        waitFor(() -> !events("On").isEmpty() && !events("Context_Change").isEmpty());
    }

    @Test
    public void screensCarryTheirDuration() throws Exception {
        startSdk(new SdkConfig());
        ContextSdk.tagScreenStart("Home", ctx);
        // setStatic writes the static start time directly, backdating Home by 95.5 s. The duration
        // arrives in whole seconds, so HOME reports 95.
        setStatic("velverix.activitysdk.ContextSdk", "screenStartTime", System.currentTimeMillis() - 95_500);
        // Cart is not the open screen, so no Screen_End is expected from this call; only two
        // arrive in total.
        ContextSdk.tagScreenEnd("Cart", ctx);
        // Matches the open Home screen regardless of case, and the event carries the name as
        // passed.
        ContextSdk.tagScreenEnd("HOME", ctx);
        ContextSdk.tagScreenStart("Cart", ctx);
        // Backdates Cart by 4 h (14400 s). Starting Pay then closes Cart, and the expected
        // duration is 10800 s (3 h), not 14400.
        setStatic("velverix.activitysdk.ContextSdk", "screenStartTime", System.currentTimeMillis() - 4 * 3600_000L);
        ContextSdk.tagScreenStart("Pay", ctx);
        waitFor(() -> events("Screen_Start").size() == 3 && events("Screen_End").size() == 2);
        assertEquals(95L, byField("Screen_End", "name", "HOME").get("duration"));
        assertEquals(10800L, byField("Screen_End", "name", "Cart").get("duration"));
        byField("Screen_Start", "name", "Pay");
    }

    /** Sessions, in the cold-launch order: the launcher activity starts before the SDK's handlers. */
    @Test
    public void sessionRenewsOnlyAfterTheTimeout() throws Exception {
        ActivityController<Activity> launcher = activity();
        startSdk(new SdkConfig());
        // The default is 30. Time away is in minutes: 3 minutes past a timeout of 2 renews the
        // session, and 1 minute keeps it.
        assertEquals(30, ContextSdk.getSessionTimeout(ctx));
        assertTrue(ContextSdk.setSessionTimeout(2, ctx));
        assertEquals(2, ContextSdk.getSessionTimeout(ctx));
        ContextSdk.tagEvent("Open", new HashMap<>(), ctx);
        settle();
        String first = ContextSdk.getCurrentSessionId(ctx);
        assertFalse(first.isEmpty());
        // 3 minutes away exceeds the 2-minute timeout, so the next activity start gets a new
        // session id.
        away(launcher, 3);
        ActivityController<Activity> next = activity();
        String second = ContextSdk.getCurrentSessionId(ctx);
        assertNotEquals(first, second);
        // 1 minute is within the timeout, so the id is kept.
        away(next, 1);
        activity();
        assertEquals(second, ContextSdk.getCurrentSessionId(ctx));
    }

    /** An activity from before the handlers stopping behind a later one leaves the app in the foreground. */
    @Test
    public void sessionStaysWhileAnotherActivityIsStarted() throws Exception {
        ActivityController<Activity> launcher = activity();
        startSdk(new SdkConfig());
        ContextSdk.setSessionTimeout(1, ctx);
        ContextSdk.tagEvent("Open", new HashMap<>(), ctx);
        settle();
        String first = ContextSdk.getCurrentSessionId(ctx);
        // This activity starts before the launcher stops, so the launcher's 2 minutes stopped,
        // past the 1-minute timeout, do not count as the app leaving.
        activity();
        away(launcher, 2);
        activity();
        assertEquals(first, ContextSdk.getCurrentSessionId(ctx));
    }

    /** A new process keeps the session within the timeout since the app left, and starts a new one past it. */
    @Test
    public void newProcessRenewsTheSessionOnlyPastTheTimeout() throws Exception {
        startSdk(new SdkConfig());
        ActivityController<Activity> a = activity();
        String first = ContextSdk.getCurrentSessionId(ctx);
        a.pause().stop();
        newProcess();
        assertEquals(first, ContextSdk.getCurrentSessionId(ctx));
        // A timeout of 0 plus a 5 ms sleep puts the time since the app left past the timeout, so
        // the next process starts a new session.
        ContextSdk.setSessionTimeout(0, ctx);
        Thread.sleep(5);
        newProcess();
        assertNotEquals(first, ContextSdk.getCurrentSessionId(ctx));
    }

    /** The process ends; Android starts the Api service again in a new one, with the preferences kept. */
    private void newProcess() throws Exception {
        // Clearing the static instance and the processChecked flag makes the next service start
        // act as a fresh process, while preferences stay as they were.
        setStatic("velverix.activitysdk.Api", "instance", null);
        setStatic("velverix.context.session.SessionTracker", "processChecked", false);
        Robolectric.buildService(Api.class).create().startCommand(0, 1);
        waitFor(() -> Api.getInstance().getSessionHandler() != null);
    }

    @Test
    public void currentContextCombinesBackendDataEventsAndVariables() throws Exception {
        startSdk(new SdkConfig());
        backend.setData("{\"location\":{\"type\":\"walk\",\"conf\":\"high\",\"provider\":\"gps\"},"
                + "\"geo\":{\"city\":\"Pune\"},\"profile\":{\"tier\":\"gold\"},\"interests\":[\"music\"],"
                + "\"competingApps\":\"com.a,com.b\"}");
        boolean[] stored = {false};
        // Fetches the backend data and stores it. The one-element array lets the callback lambda
        // record success for the waitFor condition below.
        DataSyncReceiver.doCombineGetRequest(ctx, ok -> stored[0] = ok, 0);
        ContextSdk.setCustomVariable("color", "red", ctx);
        settle();
        ContextSdk.tagEvent("Buy", new HashMap<>(), ctx);
        ContextSdk.tagEvent("Buy", new HashMap<>(), ctx);
        waitFor(() -> stored[0] && events("Buy").size() == 2);

        ContextData cd = new ContextSdk(ctx).getCurrentContext();
        assertEquals("walk", cd.getLocationType());
        assertEquals("high", cd.getLocationConfidence());
        assertEquals("gps", cd.getLocationProvider());
        // Event counts are kept per name: two Buy tags give 2, and getLastEvent returns the latest
        // name.
        assertEquals(2, new JSONObject(cd.getEventData()).getInt("Buy"));
        assertEquals("Buy", cd.getLastEvent());
        assertEquals("red", cd.getVariablesData().get("color"));
        assertEquals("Android", cd.getDeviceMetricsData().getString("_os"));
        assertEquals("Pune", cd.getGeoMetricsData().getString("city"));
        assertNotNull(cd.getNetworkType());
        assertEquals("gold", cd.getProfileData().getString("tier"));
        assertEquals("com.a,com.b", cd.getCompetingApps());
        assertEquals("music", cd.getInterestData().getString(0));
    }

    @Test
    public void burstOfEventsArrivesOnceEachAndIsCounted() throws Exception {
        startSdk(new SdkConfig());
        for (int i = 0; i < 50; i++) {
            ContextSdk.tagEvent("Tap", new HashMap<>(), ctx);
            // 50 tags spaced 2 ms apart. Waiting for at least 50 and then asserting exactly 50
            // would expose any duplicate send.
            Thread.sleep(2); // spread over the replays in flight
        }
        waitFor(() -> events("Tap").size() >= 50);
        assertEquals(50, events("Tap").size());
        // The local per-name count must also reach 50.
        assertEquals(50, new JSONObject(new ContextSdk(ctx).getCurrentContext().getEventData()).getInt("Tap"));
    }

    @Test
    public void eventsStayQueuedUntilTheBackendTakesThem() throws Exception {
        startSdk(new SdkConfig());
        // Sends fail while the base URL points at /down, so Kept must stay queued instead of being
        // dropped.
        AppConfig.baseUrl = backend.url() + "/down";
        ContextSdk.tagEvent("Kept", new HashMap<>(), ctx);
        settle();
        assertTrue(events("Kept").isEmpty());
        AppConfig.baseUrl = backend.url();
        ContextSdk.tagEvent("Next", new HashMap<>(), ctx);
        // After the URL is restored, the next send also delivers the queued Kept, and exactly
        // once.
        waitFor(() -> !events("Next").isEmpty());
        assertEquals(1, events("Kept").size());
    }

    @Test
    public void touchSwipeAndScreenTrackingSkipSensitiveViews() throws Exception {
        startSdk(new SdkConfig());
        Activity a = activity().get();
        LinearLayout panel = new LinearLayout(a);
        Button button = new Button(a);
        panel.addView(button);
        a.setContentView(panel);
        // Marking the parent panel also covers the button inside it, so touches on either are
        // dropped.
        ContextSdk.markViewAsSensitive(panel);
        ContextSdk.trackTouches(new JSONObject("{\"x\":99,\"y\":1}"), ctx, button, a);
        ContextSdk.trackTouches(new JSONObject("{\"x\":98,\"y\":1}"), ctx, panel, a);
        ContextSdk.unmarkViewAsSensitive(panel);
        // Only this touch arrives once the panel is unmarked, hence a Touch_Event count of 1.
        ContextSdk.trackTouches(new JSONObject("{\"x\":10,\"y\":20,\"id\":\"b1\"}"), ctx, button, a);
        ContextSdk.trackSwipes(new JSONObject("{\"type\":\"left\",\"x1\":1,\"y1\":2,\"x2\":3,\"y2\":4}"), ctx, button, a);
        ContextSdk.trackScreens(new JSONObject("{}"), ctx, panel, a);
        waitFor(() -> !events("Touch_Event").isEmpty() && !events("Scroll_Left_Event").isEmpty()
                && !events("Screen_Create_Event").isEmpty());

        assertEquals(1, events("Touch_Event").size());
        Map<String, Object> touch = byField("Touch_Event", "id", "b1");
        assertEquals(a.getLocalClassName(), touch.get("screen"));
        // Coordinates from the touch JSON arrive as Long.
        assertEquals(10L, touch.get("x"));
        assertEquals(20L, touch.get("y"));
        Map<String, Object> swipe = seg(events("Scroll_Left_Event").get(0));
        // The swipe's x1, y1, x2 and y2 arrive as x, y, x2 and y2.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L),
                Arrays.asList(swipe.get("x"), swipe.get("y"), swipe.get("x2"), swipe.get("y2")));
        Map<String, Object> screen = seg(events("Screen_Create_Event").get(0));
        assertEquals(a.getLocalClassName(), screen.get("screen"));
        // Screen events carry the screen name but no coordinates.
        assertFalse(screen.containsKey("x"));
    }

    @Test
    public void exceptionsReachTheBackendAsAppCrash() throws Exception {
        startSdk(new SdkConfig());
        ContextSdk.saveNativeException(new IllegalStateException("native boom"), "2.1", new Thread("worker"));
        ContextSdk.saveManagedException(new RuntimeException("managed boom"), Thread.currentThread());
        // A unity report sent while a base URL is already set leaves AppConfig.baseUrl unchanged,
        // as the check below shows.
        ContextSdk.saveUnityException(ctx, "unity log", "http://127.0.0.1:9");
        waitFor(() -> events("App_Crash").size() == 3);

        Map<String, Object> nat = byField("App_Crash", "type", "native");
        assertEquals("native boom", nat.get("message"));
        assertEquals("2.1", nat.get("version"));
        assertEquals("worker", nat.get("thread"));
        // The native report's stacktrace includes the exception class name.
        assertTrue(((String) nat.get("stacktrace")).contains("IllegalStateException"));
        assertEquals("managed boom", byField("App_Crash", "type", "managed").get("message"));
        assertEquals("unity log", byField("App_Crash", "type", "unity").get("logcat"));
        assertEquals(backend.url(), AppConfig.baseUrl);

        // a unity report brings the base url when none is set
        AppConfig.baseUrl = "";
        ContextSdk.saveUnityException(ctx, "late", backend.url());
        waitFor(() -> events("App_Crash").size() == 4);
        assertEquals(backend.url(), AppConfig.baseUrl);
    }
}
