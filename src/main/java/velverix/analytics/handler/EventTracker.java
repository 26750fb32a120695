package velverix.analytics.handler;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import velverix.context.util.AppLog;

/**
 * Campaign events (clicked, deleted) from the notification actions.
 */
public class EventTracker {

    public static void trackCampaignEvent(String eventName, String campId, HashMap<String, String> attributes, Context ctx) {
        try {
            Map<String, Object> segmentation = new HashMap<String, Object>();
            segmentation.put("campid", campId);
            // Put after campid, so an attribute named "campid" replaces it. A null map throws, and
            // the event is only logged.
            segmentation.putAll(attributes);

            EventDispatcher.getInstance(ctx).tagEvent(eventName, segmentation, 1, 1.0);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
