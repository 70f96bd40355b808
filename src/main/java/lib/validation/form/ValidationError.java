package lib.validation.form;

/**
 * The rule that failed on a field (one of the app.validation annotations) and its message.
 */
public class ValidationError<T> {
    private final T rule;
    private final String message;

    public ValidationError(T rule, String message) {
        this.rule = rule;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
