/*
 * Integrator environment whose name is always the fixed string discovery, paired with the given
 * integrator.
 */
package io.renbeza.client.domain;

final public class DiscoveryEnvironment extends IntegratorEnvironment {

    public DiscoveryEnvironment(String integrator) {
        super("discovery", integrator);
    }

}
