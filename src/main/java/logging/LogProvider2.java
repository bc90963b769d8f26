package logging;

/**
 * Anything that has a logger.
 */
public interface LogProvider2 {

    ExtendedLogger getLog();
}
