package app.jobs;

import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;

import java.util.List;

/**
 * Utility class for validating the integrity of many objects used to construct a schedulable job.
 */
public interface JobValidator {

    /**
     * Checks the given jobParameters for any problems.
     *
     * @return A list of problems with the jobParameters, or null if the jobParameters has no problems.
     */
    List<String> validate(JobParameters jobParameters);

    /**
     * Checks the given RetryStrategy for any problems.
     *
     * @return A list of problems with the RetryStrategy, or null if it has no problems.
     */
    List<String> validate(RetryStrategy retryStrategy);

    /**
     * Checks the given Trigger for any problems.
     *
     * @return A list of problems with the Trigger, or null if it has no problems.
     */
    List<String> validate(JobTrigger trigger);
}
