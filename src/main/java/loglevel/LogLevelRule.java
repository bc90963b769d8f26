package loglevel;

/**
 * The names of the log levels, which are Android's priorities (2 verbose to 7 assert).
 */
public final class LogLevelRule {

    /**
     * The name of level, or null for a number that is no level.
     */
    public final String levelName(int level) {
        switch (level) {
            case 2:
                return "VERBOSE";
            case 3:
                return "DEBUG";
            case 4:
                return "INFO";
            case 5:
                return "WARN";
            case 6:
                return "ERROR";
            case 7:
                return "ASSERT";
            default:
                return null;
        }
    }

    @Override
    public final String toString() {
        return "LogLevelRule[2-7]";
    }
}
