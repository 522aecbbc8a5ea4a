package app.jobs;

import android.text.TextUtils;

import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;

import java.util.List;

/**
 * Wraps a JobValidator with assert style convenience methods.
 */
public class ValidatingJobValidator implements JobValidator {

    /**
     * All validate calls forward here; the constructor does not check it for null.
     */
    private final JobValidator validator;

    public ValidatingJobValidator(JobValidator validator) {
        this.validator = validator;
    }

    /**
     * Only null means no problems, so a non-null list throws even when it is empty.
     */
    private static void throwIfErrors(List<String> errors) {
        if (errors != null) {
            // The message always names JobParameters, whichever object was checked.
            throw new JobValidationException("JobParameters is invalid", errors);
        }
    }

    /**
     * Throws a JobValidationException if the given trigger is not valid.
     */
    public final void ensureValid(JobTrigger trigger) {
        // The ensureValid and isValid methods are final, so a subclass changes their outcome only
        // by overriding validate.
        throwIfErrors(validate(trigger));
    }

    /**
     * Throws a JobValidationException if the given RetryStrategy is not valid.
     */
    public final void ensureValid(RetryStrategy retryStrategy) {
        throwIfErrors(validate(retryStrategy));
    }

    /**
     * Throws a JobValidationException if the given jobParameters is not valid.
     */
    public final void ensureValid(JobParameters jobParameters) {
        throwIfErrors(validate(jobParameters));
    }

    /**
     * @return true if the parameters for this trigger are valid.
     */
    public final boolean isValid(JobTrigger trigger) {
        // The same null rule applies here: an empty list makes isValid return false.
        return validate(trigger) == null;
    }

    /**
     * @return true if the parameters for this RetryStrategy are valid.
     */
    public final boolean isValid(RetryStrategy retryStrategy) {
        return validate(retryStrategy) == null;
    }

    /**
     * @return true if the parameters for this jobParameters are valid.
     */
    public final boolean isValid(JobParameters jobParameters) {
        return validate(jobParameters) == null;
    }

    /**
     * Returns a list of validation errors for the given trigger.
     *
     * @return A list of errors, or null if there are none.
     */
    @Override
    public List<String> validate(JobTrigger trigger) {
        return validator.validate(trigger);
    }

    /**
     * Returns a list of validation errors for the given RetryStrategy.
     *
     * @return A list of errors, or null if there are none.
     */
    @Override
    public List<String> validate(RetryStrategy retryStrategy) {
        return validator.validate(retryStrategy);
    }

    /**
     * Returns a list of validation errors for the given jobParameters.
     *
     * @return A list of errors, or null if there are none.
     */
    @Override
    public List<String> validate(JobParameters jobParameters) {
        return validator.validate(jobParameters);
    }

    public static final class JobValidationException extends RuntimeException {
        private final List<String> errors;

        public JobValidationException(String message, List<String> errors) {
            // For errors ["a", "b"] the message is "JobParameters is invalid: a\n  - b"; the first
            // error gets no "- " prefix.
            super(message + ": " + TextUtils.join("\n  - ", errors));
            this.errors = errors;
        }

        public List<String> getErrors() {
            return errors;
        }
    }
}
