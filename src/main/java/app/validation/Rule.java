/*
 * Minimal field annotation visible at runtime: a required order plus an optional message string or
 * message resource id.
 */
package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Rule {
    int order();

    String message() default "";

    int messageResId() default 0;
}
