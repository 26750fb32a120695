package velverix.util.config;

/**
 * Scopes, inbox statuses and the api and url types stored with cached requests.
 */
public class EventScopeSet {

    public enum EventScope {
        All
    }

    public static class Voting {
        public enum Scope {
            VARIABLES
        }
    }

    public static class Inbox {
        public enum Status {
            /**
             * Callers use getValue(), not ordinal(); the numbers must stay as listed.
             */
            ALL(0), UNREAD(1), READ(2), VIEWED(3), DELETED(4);

            private final int value;

            Status(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    /** The api a cached request belongs to (stored in the "lastused" column). */
    public static class Group {
        public enum Endpoint {
            /**
             * These values are stored with cached requests. Changing one makes existing rows point
             * to another api. They start at 1, not at the ordinal 0.
             */
            FRST_INITIALIZE_API(1), CMP_REPORTAPI(2), EVENTS_API(3);

            private final int value;

            Endpoint(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public static class UrlTypeSet {
        public enum Type {
            /**
             * Stored with cached requests like Endpoint, so its value must stay 1.
             */
            GET_UrlType(1);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
