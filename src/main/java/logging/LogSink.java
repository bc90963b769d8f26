package logging;

import logging2.LogKey;
import loglevel.LogLevelRule;

/**
 * A level filter: which levels and records pass, the names of the levels, and the filter one
 * level lower.
 */
public interface LogSink {

    boolean isEnabled(int level);

    boolean accepts(LogKey key);

    int getLevel();

    LogLevelRule getNameTable();

    LogSink parent();
}
