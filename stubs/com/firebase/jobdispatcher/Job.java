// Stand-in for firebase-jobdispatcher's Job (the library is archived and needs Google Play
// services): an immutable description of work for a JobService, made by Job.Builder and
// scheduled by FirebaseJobDispatcher through Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import app.jobs.JobParameters;
import app.jobs.ValidatingJobValidator;

/**
 * Job.Builder starts from defaults (Trigger.NOW, Lifetime.UNTIL_NEXT_BOOT,
 * RetryStrategy.DEFAULT_EXPONENTIAL, no constraints), and build() has the validator check the
 * builder itself before copying it into a Job with no trigger reason. The copy clones the
 * constraints array and copies the extras Bundle into a new one, so later changes to the builder
 * or to the passed Bundle do not reach the built job. A null Bundle becomes an empty one, and both
 * getConstraints methods return clones that callers may change freely.
 */
public final class Job implements JobParameters {
    private final String tag;
    private final String service;
    private final JobTrigger trigger;
    private final boolean recurring;
    private final int lifetime;
    private final int[] constraints;
    private final boolean replaceCurrent;
    private final RetryStrategy retryStrategy;
    private final Bundle extras;
    private final TriggerReason triggerReason;

    Job(JobParameters params, TriggerReason triggerReason) {
        this.tag = params.getTag();
        this.service = params.getService();
        this.trigger = params.getTrigger();
        this.recurring = params.isRecurring();
        this.lifetime = params.getLifetime();
        this.constraints = params.getConstraints() == null ? new int[0] : params.getConstraints().clone();
        this.replaceCurrent = params.shouldReplaceCurrent();
        this.retryStrategy = params.getRetryStrategy();
        this.extras = params.getExtras() == null ? new Bundle() : new Bundle(params.getExtras());
        this.triggerReason = triggerReason;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    @Override
    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    @Override
    public int[] getConstraints() {
        return constraints.clone();
    }

    /** Null until the job is started by its JobService. */
    @Override
    public TriggerReason getTriggerReason() {
        return triggerReason;
    }

    public static final class Builder implements JobParameters {
        private final ValidatingJobValidator validator;
        private String tag;
        private String service;
        private JobTrigger trigger = Trigger.NOW;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private Bundle extras;

        Builder(ValidatingJobValidator validator) {
            this.validator = validator;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            this.service = serviceClass == null ? null : serviceClass.getName();
            return this;
        }

        /** A decoded job knows its service only by name. */
        Builder setServiceName(String service) {
            this.service = service;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** @param lifetime Lifetime.UNTIL_NEXT_BOOT or Lifetime.FOREVER */
        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** @param constraints Constraint values, all of which must hold for the job to run */
        public Builder setConstraints(int... constraints) {
            this.constraints = constraints == null ? new int[0] : constraints.clone();
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * @throws ValidatingJobValidator.JobValidationException when the job is not valid
         */
        public Job build() {
            validator.ensureValid(this);
            return new Job(this, null);
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public String getService() {
            return service;
        }

        @Override
        public JobTrigger getTrigger() {
            return trigger;
        }

        @Override
        public boolean isRecurring() {
            return recurring;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }

        @Override
        public int getLifetime() {
            return lifetime;
        }

        @Override
        public boolean shouldReplaceCurrent() {
            return replaceCurrent;
        }

        @Override
        public RetryStrategy getRetryStrategy() {
            return retryStrategy;
        }

        @Override
        public int[] getConstraints() {
            return constraints.clone();
        }

        @Override
        public TriggerReason getTriggerReason() {
            return null;
        }
    }
}
