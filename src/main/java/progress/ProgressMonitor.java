/*
 * Ends a zip4j job by resetting the monitor and recording success, or error together with its
 * exception, without throwing anything.
 */
package progress;

/**
 * zip4j's progress monitor, whose end of a job names no checked exception: the zip and task
 * threads that end it catch CodedException only.
 */
public class ProgressMonitor extends net.lingala.zip4j.progress.ProgressMonitor {
    @Override
    public void endProgressMonitorSuccess() {
        reset();
        setResult(RESULT_SUCCESS);
    }

    @Override
    public void endProgressMonitorError(Throwable e) {
        reset();
        setResult(RESULT_ERROR);
        setException(e);
    }
}
