/*
 * Covers the SDK's lifecycle as a host drives it. startSdk from SdkTestBase stores the
 * credentials, registers the device with the backend and builds the handlers. stopContext makes
 * the public getters return neutral values, and handlePhoneRestartState restores the saved config
 * once the static instance is cleared. The device-id tests check that a changed id is stored and
 * registered again with the previous one, and that a registration tried before initSdk retries at
 * most five times. Results are read from Preferences and from the backend's records after waitFor
 * or settle.
 */
package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.util.config.AppConfig;

/** Set up and start, stop and restart, device identity. */
public class StartStopTest extends SdkTestBase {

    @Test
    public void startRegistersTheDeviceAndStartsTheHandlers() throws Exception {
        // The backend data is set before start; once the combined get runs, competingApps is found
        // in preferences.
        backend.setData("{\"competingApps\":\"com.other\"}");
        startSdk(new SdkConfig());

        // initSdk's first two arguments are stored as the app id and key.
        assertEquals("app1", Preferences.getString("metaAppID", ctx));
        assertEquals("key1", Preferences.getString("metaAppKey", ctx));
        assertEquals(backend.url(), AppConfig.baseUrl);
        String deviceId = Api.getDeviceId(ctx);
        Map<String, Map<String, Object>> devices = received("devices");
        // Registrations are keyed by device id; api_key is initSdk's third argument.
        Map<String, Object> registered = devices.get(deviceId);
        assertEquals("api1", registered.get("api_key"));
        assertEquals("Android", ((Map<?, ?>) registered.get("metrics")).get("_os"));
        // A user id from the backend is stored once registration succeeds.
        assertFalse(Preferences.getString("deviceServerUserId", ctx).isEmpty());

        Api api = Api.getInstance();
        assertNotNull(api.getContextHandler());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getRuleEngine());
        assertNotNull(api.getAnalyticsHandler());
        assertNotNull(api.getSessionHandler());
        // the combined get stored the app data, the combined put sent the variables
        waitFor(() -> "com.other".equals(Preferences.getString("competingAppLastRecv", ctx)));
        // The combined put's variables are recorded per device id; _ref is "self".
        Map<String, Map<String, Object>> users = received("users");
        assertEquals("self", ((Map<?, ?>) users.get(deviceId).get("variables")).get("_ref"));
    }

    @Test
    public void stopGivesNeutralValuesAndRestartUsesTheSavedConfig() throws Exception {
        SdkConfig config = new SdkConfig();
        // These settings must survive the stop and restart below, as read back after the restart.
        config.setAnalyticsTrackingAllowedState(false);
        config.setSSLPinning(true);
        startSdk(config);
        ContextSdk.setAlias("ann", ctx);
        assertEquals("ann", ContextSdk.getAlias(ctx));

        // After a stop, the getters give empty or zero values.
        Api.stopContext(ctx);
        assertFalse(AppLog.isEnabled(ctx));
        assertEquals("", ContextSdk.getAlias(ctx));
        assertEquals(0, ContextSdk.getSdkIntVersion());
        assertEquals(0, ContextSdk.getSessionTimeout(ctx));
        assertFalse(ContextSdk.isVelverixSensing(ctx));

        // the phone restarts: a new process, with the preferences kept
        AppLog.setStopped(false, ctx);
        // Cleared as in a new process; the preferences stay in place.
        setStatic("velverix.activitysdk.Api", "instance", null);
        // Cleared so that the next started service can only come from handlePhoneRestartState.
        shadowOf(ctx).clearStartedServices();
        Api.handlePhoneRestartState(ctx);
        assertEquals(Api.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        assertFalse(Api.getSdkConfigInfo(ctx).getAnalyticsTrackingStateAllowed());
        assertTrue(ContextSdk.isSSLPinningEnabled(ctx));
        // Android starting the service, as startSdk does; the handlers are built from the saved
        // config.
        Robolectric.buildService(Api.class).create().startCommand(0, 1);
        waitFor(() -> Api.getInstance().getSessionHandler() != null);
        assertEquals("ann", ContextSdk.getAlias(ctx));
    }

    @Test
    public void newDeviceIdIsStoredAndReRegistered() throws Exception {
        startSdk(new SdkConfig());
        String oldId = ContextSdk.getInternalId(ctx);

        // The new id is stored and registered again, carrying the previous id as old_device_id.
        ContextSdk.setDeviceId(ctx, "device-two");
        assertEquals("device-two", Preferences.getString("sdkDeviceId", ctx));
        waitFor(() -> ((Map<?, ?>) received("devices")).containsKey("device-two"));
        Map<String, Map<String, Object>> devices = received("devices");
        assertEquals(oldId, devices.get("device-two").get("old_device_id"));

        // the same id in another case is the same device: nothing is registered again
        ContextSdk.setDeviceId(ctx, "DEVICE-TWO");
        settle();
        assertEquals("device-two", Api.getDeviceId(ctx));
        // Two registrations: the first id and "device-two".
        assertEquals(2, ((Map<?, ?>) received("devices")).size());

        // customDeviceId stores a fresh id for the next start; the running id stays
        String custom = Api.customDeviceId(ctx);
        // The fresh id is written to sdkDeviceId, while getDeviceId keeps the running one.
        assertEquals(custom, Preferences.getString("sdkDeviceId", ctx));
        assertNotEquals(custom, Api.getDeviceId(ctx));
    }

    /** A device id set before the keys: the registration retries until initSdk gives them, then syncs. */
    @Test
    public void registrationRetriedUntilTheKeysAreGivenThenSyncs() throws Exception {
        backend.setData("{\"competingApps\":\"com.other\"}");
        // No keys have been given yet, so registration cannot complete.
        ContextSdk.setDeviceId(ctx, "early");
        settle(); // the first try finds no keys and schedules a retry
        // Only initSdk is called, not startSdk, yet the scheduled retry then registers "early".
        Api.initSdk("app1", "key1", "api1", null, backend.url(), null, ctx);
        waitFor(() -> ((Map<?, ?>) received("devices")).containsKey("early"));
        // The sync after registration stores competingApps from the backend's data.
        waitFor(() -> "com.other".equals(Preferences.getString("competingAppLastRecv", ctx)));
    }

    /** Keys that never come: five retries, then the registration stops retrying. */
    @Test
    public void registrationStopsRetryingAfterFiveRetries() throws Exception {
        // Debug logging on, since the retries are counted from log lines.
        AppLog.setDebug(true);
        ContextSdk.setDeviceId(ctx, "early");
        waitFor(() -> scheduledRetries() >= 5);
        Thread.sleep(3000); // a sixth retry would come two seconds after the fifth
        assertEquals(5, scheduledRetries());
    }

    /**
     * Counts the "AppICE" log lines that carry the exact scheduling message.
     */
    private static long scheduledRetries() {
        return ShadowLog.getLogsForTag("AppICE").stream()
                .filter(l -> l.msg.equals("Tracklet : send scheduled register call")).count();
    }
}
