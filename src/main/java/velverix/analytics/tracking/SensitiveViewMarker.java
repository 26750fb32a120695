package velverix.analytics.tracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventDispatcher;
import velverix.context.util.AppLog;

/**
 * Touch, swipe and screen tracking. Views marked sensitive, and everything inside them, are
 * never tracked. The marks are held weakly, so a marked view can still be collected.
 */
public class SensitiveViewMarker {
    public static boolean enabled = true;

    /**
     * Weak keys let a marked view be collected without an unmark call.
     */
    private static final Set<View> sensitiveViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public enum ViewEventType {
        NO_Event, Touch_Event, Scroll_Up_Event, Scroll_Down_Event, Scroll_Left_Event,
        Scroll_Right_Event, Screen_Create_Event
    }

    public void markSensitive(View view) {
        sensitiveViews.add(view);
    }

    public void unmarkSensitive(View view) {
        sensitiveViews.remove(view);
    }

    public void trackEvent(View view, ViewEventType type, ContextSdk.TrackedEvent te, Point start, Point end, Activity activity, Context ctx) {
        try {
            // Walks up the parents, and a mark on any ancestor skips the event. getParent can
            // return a root that is not a View, which ends the walk.
            for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
                if (sensitiveViews.contains(v)) return;
            }

            Map<String, Object> data = new HashMap<String, Object>();
            // activity must not be null; otherwise the call throws and the event is only logged.
            data.put("screen", activity.getLocalClassName());

            if (te != null) {
                data.put("type", te.type);
                data.put("id", te.id);
                data.put("name", te.name);
                data.put("w", te.width);
                data.put("h", te.height);
                data.put("px", te.positionX);
                data.put("py", te.positionY);
                data.put("pw", te.pageWidth);
                data.put("ph", te.pageHeight);
                if (te.elements != null) {
                    data.put("arr", te.elements.toString());
                }
            }

            // Points are optional: x/y come from start, x2/y2 from end.
            if (start != null) {
                data.put("x", start.x);
                data.put("y", start.y);
            }

            if (end != null) {
                data.put("x2", end.x);
                data.put("y2", end.y);
            }

            // The event key is the enum constant's name, e.g. "Touch_Event".
            EventDispatcher.getInstance(ctx).tagEvent(type.toString(), data, 1, 1.0);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
