package velverix.util.job;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import velverix.context.util.AppLog;
import velverix.context.util.Preferences;

/**
 * The SDK's small job scheduler on AlarmManager. A scheduled job is kept in Preferences as JSON
 * under "velverixJob_<id>" (tag, extras, interval), and its alarm fires JobAlarmReceiver with the
 * id; ids come from a counter in Preferences, so they stay unique after a restart.
 */
public final class JobManager {

    static final String EXTRA_JOB_ID = "velverixJobId";
    private static final String COUNTER_KEY = "velverixJobCounter";
    private static final String JOB_KEY = "velverixJob_";

    private static JobManager instance = null;
    private final Context context;
    /**
     * Copy-on-write so createJob can iterate while another thread adds a creator.
     */
    private final List<JobCreator> creators = new CopyOnWriteArrayList<>();

    private JobManager(Context context) {
        this.context = context;
    }

    /**
     * Makes the singleton, rebuilt (without creators) when the application context differs.
     */
    public static synchronized JobManager create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity. A rebuilt manager loses its creators, while stored jobs stay in
        // Preferences.
        if (instance == null || instance.context != app) {
            instance = new JobManager(app);
        }
        return instance;
    }

    /**
     * null until create is called.
     */
    public static synchronized JobManager instance() {
        return instance;
    }

    public void addJobCreator(JobCreator creator) {
        creators.add(creator);
    }

    /**
     * Cancels the job's alarm and forgets the job; false when no such job is scheduled.
     */
    public boolean cancel(int id) {
        boolean found = false;
        try {
            // FLAG_NO_CREATE returns null instead of making a PendingIntent when none exists. The
            // request code is the id, which is what tells jobs apart, because extras are not
            // compared when PendingIntents are matched.
            PendingIntent pending = PendingIntent.getBroadcast(context, id, alarmIntent(id),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
                pending.cancel();
                found = true;
            }
            if (load(id) != null) {
                // The key is cleared rather than removed; load treats an empty value as no job.
                Preferences.putString(JOB_KEY + id, "", context);
                found = true;
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return found;
    }

    synchronized int schedule(JobRequest request) {
        // Synchronized, and the counter is saved before the job, so each call takes a new id even
        // when storing or the alarm then fails. Clamping a negative counter to 0 keeps ids at 1 or
        // above.
        int id = Math.max(Preferences.getInt(COUNTER_KEY, context), 0) + 1;
        Preferences.putInt(COUNTER_KEY, id, context);
        try {
            JSONObject job = new JSONObject();
            job.put("tag", request.getTag());
            job.put("extras", request.getExtras().toJson());
            // The receiver reads interval to tell one-time jobs (0) from repeating ones.
            job.put("interval", request.getIntervalMs());
            Preferences.putString(JOB_KEY + id, job.toString(), context);

            PendingIntent pending = PendingIntent.getBroadcast(context, id, alarmIntent(id),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long now = SystemClock.elapsedRealtime();
            if (request.getIntervalMs() > 0) {
                // The first run comes one interval from now, not at once. ELAPSED_REALTIME does
                // not wake the device, and flexMs is not used.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        now + request.getIntervalMs(), request.getIntervalMs(), pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
                // setExact needs API 19, and from API 31 it also needs the exact-alarm permission.
                // Otherwise set is used, which the system may defer.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, now + request.getDelayMs(), pending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, now + request.getDelayMs(), pending);
            }
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        // The id is returned even when the job was not stored or its alarm was not set.
        return id;
    }

    /**
     * The stored job ({"tag", "extras", "interval"}), null when there is none.
     */
    JSONObject load(int id) {
        try {
            String json = Preferences.getString(JOB_KEY + id, context);
            if (json != null && json.length() > 0) return new JSONObject(json);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * The first job a registered creator makes for the tag, null when none does.
     */
    Job createJob(String tag) {
        for (JobCreator creator : creators) {
            Job job = creator.create(tag);
            if (job != null) return job;
        }
        return null;
    }

    Context getContext() {
        return context;
    }

    private Intent alarmIntent(int id) {
        return new Intent(context, JobAlarmReceiver.class).putExtra(EXTRA_JOB_ID, id);
    }
}
