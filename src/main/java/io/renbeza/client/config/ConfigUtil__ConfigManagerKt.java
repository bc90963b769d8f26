/*
 * Holds empty static methods that run no code; each exists only to carry the HandledThread
 * annotation under the name of a callback or consumer type for runtime, key, store, capabilities,
 * login, launch and store-list results. The private constructor keeps the holder from being
 * instantiated.
 */
package io.renbeza.client.config;

import io.renbeza.client.meta.HandledThread;

final class ConfigUtil__ConfigManagerKt {

    private ConfigUtil__ConfigManagerKt() {
    }

    // Types

    @HandledThread
    public static void RuntimeCallback$annotations() {
    }

    /**
     * Like the method above, this and the following methods have empty bodies, so deleting one
     * drops only the annotation it carries.
     */
    @HandledThread
    public static void RenbezaKeyCallback$annotations() {
    }

    @HandledThread
    public static void StoreCallback$annotations() {
    }

    @HandledThread
    public static void CapabilitiesCallback$annotations() {
    }

    @HandledThread
    public static void LoginCallback$annotations() {
    }

    @HandledThread
    public static void LaunchCallback$annotations() {
    }

    @HandledThread
    public static void ListStoreCallback$annotations() {
    }

    @HandledThread
    public static void ListStoreConsumer$annotations() {
    }

    @HandledThread
    public static void RuntimeConsumer$annotations() {
    }

    @HandledThread
    public static void RenbezaKeyConsumer$annotations() {
    }

    @HandledThread
    public static void StoreConsumer$annotations() {
    }

    @HandledThread
    public static void CapabilitiesConsumer$annotations() {
    }

    @HandledThread
    public static void LoginConsumer$annotations() {
    }

    @HandledThread
    public static void LaunchConsumer$annotations() {
    }

}
