// Stand-in for firebase-jobdispatcher's JobService (the library is archived and needs Google Play
// services): an Android JobService (declare it with android.permission.BIND_JOB_SERVICE) that
// rebuilds the Job from what JobScheduler hands it, runs the app's onStartJob/onStopJob with it
// (the app.jobs.JobParameters overloads), and schedules the next run of a recurring job once this
// run is over.
package com.firebase.jobdispatcher;

import android.app.job.JobParameters;
import android.net.Uri;
import android.os.Build;

import app.jobs.JobCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;
    public static final int RESULT_FAIL_NORETRY = 2;

    /** Jobs that are still working after onStartJob answered true, by tag. */
    private final Map<String, JobCallback> runningJobs = new HashMap<>();

    /**
     * @return true when work goes on in the background; call jobFinished when it is done
     */
    public abstract boolean onStartJob(app.jobs.JobParameters job);

    /**
     * @return true to have the job retried with its RetryStrategy
     */
    public abstract boolean onStopJob(app.jobs.JobParameters job);

    /**
     * Reports that the work of a job whose onStartJob answered true is over.
     */
    public final void jobFinished(app.jobs.JobParameters job, boolean needsReschedule) {
        JobCallback callback;
        synchronized (runningJobs) {
            callback = runningJobs.remove(job.getTag());
        }
        if (callback != null) {
            callback.jobFinished(needsReschedule ? RESULT_FAIL_RETRY : RESULT_SUCCESS);
        }
    }

    @Override
    public final boolean onStartJob(final JobParameters params) {
        final Job job = GooglePlayDriver.decode(params.getExtras(), triggerReason(params));
        if (job == null) {
            return false;
        }
        final int slot = GooglePlayDriver.slotOf(params.getExtras());
        JobCallback callback = new JobCallback() {
            @Override
            public void jobFinished(int result) {
                if (job.isRecurring() && result != RESULT_FAIL_RETRY) {
                    new GooglePlayDriver(JobService.this).scheduleNext(job, slot);
                }
                JobService.this.jobFinished(params, result == RESULT_FAIL_RETRY);
            }
        };
        synchronized (runningJobs) {
            runningJobs.put(job.getTag(), callback);
        }
        boolean moreWork = onStartJob(job);
        if (!moreWork) {
            synchronized (runningJobs) {
                runningJobs.remove(job.getTag());
            }
            if (job.isRecurring()) {
                new GooglePlayDriver(this).scheduleNext(job, slot);
            }
        }
        return moreWork;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Job job = GooglePlayDriver.decode(params.getExtras(), triggerReason(params));
        if (job == null) {
            return false;
        }
        synchronized (runningJobs) {
            runningJobs.remove(job.getTag());
        }
        boolean retry = onStopJob(job);
        boolean cancelled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && params.getStopReason() == JobParameters.STOP_REASON_CANCELLED_BY_APP;
        if (!retry && !cancelled && job.isRecurring()) {
            new GooglePlayDriver(this).scheduleNext(job, GooglePlayDriver.slotOf(params.getExtras()));
        }
        return retry;
    }

    private static TriggerReason triggerReason(JobParameters params) {
        List<Uri> uris = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && params.getTriggeredContentUris() != null) {
            uris = Arrays.asList(params.getTriggeredContentUris());
        }
        return new TriggerReason(uris);
    }
}
