/*
 * Marker annotation for types and methods. With SOURCE retention it is absent from class files, so
 * reflection cannot see it.
 */
package io.renbeza.client.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface KotlinSample {
}
