package logging;

import kotlin.jvm.functions.Function0;
import loglevel.LogLevelRule;

/**
 * The options of one log writer.
 */
public interface LogOptions2 {

    int getLevel();

    LogLevelRule getNameTable();

    /**
     * The longest piece of a line that the writer takes, or null for no limit.
     */
    Integer getMaxLevel();

    /**
     * The clock: a pair of the synchronized time (or null) and the device time in milliseconds.
     */
    Function0 getFilter();

    /**
     * Whether lines are split at newlines before they reach the writer.
     */
    boolean isSilent();

    String getTag();

    /**
     * Whether records carry their full tag and thread.
     */
    default boolean isStrict() {
        return false;
    }

    /**
     * The number of pooled records to keep, or null to leave it as it is.
     */
    default Integer getLimit() {
        return null;
    }

    /**
     * Where the levels come from; TaggedLogger logs only when this is a level rule.
     */
    default Object getLevelSource() {
        return getNameTable();
    }

    /**
     * The level of lines printed as they are (println).
     */
    default int getPrintLevel() {
        return getLevel();
    }
}
