package velverix.example;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import velverix.SdkTestBase;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;

/**
 * An example host app (Robolectric is the host): starts the SDK against the backend stand-in,
 * tags one event and prints what the backend received. Not part of the test run; the README
 * gives its command.
 */
public class ExampleHost extends SdkTestBase {

    @Test
    public void run() throws Exception {
        startSdk(new SdkConfig());
        Map<String, String> data = new HashMap<>();
        data.put("item", "book");
        ContextSdk.tagEvent("Purchase", data, ctx);
        waitFor(() -> !events("Purchase").isEmpty());
        System.out.println("Backend received: " + backend.log());
    }
}
