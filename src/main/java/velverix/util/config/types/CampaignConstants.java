package velverix.util.config.types;

/**
 * Campaign responses: the code is the "qid" sent to the bulk response endpoint, the event name
 * is the one tagged for the response.
 */
public class CampaignConstants {

    public enum CampaignEventType {
        /** A text response, sent as the value. */
        CmpTypeTextResponse(1000, "Campaign_Response"),
        /** Prebuilt response data, sent as given. */
        CmpTypeDataResponse(1001, "Campaign_Response"),
        /**
         * The three button codes must stay consecutive, because a notification's k-th button sends
         * CmpPushTypeBtn1's code + k.
         */
        CmpPushTypeBtn1(2001, "Campaign_Button_Clicked"),
        CmpPushTypeBtn2(2002, "Campaign_Button_Clicked"),
        CmpPushTypeBtn3(2003, "Campaign_Button_Clicked"),
        CmpTypeClicked(3001, "Campaign_Clicked"),
        CmpTypeDeleted(3002, "Campaign_Deleted");

        private final int code;
        private final String eventName;

        CampaignEventType(int code, String eventName) {
            this.code = code;
            this.eventName = eventName;
        }

        /**
         * Sent as "qid", so changing a code changes what the backend receives.
         */
        public int getCode() {
            return code;
        }

        public String getEventName() {
            return eventName;
        }
    }
}
