/*
 * Combines Action with OptionalLimits and adds activity and readiness queries.
 */
package app.dispatch2;

import io.renbeza.client.Action;
import logging.OptionalLimits;

public interface ActionSession extends Action, OptionalLimits {
    boolean isActive();

    boolean isReady();
}
