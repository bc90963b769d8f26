package io.renbeza.client.meta

/**
 * Compatibility constraints.
 */
@MustBeDocumented
@JvmRepeatable(Compatibility.Container::class)
@Retention(AnnotationRetention.RUNTIME)
@Target(
  AnnotationTarget.CLASS,
  AnnotationTarget.FUNCTION,
  AnnotationTarget.VALUE_PARAMETER,
  AnnotationTarget.PROPERTY,
  AnnotationTarget.FIELD,
  AnnotationTarget.TYPEALIAS
)
@java.lang.annotation.Inherited
annotation class Compatibility(

  // Optional; the defaults apply when only a version is given.
  val operator: RenbezaApp = RenbezaApp.GreaterThan,

  // No default, so every use must give a version.
  val version: String,

  val outcome: Outcome = Outcome.SUPPORTED,

  val note: String = ""

) {

  // Holder that lets Compatibility be repeated on one element; Java fills it in when the
  // annotation appears more than once.
  @MustBeDocumented
  @Retention(AnnotationRetention.RUNTIME)
  @Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
    AnnotationTarget.TYPEALIAS
  )
  @java.lang.annotation.Inherited
  annotation class Container(

    val value: Array<Compatibility>

  )

}
