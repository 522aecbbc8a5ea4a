// Stand-in for firebase-jobdispatcher's DefaultJobValidator (the library is archived and needs
// Google Play services): checks a job against what Android's JobScheduler can take (a declared
// service guarded by BIND_JOB_SERVICE, extras a PersistableBundle can hold, sane windows and
// back-off). Each validate answers null when there is nothing wrong.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import app.jobs.JobParameters;
import app.jobs.JobValidator;

import java.util.ArrayList;
import java.util.List;

public class DefaultJobValidator implements JobValidator {
    static final int MAX_TAG_LENGTH = 100;

    private final Context context;

    public DefaultJobValidator(Context context) {
        this.context = context;
    }

    @Override
    public List<String> validate(JobParameters job) {
        List<String> errors = new ArrayList<>();
        String tag = job.getTag();
        if (tag == null || tag.isEmpty()) {
            errors.add("Tag can't be empty");
        } else if (tag.length() > MAX_TAG_LENGTH) {
            errors.add("Tag must be shorter than " + MAX_TAG_LENGTH + " characters");
        }
        validateService(job.getService(), errors);
        if (job.isRecurring() && job.getTrigger() instanceof JobTrigger.ImmediateTrigger) {
            errors.add("Immediate triggers can't be used with recurring jobs");
        }
        if (job.getLifetime() != Lifetime.UNTIL_NEXT_BOOT && job.getLifetime() != Lifetime.FOREVER) {
            errors.add("Unknown lifetime: " + job.getLifetime());
        }
        int[] constraints = job.getConstraints();
        if (constraints != null) {
            for (int constraint : constraints) {
                if (constraint != Constraint.ON_UNMETERED_NETWORK && constraint != Constraint.ON_ANY_NETWORK
                        && constraint != Constraint.DEVICE_CHARGING && constraint != Constraint.DEVICE_IDLE) {
                    errors.add("Unknown constraint: " + constraint);
                }
            }
        }
        validateExtras(job.getExtras(), errors);
        addAll(errors, validate(job.getTrigger()));
        addAll(errors, validate(job.getRetryStrategy()));
        return errors.isEmpty() ? null : errors;
    }

    @Override
    public List<String> validate(RetryStrategy retryStrategy) {
        List<String> errors = new ArrayList<>();
        if (retryStrategy == null) {
            errors.add("Retry strategy can't be null");
            return errors;
        }
        if (retryStrategy.getPolicy() != RetryStrategy.RETRY_POLICY_EXPONENTIAL
                && retryStrategy.getPolicy() != RetryStrategy.RETRY_POLICY_LINEAR) {
            errors.add("Unknown retry policy provided");
        }
        if (retryStrategy.getInitialBackoff() <= 0) {
            errors.add("Initial backoff must be greater than 0 seconds");
        }
        if (retryStrategy.getMaximumBackoff() < retryStrategy.getInitialBackoff()) {
            errors.add("Maximum backoff must be greater than or equal to the initial backoff");
        }
        return errors.isEmpty() ? null : errors;
    }

    @Override
    public List<String> validate(JobTrigger trigger) {
        List<String> errors = new ArrayList<>();
        if (trigger == null) {
            errors.add("Trigger can't be null");
        } else if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) trigger;
            if (window.getWindowStart() < 0) {
                errors.add("Window start can't be less than 0");
            }
            if (window.getWindowEnd() < window.getWindowStart()) {
                errors.add("Window end can't be less than window start");
            }
        } else if (!(trigger instanceof JobTrigger.ImmediateTrigger)) {
            errors.add("Unknown trigger provided");
        }
        return errors.isEmpty() ? null : errors;
    }

    private void validateService(String service, List<String> errors) {
        if (service == null || service.isEmpty()) {
            errors.add("Service can't be empty");
            return;
        }
        if (context == null) {
            return;
        }
        try {
            ServiceInfo info = context.getPackageManager()
                    .getServiceInfo(new ComponentName(context, service), 0);
            if (!"android.permission.BIND_JOB_SERVICE".equals(info.permission)) {
                errors.add("Service " + service
                        + " must be declared with android:permission=\"android.permission.BIND_JOB_SERVICE\"");
            }
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("Couldn't find a registered service with the name " + service
                    + ". Is it declared in the manifest?");
        }
    }

    /**
     * Only value types are checked here; the library also rejects extras whose parcelled size is
     * over its 10 KB limit.
     */
    private static void validateExtras(Bundle extras, List<String> errors) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null && !GooglePlayDriver.isPersistable(value)) {
                errors.add("Received value of type '" + value.getClass().getName() + "' for key '" + key
                        + "', but only String, int, long, double, boolean and their arrays are allowed");
            }
        }
    }

    private static void addAll(List<String> errors, List<String> more) {
        if (more != null) {
            errors.addAll(more);
        }
    }
}
