package velverix.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Queues log lines and, once started, writes them every few seconds on one daemon thread to the
 * manager's sinks: a line is written when its tag is one of the manager's tags.
 */
public class LogScheduler {

    /**
     * Static, so lines queued before start() are kept and written on the first run.
     */
    private static final ConcurrentLinkedQueue<Line> queue = new ConcurrentLinkedQueue<>();
    private static ScheduledExecutorService executor = null;
    private static ScheduledFuture<?> task = null;

    /** Called by AppLog while file logging is on. */
    public static void enqueue(String tag, String message) {
        queue.add(new Line(tag, message));
    }

    /** Starts writing for manager every given seconds; replaces an earlier start. */
    public static synchronized void start(final LogManager manager, int seconds) {
        if (executor == null) {
            // The executor is created once and reused by later starts. Its daemon thread never
            // keeps the process alive.
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "velverix-log");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        if (task != null) {
            // false lets a flush that is already running finish. The new task then drains whatever
            // is left.
            task.cancel(false);
        }
        // seconds must be above 0, or this throws IllegalArgumentException. Fixed delay: with 5,
        // the first write comes 5 s after start, and a slow write pushes the next one back.
        task = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flush(manager);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    private static void flush(LogManager manager) {
        // A new format on each run, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder text = new StringBuilder();
        Line line;
        // A line whose tag the manager lacks is dropped, not kept for tags added later.
        while ((line = queue.poll()) != null) {
            if (manager.hasTag(line.tag)) {
                text.append(format.format(new Date(line.time))).append(' ')
                        .append(line.tag).append(" : ").append(line.message).append('\n');
            }
        }
        // One write per run, so the size check and any rotation apply to the whole batch.
        if (text.length() > 0) {
            manager.write(text.toString());
        }
    }

    private static final class Line {
        /**
         * Stamped when queued, so the time is that of the log call, not of the write.
         */
        final long time = System.currentTimeMillis();
        final String tag;
        final String message;

        Line(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }
    }
}
