/*
 * Handles a tap or dismissal of a campaign notification and forwards the event to the host app.
 * handleNotificationAction reads the intent extras. Flag c tracks a click, cancels the
 * notification, reports a tapped action button through BulkResponseTask and opens the app, a
 * landing page or a deep link, while flag d tracks a deletion. It then builds a campaign-event
 * intent with the notification content and optional custom data. dispatchIntent delivers that
 * intent as a scheduled job on Android O and later, or as a broadcast before that; when custom
 * data must be fetched from a url, the fetch task dispatches it instead.
 */
package velverix.ruleengine.pushmanager;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventTracker;
import velverix.context.util.AppLog;
import velverix.ruleengine.bulk.BulkResponseTask;
import velverix.util.config.types.CampaignConstants.CampaignEventType;
import velverix.util.http.HttpClient;

public class PushReceiver {

    public void handleNotificationAction(Context context, Intent intent) {

        // These default to empty strings, but getString returns null for missing keys, so they can
        // become null.
        String aiContent = "", aiTag = "", campId = "", mid = "", userId = "";

        try {

            // A missing extras bundle throws here and the outer catch logs it, so nothing is
            // tracked or dispatched.
            Bundle bundle = intent.getExtras();

            aiContent = bundle.getString("ai_content");
            aiTag = bundle.getString("ai_tag");
            campId = bundle.getString("camp_id");
            mid = bundle.getString("mid");
            userId = bundle.getString("userid");

            String flag = bundle.getString("f"); // c click , d dismiss

            // A non-empty flag other than c or d skips both branches but still dispatches the host
            // intent, just without a tap extra.
            if (flag != null && !flag.isEmpty()) {

                // Two ids are read. "i" gates the click tracking and feeds the button response and
                // the dismiss event, while "camp_id" is what the transactional click event and the
                // host intent carry.
                String campaignId = bundle.getString("i");

                HashMap<String, String> customAttributes = new HashMap<>();
                try{
                    String campType = bundle.getString("t");
                    // Any non-empty "t" marks the campaign as transactional; the value itself is
                    // not used.
                    if( campType != null && campType.length() > 0 ) {
                        customAttributes.put("camp_type", "transactional");
                    }
                }catch (Exception ex){}

                // Flags applied to each url intent built below; NEW_TASK is needed because the
                // context may not be an activity.
                int requestIntentFlags =Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;

                Intent requestIntent = new Intent();

                String url = intent.getStringExtra("u");
                try{
                    // Decoded once; if decoding fails, the raw value is kept.
                    if(url != null && url.length() > 0)
                        url = URLDecoder.decode(url, "UTF-8");
                }catch(Exception ex){}

                String customDataUrl = intent.getStringExtra("ex");
                try{
                    if(customDataUrl != null && customDataUrl.length() > 0)
                        customDataUrl = URLDecoder.decode(customDataUrl, "UTF-8");
                }catch(Exception ex){}


                if (flag.equalsIgnoreCase("c")) {   // clicked

                    if (campaignId != null && campaignId.length() > 0) {

                        // Transactional campaigns report a clicked campaign event with the camp_id
                        // value; others go through the generic push-click call with the ai_content
                        // payload.
                        if( !customAttributes.isEmpty() ) {
                            EventTracker.trackCampaignEvent(CampaignEventType.CmpTypeClicked.getEventName(), campId, customAttributes, context);
                        } else {
                            ContextSdk.pushNotificationClicked( aiContent , context);
                        }
                    }

                    String action = bundle.getString("r");
                    String actionContentType = bundle.getString("x");

                    // Cancel the notification and close system dialogs (notification tray)
                    try {
                        // Bundle.getInt returns 0 when "n" is absent; the cancel and the
                        // tray-closing broadcast each sit inside catches, so a failure does not
                        // stop the rest of the click handling.
                        int nid = bundle.getInt("n");
                        if( nid != -1 || nid > 0 ) {

                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel( nid );

                            try{
                                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            }catch(Exception ex){}
                        }
                    }catch(Exception ex){}

                    try {
                        // Send Button action if available
                        int actionButtonId = bundle.getInt("bi");
                        if( actionButtonId != -1 || actionButtonId > 0 ) {

                            CampaignEventType actionType = CampaignEventType.CmpPushTypeBtn1;
                            // Maps 2001, 2002 and 2003 to the three button types; any other id
                            // keeps the Btn1 default set above.
                            switch( actionButtonId ){
                                case 2001:
                                    actionType = CampaignEventType.CmpPushTypeBtn1;
                                    break;

                                case 2002:
                                    actionType = CampaignEventType.CmpPushTypeBtn2;
                                    break;

                                case 2003:
                                    actionType = CampaignEventType.CmpPushTypeBtn3;
                                    break;
                            }

                            String actionButtonText = bundle.getString("bt");
                            // A response is sent only when there is button text, as a one-campaign
                            // list, so BulkResponseTask sends that text as the value and the
                            // button code as the qid.
                            if( actionButtonText != null && actionButtonText.length() > 0 ) {
                                ArrayList<String> campaignList = new ArrayList<>();
                                campaignList.add( campaignId );
                                BulkResponseTask task = new BulkResponseTask( context, campaignList, actionType, actionButtonText);
                                // From Honeycomb on, execute uses a serial executor, so the thread
                                // pool keeps this send from waiting behind other AsyncTasks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    task.execute();
                                }
                            }
                        }
                    } catch( Exception ex){
                        AppLog.log("Exception : " + ex.getLocalizedMessage());
                    }


                    // With no action, the app's launch activity is opened and its task is reset if
                    // needed.
                    if ( action == null || action.isEmpty() ) {

                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);

                    } else  if (action.equalsIgnoreCase("expand")) {
                        // Nothing to do for expand
                    } else if (action.equalsIgnoreCase("exturl")) {
                        // To open any url

                        try {
                            Intent actionIntent = null;

                            if (actionContentType != null && actionContentType.length() > 0) {

                                if (actionContentType.equalsIgnoreCase("lp")) {

                                    // Landing page url
                                    if (url != null && url.length() > 0) {

                                        try{
                                            if( !url.startsWith("http://") && !url.startsWith("https://")){
                                                url = "https://" + url;
                                            }
                                        }catch(Exception ex){}

                                        actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                                        actionIntent.addFlags( requestIntentFlags );
                                    }
                                } else if( actionContentType.equalsIgnoreCase("dl")){   // deeplink

                                    // "dl" targets a browsable handler; if no activity resolves
                                    // it, the app's launch intent is used instead.
                                    if(url != null && url.length() > 0) {
                                        Uri actionUri = Uri.parse( url );
                                        actionIntent = new Intent(Intent.ACTION_VIEW, actionUri );
                                        actionIntent.addCategory( Intent.CATEGORY_BROWSABLE );
                                        actionIntent.setData( actionUri );
                                        actionIntent.addFlags( requestIntentFlags );

                                        boolean isIntentSafe = false;
                                        final PackageManager packageManager = context.getPackageManager();
                                        try {
                                            List<ResolveInfo> activities = packageManager.queryIntentActivities(actionIntent, PackageManager.GET_RESOLVED_FILTER);
                                            isIntentSafe = activities != null && activities.size() > 0;
                                        } catch (Exception ex) {
                                            AppLog.log("Exception : " + ex.getLocalizedMessage());
                                        }
                                        if( !isIntentSafe ) {
                                            actionIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                                            actionIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                    }
                                }
                            } else {

                                // fallback for few data were not available
                                if (url != null && url.length() > 0) {

                                    if( url.startsWith("http://") || url.startsWith("https://")){
                                        actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                                        actionIntent.addFlags( requestIntentFlags );
                                    }
                                    else if( url != null && url.length() > 0 && url.contains("://")){
                                        Uri actionUri = Uri.parse( url );
                                        actionIntent = new Intent(Intent.ACTION_VIEW, actionUri);
                                        actionIntent.setData( actionUri );
                                        actionIntent.addFlags( requestIntentFlags );
                                    }
                                }
                            }
                            // Start the intent action
                            if( actionIntent != null ) {
                                try {
                                    context.startActivity( actionIntent );
                                } catch( Exception ex){
                                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                                    // fallback to open web url option if available
                                    try{
                                        // Retries as a plain view intent, as http when url has
                                        // no scheme.
                                        String fallbackUrl = url.contains("://") ? url : "http://" + url;
                                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( fallbackUrl ));
                                        fallbackIntent.addFlags( requestIntentFlags );

                                        context.startActivity( fallbackIntent );
                                    } catch (Exception exceptionFallback ){
                                        AppLog.log("Exception : " + exceptionFallback.getLocalizedMessage());
                                    }
                                }
                            }
                        } catch( Exception ex) {
                            AppLog.log("Exception : " + ex.getLocalizedMessage());
                        }
                    } else {

                        // Any unrecognised action also just opens the app.
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);
                    }
                    // tap tells the host whether the event was a click (true) or a dismissal
                    // (false).
                    requestIntent.putExtra("tap", "true");
                } else if (flag.equalsIgnoreCase("d")) {

                    if (campaignId != null && campaignId.length() > 0) {
                        EventTracker.trackCampaignEvent(CampaignEventType.CmpTypeDeleted.getEventName(), campaignId, customAttributes, context);
                    }
                    requestIntent.putExtra("tap", "false");
                }

