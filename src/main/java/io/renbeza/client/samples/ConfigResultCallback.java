/*
 * Receives the result of a configuration call and forwards it, with the logger, client and
 * configuration name, to ProcessConfigCallSamples: kind 0 reads the result as a Boolean for
 * handleConfigureResult, any other kind as a Store for handleStoreResult.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Store;

public final class ConfigResultCallback implements CallerCallback {
	
	// Selects whether a Boolean or a Store result is expected.
	public final int kind;
	public final String configName;
	public final Client client;
	public final Logger logger;

	public ConfigResultCallback(Logger logger, Client client, String configName, int kind) {
		this.kind = kind;
		this.configName = configName;
		this.client = client;
		this.logger = logger;
	}

	@Override
	public final void invoke(Object result, Failure failure) {
		// The cast depends on kind, so a result of the other type throws ClassCastException.
		switch (kind) {
			case 0: {
				ProcessConfigCallSamples.handleConfigureResult(logger, client, configName, (Boolean) result, failure);
				return;
			}
			default: {
				ProcessConfigCallSamples.handleStoreResult(logger, client, configName, (Store) result, failure);
			}
		}
	}
}
