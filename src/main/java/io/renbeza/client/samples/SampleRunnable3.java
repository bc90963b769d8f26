/*
 * Defers one of two actions until run() is called. For kind 0 it reads the argument as a
 * LoyaltyTransaction and passes its amount to an Action.Callback, with the provider as the
 * Request. For any other kind it has SampleRunner.runNextSample continue, with the provider as the
 * Client.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.Client;
import io.renbeza.client.LogProvider;
import io.renbeza.client.Request;
import io.renbeza.client.transaction.LoyaltyTransaction;

public final class SampleRunnable3 implements Runnable {

	// Selects which of the targets run() invokes
	public final int kind;
	public final Object target;
	public final LogProvider provider;
	public final Object argument;

	public SampleRunnable3(Object target, LogProvider provider, Object argument, int i) {
		this.kind = i;
		this.target = target;
		this.provider = provider;
		this.argument = argument;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				((Action.Callback) this.target).invoke((Request) this.provider,
						((LoyaltyTransaction) this.argument).getAmount());
				return;
			// The fields are cast only here, so a wrong target type fails when run() executes, not
			// when the runnable is built.
			default:
				SampleRunner.runNextSample((SampleRunner) this.target, (Client) this.provider, this.argument);
				return;
		}
	}
}
