package loglevel;

/**
 * The shared level value that TaggedLogger resolves before it logs; one instance is made lazily
 * (LogCatOptions.defaultLazy).
 */
public final class LogLevelValue {

    @Override
    public final String toString() {
        return "LogLevelValue";
    }
}
