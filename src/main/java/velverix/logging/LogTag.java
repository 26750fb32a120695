package velverix.logging;

/** A log tag whose lines a LogManager writes. */
public class LogTag {

    private final String name;

    public LogTag(String name) {
        this.name = name;
    }

    /**
     * Read by LogManager.hasTag.
     */
    String getName() {
        return name;
    }
}
