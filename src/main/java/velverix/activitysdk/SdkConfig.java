/*
 * Carries the option values a host app passes to Api.startContext. Api.saveConfig persists the
 * four flags, and only setBaseUrl writes to Preferences by itself.
 */
package velverix.activitysdk;

import android.content.Context;

import velverix.context.util.Preferences;

public class SdkConfig {

    /**
     * A fresh object allows analytics, rule events and debugging, and leaves SSL pinning off.
     */
    private boolean analyticsTrackingAllowed = true;
    private boolean ruleEngineEventAllowed = true;
    private boolean debuggingAllowed = true;
    private boolean sslPinning = false;
    private String baseUrl = "";

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Stores the URL under "clientBaseUrl", the key that Api.startContext reads to set the base
     * URL, before updating the field.
     */
    public void setBaseUrl(String baseUrl, Context context) {
        Preferences.putString("clientBaseUrl", baseUrl, context);
        this.baseUrl = baseUrl;
    }

    public void setAnalyticsTrackingAllowedState(boolean value) {
        this.analyticsTrackingAllowed = value;
    }

    public void setSSLPinning(boolean value) {
        this.sslPinning = value;
    }

    public boolean getSSLPinning() {
        return this.sslPinning;
    }

    public boolean getAnalyticsTrackingStateAllowed() {
        return this.analyticsTrackingAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean value) {
        this.ruleEngineEventAllowed = value;
    }

    public boolean getRuleEngineEventAllowedState() {
        return this.ruleEngineEventAllowed;
    }

    public void setDebuggingStateAllowed(boolean value) {
        this.debuggingAllowed = value;
    }

    public boolean getDebuggingStateAllowed() {
        return this.debuggingAllowed;
    }
}
