/*
 * Field annotation visible at runtime for a numeric bound check; NumberType lists four numeric
 * kinds, type and order must be given, and message, message resource id and the gt, eq and lt
 * limits have defaults.
 */
package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Range {
    NumberType type();

    int order();

    String message() default "";

    int messageResId() default 0;

    double gt() default Double.MAX_VALUE;

    double eq() default Double.MAX_VALUE;

    double lt() default Double.MIN_VALUE;

    public enum NumberType {
        INTEGER, LONG, FLOAT, DOUBLE
    }
}
