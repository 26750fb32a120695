/*
 * Handles a job alarm. It reads the id from the intent, loads the stored job JSON through
 * JobManager, builds the Job from the registered creators and runs it on AsyncTask's thread pool.
 * A job whose stored interval is zero or absent is cancelled before it runs, so it fires at most
 * once even when no creator matches or running it fails.
 */
package velverix.util.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.context.util.AppLog;
import velverix.util.job.util.support.PersistableBundleCompat;

/**
 * Fired by a job's alarm: makes the job through the registered creators and runs it off the main
 * thread. A one-time job is forgotten once it fired.
 */
public class JobAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final int id = intent.getIntExtra(JobManager.EXTRA_JOB_ID, -1);
            JobManager manager = JobManager.instance();
            // When no instance exists yet in this process, create makes one with no creators.
            // createJob then returns null until creators are registered again.
            if (manager == null) manager = JobManager.create(context);
            JSONObject stored = manager.load(id);
            // No stored JSON, as for id -1 from a missing extra or for a job already cancelled,
            // means there is nothing to run.
            if (stored == null) return;
            String tag = stored.optString("tag");
            final Job job = manager.createJob(tag);
            if (stored.optLong("interval", 0) <= 0) manager.cancel(id);
            if (job == null) {
                AppLog.log("Tracklet : no job creator for " + tag);
                return;
            }
            // extras may be absent; fromJson then gives an empty bundle.
            job.setup(manager.getContext(), new Job.Params(id, tag,
                    PersistableBundleCompat.fromJson(stored.optJSONObject("extras"))));
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The outcome is only logged; FAILURE does not reschedule or cancel
                        // anything.
                        Job.Result result = job.runJob();
                        AppLog.log("Tracklet : job " + id + " : " + result);
                    } catch (Exception ex) {
                        AppLog.log("Exception : " + ex.getLocalizedMessage());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
    }
}
