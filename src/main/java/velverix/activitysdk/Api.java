/*
 * Runs as an Android Service that hosts the SDK's handlers and keeps device identity in static
 * fields shared by every caller. A host app calls initSdk to persist its keys, region or base URL,
 * then startContext to save the config flags, resolve the base URL and start this service.
 * onStartCommand sets up file logging and debug flags, requests remote config, and then either
 * launches device registration or, when the device is already registered, builds the six handlers
 * through initHandlers. The identity getters check the static cache first, then Preferences, and
 * only then generate or look up a value and store it back. onDestroy shuts the handlers down only
 * when three preference flags are all false.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

import velverix.analytics.handler.AnalyticsHandler;
import velverix.analytics.handler.SdkSetup;
import velverix.logging.LogFileSink;
import velverix.logging.LogManager;
import velverix.logging.LogScheduler;
import velverix.logging.LogTag;
import velverix.logging.StorageUtil;
import velverix.context.cache.CacheDatabase;
import velverix.context.session.SessionTracker;
import velverix.context.counthandler.CountHandler;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AdvertisingIdHelper;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.context.handler.ContextHandler;
import velverix.ruleengine.bulk.RuleEngine;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.util.config.AppConfig;
import velverix.util.config.EventScopeSet.EventScope;
import velverix.util.http.HttpClient;

public class Api extends Service {

    /**
     * Written by onCreate, onStartCommand, startContext, every initSdk overload and stopContext,
     * so the context from the most recent of those calls is the one in use.
     */
    private static Context appContext = null;
    private ContextHandler contextHandler = null;
    private PushManager pushManager = null;
    private RuleEngine ruleEngine = null;
    private CountHandler countHandler = null;
    private AnalyticsHandler analyticsHandler = null;
    private SessionTracker sessionHandler = null;
    /**
     * Starts true and is cleared in onStartCommand. It is set again by stopContext and stopIfIdle,
     * and by getInstance when getInstance has to build an instance itself.
     */
    public static boolean isApiServiceStopped = true;
    /**
     * Holds either the running service or an object built by getInstance; shutdownHandlers sets it
     * back to null.
     */
    private static Api instance = null;
    /**
     * Filled by getDeviceId or by the background lookup in getAdvertisingId, and persisted under
     * "sdkDeviceId" so it survives a process restart.
     */
    public static String deviceIdVal = "";
    public static String advertisingIdVal = "";
    public static String androidIdVal = "";
    public static String userIdVal = "";
    /**
     * Written only by the background thread in getAdvertisingId, and stays false until a lookup
     * returns advertising info.
     */
    private static boolean limitedTracking = false;
    public static boolean isLimitedTrackingFound = false;
    public static int buildType = -1; //type 1 - Android, 2 - Cordova

    public static boolean DEBUG = false;

    /**
     * Makes a new random UUID on every call and overwrites the stored "sdkDeviceId". It leaves
     * deviceIdVal alone, so getDeviceId keeps returning its cached value until that cache is
     * empty. If storing throws, the UUID is still returned; if generating it throws, the result is
     * "".
     */
    public static synchronized String customDeviceId(Context context) {

        String randomDeviceId = "";

        try {
            randomDeviceId = UUID.randomUUID().toString();
            Preferences.putString("sdkDeviceId", randomDeviceId, context);
        } catch (Exception ex) {
            AppLog.log("Exception in customDeviceId " + ex);
        }
        return randomDeviceId;
    }

    /**
     * Resolves in three steps: the cached value, then the stored "sdkDeviceId", then
     * getAdvertisingId. On a first run with nothing stored, the last step can return "" because
     * the lookup finishes on another thread after this method returns. Exceptions are swallowed
     * and the current cache is returned.
     */
    public static synchronized String getDeviceId(Context context) {

        try {
            if (deviceIdVal == null || deviceIdVal.length() <= 0) {
                String storedId = Preferences.getString("sdkDeviceId", context);

                if (storedId != null && storedId.length() > 0)
                    deviceIdVal = storedId;
                else {

                    if (deviceIdVal == null || deviceIdVal.length() <= 0) {
                        deviceIdVal = getAdvertisingId(context);
                    }
                }
            }

        } catch (Exception ex) {

        }
        return deviceIdVal;
    }

    /**
     * Returns a cached advertising id at once. Otherwise it starts a background lookup and returns
     * deviceIdVal as it stands at that moment, so the lookup's result shows up only in later
     * calls.
     */
    public static synchronized String getAdvertisingId(final Context context) {

        try {

            AppLog.log("Entering to get advertising id");
            if (advertisingIdVal != null && advertisingIdVal.length() > 0) {
                AppLog.log("Advertising Id val check" + advertisingIdVal);
                return advertisingIdVal;
            }

            final Thread deviceRes = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Class.forName throws when the advertising-identifier client is not on
                        // the classpath. The catch swallows that, and the finally block still
                        // assigns a device id.
                        if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getSimpleName().equalsIgnoreCase("AdvertisingIdClient")) {

                            AdvertisingIdHelper.AdvertisingInfo info = AdvertisingIdHelper.getAdvertisingInfo(context);
                            if (info != null) {
                                advertisingIdVal = info.getId();
                                limitedTracking = info.isLimitAdTrackingEnabled();
                                AppLog.log("Advertising Id value is :" + advertisingIdVal);
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        // An advertising id always replaces any existing device id. Without one,
                        // an existing device id is kept, or a random UUID is made. Example: the
                        // lookup class is absent and the cache is empty, so deviceIdVal becomes a
                        // UUID, it is stored, and the next getDeviceId reads it back from
                        // Preferences.
                        if (advertisingIdVal != null && advertisingIdVal.length() > 0) {
                            deviceIdVal = advertisingIdVal;
                            AppLog.log("Printing device id value is :" + deviceIdVal);
                        } else {
                            try {
                                if (deviceIdVal == null || deviceIdVal.length() <= 0) {
                                    deviceIdVal = UUID.randomUUID().toString();
                                }

                            } catch (Exception ex) {

                            }
                        }

                        if (deviceIdVal != null && deviceIdVal.length() > 0) {
                            Preferences.putString("sdkDeviceId", deviceIdVal, context);
                        }
                    }

                }
            });

            deviceRes.start();
        } catch (Exception ex) {

        }
        return deviceIdVal;
    }

    /**
     * Checks the cache, then the stored "sdkAndroidId", and writes back only a non-empty value.
     */
    public static String getAndroidId(Context context) {

        try {
            if (androidIdVal == null || androidIdVal.length() <= 0) {
                String androidId = Preferences.getString("sdkAndroidId", context);

                if (androidId != null && androidId.length() > 0)
                    androidIdVal = androidId;
                else {

                    if (androidIdVal == null || androidIdVal.length() <= 0) {
                        try {
                            androidIdVal = "";
                        } catch (Exception e) {
                        }
                    }
                    if (androidIdVal != null && androidIdVal.length() > 0)
                        Preferences.putString("sdkAndroidId", androidIdVal, context);
                }
            }
        } catch (Exception ex) {

        }
        return androidIdVal;
    }

    /**
     * Reads "deviceServerUserId" on every call while the cache is empty, so a value stored later
     * is picked up. It returns "" until one exists.
     */
    public static String getUserId(Context context) {
        try {
            if (userIdVal == null || userIdVal.length() <= 0) {
                String userId = Preferences.getString("deviceServerUserId", context);

                if (userId != null && userId.length() > 0)
                    userIdVal = userId;
                else
                    userIdVal = "";
            }
        } catch (Exception ex) {

        }
        return userIdVal;
    }

    /**
     * Reports the flag from the last completed background lookup, or false before any lookup has
     * succeeded.
     */
    public static boolean getIsLimitedTracking(Context context) {
        return limitedTracking;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder exposes no methods; the service is driven through startService and
        // the static methods.
        return new Binder();
    }

    @Override
    public void onCreate() {
        try {
            // Records the application context and this object so that static callers and
            // getInstance can reach the running service.
            appContext = getApplicationContext();
            instance = this;
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        try {
            stopIfIdle();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        try {
            // Schedules a one-shot restart of this service 3000 ms of elapsed realtime later.
            // ELAPSED_REALTIME does not wake a sleeping device, so the restart can fire later than
            // that.
            AppLog.log("AppICE : Task removed, attempting restart in 3 seconds");

            Intent restartServiceIntent = new Intent(getApplicationContext(),
                    this.getClass());
            restartServiceIntent.setPackage(getPackageName());

            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(),
                    1,
                    restartServiceIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 3000,
                    restartServicePendingIntent);
        } catch (Exception ex) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {


            appContext = getApplicationContext();
            instance = this;
            // Logging is set up first, so the log lines that follow can reach the file sink when
            // the log folder exists.
            initLogging(true);

            AppLog.log("AppICE Service invoked : " + flags + " , " + startId);

            // Applies the saved "debugallowedstate" flag to HTTP, logging and cache debug output
            // before any network work starts.
            boolean debugAllowed = Preferences.getBoolean("debugallowedstate", appContext);

            HttpClient.setDebug(debugAllowed);
            AppLog.setDebug(debugAllowed);
            CacheDatabase.setDebug(debugAllowed);
            AnalyticsHandler.initialize(appContext);

            isApiServiceStopped = false;
            fetchConfig(appContext);

            // registerDevice decides whether this start runs registration or builds the handlers.
            registerDevice();
        } catch (Exception ex) {

        }
        // START_STICKY asks the system to recreate the service after it is killed. It is returned
        // even when setup threw, because every exception is swallowed.
        return START_STICKY;
    }

    /**
     * Builds each handler only while its field is null, so repeated calls leave running handlers
     * alone; each one is built with init(false) and then start(). All six share one try block, so
     * an exception stops the ones after it from being built.
     */
    public void initHandlers() {

        try {
            // Called for its side effect: it fills the device id cache, or starts the background
            // lookup, before the handlers start.
            getDeviceId(appContext);

        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }

        try {
            if (contextHandler == null) {
                contextHandler = new ContextHandler(appContext);
                contextHandler.init(false);
                contextHandler.start();
            }

            if (pushManager == null) {
                pushManager = PushManager.getInstance(appContext);
                pushManager.init(false);
                pushManager.start(EventScope.All, false);
            }

            if (countHandler == null) {
                countHandler = new CountHandler(appContext);
                countHandler.init(false);
                countHandler.start();
            }

            if (ruleEngine == null) {
                ruleEngine = new RuleEngine(appContext);
                ruleEngine.init(false);
                ruleEngine.start();
            }

            if (analyticsHandler == null) {
                analyticsHandler = new AnalyticsHandler(appContext);
                analyticsHandler.init(false);
                analyticsHandler.start();
            }

            if (sessionHandler == null) {
                sessionHandler = new SessionTracker(appContext);
                sessionHandler.init(false);
                sessionHandler.start();
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * The "deviceFirstRegister" flag picks the path. Without it, a DeviceRegistrar task runs with
     * this instance; with it, the handlers are built here right away.
     */
    public void registerDevice() {
        try {
            if (!Preferences.getBoolean("deviceFirstRegister", appContext)) {
                AppLog.log("AppICE register device");
                DeviceRegistrar registrar = new DeviceRegistrar(appContext, instance);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and above the task runs on the shared thread pool instead of the
                    // default serial executor.
                    registrar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    registrar.execute();
                }
            } else {
                AppLog.log("AppICE device registered");
                initHandlers();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns false when reading the preference throws.
     */
    public static synchronized boolean isDeviceRegistered(Context context) {

        boolean isDeviceRegistered = false;

        try {
            isDeviceRegistered = Preferences.getBoolean("deviceFirstRegister", context);
        } catch (Exception ex) {

        }
        return isDeviceRegistered;
    }

    private void initLogging(boolean enable) {
        try {
            // The folder is on external storage when that is writable, otherwise in the app's
            // files directory. The file name carries the package name so each app gets its own
            // log.
            String logName = "appicesdk" + "_" + appContext.getPackageName() + ".txt";
            String logFolderPath = null;

            if (StorageUtil.isExternalStorageWritable()) {
                logFolderPath = Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator");
            } else {
                logFolderPath = appContext.getFilesDir().getAbsolutePath() + System.getProperty("file.separator");
            }

            logFolderPath += "appice_log_fld" + System.getProperty("file.separator");
            File logfile = new File(logFolderPath);

            // file logging is only active when the log folder already exists
            if (logfile.exists()) {
                AppLog.loggingEnabled = true;
                LogFileSink fileSink = new LogFileSink(logFolderPath, logName);
                // Marks the sink private when it falls back to internal storage.
                fileSink.setPrivateStorage(!StorageUtil.isExternalStorageWritable());
                // Caps the log file at 1048576 bytes, which is 1024 × 1024, or 1 MiB.
                fileSink.setMaxFileSize(1048576L);
                LogManager manager = new LogManager();
                manager.addSink(fileSink);
                if (enable) {
                    try {
                        manager.addTag(new LogTag("AppICE"));
                        LogScheduler.start(manager, 3);
                    } catch (Exception e) {

                    }
                }
            } else {
                AppLog.loggingEnabled = false;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A match needs both the class name and this app's package name, so a service with the same
     * class name in another app is not counted. Integer.MAX_VALUE asks for every running service,
     * and any exception yields false.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        try {
            String packageName = context.getApplicationContext().getPackageName();
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                    if (packageName.equals(runningServiceInfo.service.getPackageName())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only these four flags are persisted, and getSdkConfigInfo reads all four back.
     */
    private static void saveConfig(SdkConfig config, Context context) {
        try {
            Preferences.putBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
            Preferences.putBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
            Preferences.putBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
            Preferences.putBoolean("sslpinningstate", config.getSSLPinning(), context);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a new SdkConfig and overwrites its four flags with the stored values. If a read
     * throws partway, the flags not yet read keep SdkConfig's field defaults.
     */
    public static SdkConfig getSdkConfigInfo(Context context) {
        SdkConfig config = new SdkConfig();
        try {
            config.setAnalyticsTrackingAllowedState(Preferences.getBoolean("analyticsallowedstate", context));
            config.setRuleEngineEventStateAllowed(Preferences.getBoolean("ruleallowedstate", context));
            config.setDebuggingStateAllowed(Preferences.getBoolean("debugallowedstate", context));
            config.setSSLPinning(Preferences.getBoolean("sslpinningstate", context));
        } catch (Exception ex) {

        }
        return config;
    }

    /**
     * The order matters: save the flags, create ContextSdk, resolve the base URL, start the
     * service, set the install referrer, then notify ContextSdk. With a null configInfo, the flags
     * saved earlier stay in effect.
     */
    public static void startContext(Context context, SdkConfig configInfo) {
        appContext = context;

        try {


            try {
                // Loading the plugin class succeeds only inside that plugin's build, which gives
                // buildType 2. A failed load leaves buildType 1.
                Class.forName("com.appice.cordova.AppICEPlugin");
                buildType = 2;
            } catch (Exception e) {// Android
                buildType = 1;
            }

            if (configInfo != null) {
                saveConfig(configInfo, context);
            }

            // create context handler
            new ContextSdk(context);

            // SdkSetup.install runs only on API 19 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                SdkSetup.install(appContext);
            }

            // A stored client base URL takes priority; ContextSdk.getBaseUrl is called only when
            // none was stored.
            String baseUrlVal = Preferences.getString("clientBaseUrl", appContext);

            if (baseUrlVal != null && baseUrlVal.length() > 0) {
                AppConfig.baseUrl = baseUrlVal;
            } else {
                ContextSdk.getBaseUrl(appContext);
            }
            context.startService(new Intent(context, Api.class));
            setDefaultInstallRef(context);
            ContextSdk.onServiceStarted(context);

            // Setting "isDevRunActive" makes isIdle return false, so onDestroy leaves the handlers
            // running.
            Preferences.putBoolean("isDevRunActive", true, context);

        } catch (Exception ex) {

        }
    }

    /**
     * Passes a null region, so this overload never calls ContextSdk.getBaseUrl.
     */
    public static void initSdk(String metaAppId, String metaAppKey, String metaApiKey, Context context) {
        appContext = context;


        try {
            initSdk(metaAppId, metaAppKey, metaApiKey, null, context);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }

        AppLog.log("Api - initSdk : done commit");
    }

    public static void initSdk(String metaAppId, String metaAppKey, String metaApiKey, String metaApiRegion, Context context) {

        appContext = context;


        try {

            // Each value is stored only when non-empty, so passing null or "" keeps whatever was
            // saved before.
            if (metaAppId != null && metaAppId.length() > 0)
                Preferences.putString("metaAppID", metaAppId, context);

            if (metaAppKey != null && metaAppKey.length() > 0)
                Preferences.putString("metaAppKey", metaAppKey, context);

            if (metaApiKey != null && metaApiKey.length() > 0)
                Preferences.putString("metaApiKey", metaApiKey, context);

            if (metaApiRegion != null && metaApiRegion.length() > 0) {
                Preferences.putString("metaApiRegion", metaApiRegion, context);

                AppLog.log("Region value initSDK: " + metaApiRegion);

                // Only a supplied region triggers base URL resolution here.
                ContextSdk.getBaseUrl(appContext);
            }


        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }

        AppLog.log("Api - initSdk : done commit");
    }

    public static void initSdk(String metaAppId, String metaAppKey, String metaApiKey, String metaApiRegion, String clientBaseUrl, List<String> certsPath, Context context) {

        // A client base URL wins over the region. The region is passed as null, and the URL is
        // stored under "clientBaseUrl", the key startContext checks first.
        if (clientBaseUrl != null && clientBaseUrl.length() > 0) {
            AppConfig.baseUrl = clientBaseUrl;
            Preferences.putString("clientBaseUrl", clientBaseUrl, context);
            initSdk(metaAppId, metaAppKey, metaApiKey, null, context);
        } else {
            initSdk(metaAppId, metaAppKey, metaApiKey, metaApiRegion, context);
        }

        if (certsPath != null && !certsPath.isEmpty()) {
            // The paths are stored as one JSON array string; for example, the list [a.pem, b.pem]
            // becomes ["a.pem","b.pem"].
            JSONArray jsonArray = new JSONArray(certsPath);
            Preferences.putString("certsPath", jsonArray.toString(), context);
        }

    }


    /**
     * Fills "_ref" and "_installer" only when they are empty, so values set earlier are never
     * overwritten. Each step has its own try block, so a failure in the first still lets the
     * second run.
     */
    public static void setDefaultInstallRef(Context context) {
        try {
            String defaultRefVal = (String) ContextSdk.getCustomVariable("_ref", context);
            if (defaultRefVal == null || defaultRefVal.length() <= 0) {
                ContextSdk.setCustomVariable("_ref", "self", context);
            }
        } catch (Exception e) {

        }

        try {
            String installerRefVal = (String) ContextSdk.getCustomVariable("_installer", context);

            if (installerRefVal == null || installerRefVal.length() <= 0) {
                PackageManager manager = context.getPackageManager();
                // getInstallerPackageName returns null when no installer is recorded, and "self"
                // is stored in that case.
                String installername = manager.getInstallerPackageName(context.getPackageName());
                if (installername != null && installername.length() > 0)
                    ContextSdk.setCustomVariable("_installer", installername, context);
                else
                    ContextSdk.setCustomVariable("_installer", "self", context);
            }


        } catch (Exception e) {

        }
    }

    /**
     * With no instance, it constructs Api directly, runs onStartCommand with a null intent, and
     * then sets isApiServiceStopped back to true, overriding the false that onStartCommand set.
     * With an existing instance, it only marks the service as not stopped.
     */
    public static Api getInstance() {
        try {
            if (instance == null) {
                instance = new Api();
                instance.onStartCommand(null, 0, 0);
                isApiServiceStopped = true;
            } else {
                isApiServiceStopped = false;
            }
        } catch (Exception ex) {

        }
        return instance;
    }

    /**
     * These getters read the static instance, not this, so they throw NullPointerException after
     * shutdownHandlers has cleared it.
     */
    public ContextHandler getContextHandler() {
        return instance.contextHandler;
    }

    public PushManager getPushManager() {
        return instance.pushManager;
    }

    public RuleEngine getRuleEngine() {
        return instance.ruleEngine;
    }

    public CountHandler getCountHandler() {
        return instance.countHandler;
    }

    public AnalyticsHandler getAnalyticsHandler() {
        return instance.analyticsHandler;
    }

    public SessionTracker getSessionHandler() {
        return instance.sessionHandler;
    }

    /**
     * Idle only when "isDemoCacheFull", "isRulesActive" and "isDevRunActive" are all false. A
     * failed read reports not idle.
     */
    public boolean isIdle() {
        boolean isIdle = false;

        try {
            boolean demoCacheFull = Preferences.getBoolean("isDemoCacheFull", appContext);
            boolean rulesActive = Preferences.getBoolean("isRulesActive", appContext);
            boolean devRunActive = Preferences.getBoolean("isDevRunActive", appContext);




            if (!demoCacheFull && !rulesActive && !devRunActive) {
                isIdle = true;
            }
        } catch (Exception ex) {

        }
        return isIdle;
    }

    /**
     * Only updates flags; the service and its handlers keep running.
     */
    public static void stopContext(Context context) {
        try {


            isApiServiceStopped = true;
            appContext = context;
            if (appContext != null)
                AppLog.setStopped(true, context);



        } catch (Exception ex) {

        }
    }

    /**
     * Starts everything again with the saved config flags, but only when this service is not
     * already listed as running.
     */
    public static void handlePhoneRestartState(Context context) {
        try {
            if (!isServiceRunning(Api.class.getName(), context)) {
                SdkConfig config = getSdkConfigInfo(context);
                startContext(context, config);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Marks the service stopped even when it is not idle. The instance check means getInstance
     * returns the existing object here rather than building a new one.
     */
    private void stopIfIdle() {

        try {
            if (instance != null) {
                isApiServiceStopped = true;
                if (getInstance().isIdle()) {
                    shutdownHandlers();
                }

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each stop call has its own try block, so a null handler or a failing stop does not prevent
     * the others from stopping.
     */
    private void shutdownHandlers() {

        try {
            getInstance().getAnalyticsHandler().stop();
        } catch (Exception ex) {

        }

        try {
            getInstance().getContextHandler().stop();
        } catch (Exception ex) {

        }

        try {
            getInstance().getSessionHandler().stop();
        } catch (Exception ex2) {

        }

        try {
            getInstance().getPushManager().stop(EventScope.All);
        } catch (Exception ex) {

        }

        try {
            getInstance().getCountHandler().stop();
        } catch (Exception ex) {

        }

        try {
            getInstance().getRuleEngine().stop();
        } catch (Exception ex) {

        }

        try {
            this.stopSelf();
            // Clearing the instance makes the next getInstance build a fresh object.
            instance = null;

        } catch (Exception ex) {

        }
    }

    /**
     * Only action, matched ignoring case, and label affect the result; an unknown action does
     * nothing. A null action throws inside the try block and is swallowed.
     */
    public void dispatchEvent(String action, String category, String label) {
        try {
            if (action.equalsIgnoreCase("votingmgr_start_voting")) {
                getContextHandler().startVoting(label);
            } else if (action.equalsIgnoreCase("votingmgr_already_voted")) {
                getContextHandler().markAlreadyVoted(label);
            } else if (action.equalsIgnoreCase("rulemgr_context_change_event")) {
                getRuleEngine().onContextChange(label);
            }
        } catch (Exception ex) {

        }
    }

    private void fetchConfig(Context context) {
        // Skipped when AppLog says to skip it or when no "configUrl" is stored. Each call builds a
        // new ContextSdk for the request.
        if (!AppLog.shouldSkipConfigFetch(context)) {
            String value = Preferences.getString("configUrl", context);
            if (value != null && value.length() > 0) {
                ContextSdk sdk = new ContextSdk(context);
                DataSyncReceiver.getConfigRequest(value, context, sdk);
            }
        }
    }
}
