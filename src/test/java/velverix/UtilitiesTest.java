package velverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AppLog;
import velverix.logging.*;
import velverix.util.http.HttpClient;

public class UtilitiesTest extends SdkTestBase {

    @Test
    public void deepLinkDataAndPath() {
        new ContextSdk(ctx);
        Uri uri = Uri.parse("myapp://shop/items/7?ref=mail&id=42");
        assertEquals(Map.of("ref", "mail", "id", "42"), ContextSdk.gatherDeepLinkData(new Intent(Intent.ACTION_VIEW, uri)));
        assertEquals("/items/7", ContextSdk.gatherDeepLinkPath(uri));
        assertNull(ContextSdk.gatherDeepLinkData(Uri.parse("myapp://shop/items")));
        assertNull(ContextSdk.gatherDeepLinkData(new Intent()));
    }

    @Test
    public void openLinksFromPayload() throws Exception {
        new ContextSdk(ctx);
        ContextSdk.handleOpenLinkUrl("{\"et\":\"lp\",\"eurl\":\"example.com/p\"}", ctx);
        Intent lp = shadowOf(ctx).getNextStartedActivity();
        assertEquals("https://example.com/p", lp.getDataString());
        assertTrue((lp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent dl = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item/7")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ctx.getPackageName();
        ri.activityInfo.name = "velverix.ItemActivity";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(dl, ri);
        ContextSdk.handleOpenLinkUrl("{\"et\":\"dl\",\"eurl\":\"myapp://item/7\"}", ctx);
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertEquals("myapp://item/7", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        ContextSdk.openPlayServiceUpdate(ctx);
        assertEquals("market://details?id=com.google.android.gms", shadowOf(ctx).getNextStartedActivity().getDataString());
        settle();
    }

    @Test
    public void linkTypesAndLauncherFallback() throws Exception {
        new ContextSdk(ctx);
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        ComponentName main = new ComponentName(ctx, "velverix.MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        ContextSdk.handleOpenLinkUrl("{\"et\":\"DL\",\"eurl\":\"unknown://x\"}", ctx);
        assertEquals(main, shadowOf(ctx).getNextStartedActivity().getComponent());
        for (String p : new String[]{"{\"et\":\"xx\",\"eurl\":\"example.com\"}", "{\"et\":\"lp\"}", "{\"eurl\":\"example.com\"}", "{bad", ""}) {
            ContextSdk.handleOpenLinkUrl(p, ctx);
            assertNull(p, shadowOf(ctx).getNextStartedActivity());
            assertFalse(p, ContextSdk.isPayloadHaveExternalUrl(p));
        }
        assertTrue(ContextSdk.isPayloadHaveExternalUrl("{\"et\":\"Lp\",\"eurl\":\"example.com\"}"));
        assertTrue(ContextSdk.isPayloadHaveExternalUrl("{\"et\":\"dl\",\"eurl\":\"a://b\"}"));
        settle();
    }

    @Test
    public void sslPinningSources() throws Exception {
        Api.startContext(ctx, new SdkConfig());
        DataSyncReceiver.getConfigRequest(backend.url() + "/config", ctx, new ContextSdk(ctx));
        settle();
        assertFalse(ContextSdk.isSSLPinningEnabled(ctx));
        backend.setData("{\"config\":{\"sslPinning\":false}}");
        DataSyncReceiver.getConfigRequest(backend.url() + "/config", ctx, new ContextSdk(ctx));
        settle();
        assertFalse(ContextSdk.isSSLPinningEnabled(ctx));

        backend.setData("{\"config\":{\"sslPinning\":true}}");
        DataSyncReceiver.getConfigRequest(backend.url() + "/config", ctx, new ContextSdk(ctx));
        waitFor(() -> ContextSdk.isSSLPinningEnabled(ctx));
        clearPrefs();
        SdkConfig config = new SdkConfig();
        config.setSSLPinning(true);
        Api.startContext(ctx, config);
        assertTrue(ContextSdk.isSSLPinningEnabled(ctx));
        clearPrefs();
        Api.initSdk("app1", "key1", "api1", null, backend.url(), List.of("/certs/a.pem"), ctx);
        assertTrue(ContextSdk.isSSLPinningEnabled(ctx));
        clearPrefs();
        metaData().putString("APPICE_SSL_PINNING", "1");
        Api.startContext(ctx, new SdkConfig());
        assertTrue(ContextSdk.isSSLPinningEnabled(ctx));
        settle();
    }

    @Test
    public void pinnedRequestTrustsListedCertificateOnly() throws Exception {
        File dir = Files.createTempDirectory("pin").toFile();
        KeyStore ks = null;
        for (String a : new String[]{"b", "a"}) {
            keytool(dir, "-genkeypair", "-keystore", a + ".p12", "-alias", a, "-keyalg", "EC",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
            ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir, a + ".p12"))) {
                ks.load(in, "secret1".toCharArray());
            }
            Files.write(new File(dir, a + ".der").toPath(), ks.getCertificate(a).getEncoded());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret1".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("pinned".getBytes());
            ex.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            Api.initSdk("app1", "key1", "api1", null, backend.url(), List.of(new File(dir, "a.der").getPath()), ctx);
            assertEquals("pinned", new HttpClient(ctx).sendRequest(url, "", null));
            Api.initSdk("app1", "key1", "api1", null, backend.url(), List.of(new File(dir, "b.der").getPath()), ctx);
            assertNull(new HttpClient(ctx).sendRequest(url, "", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void foregroundAppsAndSdkInfo() {
        new ContextSdk(ctx);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf(ctx.getSystemService(UsageStatsManager.class));
        String[] pkgs = {"old.app", "a.app", "b.app"};
        long[] used = {now - 3_600_000, now - 30_000, now - 5_000};
        for (int i = 0; i < 3; i++) {
            usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkgs[i]).setFirstTimeStamp(now - 7_200_000).setLastTimeStamp(now).setLastTimeUsed(used[i]).build());
        }
        assertEquals("b.app,a.app", ContextSdk.getForegroundAppPkgs(ctx, ctx.getPackageName()));
        assertEquals("SDK_v2.4.34", ContextSdk.getSdkVersion());
        assertEquals(2434, ContextSdk.getSdkIntVersion());
        assertFalse(ContextSdk.isVelverixSensing(ctx));
        ActivityManager.RunningServiceInfo api = new ActivityManager.RunningServiceInfo();
        api.service = new ComponentName(ctx, Api.class);
        shadowOf(ctx.getSystemService(ActivityManager.class)).setServices(List.of(api));
        assertTrue(ContextSdk.isVelverixSensing(ctx));
    }

    @Test
    public void enabledStateMetadataAndSessionTimeout() {
        new ContextSdk(ctx);
        assertFalse(AppLog.isEnabled(null));
        assertEquals(30, ContextSdk.getSessionTimeout(ctx));
        ContextSdk.setSessionTimeout(0, ctx);
        assertEquals(0, ContextSdk.getSessionTimeout(ctx));
        Bundle md = metaData();
        md.putString("OLD_KEY", "legacy");
        assertEquals("legacy", AppLog.getMetaData("NEW_KEY", "OLD_KEY", ctx));
        md.putInt("NEW_KEY", 5);
        assertEquals("5", AppLog.getMetaData("NEW_KEY", "OLD_KEY", ctx));
        assertEquals("", AppLog.getMetaData("NONE", "NONE2", ctx));
        Api.stopContext(ctx);
        assertFalse(AppLog.isEnabled(ctx));
        assertEquals("", ContextSdk.getSdkVersion());
        assertEquals(0, ContextSdk.getSessionTimeout(ctx));
        assertNull(ContextSdk.gatherDeepLinkData(Uri.parse("myapp://x?a=1")));
    }

    @Test
    public void debugFileLogWrittenAndRotated() throws Exception {
        assertFalse(StorageUtil.isExternalStorageWritable()); // Robolectric: so the folder is under getFilesDir
        File dir = new File(ctx.getFilesDir(), "appice_log_fld");
        assertTrue(dir.mkdirs());
        try {
            startSdk(new SdkConfig());
            File log = new File(dir, "appicesdk_" + ctx.getPackageName() + ".txt");
            AppLog.log("marker line");
            waitFor(() -> text(log).contains("marker line"));
            assertFalse(Files.getPosixFilePermissions(log.toPath()).contains(PosixFilePermission.OTHERS_READ));
            LogFileSink sink = new LogFileSink(dir.getPath(), log.getName());
            sink.setMaxFileSize(log.length() + 1);
            LogManager manager = new LogManager();
            manager.addSink(sink);
            manager.addTag(new LogTag("AppICE"));
            LogScheduler.start(manager, 1);
            AppLog.log("after rotation");
            File old = new File(log.getPath() + ".1");
            waitFor(() -> text(log).contains("after rotation"));
            assertTrue(text(old).contains("marker line"));
            assertFalse(text(log).contains("marker line"));
        } finally {
            AppLog.loggingEnabled = false;
        }
    }

    private Bundle metaData() {
        return shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = new Bundle();
    }

    private void clearPrefs() {
        ctx.getSharedPreferences("velverix_prefs", 0).edit().clear().commit();
    }

    private static String text(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private static void keytool(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "secret1"));
        cmd.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start().waitFor());
    }
}
