/*
 * Integrator environment for MAUI, passing its description and the MauiAppName supplier to
 * ClientUtil.ifNotAvailable.
 */
package io.renbeza.client.domain;

import io.renbeza.client.ClientUtil;

public final class MauiEnvironment extends IntegratorEnvironment {

    public MauiEnvironment(final String description, final Object appId) {
        super(ClientUtil.ifNotAvailable(description, MauiAppName.INSTANCE), appId);
    }

}
