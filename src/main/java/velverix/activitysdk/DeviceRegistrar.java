/*
 * Registers the device with a remote initialize endpoint on a background thread, then caches the
 * request when it failed and starts data sync. doInBackground calls registerDevice, which checks
 * the shared running flag and reads the device id and three app credentials. If any value is
 * empty, it reschedules a new instance on a Timer with a higher retry count; otherwise
 * sendInitRequest builds and posts the payload. onPostExecute hands off to onRegistrationFinished,
 * which skips deferred runs; otherwise it caches the payload unless the server answered Success,
 * saves the metrics JSON, and optionally runs handlers and sync calls.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CachedApiCall;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.analytics.handler.AppInfoHelper;
import velverix.util.http.HttpClient;
import velverix.util.config.AppConfig;
import velverix.util.config.EventScopeSet;

public class DeviceRegistrar extends AsyncTask<Void, Void, Void> {

    /**
     * Filled by sendInitRequest on the worker thread and read in onRegistrationFinished, which
     * caches this same body when registration did not succeed.
     */
    private StringBuilder payload = new StringBuilder();
    /**
     * Set only when the response's result field equals Success, ignoring case; it decides whether
     * the payload gets cached.
     */
    private boolean registered = false;
    private boolean syncOnFinish = true;
    private Context context = null;
    private Api api = null;
    private String oldDeviceId = null;
    /**
     * Shared by every instance. It is set before the request and cleared on the reschedule path
     * and once the request is done, so a later registration (a new device id) runs.
     */
    private static boolean running = false;
    /**
     * Marks a run that stopped early, because another run was active or because it rescheduled or
     * gave up, so that onRegistrationFinished does nothing for it.
     */
    private boolean deferred = false;
    /**
     * Passed on as retryCount + 1 to each rescheduled instance. For example, the first run at 0
     * can lead to runs at 1 through 5, and at 5 a generated id replaces an empty device id.
     */
    private int retryCount = 0;
    private final int maxRetries = 5;

    /**
     * The retry timer uses this constructor, so retries keep the same Api but carry no old device
     * id and always sync on finish.
     */
    public DeviceRegistrar(Context context, Api api) {
        this.syncOnFinish = true;
        this.context = context;
        this.api = api;
    }

    /**
     * This constructor and the next leave api null. With syncOnFinish true, onRegistrationFinished
     * then skips api.initHandlers() and still runs the sync calls.
     */
    public DeviceRegistrar(boolean syncOnFinish, Context context) {
        this.syncOnFinish = syncOnFinish;
        this.context = context;
    }

    public DeviceRegistrar(boolean syncOnFinish, Context context, String oldId) {
        this.syncOnFinish = syncOnFinish;
        this.context = context;
        this.oldDeviceId = oldId;
    }

    /**
     * Runs on the worker thread and returns null on every path; the outcome is left in deferred,
     * registered and payload. Exceptions are swallowed.
     */
    protected Void registerDevice(Void... p) {
        try {
            // A run started while another is in flight marks itself deferred, so its finish step
            // is skipped too.
            if (DeviceRegistrar.running == true) {
                AppLog.log("Tracklet : Already Running device Registration");
                deferred = true;
                return null;
            }
            DeviceRegistrar.running = true;
            String deviceId = Api.getDeviceId(context);
            AppLog.log("Tracklet : register device id : "+deviceId);
            ContextSdk sdkHandler = null;
            String appKey = "", apiKey = "", appId = "";
            // If the credential lookup fails, the values stay empty, which leads into the retry
            // branch below.
            try {
                sdkHandler = new ContextSdk(context);
                appId = sdkHandler.getAppId();
                apiKey = sdkHandler.getApiKey();
                appKey = sdkHandler.getAppKey();
            } catch (Exception e) {
            }
            // after enough failed attempts fall back to a generated device id
            if (retryCount == maxRetries && (deviceId == null || deviceId.length() <= 0)) {
                deviceId = Api.customDeviceId(context);
            }
            AppLog.log("deviceId : " + deviceId + ", appID : " + appId + ", appKey : " + appKey + ", apiKey : " + apiKey);
            if (deviceId == null || deviceId.length() <= 0 || appId == null
                    || appId.length() <= 0 || apiKey == null || apiKey.length() <= 0
                    || appKey == null || appKey.length() <= 0) {
                // The log says 1s, but the timer below waits 2000 ms. The retry stops after
                // maxRetries reschedules while any of the four values stays empty.
                if (retryCount >= maxRetries) {
                    deferred = true;
                    DeviceRegistrar.running = false;
                    return null;
                }
                AppLog.log("Tracklet : send register re-scheduling with 1s delay");
                // Each reschedule creates its own Timer thread, which the task cancels after it
                // starts the new instance.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppLog.log("Tracklet : send scheduled register call");
                        DeviceRegistrar registerTask = new DeviceRegistrar(context, api);
                        // The count travels in the new instance; for example, a run at 2 starts
                        // one at 3.
                        registerTask.retryCount = retryCount + 1;

                        // From HONEYCOMB on, the thread pool executor lets the retry run alongside
                        // other AsyncTasks instead of on the serial default executor.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            registerTask.execute();
                        retryCount++;
                        timer.cancel();
                    }
                }, 2000);
                // This instance is deferred so that it neither caches nor syncs; only the retry
                // instance will.
                deferred = true;
                DeviceRegistrar.running = false;
                return null;
            }
            else
                AppLog.log("Tracklet : send register init");
            // sendInitRequest reads the credentials again instead of reusing the values checked
            // above.
            sendInitRequest();
            DeviceRegistrar.running = false;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Builds the body as JSON or as a key=value string, depending on AppConfig.useJson, and posts
     * it to baseUrl plus /i/V1/initialize?. Every failure is logged rather than thrown, which
     * leaves registered false.
     */
    private void sendInitRequest() {
        ContextSdk sdkHandler = null;
        String appKey = "", apiKey = "", appId = "";
        try {
            sdkHandler = new ContextSdk(context);
            appId = sdkHandler.getAppId();
            apiKey = sdkHandler.getApiKey();
            appKey = sdkHandler.getAppKey();
        } catch (Exception e) {
        }
        AppLog.log("Tracklet : SendFirDeviceData - startInitAnalytics : " + appId + " , " + appKey + " , " + apiKey);

        // Both times stay -1 if the package lookup fails.
        long installTime = -1, updateTime = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                installTime = packageInfo.firstInstallTime;
                updateTime = packageInfo.lastUpdateTime;
            }
        } catch (Exception e) {
            AppLog.log("exception in init time : " + e);
        }

        try {
            if (AppConfig.useJson) {
                JSONObject data = new JSONObject();
                data.put("app_key", appKey);
                data.put("app_id", appId);
                data.put("api_key", apiKey);
                data.put("device_id", Api.getDeviceId(context));
                data.put("appuserid", Api.getUserId(context));
                data.put("android_id", Api.getAndroidId(context));
                data.put("childAppId", ContextSdk.getChildId(context));
                if (oldDeviceId != null && oldDeviceId.length() > 0)
                    data.put("old_device_id", oldDeviceId);
                // Seconds since the epoch; for example, 12,345 ms becomes 12.
                data.put("timestamp", (long) (System.currentTimeMillis() / 1000d));
                data.put("sdk_version", "SDK_v2.4.34");
                data.put("sdk_i_version", 2434);
                data.put("inittime", installTime);
                data.put("updatetime", updateTime);
                data.put("metrics", AppInfoHelper.getMetricsJson(context));
                payload.append(data.toString());
            } else {
                payload.append("app_key=").append(appKey);
                payload.append("&app_id=").append(appId);
                payload.append("&api_key=").append(apiKey);
                payload.append("&device_id=").append(Api.getDeviceId(context));
                payload.append("&appuserid=").append(Api.getUserId(context));
                payload.append("&android_id=").append(Api.getAndroidId(context));
                payload.append("&childAppId=").append(ContextSdk.getChildId(context));
                if (oldDeviceId != null && oldDeviceId.length() > 0)
                    payload.append("&old_device_id=").append(oldDeviceId);
                payload.append("&timestamp=").append((long) (System.currentTimeMillis() / 1000d));
                payload.append("&sdk_version=").append("SDK_v2.4.34");
                payload.append("&sdk_i_version=").append(2434);
                payload.append("&app_version=").append(AppInfoHelper.getAppVersion(context));
                payload.append("&app_package=").append(AppInfoHelper.getAppPackage(context));
                payload.append("&inittime=").append(installTime);
                payload.append("&updatetime=").append(updateTime);
                payload.append("&metrics=").append(AppInfoHelper.getMetrics(context, true));
            }

            StringBuilder url = new StringBuilder();
            url.append(AppConfig.baseUrl)
                    .append("/i/V1/initialize?");
            HttpClient httpClient = new HttpClient(context);
            String readData = null;
            // Only the JSON body gets a Content-Type header; the form body is sent with null
            // headers.
            if (AppConfig.useJson) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                readData = httpClient.sendJsonRequest(url.toString(), payload.toString(), headers);
            } else
                readData = httpClient.sendRequest(url.toString(), payload.toString(), null);

            // A body of 2 characters or fewer, such as {}, is not parsed.
            if (httpClient.getResponseCode() == HttpsURLConnection.HTTP_OK &&
                    readData != null && readData.length() > 2) {
                try {
                    JSONObject resp = new JSONObject(readData);
                    // If the result key is missing, getString throws; the exception is logged
                    // below and registered stays false.
                    String result = resp.getString("result").trim();
                    if (result != null && result.length() > 0
                            && result.equalsIgnoreCase("Success")) {
                        registered = true;
                        // Records the first successful registration in preferences.
                        Preferences.putBoolean("deviceFirstRegister", true, context);
                        AppLog.setFirstRegister(false, context);
                    }
                    try {
                        // The server user id is stored whenever it is present, even when result
                        // was not Success.
                        String serverUserId = resp.optString("user_id", "");
                        if (serverUserId != null && serverUserId.length() > 0)
                            Preferences.putString("deviceServerUserId", serverUserId, context);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    AppLog.log("server response exception " + e);
                }
            }
        } catch (Exception e) {
            AppLog.log("exception : startInit : " + e);
        }
    }

    /**
     * Runs on the main thread after registerDevice.
     */
    protected void onRegistrationFinished(Void p) {
        if (deferred)
            return;
        AppLog.log("Tracklet : register end : " + registered + " , " + syncOnFinish);
        if (registered == false) {
            try {
                // Caches the exact body that sendInitRequest built, so the call can be sent again
                // later.
                cacheInitPayload(payload.toString());
            } catch (Exception e) {
            }
        }
        try {
            // The current metrics JSON is saved whether or not registration succeeded.
            Preferences.putString("lastDeviceMetaDataSaved", AppInfoHelper.getMetricsJson(context).toString(), context);
            if (syncOnFinish) {
                if (api != null)
                    api.initHandlers();
                DataSyncReceiver.doCombineGetRequest(context);
                DataSyncReceiver.doCombinePutRequest(context);
            }
        } catch (Exception e) {
            AppLog.log("Exception : onpost " + e.getLocalizedMessage());
        }
    }

    /**
     * Skips the insert when the query finds any row named after the cached-calls table whose
     * lastused column equals the initialize endpoint value.
     */
    private void cacheInitPayload(String payload) {
        try {
            CacheDatabase cacheDatabase = CacheDatabase.getInstance(context);
            List<CachedApiCall> cachedApiCalls = cacheDatabase.query("name = ? AND lastused = ? ",
                    new String[]{CacheDatabase.EventTable.ECachedApiCallsTbl.toString(),
                            EventScopeSet.Group.Endpoint.FRST_INITIALIZE_API.getValue() + ""}, null);
            if (cachedApiCalls != null && cachedApiCalls.size() > 0)
                return;

            CachedApiCall firstInitAPI = new CachedApiCall();
            // The timestamp is in seconds.
            firstInitAPI.setTimestamp(System.currentTimeMillis() / 1000);
            firstInitAPI.setName(CacheDatabase.EventTable.ECachedApiCallsTbl.toString());
            firstInitAPI.setUrlType(EventScopeSet.UrlTypeSet.Type.GET_UrlType.getValue());
            firstInitAPI.setApiType(EventScopeSet.Group.Endpoint.FRST_INITIALIZE_API.getValue());
            firstInitAPI.setData(payload);

            cacheDatabase.insert(firstInitAPI);
        } catch (Exception e) {
            AppLog.log("Exception : " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs on the main thread and delegates to onRegistrationFinished.
     */
    @Override
    protected void onPostExecute(Void p) {
        onRegistrationFinished(p);
    }

    /**
     * Runs on the AsyncTask worker thread and delegates to registerDevice.
     */
    @Override
    protected Void doInBackground(Void... params) {
        return registerDevice(params);
    }
}
