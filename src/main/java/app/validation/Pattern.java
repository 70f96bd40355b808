/*
 * Field annotation visible at runtime holding a required order, a pattern given as text or as a
 * resource id, a message or message resource id, and a trim flag.
 */
package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Pattern {
    int order();

    String pattern() default ".";

    int patternResId() default 0;

    String message() default "";

    int messageResId() default 0;

    /**
     * Whether surrounding spaces have to be trimmed. Defaults to true.
     */
    boolean trim() default true;
}
