/*
 * Single-method callback that takes a ClientOptions value; RenbezaOnTargets implementations
 * receive one.
 */
package io.renbeza.client;

public interface RenbezaOnTargetsCallback {
    void invoke(ClientOptions clientOptions);
}
