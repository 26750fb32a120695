package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CachedApiCall;
import velverix.context.ui.appInbox.IAppICESuccessCallback;
import velverix.context.ui.appInbox.InboxWorker;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.util.config.AppConfig;
import velverix.util.config.EventScopeSet;
import velverix.util.http.HttpClient;

/**
 * Sends what the SDK has queued (onReceive replays the cached calls) and exchanges the user and
 * app data with the backend (the combine put/get requests and the remote config).
 */
public class DataSyncReceiver extends BroadcastReceiver {

    /**
     * Only one replay runs at a time across all instances.
     */
    private static boolean replaying = false;
    /** Set when a replay is asked for while one runs: the running one then goes round again. */
    private static boolean replayAgain = false;

    /**
     * Replays the cached ECachedApiCallsTbl rows on the calling thread: the initialize call
     * always, the others once the device is registered. intent may be null (SyncJob). A row is
     * deleted only once the backend answered HTTP 200 (a Success for the initialize call).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flags are read and set only under the class lock. A second caller just asks for
        // another pass and returns at once, leaving its rows to the running replay.
        synchronized (DataSyncReceiver.class) {
            if (replaying) {
                replayAgain = true;
                return;
            }
            replaying = true;
        }
        // Each pass reads the table afresh, so rows queued meanwhile are caught by the next pass.
        boolean again = true;
        while (again) try {
            CacheDatabase db = CacheDatabase.getInstance(context);
            // since 0 and no extra: every queued row, oldest first.
            List<CachedApiCall> rows = db.query(CacheDatabase.EventTable.ECachedApiCallsTbl, 0, "");
            JSONArray events = new JSONArray();
            List<Long> eventIds = new ArrayList<>();
            for (CachedApiCall row : rows) {
                // A failing row is logged and skipped; the others still go.
                try {
                    int apiType = row.getApiType();
                    // Registration is checked per row, in id order.
                    if (apiType == EventScopeSet.Group.Endpoint.FRST_INITIALIZE_API.getValue()) {
                        if (storeRegistration(context, send(context, "/i/V1/initialize?", row.getData())))
                            deleteRow(db, row.getId());
                    } else if (!Api.isDeviceRegistered(context)) {
                        // Rows held back here stay queued for a replay after registration.
                        continue;
                    } else if (apiType == EventScopeSet.Group.Endpoint.EVENTS_API.getValue()) {
                        // Events are batched into one request below, and their rows are deleted
                        // only together.
                        events.put(new JSONObject(row.getData()));
                        eventIds.add(row.getId());
                    } else if (apiType == EventScopeSet.Group.Endpoint.CMP_REPORTAPI.getValue()) {
                        if (send(context, "/i/V1/campaigns/bulkResponse?", row.getData()) != null)
                            deleteRow(db, row.getId());
                    }
                } catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
            }
            // One request carries every queued event. On failure all of them stay and are sent
            // again by a later replay.
            if (events.length() > 0) {
                JSONObject body = buildCommonParams(context);
                body.put("events", events);
                if (post(context, "/i/V1/events?", body) != null) {
                    for (Long id : eventIds) deleteRow(db, id);
                }
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        } finally {
            // replaying stays true while another pass is due, so no new caller can start one in
            // between. It turns false only when the loop ends.
            synchronized (DataSyncReceiver.class) {
                // E.g. a call during pass one set replayAgain: again becomes true here, the flag
                // is cleared and pass two runs.
                again = replayAgain;
                replayAgain = false;
                replaying = again;
            }
        }
    }

    /**
     * Stores what DeviceRegistrar stores when the backend accepted the initialize call: reply is
     * {"result":"Success"} (ignoring case) with the server's "user_id". False for any other reply.
     */
    private static boolean storeRegistration(Context context, String reply) {
        try {
            if (reply == null) return false;
            JSONObject resp = new JSONObject(reply);
            // Trimmed and compared ignoring case, so " success " also counts.
            if (!resp.optString("result").trim().equalsIgnoreCase("Success")) return false;
            Preferences.putBoolean("deviceFirstRegister", true, context);
            AppLog.setFirstRegister(false, context);
            String serverUserId = resp.optString("user_id", "");
            // An empty user_id keeps the id stored before.
            if (serverUserId.length() > 0)
                Preferences.putString("deviceServerUserId", serverUserId, context);
            return true;
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * The fields every request carries: app_key, app_id, api_key, device_id, timestamp (seconds),
     * sdk_version and sdk_i_version.
     */
    public static JSONObject buildCommonParams(Context context) {
        JSONObject params = new JSONObject();
        // A failure partway returns the fields put so far.
        try {
            ContextSdk sdk = new ContextSdk(context);
            params.put("app_key", sdk.getAppKey());
            params.put("app_id", sdk.getAppId());
            params.put("api_key", sdk.getApiKey());
            params.put("device_id", Api.getDeviceId(context));
            // Seconds since the epoch, not milliseconds.
            params.put("timestamp", System.currentTimeMillis() / 1000);
            params.put("sdk_version", "SDK_v2.4.34");
            // The digits of "SDK_v2.4.34": 2.4.34 gives 2434. Change both together.
            params.put("sdk_i_version", 2434);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return params;
    }

    /**
     * Sends the stored user, the custom variables and the user ids to /i/V1/user/put, in the
     * background, for a registered device.
     */
    public static void doCombinePutRequest(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Checked in the background. An unregistered device sends nothing, and nothing
                    // here retries.
                    if (!Api.isDeviceRegistered(context)) return null;
                    JSONObject body = buildCommonParams(context);
                    String user = Preferences.getString("cacheUserInfoDataSet", context);
                    // With no stored user an empty object is sent.
                    body.put("user", user != null && user.length() > 0 ? new JSONObject(user) : new JSONObject());
                    JSONObject variables = new JSONObject();
                    SharedPreferences pref = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
                    for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                        Object value = entry.getValue();
                        // A string set becomes a JSON array (JSONObject.wrap needs API 19).
                        variables.put(entry.getKey(), value instanceof Collection ? new JSONArray((Collection) value) : value);
                    }
                    body.put("variables", variables);
                    body.put("userids", storedUserIds(context));
                    // The reply is not used, and nothing is kept for a retry.
                    post(context, "/i/V1/user/put?", body);
                } catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void doCombineGetRequest(Context context) {
        doCombineGetRequest(context, null, EventScopeSet.Inbox.Status.ALL.getValue());
    }

    /**
     * Fetches the app data from /i/V1/user/get in the background and stores it. The callback
     * (may be null) is called on the main thread: true once the data is stored, false when the
     * device is not registered or the request failed. type is the inbox status the caller asked
     * for; the whole reply is stored whatever it is.
     */
    public static void doCombineGetRequest(final Context context, final IAppICESuccessCallback callback, final int type) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (!Api.isDeviceRegistered(context)) return false;
                    JSONObject body = buildCommonParams(context);
                    body.put("userids", storedUserIds(context));
                    String reply = post(context, "/i/V1/user/get?", body);
                    if (reply == null) return false;
                    // type is only logged; it does not filter what is stored.
                    AppLog.log("Tracklet : user/get stored for type " + type);
                    storeAppData(context, new JSONObject(reply));
                    return true;
                } catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread; result is false on any failure.
                if (callback != null) callback.callback(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * GETs the remote config in the background and stores its "sslPinning" as "sslpinningstate".
     */
    public static void getConfigRequest(final String url, final Context context, final ContextSdk sdk) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String fullUrl = url + "?app_id=" + URLEncoder.encode(sdk.getAppId(), "UTF-8")
                            + "&app_key=" + URLEncoder.encode(sdk.getAppKey(), "UTF-8")
                            + "&api_key=" + URLEncoder.encode(sdk.getApiKey(), "UTF-8");
                    HttpClient httpClient = new HttpClient(context);
                    String reply = httpClient.sendRequest(fullUrl, "", null);
                    // The config is used only on HTTP 200 with a body; otherwise the stored state
                    // stays.
                    if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK && reply != null) {
                        JSONObject config = new JSONObject(reply);
                        if (config.has("sslPinning"))
                            Preferences.putBoolean("sslpinningstate", config.getBoolean("sslPinning"), context);
                    }
                } catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the user/get reply: inbox in "saveMessageData", one row per table, two preferences.
     */
    private static void storeAppData(Context context, JSONObject reply) throws Exception {
        if (reply.has("inbox")) {
            // Merged first so each message's saved "st" carries over into the new list.
            new InboxWorker(mergeInbox(context, reply.getJSONArray("inbox")), context);
        }
        CacheDatabase db = CacheDatabase.getInstance(context);
        // Absent keys leave their rows as they were. A JSON null comes back as JSONObject.NULL and
        // is stored as the text "null".
        replaceRow(db, CacheDatabase.EventTable.EUserProfileTbl, reply.opt("profile"));
        replaceRow(db, CacheDatabase.EventTable.EInterestFrequentTbl, reply.opt("interests"));
        replaceRow(db, CacheDatabase.EventTable.EGeoFrequentTbl, reply.opt("geo"));
        replaceRow(db, CacheDatabase.EventTable.ELocationCachedTbl, reply.opt("location"));
        if (reply.has("competingApps"))
            Preferences.putString("competingAppLastRecv", reply.optString("competingApps"), context);
        if (reply.has("configUrl"))
            Preferences.putString("configUrl", reply.optString("configUrl"), context);
    }

