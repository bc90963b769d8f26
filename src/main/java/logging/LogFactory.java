package logging;

/**
 * What the loggers of a log provider are made from: the writers (verbose) and the level.
 */
public final class LogFactory {
    public final CompositeLogger verbose;
    public final int level;

    public LogFactory(CompositeLogger verbose, int level) {
        this.verbose = verbose;
        this.level = level;
    }

    @Override
    public final String toString() {
        return "LogFactory[" + level + "; " + verbose + "]";
    }
}
