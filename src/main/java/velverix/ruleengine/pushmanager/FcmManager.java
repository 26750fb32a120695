/*
 * Sets up Firebase messaging for the SDK. initialize starts Firebase and fetches the instance
 * token asynchronously into the shared static fcmToken, and subscribeTopics subscribes the device
 * to topics derived from the app id. fcmToken stays null until the success callback has run, so a
 * caller that reads it right after initialize may still see null.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AppInfoHelper;
import velverix.context.util.AppLog;

public class FcmManager {

    public static String fcmToken = null;

    public static void initialize ( Context context ) {

        try {
            FirebaseApp.initializeApp(context);

            FirebaseInstanceId.getInstance().getInstanceId().
                    addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {

                    fcmToken =  instanceIdResult.getToken();
                    // The token itself is kept out of the log
                    AppLog.log("FCM token in Fcm handler  : " + (fcmToken != null ? "received" : "null"));
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    AppLog.log("FCM exception : " + e.getLocalizedMessage());
                }
            });
        }catch(Exception ex){
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    public static void subscribeTopics ( Context context ){

        try {
            // Subscribes to a base topic and three variants that append the app version code, the
            // platform version and a fixed number; for app id "abc" and version code 12 the second
            // topic is "android-abc-av-12".
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId());
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-av-" + AppInfoHelper.getAppVersionCode(context));
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-pv-" + AppLog.getPlatformVersion());
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-sv-" + 2434);
        }catch( NoSuchMethodError | Exception ex ){
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
