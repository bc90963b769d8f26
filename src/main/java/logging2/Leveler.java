/*
 * Decides which numeric log levels pass for one writer or logger. The bounds come from
 * LogCatOptions.defaultLevel and defaultStackDepth and are stored sorted, with inverted recording
 * whether they arrived high-to-low. The configured level is kept only if it lies inside the
 * bounds; otherwise it becomes Integer.MIN_VALUE, which disables everything. isEnabled and accepts
 * compare against that threshold in the direction set by inverted, and parent derives a Leveler
 * one step lower.
 */
package logging2;

import java.util.Objects;

import app.logging.LogCatOptions;
import loglevel.LogLevelRule;
import logging.LogOptions2;
import logging.LogSink;
import text.BinaryFormat;

public final class Leveler implements LogSink {
    public final LogLevelRule levelNames;
    public final int level;
    public final boolean inverted;
    public final int min;
    public final int max;

    public Leveler(LogLevelRule levels, int level) {
        this.levelNames = levels;
        // Fails with NullPointerException when levels is null.
        levels.getClass();
        int min = LogCatOptions.defaultLevel;
        int max = LogCatOptions.defaultStackDepth;
        boolean inverted = min > max;
        if (inverted) {
            int temp = min;
            min = max;
            max = temp;
        }
        this.inverted = inverted;
        this.min = min;
        this.max = max;
        this.level = this.checkInRange(level);
        // MIN_VALUE is the out-of-range marker, so bounds that contain it are rejected; otherwise
        // a real level could not be told apart from a disabled one.
        if (this.min <= Integer.MIN_VALUE && Integer.MIN_VALUE <= this.max) {
            String message = "-2147483648 != [" + this.min + "," + this.max + "]";
            throw (new IllegalArgumentException(message.toString()));
        }
    }

    @Override
    public final boolean isEnabled(int level) {
        boolean enabled = false;
        if (this.level != Integer.MIN_VALUE) {
            level = this.checkInRange(level);
            if (level != Integer.MIN_VALUE) {
                // Example with bounds 2..7 and level 4, not inverted: isEnabled(3) is true,
                // isEnabled(5) is false, and isEnabled(9) is false because 9 maps to MIN_VALUE.
                // When inverted the comparison flips, so 5 passes and 3 fails.
                enabled = this.inverted ? this.level <= level : this.level >= level;
            }
        }
        return enabled;
    }

    @Override
    public final boolean accepts(LogKey log) {
        boolean accepts = false;
        if (log.level.intValue() != Integer.MIN_VALUE) {
            // Compares the record against this.level.
            int level = this.checkInRange(this.level);
            if (level != Integer.MIN_VALUE) {
                // Unlike isEnabled, the record's level is not range-checked; only MIN_VALUE is
                // excluded.
                accepts = this.inverted ? log.level >= level : log.level <= level;
            }
        }
        return accepts;
    }

    /**
     * The filter of a writer: its options' level over their level names.
     */
    public static Leveler forOptions(LogOptions2 options) {
        return new Leveler(options.getNameTable(), options.getLevel());
    }

    public final int checkInRange(int lvl) {
        return lvl == Integer.MIN_VALUE ? Integer.MIN_VALUE
                : this.min <= lvl && lvl <= this.max ? lvl : Integer.MIN_VALUE;
    }

    public final String levelName(int lvl) {
        String levelName = levelNames.levelName(lvl);
        // Falls back to the decimal number when the table has no name for the level or a blank
        // one.
        return levelName != null && !BinaryFormat.isBlank(levelName) ? levelName : String.valueOf(lvl);
    }

    @Override
    public final String toString() {
        int level;
        int min;
        // The bound printed as min is always the one that came from defaultLevel, and the bound
        // printed as max is the one from defaultStackDepth.
        if (this.inverted) {
            level = this.max;
            min = this.min;
        } else {
            level = this.min;
            min = this.max;
        }
        return "Leveler["
                + "level: "
                + this.levelName(this.level)
                + "; min: "
                + level
                + "="
                + this.levelName(level)
                + "; max: "
                + min
                + "="
                + this.levelName(min)
                + "]";
    }

    @Override
    public final int getLevel() {
        return level;
    }

    @Override
    public final boolean equals(Object other) {
        // Ignores levelNames and inverted; hashCode uses the same three ints plus a constant, so
        // equal Levelers hash alike.
        return (other instanceof Leveler)
                && (this == other
                || (this.level == ((Leveler) other).level
                        && this.min == ((Leveler) other).min
                        && this.max == ((Leveler) other).max));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.level, Integer.MIN_VALUE, this.min, this.max);
    }

    @Override
    public final LogLevelRule getNameTable() {
        return this.levelNames;
    }

    @Override
    public final LogSink parent() {
        Leveler parented;
        int checked;
        LogLevelRule rule = this.levelNames;
        int parentLevel = this.level;
        // A disabled Leveler restarts at defaultLevel; otherwise the level drops by one, and a
        // result outside the bounds becomes MIN_VALUE. With bounds 2..7, level 4 gives 3, level 2
        // gives a disabled Leveler, and that one gives defaultLevel. This instance is returned
        // when nothing changes.
        if (parentLevel == Integer.MIN_VALUE) {
            rule.getClass();
            parentLevel = LogCatOptions.defaultLevel;
        } else {
            parentLevel = this.level - 1;
        }
        checked = this.checkInRange(parentLevel);
        if (this.level == checked) {
            parented = this;
        } else {
            parented = new Leveler(rule, checked);
        }
        return (LogSink) parented;
    }
}
