/*
 * Reports a user's responses to one or more campaigns to the bulk-response endpoint on a
 * background thread, and keeps a local copy of the request when it cannot be delivered. A caller
 * builds the task with a response type plus either a single response value or a ready data array,
 * then executes it. doInBackground hands off to sendBulkResponses, which reads the app
 * credentials, builds the args JSON, wraps it with device and app fields in JSON or form encoding,
 * and sends it. Unregistered devices and non-200 replies go to cacheRequest instead, and
 * onPostExecute only asks for a garbage collection.
 */
package velverix.ruleengine.bulk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AppInfoHelper;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CachedApiCall;
import velverix.context.util.AppLog;
import velverix.util.config.AppConfig;
import velverix.util.config.EventScopeSet;
import velverix.util.config.types.CampaignConstants.CampaignEventType;
import velverix.util.http.HttpClient;

public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

    /**
     * Campaigns that each get one response entry; they are ignored when the type is the
     * data-response type.
     */
    ArrayList<String>   campaignIds = null;
    CampaignEventType   responseType = null;
    /**
     * Text sent as the response value for text and button types; the data-array constructor leaves
     * it empty.
     */
    String              responseValue = "";
    /**
     * Pre-built response payload, set only by the second constructor and sent unchanged for the
     * data-response type.
     */
    JSONArray           dataArray = null;
    Context             context = null;

    public BulkResponseTask( Context context, ArrayList<String> campaignIds, CampaignEventType responseType, String responseValue ) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.responseType = responseType;
        this.responseValue = responseValue;
    }

    /**
     * Used for the data-response type, where dataArray replaces the per-campaign entries that
     * would otherwise be built from campaignIds.
     */
    public BulkResponseTask( Context context, ArrayList<String> campaignIds, CampaignEventType responseType, JSONArray dataArray ) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.responseType = responseType;
        this.responseValue = "";
        this.dataArray = dataArray;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        releaseMemory( aVoid );
    }

    /**
     * Only requests a collection, since Runtime.gc is a hint; the result argument is not used.
     */
    protected void releaseMemory(Void result) {
        Runtime.getRuntime().gc();
    }

    @Override
    protected Void doInBackground(Void... params) {

        return sendBulkResponses( params );
    }

    protected Void sendBulkResponses( Void... params ) {

        // Credentials default to empty strings, so a failure inside ContextSdk below still lets
        // the request go out with blank values.
        String appId = "",apiKey = "", appKey = "";
        try {
            try {
                ContextSdk sdk = new ContextSdk(context);
                appId = sdk.getAppId();
                apiKey = sdk.getApiKey();
                appKey = sdk.getAppKey();
            } catch (Exception e) {}

            String url = AppConfig.baseUrl + "/i/V1/campaigns/bulkResponse?";

            JSONObject generatedArgsJSON = new JSONObject();
            try {

                TimeZone tz = TimeZone.getDefault();
                // Offset in seconds at the current instant, daylight saving included; for example
                // UTC+05:30 gives 19800000 ms / 1000 = 19800.
                int offsetFromUtc = tz.getOffset(System.currentTimeMillis()) / 1000; // time zone

                generatedArgsJSON.put("_tz", offsetFromUtc);

                if ( this.responseType.getCode() == CampaignEventType.CmpTypeDataResponse.getCode() ) {
                    // Pre-built response data is sent as given
                    generatedArgsJSON.put("data", this.dataArray);
                } else {
                    JSONArray dataArray = new JSONArray();

                    // Builds one entry per campaign shaped as {campid, response:[{value, extra:"",
                    // qid}]}; with ids "a" and "b" and a text response "yes", data holds two
                    // entries whose value is "yes".
                    Iterator<String> iterator = this.campaignIds.iterator();

                    while (iterator.hasNext()) {

                        String campID = iterator.next();

                        JSONObject objData = new JSONObject();
                        objData.put("campid", campID);

                        JSONArray objResponseArray = new JSONArray();

                        JSONObject objResponse = new JSONObject();

                        // qid is the response type's code, so every entry built by one task
                        // carries the same qid.
                        int qid = this.responseType.getCode();

                        if (qid == CampaignEventType.CmpTypeTextResponse.getCode()) {
                            objResponse.put("value", this.responseValue);
                        } else if( qid == CampaignEventType.CmpPushTypeBtn1.getCode() || qid == CampaignEventType.CmpPushTypeBtn2.getCode() || qid == CampaignEventType.CmpPushTypeBtn3.getCode()){
                            // Send Selection option text for button action
                            objResponse.put("value", this.responseValue);
                        } else {
                            // Other types send the enum's own string form as the value instead of
                            // responseValue.
                            objResponse.put("value", this.responseType.toString());
                        }

                        objResponse.put("extra", "");
                        objResponse.put("qid", qid);

                        objResponseArray.put(objResponse);

                        objData.put("response", objResponseArray);

                        dataArray.put(objData);
                    }
                    generatedArgsJSON.put("data", dataArray);
                }
            } catch (Exception e) {  }

            // Exceptions while building args are swallowed above, so the request can still go out
            // with args lacking data.
            String paramsData = "";
            // JSON mode sends one JSON body with args nested as an object; form mode concatenates
            // key=value pairs and URL-encodes only the args JSON, leaving the other values as they
            // are.
            if( AppConfig.useJson ) {

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("app_key", appKey);
                jsonParams.put("app_id", appId);
                jsonParams.put("api_key", apiKey);
                jsonParams.put("timestamp", (System.currentTimeMillis() / 1000));
                jsonParams.put("device_id", Api.getDeviceId( context ));
                jsonParams.put("appuserid", Api.getUserId( context ));
                jsonParams.put("android_id", Api.getAndroidId(context));
                jsonParams.put("childAppId", ContextSdk.getChildId(context));
                jsonParams.put("app_version", AppInfoHelper.getAppVersion( context ));
                jsonParams.put("app_package", AppInfoHelper.getAppPackage( context ));
                // JSON mode uses the JSON metrics form, while form mode below uses
                // getMetrics(context, true).
                jsonParams.put("metrics", AppInfoHelper.getMetricsJson( context ));
                jsonParams.put("sdk_version",  "SDK_v2.4.34");
                jsonParams.put("sdk_i_version",  2434);
                jsonParams.put("message_id", AppLog.newMessageId());
                jsonParams.put("args", generatedArgsJSON);

                paramsData = jsonParams.toString();

            } else {

                paramsData += "app_key=" + appKey;
                paramsData += "&app_id=" + appId;
                paramsData += "&api_key=" + apiKey;
                paramsData += "&timestamp=" + (System.currentTimeMillis() / 1000);
                paramsData += "&device_id=" + Api.getDeviceId(context);
                paramsData += "&appuserid=" + Api.getUserId(context);
                paramsData += "&android_id=" + Api.getAndroidId(context);
                paramsData += "&childAppId=" + ContextSdk.getChildId(context);
                paramsData += "&app_version=" + AppInfoHelper.getAppVersion(context);
                paramsData += "&app_package=" + AppInfoHelper.getAppPackage(context);
                paramsData += "&metrics=" + AppInfoHelper.getMetrics(context, true);
                paramsData += "&sdk_version=" + "SDK_v2.4.34";
                paramsData += "&sdk_i_version=" + 2434;
                paramsData += "&message_id=" + AppLog.newMessageId();

                paramsData += "&args=" + URLEncoder.encode( generatedArgsJSON.toString(), "UTF-8");
            }
            // Only registered devices send; otherwise the fully built body is cached without any
            // network call.
            if(Api.isDeviceRegistered( context )) {
                HttpClient httpClient = new HttpClient( context );
                if (AppConfig.useJson ) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    httpClient.sendJsonRequest(url, paramsData, headers);
                } else {
                    httpClient.sendRequest(url, paramsData, null);
                }
                // Any status other than 200 counts as undelivered, and the same body is cached.
                if( httpClient.getResponseCode() != HttpURLConnection.HTTP_OK ){

                    cacheRequest( paramsData );
                }
            } else {
                cacheRequest( paramsData );
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Stores the prepared body with a timestamp in seconds and tags for the cached-calls table,
     * the GET url type and the campaign report endpoint; the url is not stored, and insert
     * failures are swallowed.
     */
    private void cacheRequest( String data ){

        try {
            CacheDatabase cachedb = CacheDatabase.getInstance( context );
            CachedApiCall cachedApi = new CachedApiCall();

            cachedApi.setTimestamp(System.currentTimeMillis() / 1000);
            cachedApi.setName(CacheDatabase.EventTable.ECachedApiCallsTbl.toString());
            cachedApi.setUrlType(EventScopeSet.UrlTypeSet.Type.GET_UrlType.getValue());
            cachedApi.setApiType(EventScopeSet.Group.Endpoint.CMP_REPORTAPI.getValue());
            cachedApi.setData( data );

            cachedb.insert( cachedApi );
        }catch(Exception ex){}
    }
}
