/*
 * Builds payment-client options each time call() runs. The prod flag fixed at construction selects
 * the production or test integrator id and secret. These are wrapped with the activity, a fixed
 * merchant name, a Java environment and RenbezaTarget.ANY into a new ClientOptions. Nothing is
 * cached, so every call returns a separate instance as a plain Object.
 */
package app.payment;

import io.renbeza.client.ClientOptions;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;

import java.util.concurrent.Callable;

import sk.meldelor.remoteterminal.ActivityRenbeza;

public final class ClientOptionsFactory implements Callable {

    public ClientOptionsFactory(boolean prod, ActivityRenbeza activityRenbeza) {
        this.prod = prod;
        this.activityRenbeza = activityRenbeza;
    }

    @Override
    public Object call() {
        char[] secret;
        String name;
        if (prod) {
            name = "PROD_INTEGRATOR_ID";
            secret = "PROD_INTEGRATOR_SECRET".toCharArray();
        } else {
            name = "TEST_INTEGRATOR_ID";
            secret = "TEST_INTEGRATOR_SECRET".toCharArray();
        }

        ClientOptions options =
            new ClientOptions(
                activityRenbeza,
                new Integrator(name, "Example-Merchant", secret, new IntegratorEnvironment.JavaEnvironment(), RenbezaTarget.ANY)
            )
        ;

        return options;
    }

    public final boolean prod;
    public final ActivityRenbeza activityRenbeza;
}
