package io.renbeza.client.meta

import io.renbeza.client.Privileges

/**
 * Privileges required by the annotated element.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(
  AnnotationTarget.CLASS,
  AnnotationTarget.FUNCTION,
  AnnotationTarget.VALUE_PARAMETER,
  AnnotationTarget.PROPERTY
)
annotation class Require(

  // No default, so every use must list privileges explicitly; the language also accepts an empty
  // array.
  vararg val privileges: Privileges

)
