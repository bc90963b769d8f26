/*
 * Receives the Boolean result of a login, logout or relogin call and forwards it, with the client,
 * logger, credentials and failure, to the matching handler in ProcessConfigCallSamples. Kind 0
 * picks login, 1 logout and any other value relogin.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.RenbezaCredentials;

public final class ConfigBooleanCallback implements CallerCallback {
	
	// Selects which sample callback receives the result.
	public final int kind;
	public final RenbezaCredentials credentials;
	public final Client client;
	public final Logger logger;

	public ConfigBooleanCallback(
		Client client,
		Logger logger,
		RenbezaCredentials credentials,
		int kind
	) {
		this.kind = kind;
		this.client = client;
		this.logger = logger;
		this.credentials = credentials;
	}

	@Override
	public final void invoke(Object result, Failure failure) {
		// result is cast to Boolean, so a null result reaches the handler as null, while a
		// non-Boolean result throws ClassCastException before any handler runs.
		switch (kind) {
			case 0: {
				ProcessConfigCallSamples.handleLoginResult(client, logger, credentials, (Boolean) result, failure);
				return;
			}
			case 1: {
				ProcessConfigCallSamples.handleLogoutResult(client, logger, credentials, (Boolean) result, failure);
				return;
			}
			default: {
				ProcessConfigCallSamples.handleReloginResult(client, logger, credentials, (Boolean) result, failure);
			}
		}
	}
}
