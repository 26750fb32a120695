package velverix.util.job;

/**
 * Makes the Job for a tag, or returns null for a tag it does not know.
 */
public interface JobCreator {
    /**
     * Creators are asked in the order they were added, and the first non-null Job is used.
     */
    Job create(String tag);
}
