package app.jobs;

/**
 * Callback that can be used to report when the job has finished running.
 */
public interface JobCallback {
    /**
     * @param result The result code of the finished job.
     */
    void jobFinished(int result);
}
