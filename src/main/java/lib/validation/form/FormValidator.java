/*
 * Gathers one rule for each Required, Pattern or Check annotation on the fields that the
 * activity's own class declares, sorts the rules by their order value, then reads each field as a
 * TextView and tests its text. The first rule that fails ends the pass with onValidationFailed for
 * that view, and if none fails onValidationPassed is called. setValidationListener must come
 * before validate(), since both outcomes call the listener. A non-zero resource id takes
 * precedence over the literal message or regex in the annotation.
 */
package lib.validation.form;

import android.app.Activity;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.validation.Check;
import app.validation.Pattern;
import app.validation.Required;

/**
 * Checks the activity's text fields annotated with Required, Pattern and Check (an e-mail address)
 * in the order the annotations give, and tells the listener about the first failure, or that all
 * passed, before validate() returns.
 */
public class FormValidator {

    public interface ValidationListener {
        void onValidationPassed();

        void onValidationFailed(View failedView, ValidationError<?> error);
    }

    /**
     * One annotation tied to its field. A field carrying two of these annotations yields two
     * rules, and each runs at its own order.
     */
    private static class Rule {
        final int order;
        final Field field;
        final Annotation annotation;

        Rule(int order, Field field, Annotation annotation) {
            this.order = order;
            this.field = field;
            this.annotation = annotation;
        }
    }

    private final Activity activity;
    private ValidationListener listener;

    public FormValidator(Activity activity) {
        this.activity = activity;
    }

    public void setValidationListener(ValidationListener listener) {
        this.listener = listener;
    }

    public void validate() {
        List<Rule> rules = new ArrayList<Rule>();
        // getDeclaredFields skips inherited fields, so views declared in an activity superclass
        // get no rules.
        for (Field field : activity.getClass().getDeclaredFields()) {
            for (Annotation annotation : field.getAnnotations()) {
                if (annotation instanceof Required)
                    rules.add(new Rule(((Required) annotation).order(), field, annotation));
                else if (annotation instanceof Pattern)
                    rules.add(new Rule(((Pattern) annotation).order(), field, annotation));
                else if (annotation instanceof Check)
                    rules.add(new Rule(((Check) annotation).order(), field, annotation));
            }
        }
        // Collections.sort is stable, so rules with equal order keep the order in which reflection
        // listed them, which Java leaves unspecified.
        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                // For orders 3 and 1 this returns 2, so the rule with order 1 runs first.
                return a.order - b.order;
            }
        });
        for (Rule rule : rules) {
            TextView view;
            try {
                // Lets private view fields be read. The field must hold a TextView, such as an
                // EditText, or the cast throws ClassCastException.
                rule.field.setAccessible(true);
                view = (TextView) rule.field.get(activity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            String message = check(rule.annotation, view.getText().toString());
            if (message != null) {
                // Only the first failing rule is reported, so a form with several bad fields shows
                // one error per call.
                listener.onValidationFailed(view, new ValidationError<Annotation>(message));
                return;
            }
        }
        listener.onValidationPassed();
    }

    /**
     * Returns null when the text passes the rule, else the rule's message.
     */
    private String check(Annotation annotation, String text) {
        if (annotation instanceof Required) {
            Required required = (Required) annotation;
            String value = required.trim() ? text.trim() : text;
            // With trim on, "  " becomes "" and fails. Without trim the same text passes.
            return value.isEmpty() ? message(required.message(), required.messageResId()) : null;
        }
        if (annotation instanceof Pattern) {
            Pattern pattern = (Pattern) annotation;
            String value = pattern.trim() ? text.trim() : text;
            // String.matches needs the whole value to match, so a digits-only regex rejects
            // "312-555".
            String regex = pattern.patternResId() != 0 ? activity.getString(pattern.patternResId()) : pattern.pattern();
            return value.matches(regex) ? null : message(pattern.message(), pattern.messageResId());
        }
        // Any annotation that is neither Required nor Pattern is taken as Check, because validate
        // only builds rules from these three types.
        Check check = (Check) annotation;
        // The e-mail text is always trimmed, whatever the other annotations set.
        return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches() ? null : message(check.message(), check.messageResId());
    }

    private String message(String message, int messageResId) {
        // A resource id of 0 means no resource, so the literal message is used.
        return messageResId != 0 ? activity.getString(messageResId) : message;
    }
}
