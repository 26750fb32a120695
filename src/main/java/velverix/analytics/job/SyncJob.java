/*
 * Runs the data sync receiver's work as a background job and manages its scheduling through the
 * job library. onRunJob calls DataSyncReceiver.onReceive with a null intent and reports success
 * even if the call throws. schedulePeriodicJob cancels the job whose id is saved in preferences,
 * schedules a new periodic job and saves its id for cancelJob. scheduleExactJob schedules a
 * one-off run and does not save its id.
 */
package velverix.analytics.job;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.AppLog;
import velverix.context.util.Preferences;
import velverix.util.job.Job;
import velverix.util.job.JobManager;
import velverix.util.job.JobRequest;
import velverix.util.job.util.support.PersistableBundleCompat;

public class SyncJob extends Job {

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {

        try{
            // The extras' job value tells which scheduler started the run, periodic or exact, and
            // falls back to unknown.
            AppLog.log("Tracklet : SyncJob : onRunJob : start : "+params.getId() + " , "+params.getExtras().getString("job", "unknown")+" , "+params.toString());
            DataSyncReceiver receiver = new DataSyncReceiver();
            receiver.onReceive(getContext(), null);
            AppLog.log("Tracklet : SyncJob : onRunJob : end");
        }
        catch (Exception e){}
        // Returns SUCCESS even when the sync threw.
        return Result.SUCCESS;
    }

    public static void schedulePeriodicJob(Context context) {

        try{
            // Cancelling first means only the newest periodic job is tracked by the saved id.
            SyncJob.cancelJob(context);
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putString("job", "periodic");
            // Runs every 15 minutes (900,000 ms) with a 5-minute flex window, so each run may
            // start within the last 5 minutes of its period.
            int jobId = new JobRequest.Builder("job_sync_tag")
                    .setPeriodic(
                            TimeUnit.MINUTES.toMillis(15 /*Period*/),
                            TimeUnit.MINUTES.toMillis(5 /*FlexTime*/)
                    )
                    .setExtras(extras)
                    .build()
                    .schedule();
            Preferences.putInt("velverix-job", jobId, context);
            AppLog.log("Tracklet : SyncJob : scheulePeriodicJob : "+jobId);
        }
        catch (Exception e){}
    }

    public static void scheduleExactJob(long forTime) {

        try{
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putString("job", "exact");
            int jobId = new JobRequest.Builder("job_sync_tag")
                    .setExact(TimeUnit.SECONDS.toMillis(30 /*sec delay*/))
                    .setExtras(extras)
                    .build()
                    .schedule();
            AppLog.log("Tracklet : SyncJob : scheduleExactJob : "+jobId + " , forTime : "+forTime);
        }
        catch (Exception e){}
    }

    public static void cancelJob(Context context) {

        try{
            // Reads the id saved by schedulePeriodicJob; exact jobs are never stored under this
            // key.
            int jobId = Preferences.getInt("velverix-job", context);
            boolean result = JobManager.instance().cancel(jobId);
            AppLog.log("Tracklet : SyncJob : CancelJob : "+jobId+" , state : "+result);
        }
        catch (Exception e){}
    }
}
