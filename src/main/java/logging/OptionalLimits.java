package logging;

/**
 * A request that may name its own minimum log level.
 */
public interface OptionalLimits {

    /**
     * The level that the request is logged at, or null for the default.
     */
    Integer getMinCount();
}
