/*
 * Holds one inbox message as plain values; the public getters give the host app read access, while
 * the package-private setters let only code in this package, such as InboxWorker.parseMessage,
 * fill a message.
 */
package velverix.context.ui.appInbox;

/**
 * One inbox message as the host app sees it. The expiry is in epoch seconds, 0 for never.
 */
public class AppICEInboxMessage {

    /**
     * Every text field starts as "", so a message that was never filled, or whose JSON failed to
     * parse, reads as empty strings rather than null.
     */
    private String messageId = "";
    private String campId = "";
    private String title = "";
    private String description = "";
    private String status = "";
    private long messageExpiryTime = 0;

    public String getMessageId() {
        return messageId;
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getCampId() {
        return campId;
    }

    void setCampId(String campId) {
        this.campId = campId;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    public long getMessageExpiryTime() {
        return messageExpiryTime;
    }

    void setMessageExpiryTime(long messageExpiryTime) {
        this.messageExpiryTime = messageExpiryTime;
    }
}
