package app.jobs;

import com.firebase.jobdispatcher.Job;

/**
 * Driver interface. Implementations are responsible for scheduling and
 * canceling jobs.
 */
public interface JobDriver {
    /**
     * Schedule a job.
     *
     * @param job The job to schedule.
     * @return The result of scheduling the job.
     */
    int schedule(Job job);

    /**
     * Cancel a job.
     *
     * @param tag The tag of the job to cancel.
     * @return The result of canceling the job.
     */
    int cancel(String tag);

    /**
     * Cancel all job.
     *
     * @return The result of canceling the job.
     */
    int cancelAll();

    /**
     * Returns if scheduling a job is currently allowed
     *
     * @return true if a job can be scheduled, false otherwise
     */
    boolean isAvailable();

    /**
     * A job validator can be used to validate objects used to configure a JobDriver.
     */
    JobValidator getValidator();
}
