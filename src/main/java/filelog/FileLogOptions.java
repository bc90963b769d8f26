package filelog;

import java.io.File;

import kotlin.jvm.functions.Function0;
import logging.LogOptions2;
import loglevel.LogLevelRule;

/**
 * Options of the JSON file log. Level, names, tag and clock are those of the log options it is
 * made from.
 */
public final class FileLogOptions implements LogOptions2 {
    /** Written into every entry when not null. */
    public final String version;
    /** The folder of the log files, or null for "trace" in the no-backup files folder. */
    public final File dir;
    public final LogOptions2 logOptions;
    /** The name in the file names and the writer thread's name, or null. */
    public final String name;
    /** Whether an existing file of the same name is extended rather than truncated. */
    public final boolean append;
    /** The queue length at which the writer is woken. */
    public final int maxQueue;
    /** The number of entries between flushes of the file. */
    public final int flushEvery;

    /**
     * The bits of mask mark the arguments left at their defaults (8 name, 16 append, 32 maxQueue,
     * 64 flushEvery); in this form they all are.
     */
    public FileLogOptions(String version, File dir, LogOptions2 logOptions, int mask) {
        this.version = version;
        this.dir = dir;
        this.logOptions = logOptions;
        this.name = null;
        this.append = true;
        this.maxQueue = 100;
        this.flushEvery = 10;
    }

    @Override
    public final int getLevel() {
        return logOptions.getLevel();
    }

    @Override
    public final LogLevelRule getNameTable() {
        return logOptions.getNameTable();
    }

    @Override
    public final Integer getMaxLevel() {
        return null;
    }

    @Override
    public final Function0 getFilter() {
        return logOptions.getFilter();
    }

    @Override
    public final boolean isSilent() {
        return false;
    }

    @Override
    public final String getTag() {
        return logOptions.getTag();
    }

    @Override
    public final boolean isStrict() {
        return logOptions.isStrict();
    }

    @Override
    public final String toString() {
        return "FileLogOptions[" + version + "; " + dir + "; " + (name == null ? "trace" : name) + "]";
    }
}
