/*
 * Base for background work: the receiver calls setup with the manager's context and the stored
 * params, then runJob, which passes those params to the subclass's onRunJob. context and params
 * stay null until setup has run, so getContext returns null before that.
 */
package velverix.util.job;

import android.content.Context;

import velverix.util.job.util.support.PersistableBundleCompat;

/**
 * A unit of background work that JobAlarmReceiver runs off the main thread when its alarm fires.
 */
public abstract class Job {

    public enum Result { SUCCESS, FAILURE }

    private Context context;
    private Params params;

    /**
     * Runs on an AsyncTask pool thread. The receiver only logs the result or any exception thrown
     * here.
     */
    protected abstract Result onRunJob(Params params);

    public final Context getContext() {
        return context;
    }

    /**
     * Called by the runner before runJob.
     */
    void setup(Context context, Params params) {
        this.context = context;
        this.params = params;
    }

    Result runJob() {
        return onRunJob(params);
    }

    public static final class Params {
        private final int id;
        private final String tag;
        private final PersistableBundleCompat extras;

        Params(int id, String tag, PersistableBundleCompat extras) {
            this.id = id;
            this.tag = tag;
            this.extras = extras;
        }

        public int getId() {
            return id;
        }

        public PersistableBundleCompat getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "Params{id=" + id + ", tag=" + tag + ", extras=" + extras + "}";
        }
    }
}
