package velverix.activitysdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The snapshot that ContextSdk.getCurrentContext fills from the cache tables and preferences.
 */
public class ContextData {
    /**
     * Fields start out null, 0 or false, and a getter returns that for any part getCurrentContext
     * never set.
     */
    private long locationTime;
    private String locationType;
    private String locationConfidence;
    private String locationProvider;
    /** JSON object: event key -> total count. */
    private String eventData;
    /** The last event key tagged. */
    private String lastEvent;
    /**
     * Stored as given; nothing here copies or checks the map.
     */
    private Map<String, ?> variablesData;
    private JSONObject deviceMetricsData;
    private JSONObject geoMetricsData;
    /** True while the device is roaming. */
    private boolean networkStatus;
    private String networkType;
    private JSONObject profileData;
    private String competingApps;
    private JSONArray interestData;

    public long getLocationTime() { return locationTime; }
    public void setLocationTime(long locationTime) { this.locationTime = locationTime; }

    public String getLocationType() { return locationType; }
    public void setLocationType(String locationType) { this.locationType = locationType; }

    public String getLocationConfidence() { return locationConfidence; }
    public void setLocationConfidence(String locationConfidence) { this.locationConfidence = locationConfidence; }

    public String getLocationProvider() { return locationProvider; }
    public void setLocationProvider(String locationProvider) { this.locationProvider = locationProvider; }

    public String getEventData() { return eventData; }
    public String getLastEvent() { return lastEvent; }
    /**
     * Both values are set in one call so the totals and the last key are always replaced together.
     */
    public void setEventData(String data, String extra) {
        this.eventData = data;
        this.lastEvent = extra;
    }

    public Map<String, ?> getVariablesData() { return variablesData; }
    public void setVariablesData(Map<String, ?> variablesData) { this.variablesData = variablesData; }

    public JSONObject getDeviceMetricsData() { return deviceMetricsData; }
    public void setDeviceMetricsData(JSONObject deviceMetricsData) { this.deviceMetricsData = deviceMetricsData; }

    public JSONObject getGeoMetricsData() { return geoMetricsData; }
    public void setGeoMetricsData(JSONObject geoMetricsData) { this.geoMetricsData = geoMetricsData; }

    /**
     * Returns the roaming flag described on the field, not whether a network is connected; false
     * when never set.
     */
    public boolean getNetworkStatus() { return networkStatus; }
    public void setNetworkStatus(boolean networkStatus) { this.networkStatus = networkStatus; }

    public String getNetworkType() { return networkType; }
    public void setNetworkType(String networkType) { this.networkType = networkType; }

    public JSONObject getProfileData() { return profileData; }
    public void setProfileData(JSONObject profileData) { this.profileData = profileData; }

    public String getCompetingApps() { return competingApps; }
    public void setCompetingApps(String competingApps) { this.competingApps = competingApps; }

    public JSONArray getInterestData() { return interestData; }
    public void setInterestData(JSONArray interestData) { this.interestData = interestData; }
}
