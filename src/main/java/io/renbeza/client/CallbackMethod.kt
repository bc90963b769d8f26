package io.renbeza.client

/**
 * Marks the interfaces whose methods the SDK calls back on the handled thread.
 */
interface CallbackMethod
