/*
 * Empty annotation carriers for integrator-related type names, plus component accessors that
 * destructure an Integrator into id, merchant, secret, environment and target.
 */
package io.renbeza.client.domain;

import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

final class DomainUtil__IntegratorKt {

    private DomainUtil__IntegratorKt() {
    }

    // Types

    public static void AppData$annotations() {
    }

    public static void IntegratorCredentials$annotations() {
    }

    /**
     * Marks the PosData name as unsupported on Renbeza app versions below 1.9.0; the method body
     * itself does nothing.
     */
    @Compatibility(note = "Extras.EXTRA_POS_DATA", operator = RenbezaApp.LessThan, outcome = Outcome.UNSUPPORTED, version = "1.9.0")
    public static void PosData$annotations() {
    }

    // Extension

    public static final String component1(Integrator $this) {
        return $this.getId();
    }

    public static final String component2(Integrator $this) {
        return $this.getMerchant();
    }

    /**
     * Returns the secret as the int array that getSecret hands back, unchanged.
     */
    public static final int[] component3(Integrator $this) {
        return $this.getSecret();
    }

    public static final IntegratorEnvironment component4(Integrator $this) {
        return $this.getEnvironment();
    }

    public static final RenbezaTarget component5(Integrator $this) {
        return $this.getTarget();
    }

}
