package logging;

import java.util.Map;

import app.logging.DisposableLogger;
import logging2.LogKey;

/**
 * A log argument that adds named values to the file log entry of the record.
 */
public interface LogMapper {

    Map mapOf(DisposableLogger logger, LogKey key);
}
