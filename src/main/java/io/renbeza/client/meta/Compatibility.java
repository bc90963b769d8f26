package io.renbeza.client.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Compatibility constraints.
 */
@Documented
@Repeatable(Compatibility.Container.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
@Inherited
public @interface Compatibility {

  // Holder that lets Compatibility be repeated on one element; Java fills it in when the
  // annotation appears more than once.
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
  @Inherited
  @interface Container {

    Compatibility[] value();

  }

  // No default, so every use must give a version.
  String version();

  // Optional; the defaults apply when only a version is given.
  RenbezaApp operator() default RenbezaApp.GreaterThan;

  Outcome outcome() default Outcome.SUPPORTED;

  String note() default "";

}
