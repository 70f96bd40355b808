package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so it can be read from annotated fields by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Required {
    int order();

    // messages can be overridden
    String message() default "This field is required.";

    int messageResId() default 0;

    /**
     * Whether surrounding spaces have to be trimmed. Defaults to true.
     */
    boolean trim() default true;
}
