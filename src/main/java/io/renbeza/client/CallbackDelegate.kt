package io.renbeza.client

/**
 * Base of the objects that receive an action's callbacks on its behalf; the dispatcher names it
 * when it reports errors raised in them.
 */
abstract class CallbackDelegate
