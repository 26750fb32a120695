/*
 * Sends one HTTP request per call over HttpURLConnection and returns the body as a UTF-8 string,
 * or null when any step throws. Both public senders go through execute. It resets responseCode,
 * opens the connection with fixed timeouts, may install a pinned SSL socket factory for HTTPS,
 * writes the body for a POST, and reads the success or error stream through read. responseCode is
 * per-instance state, so getResponseCode describes only the last call on that instance. Calls
 * sharing one instance overwrite it.
 */
package velverix.util.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

import velverix.activitysdk.ContextSdk;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;

/**
 * One request at a time over HttpURLConnection. The methods return the response body (the error
 * body for an HTTP error status) or null when the request failed; getResponseCode tells the
 * status (-1 when there was none). Call them off the main thread.
 */
public class HttpClient {

    /**
     * Static, so setDebug switches the url/status/body logging for every instance at once;
     * exception messages are logged whether or not it is set.
     */
    private static boolean debug = false;

    private final Context context;
    /**
     * execute sets this to -1 first, so it stays -1 when opening, pinning or writing throws before
     * a status is read.
     */
    private int responseCode = -1;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public HttpClient(Context context) {
        this.context = context;
    }

    /** POSTs body with the given headers. */
    public String sendJsonRequest(String url, String body, Map<String, String> headers) {
        // Always a POST, even for a null or empty body, which execute sends as zero bytes.
        return execute(url, body, headers, true, "application/json");
    }

    /** POSTs body as a form, or GETs url when body is empty. */
    public String sendRequest(String url, String body, Map<String, String> headers) {
        // The method follows the body: null or "" gives a GET with no Content-Type, and any other
        // string gives a form POST.
        return execute(url, body, headers, body != null && body.length() > 0, "application/x-www-form-urlencoded");
    }

    public int getResponseCode() {
        return responseCode;
    }

    private String execute(String url, String body, Map<String, String> headers, boolean post, String contentType) {
        responseCode = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15000 ms each; a timeout throws, and the catch turns it into a null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Pinning is considered only for HTTPS connections and only while the SDK setting is
            // on; plain HTTP always uses the default.
            if (connection instanceof HttpsURLConnection && ContextSdk.isSSLPinningEnabled(context)) {
                // The certsPath preference holds a JSON array of certificate file paths. A bad
                // value or an unreadable file throws, and the whole request then returns null
                // instead of going out with default trust.
                SSLContext pinned = pinnedContext(Preferences.getString("certsPath", context));
                // null means no paths are stored, so the platform's default trust stays in place.
                if (pinned != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(pinned.getSocketFactory());
                }
            }
            // Method and headers must be set before getOutputStream or getResponseCode opens the
            // connection.
            connection.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Caller headers are applied after the default Content-Type, so a Content-Type entry
            // in headers replaces it.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (post) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    // A null body is written as an empty POST body; finally closes the stream even
                    // when the write throws.
                    out.write((body == null ? "" : body).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // This is where the exchange completes. Statuses below 400 read the normal stream and
            // 400 or higher read the error stream.
            responseCode = connection.getResponseCode();
            // For example, a 404 reads getErrorStream, which can be null; read then returns "", so
            // the caller gets an empty body with getResponseCode() == 404.
            String response = read(responseCode < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (debug) {
                AppLog.log("HttpClient : " + url + " : " + responseCode + " : " + response);
            }
            return response;
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
            if (debug) {
                AppLog.log("HttpClient : " + url + " : " + responseCode + " : failed");
            }
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, after the body has been read in full.
                connection.disconnect();
            }
        }
        // Reached only through the catch.
        return null;
    }

    /**
     * An SSLContext that trusts only the X.509 certificates in the files the JSON array names;
     * null when it names none.
     */
    private static SSLContext pinnedContext(String certsPath) throws Exception {
        if (certsPath == null || certsPath.length() == 0) {
            return null;
        }
        // A value that is not a JSON array of strings throws here, and the failure ends in
        // execute's catch.
        JSONArray paths = new JSONArray(certsPath);
        if (paths.length() == 0) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initialises an empty in-memory store so that entries can be added.
        keyStore.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < paths.length(); i++) {
            InputStream in = new FileInputStream(paths.getString(i));
            try {
                // Aliases cert0, cert1, ... keep entries distinct. The store holds only these
                // certificates, so its trust managers accept only chains anchored in them.
                keyStore.setCertificateEntry("cert" + i, factory.generateCertificate(in));
            } finally {
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    private static String read(InputStream in) throws Exception {
        // A null stream, such as an absent error body, counts as an empty body.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until end of stream, so the whole body is held in memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Always decodes as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
