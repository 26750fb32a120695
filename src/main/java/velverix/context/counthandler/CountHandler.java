package velverix.context.counthandler;

import android.content.Context;

import velverix.analytics.job.SyncJob;
import velverix.context.util.AppLog;
import velverix.util.job.Job;
import velverix.util.job.JobCreator;
import velverix.util.job.JobManager;

/**
 * Owns the periodic background sync: registers the SyncJob with the job scheduler and schedules
 * or cancels it.
 */
public class CountHandler {

    private final Context context;

    public CountHandler(Context context) {
        this.context = context;
    }

    /**
     * Registers the SyncJob creator; force is only logged.
     */
    public void init(boolean force) {
        try {
            // force changes nothing beyond this log line.
            AppLog.log("Tracklet : CountHandler : init : " + force);
            JobManager.create(context).addJobCreator(new JobCreator() {
                @Override
                public Job create(String tag) {
                    // Only "job_sync_tag" builds a job; any other tag gets null.
                    return "job_sync_tag".equals(tag) ? new SyncJob() : null;
                }
            });
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }

    public void start() {
        // This only schedules; the SyncJob itself comes from the creator registered in init.
        SyncJob.schedulePeriodicJob(context);
    }

    public void stop() {
        SyncJob.cancelJob(context);
    }
}
