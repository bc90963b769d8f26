/*
 * Holds logcat settings: a level and a filter per instance, plus a fixed "-" tag, a maximum level
 * of 3000, silent mode, and one level name table shared by all instances through the static block.
 */
package app.logging;

import client.internal.ProxyCall;

import loglevel.LogLevelRule;

import logging.DefaultSupplier;
import logging.LogOptions2;

public final class LogCatOptions implements LogOptions2 {

    public final int level;

    public final kotlin.jvm.functions.Function0 filter;

    public static final LogLevelRule defaultFormatter;

    public static final Object defaultLazy;

    public static final int defaultLevel;

    public static final int defaultStackDepth;

    @Override
    public final int getLevel() {
        return this.level;
    }

    @Override
    public final LogLevelRule getNameTable() {
        return defaultFormatter;
    }

    @Override
    public final Integer getMaxLevel() {
        return 3000;
    }

    @Override
    public final kotlin.jvm.functions.Function0 getFilter() {
        return filter;
    }

    @Override
    public final boolean isSilent() {
        return true;
    }

    @Override
    public final String getTag() {
        return "-";
    }

    /**
     * Bit 2 of mask replaces the given level with 5, and bit 4 drops the given filter; a missing
     * filter becomes DefaultSupplier.CLOCK. So mask 6 yields level 5 with CLOCK, while mask 1
     * keeps both arguments.
     */
    public LogCatOptions(int level, ProxyCall filter, int mask) {
        // Bits of the mask select the default level and the default filter
        this.level = (mask & 2) != 0 ? 5 : level;
        kotlin.jvm.functions.Function0 actual = (mask & 4) != 0 ? null : filter;
        this.filter = actual == null ? DefaultSupplier.CLOCK : actual;
    }

    @Override
    public final String toString() {
        int level = this.level;
        LogLevelRule formatter = defaultFormatter;
        return "LogCatOptions[" + formatter.levelName(level) + "; " + formatter + "]";
    }

    static {
        defaultFormatter = new LogLevelRule();
        defaultLazy = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, DefaultSupplier.OBJECT_FACTORY);
        // JsonFileLogger compares entry levels with this to wake its writer, and RenbezaLog uses
        // it to decide whether to move to the parent sink.
        defaultLevel = 6;
        defaultStackDepth = 2;
    }

}
