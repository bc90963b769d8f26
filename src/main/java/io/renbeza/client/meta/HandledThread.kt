package io.renbeza.client.meta

/**
 * Marks a callback, or a function taking one, that the SDK invokes on the handler thread of the
 * client options (or of the action, when it is Handled).
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.TYPEALIAS
)
annotation class HandledThread
