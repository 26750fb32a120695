package velverix.context.ui.appInbox;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.util.config.EventScopeSet;

/**
 * Reads and updates the inbox messages saved as the "saveMessageData" preference (a JSON array).
 * A message's "st" is its status: unread (also when absent), read, viewed or deleted.
 */
public class InboxWorker {

    private final Context context;

    public InboxWorker(Context context) {
        this.context = context;
    }

    /**
     * Gives each message of all the status of its latest record ({"cst","cUat","uid","mid"}, kept
     * under a user id of the message or under its mid by ContextSdk.sendInboxEvent), then saves
     * the array as "saveMessageData".
     */
    public InboxWorker(JSONArray all, Context context) {
        this.context = context;
        try {
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.optJSONObject(i);
                if (message == null) continue;

                String mid = message.optString("mid", "");
                List<String> keys = new ArrayList<>();
                JSONArray userIds = message.optJSONArray("userid");
                if (userIds != null) {
                    for (int k = 0; k < userIds.length(); k++) keys.add(userIds.optString(k, ""));
                }
                // The mid is checked last. Because of the >= below, a tie in "cUat" goes to the
                // record stored under the mid.
                keys.add(mid);

                JSONObject latest = null;
                for (String key : keys) {
                    // An empty user id or mid is skipped, so no lookup uses the "" key.
                    if (key.length() == 0) continue;
                    JSONObject record = readRecord(key);
                    // A user-id key holds a single record, which can belong to another message, so
                    // its "mid" must match.
                    if (record != null && mid.equals(record.optString("mid"))
                            && (latest == null || record.optLong("cUat") >= latest.optLong("cUat"))) {
                        latest = record;
                    }
                }
                // A message with no matching record keeps its own "st".
                if (latest != null) message.put("st", latest.optString("cst"));
            }
            // This is written only after the whole loop. An exception part way through leaves the
            // saved array unchanged.
            Preferences.putString("saveMessageData", all.toString(), context);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    /**
     * The saved messages of a status (ALL: every status but deleted) as JSON text; with a user id,
     * only the messages whose "userid" holds it.
     */
    public List<String> getMessages(int status, String userId) {
        List<String> messages = new ArrayList<>();
        try {
            JSONArray all = savedMessages();
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.optJSONObject(i);
                if (message == null || !hasUser(message, userId)) continue;

                int messageStatus = statusOf(message);
                // Under ALL, a message with an unrecognised status is still listed, since only
                // DELETED is left out.
                boolean matches = status == EventScopeSet.Inbox.Status.ALL.getValue()
                        ? messageStatus != EventScopeSet.Inbox.Status.DELETED.getValue()
                        : messageStatus == status;
                if (matches) messages.add(message.toString());
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return messages;
    }

    /** The saved message's JSON text, "" when there is none (for that user). */
    public String getMessageBody(String mid, String userId) {
        try {
            JSONArray all = savedMessages();
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.optJSONObject(i);
                // The first match is returned, and later entries with the same mid are ignored.
                if (message != null && message.optString("mid", "").equals(mid) && hasUser(message, userId)) {
                    return message.toString();
                }
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return "";
    }

    /** An empty message when the text cannot be parsed. */
    public AppICEInboxMessage parseMessage(String json) {
        AppICEInboxMessage inboxMessage = new AppICEInboxMessage();
        try {
            JSONObject message = new JSONObject(json);
            inboxMessage.setMessageId(message.optString("mid", ""));
            inboxMessage.setCampId(message.optString("camp_id", ""));
            inboxMessage.setTitle(message.optString("nh", ""));
            inboxMessage.setDescription(message.optString("nd", ""));
            String status = message.optString("st", "");
            // Same rule as statusOf: an absent or empty status reads as unread.
            inboxMessage.setStatus(status.length() > 0 ? status : "unread");
            inboxMessage.setMessageExpiryTime(message.optLong("exp", 0));
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return inboxMessage;
    }

    /** True when the expiry (epoch seconds, 0 = never) has passed. */
    public boolean isExpired(long expirySeconds) {
        // Compared in whole seconds. For example, 1,700,000,000,500 ms becomes 1,700,000,000, so
        // an expiry equal to the current second has not passed yet.
        return expirySeconds > 0 && expirySeconds < System.currentTimeMillis() / 1000;
    }

    private JSONArray savedMessages() throws Exception {
        String saved = Preferences.getString("saveMessageData", context);
        // A missing or empty preference reads as an empty array. Text that does not parse throws
        // to the caller, which then returns an empty result.
        return saved != null && saved.length() > 0 ? new JSONArray(saved) : new JSONArray();
    }

    /** The status record stored under key, null when there is none. */
    private JSONObject readRecord(String key) {
        try {
            String value = Preferences.getString(key, context);
            // Only values starting with "{" are parsed, so other text stored under the same key is
            // not taken as a record.
            if (value != null && value.startsWith("{")) return new JSONObject(value);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return null;
    }

    private boolean hasUser(JSONObject message, String userId) {
        if (userId == null || userId.length() == 0) return true;
        JSONArray userIds = message.optJSONArray("userid");
        // When filtering by user, a message without a "userid" array never matches.
        if (userIds == null) return false;
        for (int k = 0; k < userIds.length(); k++) {
            if (userId.equals(userIds.optString(k))) return true;
        }
        return false;
    }

    /** The message's status value; an absent or empty "st" is unread, an unknown one -1. */
    private int statusOf(JSONObject message) {
        String st = message.optString("st", "");
        // Status names are compared ignoring case.
        if (st.length() == 0 || st.equalsIgnoreCase("unread")) return EventScopeSet.Inbox.Status.UNREAD.getValue();
        if (st.equalsIgnoreCase("read")) return EventScopeSet.Inbox.Status.READ.getValue();
        if (st.equalsIgnoreCase("viewed")) return EventScopeSet.Inbox.Status.VIEWED.getValue();
        if (st.equalsIgnoreCase("deleted")) return EventScopeSet.Inbox.Status.DELETED.getValue();
        return -1;
    }
}
