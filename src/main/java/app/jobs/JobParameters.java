package app.jobs;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.TriggerReason;

/**
 * Identifies scheduled jobs.
 */
@Deprecated
public interface JobParameters {
    /**
     * Returns an identifier used to identify the job.
     */
    String getTag();

    /**
     * Returns the name of the service which will run this job.
     */
    String getService();

    /**
     * Provides the trigger used to run this job.
     */
    JobTrigger getTrigger();

    /**
     * Indicates whether the job is recurring or not.
     */
    boolean isRecurring();

    /**
     * Indicates the bundle of extras which are associated with this job.
     */
    Bundle getExtras();

    /**
     * @return an integer indicating the lifetime of the job.
     */
    int getLifetime();

    /**
     * @return true if the currently scheduled version of the job should be replaced
     * with the newly scheduled one.
     */
    boolean shouldReplaceCurrent();

    /**
     * Returns the current retry strategy.
     */
    RetryStrategy getRetryStrategy();

    /**
     * Returns the preconditions of this job.
     */
    int[] getConstraints();

    /**
     * Returns the reason the job was started.
     */
    TriggerReason getTriggerReason();
}
