package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.backend.BackendStub;
import velverix.context.util.AppLog;

/**
 * Plays the host app: starts the backend stand-in, starts the SDK the way a host does, and waits
 * for the SDK's background work. Resets the SDK's process-wide state between tests, since
 * Robolectric keeps static fields across tests but makes a new Application for each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * A new Application each test. SDK statics outlive it and are reset below.
     */
    protected Application ctx;
    protected BackendStub backend;

    @Before
    public void setUpHost() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Without these resets, an Api instance, ids, stopped flags or an FCM token left by the
        // previous test would carry over.
        setStatic("velverix.activitysdk.Api", "instance", null);
        setStatic("velverix.activitysdk.Api", "deviceIdVal", "");
        setStatic("velverix.activitysdk.Api", "advertisingIdVal", "");
        setStatic("velverix.activitysdk.Api", "userIdVal", "");
        setStatic("velverix.activitysdk.Api", "isApiServiceStopped", true);
        setStatic("velverix.activitysdk.DeviceRegistrar", "running", false);
        setStatic("velverix.activitysdk.ContextSdk", "currentScreen", null);
        setStatic("velverix.activitysdk.ContextSdk", "screenStartTime", 0L);
        setStatic("velverix.activitysdk.ContextSdk", "excludedActivities", null);
        setStatic("velverix.activitysdk.ContextSdk", "currentActivity", null);
        setStatic("velverix.activitysdk.ContextSdk", "sslPinningEnabled", false);
        setStatic("velverix.activitysdk.ContextSdk", "activityCallbacks", null);
        setStatic("velverix.activitysdk.ContextApplication", "appContext", null);
        setStatic("velverix.context.session.SessionTracker", "processChecked", false);
        setStatic("velverix.ruleengine.pushmanager.FcmManager", "fcmToken", null);
        // Stopping the SDK marks it stopped, and that must not carry into the next test.
        AppLog.setStopped(false, ctx);
        // Port 0 takes any free port.
        backend = BackendStub.start(0);
    }

    @After
    public void tearDownHost() throws Exception {
        // Lets background calls finish before the backend goes away.
        settle();
        backend.stop();
    }

    /** The host's part: credentials, the stand-in's url, startContext, and Android starting the Api service. */
    protected void startSdk(SdkConfig config) throws Exception {
        // The stub's url becomes the SDK's base url (StartStopTest checks AppConfig.baseUrl).
        Api.initSdk("app1", "key1", "api1", null, backend.url(), null, ctx);
        Api.startContext(ctx, config);
        // Robolectric does not run services that are started, so the Api service is created and
        // started by hand.
        Robolectric.buildService(Api.class).create().startCommand(0, 1);
        waitFor(() -> Api.isDeviceRegistered(ctx));
    }

    /** Runs the main looper and waits until the background pool has been idle for a while. */
    protected static void settle() throws InterruptedException {
        // The SDK's background work runs on the AsyncTask pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done after four quiet rounds in a row, about 100 ms idle. After 400 rounds, about 10 s
        // of sleep, it returns without failing.
        for (int quiet = 0, rounds = 0; quiet < 4 && rounds < 400; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any active or queued task resets the quiet count.
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            Thread.sleep(25);
        }
    }

    /** Settles until the condition holds; fails after 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            settle();
        }
        // One more settle, so work started alongside the condition also finishes.
        settle();
    }

    /** What the stand-in recorded under a key of GET /admin/log ("devices", "events", "responses", "users"). */
    @SuppressWarnings("unchecked")
    protected <T> T received(String key) {
        // The log is fetched afresh on every call.
        return (T) backend.log().get(key);
    }

    /** The events the stand-in received with this key. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> events(String key) {
        List<Map<String, Object>> found = new java.util.ArrayList<>();
        for (Object e : (List<Object>) received("events")) {
            if (key.equals(((Map<String, Object>) e).get("key"))) found.add((Map<String, Object>) e);
        }
        return found;
    }

    /**
     * Sets a private static through reflection, so the target object is null.
     */
    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
