package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CachedApiCall;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AppLog;
import velverix.util.config.EventScopeSet;

/**
 * Queues events in the cache as EVENTS_API rows, keeps the per-key totals in the single
 * EEventsFrequentTbl row, and starts the replay for a registered device.
 */
public class EventDispatcher {
    private static EventDispatcher instance = null;
    private final Context context;

    private EventDispatcher(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context; a call with a different one replaces it.
     */
    public static synchronized EventDispatcher getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new EventDispatcher(appContext);
        }
        return instance;
    }

    public void tagEvent(String key, Map<String, Object> segmentation, int count, double sum) {
        try {
            // Seconds. The same value goes into the event body and the row, so a query by since
            // sees the event at the time it carries.
            long now = System.currentTimeMillis() / 1000;

            JSONObject event = new JSONObject();
            event.put("key", key);
            event.put("count", count);
            event.put("sum", sum);
            event.put("segmentation", new JSONObject(segmentation));
            event.put("timestamp", now);

            CachedApiCall call = new CachedApiCall();
            call.setName(CacheDatabase.EventTable.ECachedApiCallsTbl.toString());
            call.setApiType(EventScopeSet.Group.Endpoint.EVENTS_API.getValue());
            call.setUrlType(EventScopeSet.UrlTypeSet.Type.GET_UrlType.getValue());
            call.setData(event.toString());
            call.setTimestamp(now);

            CacheDatabase db = CacheDatabase.getInstance(context);
            // The row is stored before any send, so the event survives a failed or skipped replay.
            db.insert(call);

            // If the totals update throws, the event stays queued but no replay is started from
            // here.
            updateFrequency(db, key, count, now);

            // An unregistered device only queues; a replay after registration sends the rows.
            if (Api.isDeviceRegistered(context)) {
                replay(context);
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Adds count to the key's total and replaces the one EEventsFrequentTbl row.
     */
    private static synchronized void updateFrequency(CacheDatabase db, String key, int count, long now) throws Exception {
        // Static and synchronized so two calls cannot read the same totals and lose a count.
        String table = CacheDatabase.EventTable.EEventsFrequentTbl.toString();
        // Only the first row is read; the delete below keeps the table to one.
        List<CachedApiCall> rows = db.query(CacheDatabase.EventTable.EEventsFrequentTbl, 0, "");

        JSONObject totals = new JSONObject();
        if (rows != null && rows.size() > 0) {
            totals = new JSONObject(rows.get(0).getData());
        }
        // E.g. totals {"open":2} with key "open" and count 1 become {"open":3}; a new key starts
        // from 0.
        totals.put(key, totals.optLong(key, 0) + count);

        CachedApiCall row = new CachedApiCall();
        row.setName(table);
        row.setData(totals.toString());
        row.setExtra(key);
        row.setTimestamp(now);

        // Every row of this table goes before the insert, so exactly one remains.
        db.delete("name = ?", new String[]{table});
        db.insert(row);
    }

    /**
     * Runs the DataSyncReceiver replay on the thread pool (also used by AnalyticsHandler.start).
     */
    static void replay(final Context ctx) {
        // Runs on the thread pool because onReceive sends over the network on the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    new DataSyncReceiver().onReceive(ctx, null);
                } catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
