package logging;

/**
 * The scope that a logger logs for.
 */
public interface LogSource {

    /**
     * A level that overrides the logger's own, or null.
     */
    Integer getLevelOverride();

    boolean getDisposed();

    Integer getCallDepth();
}
