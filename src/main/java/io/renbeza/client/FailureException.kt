package io.renbeza.client

/**
 * Carries a [Failure] as an exception, with the request it concerns if known.
 */
class FailureException(val request: Request?, val failure: Failure) : RuntimeException(failure.message, failure.error)
