package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.config.LoginRenbezaOnCredentials;
import io.renbeza.client.domain.RenbezaCredentials;

/**
 * Answers a login credentials request by handing the stored credentials, key and callback to one
 * of two samples.
 */
public final class LoginCredentialsHandler implements LoginRenbezaOnCredentials {
	
	// Selects which sample supplies the credentials.
	public final int kind;
	public final RenbezaCredentials credentials;

	public LoginCredentialsHandler(RenbezaCredentials credentials, int kind) {
		this.kind = kind;
		this.credentials = credentials;
	}

	@Override
	public final void onCredentials(
		Request request,
		LoginRenbeza.State state,
		RenbezaKey key,
		Action.Callback callback
	) {
		switch (kind) {
			case 0: {
				// Every kind goes to ProcessConfigCallSamples, whose provideCredentials answers for
				// the callback and the suspend samples alike.
				ProcessConfigCallSamples.provideCredentials(credentials, request, state, key, callback);
				return;
			}
			default: {
				ProcessConfigCallSamples.provideCredentials(credentials, request, state, key, callback);
			}
		}
	}
}
