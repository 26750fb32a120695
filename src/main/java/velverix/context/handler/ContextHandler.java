package velverix.context.handler;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import velverix.activitysdk.Api;
import velverix.context.util.AppLog;

/**
 * Voting rounds per scope (e.g. EventScopeSet.Voting.Scope.VARIABLES). Closing a round hands the
 * scope to the rule engine as a context change.
 */
public class ContextHandler {
    private final Set<String> openScopes = new HashSet<String>();

    public ContextHandler(Context context) {
    }

    public void init(boolean force) {
    }

    public void start() {
    }

    public synchronized void stop() {
        openScopes.clear();
    }

    public synchronized void startVoting(String scope) {
        openScopes.add(scope);
    }

    /**
     * The scope is removed under the lock, but the event is dispatched outside it, so a slow
     * dispatch cannot hold up startVoting or stop. A failed dispatch is only logged, and the scope
     * stays closed.
     */
    public void markAlreadyVoted(String scope) {
        synchronized (this) {
            openScopes.remove(scope);
        }

        try {
            Api.getInstance().dispatchEvent("rulemgr_context_change_event", "votingmgr_voting_type", scope);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
