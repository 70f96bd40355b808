package lib.validation.form;

/**
 * The message of the rule (one of the app.validation annotations) that failed on a field.
 */
public class ValidationError<T> {
    private final String message;

    public ValidationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
