package velverix.util.job;

import velverix.util.job.util.support.PersistableBundleCompat;

/**
 * A job to schedule: a tag, extras, and either a period or a one-time delay.
 */
public final class JobRequest {

    private final String tag;
    private final long intervalMs;
    private final long flexMs;
    private final long delayMs;
    private final PersistableBundleCompat extras;

    private JobRequest(Builder builder) {
        this.tag = builder.tag;
        this.intervalMs = builder.intervalMs;
        this.flexMs = builder.flexMs;
        this.delayMs = builder.delayMs;
        this.extras = builder.extras;
    }

    String getTag() {
        return tag;
    }

    /**
     * 0 for a one-time job.
     */
    long getIntervalMs() {
        return intervalMs;
    }

    /**
     * Kept for the caller's intent only: the repeating alarm is inexact and has no flex window.
     */
    long getFlexMs() {
        return flexMs;
    }

    long getDelayMs() {
        return delayMs;
    }

    PersistableBundleCompat getExtras() {
        return extras;
    }

    /**
     * Stores the job, sets its alarm and returns its new id. Needs JobManager.create first.
     */
    public int schedule() {
        // JobManager.instance() is null before create, so this throws NullPointerException then.
        return JobManager.instance().schedule(this);
    }

    public static final class Builder {
        private final String tag;
        private long intervalMs = 0;
        private long flexMs = 0;
        private long delayMs = 0;
        private PersistableBundleCompat extras = new PersistableBundleCompat();

        public Builder(String tag) {
            this.tag = tag;
        }

        public Builder setPeriodic(long intervalMs, long flexMs) {
            // The delay is left as it is, but a repeating job never uses it.
            this.intervalMs = intervalMs;
            this.flexMs = flexMs;
            return this;
        }

        public Builder setExact(long delayMs) {
            this.delayMs = delayMs;
            // Clearing the interval makes whichever of setPeriodic and setExact was called last
            // decide the kind of job.
            this.intervalMs = 0;
            return this;
        }

        public Builder setExtras(PersistableBundleCompat extras) {
            // Must not be null: schedule calls toJson on it, and a null here leaves the job
            // neither stored nor alarmed.
            this.extras = extras;
            return this;
        }

        public JobRequest build() {
            return new JobRequest(this);
        }
    }
}
