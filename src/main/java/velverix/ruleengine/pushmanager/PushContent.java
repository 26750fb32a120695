/*
 * A plain mutable holder for one campaign push. Its text fields start as empty strings, the three
 * flags as false and the JSON fields as null until set. Getters return the stored JSONObject and
 * JSONArray themselves, so a caller that changes a returned array or object also changes this
 * holder.
 */
package velverix.ruleengine.pushmanager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of a campaign push payload, as ContextSdk.parsePushContent reads them.
 */
public class PushContent {

    /**
     * Text fields default to empty rather than null, so a payload without them still reads as a
     * string; a setter given null does store null.
     */
    private String title = "";
    private String campId = "";
    private String messageId = "";
    private String description = "";
    private String image = "";
    private String expandedImage = "";
    private String expandedDescription = "";
    private String url = "";
    private String urlType = "";
    /**
     * Each flag stays false unless a setter turns it on.
     */
    private boolean sound;
    private boolean badge;
    private boolean vibrate;
    /**
     * The JSON fields stay null until set, so callers must check for null before reading them.
     */
    private JSONObject customData;
    /**
     * Button entries; SdkFcmListenerService builds its buttons from the payload's own "actions"
     * array and uses at most three of them.
     */
    private JSONArray actions;
    private JSONArray userIds;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCampId() {
        return campId;
    }

    public void setCampId(String campId) {
        this.campId = campId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExpandedImage() {
        return expandedImage;
    }

    public void setExpandedImage(String expandedImage) {
        this.expandedImage = expandedImage;
    }

    public String getExpandedDescription() {
        return expandedDescription;
    }

    public void setExpandedDescription(String expandedDescription) {
        this.expandedDescription = expandedDescription;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isBadge() {
        return badge;
    }

    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public JSONArray getActions() {
        return actions;
    }

    public void setActions(JSONArray actions) {
        this.actions = actions;
    }

    public JSONArray getUserIds() {
        return userIds;
    }

    public void setUserIds(JSONArray userIds) {
        this.userIds = userIds;
    }
}
