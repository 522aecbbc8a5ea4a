// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is archived and needs
// Google Play services): builds, schedules and cancels Jobs through a JobDriver, here the
// JobScheduler-backed GooglePlayDriver stand-in.
package com.firebase.jobdispatcher;

import app.jobs.JobDriver;
import app.jobs.JobValidator;
import app.jobs.ValidatingJobValidator;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;
    public static final int SCHEDULE_RESULT_UNSUPPORTED_TRIGGER = 3;
    public static final int SCHEDULE_RESULT_BAD_SERVICE = 4;

    public static final int CANCEL_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_UNKNOWN_ERROR = 1;
    public static final int CANCEL_RESULT_NO_DRIVER_AVAILABLE = 2;

    private final JobDriver driver;
    private final ValidatingJobValidator validator;

    public FirebaseJobDispatcher(JobDriver driver) {
        this.driver = driver;
        JobValidator validator = driver.getValidator();
        this.validator = validator instanceof ValidatingJobValidator
                ? (ValidatingJobValidator) validator : new ValidatingJobValidator(validator);
    }

    /** @return one of the SCHEDULE_RESULT_ values */
    public int schedule(Job job) {
        if (!driver.isAvailable()) {
            return SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        return driver.schedule(job);
    }

    /**
     * @throws ScheduleFailedException when the job could not be scheduled
     */
    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException(result);
        }
    }

    /** @return one of the CANCEL_RESULT_ values */
    public int cancel(String tag) {
        if (!driver.isAvailable()) {
            return CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        return driver.cancel(tag);
    }

    /** @return one of the CANCEL_RESULT_ values */
    public int cancelAll() {
        if (!driver.isAvailable()) {
            return CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        return driver.cancelAll();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder(validator);
    }

    public ValidatingJobValidator getValidator() {
        return validator;
    }

    public static final class ScheduleFailedException extends RuntimeException {
        private final int result;

        public ScheduleFailedException(int result) {
            super("Failed to schedule job: " + result);
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }
}