    /**
     * The received messages, each keeping the "st" of its saved copy, followed by the saved
     * messages the reply did not name.
     */
    private static JSONArray mergeInbox(Context context, JSONArray received) {
        Map<String, JSONObject> saved = new HashMap<>();
        try {
            String savedText = Preferences.getString("saveMessageData", context);
            // Missing or unreadable saved data counts as no saved messages.
            if (savedText != null && savedText.length() > 0) {
                JSONArray savedArray = new JSONArray(savedText);
                for (int i = 0; i < savedArray.length(); i++) {
                    JSONObject msg = savedArray.optJSONObject(i);
                    // Keyed by "mid". Messages without one share the key "", and a later one
                    // replaces an earlier.
                    if (msg != null) saved.put(msg.optString("mid"), msg);
                }
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        // E.g. saved a(st 1), b and received a(st 0), c give a(st 1), c, b.
        JSONArray merged = new JSONArray();
        for (int i = 0; i < received.length(); i++) {
            JSONObject msg = received.optJSONObject(i);
            if (msg == null) continue;
            try {
                // Removed from the map, so only the messages the reply did not name remain after
                // the loop.
                JSONObject old = saved.remove(msg.optString("mid"));
                if (old != null && old.has("st")) msg.put("st", old.get("st"));
            } catch (Exception ex) {
                AppLog.log("Exception : " + ex.getLocalizedMessage());
            }
            merged.put(msg);
        }
        // Leftovers follow in HashMap order, not their saved order.
        Iterator<JSONObject> rest = saved.values().iterator();
        while (rest.hasNext()) merged.put(rest.next());
        return merged;
    }

    /**
     * Replaces the table's single row with the value's JSON text; nothing when value is null.
     */
    private static void replaceRow(CacheDatabase db, CacheDatabase.EventTable table, Object value) {
        if (value == null) return;
        // The delete goes first so the table keeps one row; extra and api type stay at their
        // defaults.
        db.delete("name = ?", new String[]{table.name()});
        CachedApiCall row = new CachedApiCall();
        row.setName(table.name());
        row.setTimestamp(System.currentTimeMillis() / 1000);
        row.setData(value.toString());
        db.insert(row);
    }

    private static JSONArray storedUserIds(Context context) {
        try {
            String ids = Preferences.getString("deviceUserId", context);
            // Unreadable stored ids send an empty array.
            if (ids != null && ids.length() > 0) return new JSONArray(ids);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return new JSONArray();
    }

    private static void deleteRow(CacheDatabase db, long id) {
        db.delete("id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Posts the body as JSON, or as URL-encoded form fields when AppConfig.useJson is off.
     * Returns the reply on HTTP 200, else null.
     */
    private static String post(Context context, String path, JSONObject body) throws Exception {
        if (AppConfig.useJson) return send(context, path, body.toString());
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // E.g. {"a":1,"b":"x y"} gives a=1&b=x+y. Keys are not encoded, and nested values go
            // as their JSON text.
            if (form.length() > 0) form.append('&');
            form.append(key).append('=').append(URLEncoder.encode(String.valueOf(body.get(key)), "UTF-8"));
        }
        return send(context, path, form.toString());
    }

    /**
     * Sends an already built body (JSON or form, as AppConfig.useJson says) to baseUrl + path.
     * Returns the reply on HTTP 200 ("" for an empty one), else null.
     */
    private static String send(Context context, String path, String body) {
        HttpClient httpClient = new HttpClient(context);
        String reply;
        if (AppConfig.useJson) {
            // Headers are set only on the JSON path; the form path passes none.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            reply = httpClient.sendJsonRequest(AppConfig.baseUrl + path, body, headers);
        } else {
            reply = httpClient.sendRequest(AppConfig.baseUrl + path, body, null);
        }
        // The status is read after the call, and any code other than 200 gives null.
        if (httpClient.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        // A 200 with no body gives "", which callers still take as success.
        return reply != null ? reply : "";
    }
}
