package io.renbeza.client.meta;

import io.renbeza.client.Privileges;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Privileges required by the annotated element.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface Require {

  // No default, so every use must list privileges explicitly; the language also accepts an empty
  // array.
  Privileges[] privileges();

}
