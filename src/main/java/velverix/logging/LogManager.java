/*
 * Holds the sinks and the tag filter that LogScheduler's flush uses: hasTag decides whether a
 * queued line is kept, and write hands the batched text to each sink in turn.
 */
package velverix.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sinks lines are written to, and the tags whose lines are written. */
public class LogManager {

    /**
     * Copy-on-write lists let sinks and tags be added while the log thread iterates them, without
     * locking.
     */
    private final List<LogFileSink> sinks = new CopyOnWriteArrayList<>();
    private final List<LogTag> tags = new CopyOnWriteArrayList<>();

    public void addSink(LogFileSink sink) {
        sinks.add(sink);
    }

    public void addTag(LogTag tag) {
        tags.add(tag);
    }

    boolean hasTag(String name) {
        for (LogTag tag : tags) {
            if (tag.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    void write(String text) {
        for (LogFileSink sink : sinks) {
            sink.append(text);
        }
    }
}