                try {
                    // Notify the host application about the campaign event
                    requestIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    // The stopped-packages flag lets matching components in a stopped package
                    // still be found, and setPackage keeps the intent inside this app's own
                    // package.
                    requestIntent.setAction("com.appice.campaignEvent");
                    requestIntent.setPackage(context.getPackageName());
                    // Sending content body
                    requestIntent.putExtra("ai_content", aiContent);
                    requestIntent.putExtra("ai_tag", aiTag);
                    requestIntent.putExtra("campid", campId);
                    requestIntent.putExtra("mid", mid);
                    requestIntent.putExtra("userid", userId);

                    try{
                        // Every double-quote character is stripped from the url; cdata gets the
                        // same stripping.
                        if( url != null && url.length() > 0)
                            requestIntent.putExtra("url", url.replaceAll("\\\"", ""));
                    }catch(Exception ex){}

                    // Custom data given as a url is fetched in the background
                    // and the intent is dispatched once it has been added
                    boolean isSyncAllowed = true;
                    try {
                        // An http(s) value is fetched and its body becomes cdata; any other
                        // non-empty value is used as cdata directly.
                        if( customDataUrl != null && customDataUrl.length() > 0 ){
                            if( customDataUrl.startsWith("http://") || customDataUrl.startsWith("https://") ) {

                                // Cleared before the task starts, so the intent is not also
                                // dispatched synchronously below, which would deliver it twice.
                                isSyncAllowed = false;
                                // Asynchronous way for fetching the custom data from Url
                                try {
                                    AsyncTask<Object, Void, Void> customDataFetchTask = new AsyncTask<Object, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(Object... objectParams) {

                                            // Parameters are read by position, so they must be
                                            // passed as intent, context, url, which is the order
                                            // the execute calls below use.
                                            try {
                                                // Get the parameters
                                                Intent intent = (Intent) objectParams[0];
                                                Context context = (Context) objectParams[1];
                                                String payloadUrl = (String) objectParams[2];

                                                HttpClient httpClient = new HttpClient(context);
                                                String response = httpClient.sendRequest(payloadUrl, "", null);

                                                // A failed fetch (null response) dispatches the
                                                // intent without "cdata".
                                                if (response != null)
                                                    intent.putExtra("cdata", response.replaceAll("\\\"", ""));

                                                // Send this intent
                                                dispatchIntent( context, intent );
                                            } catch (Exception e) {
                                            }
                                            return null;
                                        }
                                    };

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        customDataFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestIntent, context, customDataUrl );
                                    } else {
                                        customDataFetchTask.execute(requestIntent, context, customDataUrl);
                                    }
                                }catch(Exception ex){}

                            } else {
                                requestIntent.putExtra("cdata", customDataUrl.replaceAll("\\\"", ""));
                            }
                        }
                    }catch(Exception ex){}

                    // True only when no background fetch has taken over the dispatch.
                    if( isSyncAllowed ) {
                        dispatchIntent(context, requestIntent);
                    }
                }
                catch (Exception ex) {
                    AppLog.log("Exception : " + ex.getLocalizedMessage());
                }
            }
        }catch(Exception ex){
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Picks the delivery mechanism by platform level; failures are logged and the intent is
     * dropped.
     */
    private void dispatchIntent( Context context, Intent intent ){

        try {
            final PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Action for new version
                List<ResolveInfo> jobServiceInfoList = packageManager.queryIntentServices(
                        intent,
                        0);

                // Only the first service matching the intent's action and package is used; if none
                // matches, nothing is delivered.
                ComponentName name = null;
                for (ResolveInfo resolveInfo : jobServiceInfoList) {
                    name = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
                    break;
                }

                if (name != null) {
                    // Job id 0 is fixed, so scheduling again replaces any pending job with that
                    // id. The deadline forces the job to run within 3000 ms, and the extras travel
                    // as a PersistableBundle because jobs cannot carry a plain Bundle.
                    final JobInfo.Builder builder = new JobInfo.Builder(0, name);
                    builder.setOverrideDeadline(3000L);
                    builder.setExtras(AppLog.toPersistableBundle(intent.getExtras()));

                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    jobScheduler.schedule(builder.build());
                }
            } else {

                // Action for old version
                boolean isClientReceiverAvailable = false;
                // Before O, the intent is broadcast through the application context only when at
                // least one receiver matches it.
                List<ResolveInfo> infoList = packageManager.queryBroadcastReceivers(intent, 0);
                if (infoList != null && infoList.size() > 0) {
                    isClientReceiverAvailable = true;
                }

                if (isClientReceiverAvailable) {
                    context.getApplicationContext().sendBroadcast(intent);
                }
            }
        }catch(Exception ex){
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
