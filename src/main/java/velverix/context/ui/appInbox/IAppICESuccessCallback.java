package velverix.context.ui.appInbox;

/**
 * Told whether an inbox synchronisation stored the backend's data.
 */
public interface IAppICESuccessCallback {
    /**
     * success is false when nothing from the backend was stored.
     */
    void callback(boolean success);
}
