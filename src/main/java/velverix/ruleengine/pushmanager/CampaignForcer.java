/*
 * Runs on an AsyncTask: it posts the common request parameters plus the campaign id to the
 * force-campaign endpoint. When the answer is HTTP 200 with a non-empty body, it passes that body
 * and the caller's PendingIntent to SdkFcmListenerService to post a notification. A non-200 code,
 * an empty body or any exception is only logged.
 */
package velverix.ruleengine.pushmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;

import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AppLog;
import velverix.util.config.AppConfig;
import velverix.util.http.HttpClient;

/**
 * Asks the backend for a campaign's push payload and shows it as a notification.
 */
public class CampaignForcer {

    public void forceCampaign(final String campId, final PendingIntent pIntent, final Context context) {
        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The request body starts from the parameters DataSyncReceiver builds for
                        // all requests, and "campid" is added to them.
                        JSONObject body = DataSyncReceiver.buildCommonParams(context);
                        body.put("campid", campId);

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");

                        HttpClient httpClient = new HttpClient(context);
                        String response = httpClient.sendJsonRequest(AppConfig.baseUrl + "/i/V1/campaigns/force?", body.toString(), headers);
                        // A 200 with an empty body counts as a failure; a valid body may still
                        // post nothing if it is not tagged "ai_pn" or is silent.
                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK && response != null && response.length() > 0) {
                            new SdkFcmListenerService().handleAppICEPushNotification(response, pIntent, context);
                        } else {
                            AppLog.log("Force campaign failed : " + httpClient.getResponseCode());
                        }
                    } catch (Exception ex) {
                        AppLog.log("Exception : " + ex.getLocalizedMessage());
                    }
                    return null;
                }
            };
            // THREAD_POOL_EXECUTOR lets forced campaigns run in parallel instead of waiting behind
            // other AsyncTasks on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
