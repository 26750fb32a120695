/*
 * Checks the SDK's offline path. Failed calls become CachedApiCall rows in CacheDatabase, with the
 * endpoint value stored in the lastused column. A JobAlarmReceiver alarm or DataSyncReceiver
 * replays them and deletes the rows the backend answered with 200. Also covers campaign responses
 * sent by BulkResponseTask, and the combined get, which stores the backend's data in the profile
 * and location tables and in preferences. The helpers read the shadow AlarmManager, fire an alarm
 * by calling its receiver directly, and query or insert cache rows.
 */
package velverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import velverix.activitysdk.Api;
import velverix.activitysdk.DeviceRegistrar;
import velverix.activitysdk.SdkConfig;
import velverix.analytics.job.SyncJob;
import velverix.backend.BackendStub;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheDatabase.EventTable;
import velverix.context.cache.CachedApiCall;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.Preferences;
import velverix.ruleengine.bulk.BulkResponseTask;
import velverix.util.config.EventScopeSet.Group.Endpoint;
import velverix.util.config.types.CampaignConstants.CampaignEventType;
import velverix.util.job.JobAlarmReceiver;

/** The cache, the replay, the combined get and the background sync job. */
public class SyncTest extends SdkTestBase {

    /** A registration that found no backend is cached once; the sync job replays it once the backend is back. */
    @Test
    public void failedRegistrationIsCachedOnceAndReplayed() throws Exception {
        // The url is kept so the backend can later restart on the same port.
        String url = backend.url();
        backend.stop();
        // The same steps as startSdk, without waiting for a registration that cannot succeed.
        Api.initSdk("app1", "key1", "api1", null, url, null, ctx);
        Api.startContext(ctx, new SdkConfig());
        Robolectric.buildService(Api.class).create().startCommand(0, 1);
        waitFor(() -> !alarms().isEmpty());
        // A second registration attempt still leaves a single cached row.
        new DeviceRegistrar(false, ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settle();
        assertFalse(Api.isDeviceRegistered(ctx));
        List<CachedApiCall> cached = rows(Endpoint.FRST_INITIALIZE_API);
        assertEquals(1, cached.size());
        // The cached body holds device_id and timestamp, which are compared with what the replay
        // delivers.
        JSONObject payload = new JSONObject(cached.get(0).getData());

        // Restarted on the old port, so the stored url works again.
        backend = BackendStub.start(java.net.URI.create(url).getPort());
        fire(alarms().get(0));
        Map<String, Object> device = this.<Map<String, Map<String, Object>>>received("devices").get(payload.getString("device_id"));
        assertEquals("key1", device.get("app_key"));
        // The replay sends the cached timestamp unchanged.
        assertEquals(payload.getLong("timestamp"), device.get("timestamp"));
        assertTrue(Api.isDeviceRegistered(ctx));
        assertEquals("u1", Preferences.getString("deviceServerUserId", ctx));
        // The row is deleted once the backend has accepted it.
        assertTrue(rows(Endpoint.FRST_INITIALIZE_API).isEmpty());
    }

    /** The started SDK sets the periodic alarm; firing it sends a cached event; cancel and exact. */
    @Test
    public void syncAlarmReplaysCachedEvents() throws Exception {
        startSdk(new SdkConfig());
        List<ScheduledAlarm> set = alarms();
        assertEquals(1, set.size());
        // Repeats every 15 minutes.
        assertEquals(15 * 60000L, set.get(0).interval);
        cache(Endpoint.EVENTS_API, "{\"key\":\"Queued\",\"count\":2,\"sum\":1.5,\"segmentation\":{},\"timestamp\":1}");
        fire(set.get(0));
        // The count comes back from the backend's JSON as a Long.
        assertEquals(2L, events("Queued").get(0).get("count"));
        assertTrue(rows(Endpoint.EVENTS_API).isEmpty());
        SyncJob.cancelJob(ctx);
        assertTrue(alarms().isEmpty());
        // Exact alarms must be allowed for scheduleExactJob.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SyncJob.scheduleExactJob(0);
        ScheduledAlarm exact = alarms().get(0);
        // A single alarm with no repeat and no window, due about 30 seconds ahead (within 1
        // second).
        assertEquals(0L, exact.interval);
        assertEquals(0L, exact.getWindowLengthMs());
        assertEquals(SystemClock.elapsedRealtime() + 30000, exact.triggerAtTime, 1000);
    }

    /** A campaign response goes to bulkResponse when registered and is cached otherwise. */
    @Test
    public void campaignResponseSentOrCached() throws Exception {
        startSdk(new SdkConfig());
        respond("c1");
        List<Map<String, Map<String, List<Map<String, Object>>>>> sent = received("responses");
        // Each response is one row of args.data with a campid and a response list; the row's value
        // is the text given to BulkResponseTask.
        Map<String, Object> data = sent.get(0).get("args").get("data").get(0);
        assertEquals("c1", data.get("campid"));
        assertEquals("Yes", ((List<Map<String, Object>>) data.get("response")).get(0).get("value"));
        // pre-built response rows go out as given
        new BulkResponseTask(ctx, null, CampaignEventType.CmpTypeDataResponse, new JSONArray("[{\"campid\":\"c0\",\"extra\":\"x\"}]"))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settle();
        sent = received("responses");
        // The given rows are sent unchanged, extra keys included.
        assertEquals(List.of(Map.of("campid", "c0", "extra", "x")), sent.get(1).get("args").get("data"));
        // With this flag false, the next response is cached instead of sent.
        Preferences.putBoolean("deviceFirstRegister", false, ctx);
        respond("c2");
        // Still two: the c2 response never reached the backend.
        assertEquals(2, this.<List<?>>received("responses").size());
        // The cached row keeps the same args.data shape as a sent response.
        JSONObject cached = new JSONObject(rows(Endpoint.CMP_REPORTAPI).get(0).getData());
        assertEquals("c2", cached.getJSONObject("args").getJSONArray("data").getJSONObject(0).get("campid"));
    }

    /** The replay deletes a row only when the backend answered 200. */
    @Test
    public void replayKeepsRefusedRows() throws Exception {
        startSdk(new SdkConfig());
        // A report row built with the common params and empty args, and a registration row with
        // body "{}".
        cache(Endpoint.CMP_REPORTAPI, DataSyncReceiver.buildCommonParams(ctx).put("args", new JSONObject()).toString());
        cache(Endpoint.FRST_INITIALIZE_API, "{}");
        // A replay run directly, with a null intent.
        new DataSyncReceiver().onReceive(ctx, null);
        assertEquals(1, this.<List<?>>received("responses").size());
        assertTrue(rows(Endpoint.CMP_REPORTAPI).isEmpty());
        // The backend did not answer 200 to "{}", so that row stays unchanged.
        assertEquals("{}", rows(Endpoint.FRST_INITIALIZE_API).get(0).getData());
    }

    /** The combined get: refused before registration; afterwards the app data is stored where it belongs. */
    @Test
    public void combinedGetStoresAppData() throws Exception {
        // An array, so that the lambda can set the result.
        Boolean[] result = {null};
        // Before start the device is not registered, so the callback gets false.
        DataSyncReceiver.doCombineGetRequest(ctx, ok -> result[0] = ok, 0);
        settle();
        assertEquals(false, result[0]);
        startSdk(new SdkConfig());
        backend.setData("{\"profile\":{\"age\":30},\"location\":{\"type\":\"home\"},\"competingApps\":\"a.b\","
                + "\"inbox\":[{\"mid\":\"m1\",\"nh\":\"Hi\"}]}");
        DataSyncReceiver.doCombineGetRequest(ctx, ok -> result[0] = ok, 0);
        settle();
        assertEquals(true, result[0]);
        // The profile and location objects are stored in their own cache tables.
        assertEquals(30, new JSONObject(data(EventTable.EUserProfileTbl)).getInt("age"));
        assertEquals("home", new JSONObject(data(EventTable.ELocationCachedTbl)).getString("type"));
        assertEquals("a.b", Preferences.getString("competingAppLastRecv", ctx));
        // The inbox array is stored under saveMessageData.
        assertEquals("m1", new JSONArray(Preferences.getString("saveMessageData", ctx)).getJSONObject(0).get("mid"));
    }

    private void respond(String campId) throws Exception {
        // A button 1 response with value "Yes" for a single campaign.
        new BulkResponseTask(ctx, new ArrayList<>(List.of(campId)), CampaignEventType.CmpPushTypeBtn1, "Yes")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settle();
    }

    /** The job alarms set in AlarmManager. */
    private List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keeps only alarms whose PendingIntent targets JobAlarmReceiver; alarms with no
            // PendingIntent are skipped.
            if (a.operation != null && JobAlarmReceiver.class.getName()
                    .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found.add(a);
        }
        return found;
    }

    /** Delivers the alarm's broadcast to the receiver, as AlarmManager would. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        new JobAlarmReceiver().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
        settle();
    }

    private List<CachedApiCall> rows(Endpoint type) {
        // Filters rows by the table name and by the endpoint value that cache() stores in
        // lastused.
        return CacheDatabase.getInstance(ctx).query("name = ? AND lastused = ?",
                new String[]{EventTable.ECachedApiCallsTbl.name(), "" + type.getValue()}, null);
    }

    private String data(EventTable table) {
        // Takes the first row's data; this throws if the table is empty.
        return CacheDatabase.getInstance(ctx).query(table, 0, "").get(0).getData();
    }

    private void cache(Endpoint type, String data) {
        // Inserts a row as if a failed call had stored it.
        CachedApiCall call = new CachedApiCall();
        call.setName(EventTable.ECachedApiCallsTbl.name());
        call.setApiType(type.getValue());
        call.setData(data);
        CacheDatabase.getInstance(ctx).insert(call);
    }
}
