/*
 * Handles the request for a configuration call by logging it and then releasing it with
 * request.process(). Each constructor sets kind itself and fills the same untyped fields
 * differently: the store form puts the acquirer store id in configuration and the ConfigureRenbeza
 * in options, while the direct form keeps the ConfigureRenbeza in configuration and an optional
 * ClientCompatibility in options.
 */
package io.renbeza.client.samples;

import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.config.ConfigureRenbeza;

public final class ConfigureRequestHandler implements RequestHandlerOnRequest {
	
	// 0 configures by acquirer store id, any other value configures directly.
	public final int kind;
	/**
	 * Holds a ConfigureRenbeza or an acquirer store id string, depending on the constructor used.
	 */
	public final Object configuration;
	public final long timeout;
	public final Logger logger;
	/**
	 * Holds a ClientCompatibility, possibly null, or a ConfigureRenbeza, depending on the
	 * constructor used.
	 */
	public final Object options;

	public ConfigureRequestHandler(
		Logger logger,
		long timeout,
		ConfigureRenbeza configuration,
		ClientCompatibility options
	) {
		kind = 1;
		this.logger = logger;
		this.timeout = timeout;
		this.configuration = configuration;
		this.options = options;
	}

	public ConfigureRequestHandler(
		Logger logger,
		String acquirerStoreId,
		long timeout,
		ConfigureRenbeza storeConfiguration
	) {
		kind = 0;
		this.logger = logger;
		configuration = acquirerStoreId;
		this.timeout = timeout;
		options = storeConfiguration;
	}

	@Override
	public final void onRequest(Request request) {
		switch (kind) {
			case 0: {
				logger.invoke(
					"Got request id for configuration of store with acquirer store id: '%s' -> (%s, %s) -> %s",
					(String) configuration,
					request.getId(), timeout,
					options
				);
				request.process();
				return;
			}
			default: {
				logger.invoke("Got request id for configuration: (%s, %s) -> %s", request.getId(), timeout, configuration);
				// An explicit compatibility wins; without one, PARTIAL is set only when the
				// request's supported action is not FULL, and a FULL request keeps its options
				// unchanged. Either way the choice is made before request.process() is called.
				if (options != null) {
					request.getOptions().setCompatibility((ClientCompatibility) options);
				} else if (CapabilitiesUtil.supportedAction(request) != ClientCompatibility.FULL) {
					request.getOptions().setCompatibility(ClientCompatibility.PARTIAL);
				}
				request.process();
			}
		}
	}
}
