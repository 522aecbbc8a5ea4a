// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is archived, and the real
// driver hands jobs to Google Play services): this one schedules through Android's own
// JobScheduler. A job's whole description travels in the JobInfo's extras, so the JobService can
// rebuild it. JobScheduler has no short recurring jobs (a period is at least 15 minutes), so a
// recurring job is a one-shot job that its JobService schedules again after each run, alternating
// between two job ids per tag so that the new run never stops the one that is finishing.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.jobs.JobDriver;
import app.jobs.JobValidator;
import app.jobs.ValidatingJobValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GooglePlayDriver implements JobDriver {
    private static final String PREFIX = "com.firebase.jobdispatcher.";
    private static final String KEY_TAG = PREFIX + "tag";
    private static final String KEY_SERVICE = PREFIX + "service";
    private static final String KEY_RECURRING = PREFIX + "recurring";
    private static final String KEY_LIFETIME = PREFIX + "lifetime";
    private static final String KEY_REPLACE = PREFIX + "replace_current";
    private static final String KEY_CONSTRAINTS = PREFIX + "constraints";
    private static final String KEY_TRIGGER = PREFIX + "trigger";
    private static final String KEY_WINDOW_START = PREFIX + "window_start";
    private static final String KEY_WINDOW_END = PREFIX + "window_end";
    private static final String KEY_RETRY_POLICY = PREFIX + "retry_policy";
    private static final String KEY_RETRY_INITIAL = PREFIX + "retry_initial_backoff";
    private static final String KEY_RETRY_MAXIMUM = PREFIX + "retry_maximum_backoff";
    private static final String KEY_EXTRAS = PREFIX + "extras";
    private static final String KEY_SLOT = PREFIX + "slot";

    private static final int TRIGGER_NOW = 0;
    private static final int TRIGGER_WINDOW = 1;

    /** Tags cancelled in this process, so that a finishing run does not schedule the next one. */
    private static final Set<String> cancelledTags = Collections.synchronizedSet(new HashSet<String>());
    /** Tags scheduled in this process. */
    private static final Set<String> knownTags = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private final ValidatingJobValidator validator;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.validator = new ValidatingJobValidator(new DefaultJobValidator(this.context));
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        String tag = job.getTag();
        int first = jobId(tag, 0);
        int second = jobId(tag, 1);
        if (!job.shouldReplaceCurrent() && (isPending(scheduler, first) || isPending(scheduler, second))) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }
        cancelledTags.remove(tag);
        knownTags.add(tag);
        scheduler.cancel(second);
        return scheduleInSlot(scheduler, job, 0);
    }

    @Override
    public int cancel(String tag) {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) {
            return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        cancelledTags.add(tag);
        scheduler.cancel(jobId(tag, 0));
        scheduler.cancel(jobId(tag, 1));
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    /** Cancels every job scheduled through this driver; jobs the app scheduled otherwise stay. */
    @Override
    public int cancelAll() {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) {
            return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        synchronized (knownTags) {
            cancelledTags.addAll(knownTags);
        }
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            String tag = info.getExtras() == null ? null : info.getExtras().getString(KEY_TAG);
            if (tag != null) {
                cancelledTags.add(tag);
                scheduler.cancel(info.getId());
            }
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    @Override
    public boolean isAvailable() {
        return scheduler() != null;
    }

    @Override
    public JobValidator getValidator() {
        return validator;
    }

    /**
     * Schedules the next run of a recurring job that has just run in the given slot, unless the
     * tag was cancelled meanwhile.
     */
    void scheduleNext(Job job, int finishedSlot) {
        JobScheduler scheduler = scheduler();
        if (scheduler == null || cancelledTags.contains(job.getTag())) {
            return;
        }
        scheduleInSlot(scheduler, job, 1 - finishedSlot);
    }

    private int scheduleInSlot(JobScheduler scheduler, Job job, int slot) {
        try {
            JobInfo info = toJobInfo(job, slot);
            return scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS
                    ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                    : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        } catch (IllegalArgumentException e) {
            // JobScheduler refuses a service that is not declared or not guarded by BIND_JOB_SERVICE.
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        } catch (RuntimeException e) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
    }

    private JobInfo toJobInfo(Job job, int slot) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId(job.getTag(), slot),
                new ComponentName(context, job.getService()));
        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) trigger;
            builder.setMinimumLatency(window.getWindowStart() * 1000L);
            builder.setOverrideDeadline(window.getWindowEnd() * 1000L);
        } else {
            builder.setOverrideDeadline(0);
        }
        boolean idle = false;
        for (int constraint : job.getConstraints()) {
            switch (constraint) {
                case Constraint.ON_UNMETERED_NETWORK:
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                    break;
                case Constraint.ON_ANY_NETWORK:
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    break;
                case Constraint.DEVICE_CHARGING:
                    builder.setRequiresCharging(true);
                    break;
                case Constraint.DEVICE_IDLE:
                    builder.setRequiresDeviceIdle(true);
                    idle = true;
                    break;
                default:
                    break;
            }
        }
        RetryStrategy retry = job.getRetryStrategy();
        // An idle job loses its RetryStrategy in this stub, because JobInfo.Builder.build throws
        // IllegalArgumentException when back-off criteria are set on a job that requires device
        // idle; the library applies a job's RetryStrategy whatever its constraints.
        if (!idle && retry != null) {
            // JobScheduler takes no maximum; it caps the back-off at five hours itself.
            builder.setBackoffCriteria(retry.getInitialBackoff() * 1000L,
                    retry.getPolicy() == RetryStrategy.RETRY_POLICY_LINEAR
                            ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        }
        builder.setPersisted(job.getLifetime() == Lifetime.FOREVER);
        builder.setExtras(encode(job, slot));
        return builder.build();
    }

    private static PersistableBundle encode(Job job, int slot) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(KEY_TAG, job.getTag());
        bundle.putString(KEY_SERVICE, job.getService());
        bundle.putInt(KEY_RECURRING, job.isRecurring() ? 1 : 0);
        bundle.putInt(KEY_LIFETIME, job.getLifetime());
        bundle.putInt(KEY_REPLACE, job.shouldReplaceCurrent() ? 1 : 0);
        bundle.putIntArray(KEY_CONSTRAINTS, job.getConstraints());
        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            bundle.putInt(KEY_TRIGGER, TRIGGER_WINDOW);
            bundle.putInt(KEY_WINDOW_START, ((JobTrigger.ExecutionWindowTrigger) trigger).getWindowStart());
            bundle.putInt(KEY_WINDOW_END, ((JobTrigger.ExecutionWindowTrigger) trigger).getWindowEnd());
        } else {
            bundle.putInt(KEY_TRIGGER, TRIGGER_NOW);
        }
        RetryStrategy retry = job.getRetryStrategy();
        if (retry != null) {
            bundle.putInt(KEY_RETRY_POLICY, retry.getPolicy());
            bundle.putInt(KEY_RETRY_INITIAL, retry.getInitialBackoff());
            bundle.putInt(KEY_RETRY_MAXIMUM, retry.getMaximumBackoff());
        }
        bundle.putPersistableBundle(KEY_EXTRAS, toPersistable(job.getExtras()));
        bundle.putInt(KEY_SLOT, slot);
        return bundle;
    }

    /** The job that JobScheduler started, or null when the extras are not one of this driver's. */
    static Job decode(PersistableBundle bundle, TriggerReason reason) {
        if (bundle == null || bundle.getString(KEY_TAG) == null) {
            return null;
        }
        Job.Builder builder = new Job.Builder(null);
        builder.setTag(bundle.getString(KEY_TAG));
        builder.setRecurring(bundle.getInt(KEY_RECURRING) == 1);
        builder.setLifetime(bundle.getInt(KEY_LIFETIME, Lifetime.UNTIL_NEXT_BOOT));
        builder.setReplaceCurrent(bundle.getInt(KEY_REPLACE) == 1);
        int[] constraints = bundle.getIntArray(KEY_CONSTRAINTS);
        builder.setConstraints(constraints == null ? new int[0] : constraints);
        if (bundle.getInt(KEY_TRIGGER) == TRIGGER_WINDOW) {
            builder.setTrigger(new JobTrigger.ExecutionWindowTrigger(
                    bundle.getInt(KEY_WINDOW_START), bundle.getInt(KEY_WINDOW_END)));
        } else {
            builder.setTrigger(Trigger.NOW);
        }
        if (bundle.containsKey(KEY_RETRY_POLICY)) {
            builder.setRetryStrategy(new RetryStrategy(bundle.getInt(KEY_RETRY_POLICY),
                    bundle.getInt(KEY_RETRY_INITIAL), bundle.getInt(KEY_RETRY_MAXIMUM)));
        }
        builder.setExtras(toBundle(bundle.getPersistableBundle(KEY_EXTRAS)));
        builder.setServiceName(bundle.getString(KEY_SERVICE));
        return new Job(builder, reason);
    }

    static int slotOf(PersistableBundle bundle) {
        return bundle == null ? 0 : bundle.getInt(KEY_SLOT);
    }

    static boolean isPersistable(Object value) {
        return value instanceof String || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof Boolean || value instanceof String[]
                || value instanceof int[] || value instanceof long[] || value instanceof double[]
                || value instanceof boolean[];
    }

    /**
     * This stub keeps only the listed value types. Other extras, and booleans before API 22 (where
     * PersistableBundle gained putBoolean), are dropped without error, so the started job can see
     * fewer extras than were scheduled. The library instead hands the extras Bundle itself to
     * Google Play services.
     */
    private static PersistableBundle toPersistable(Bundle extras) {
        PersistableBundle out = new PersistableBundle();
        if (extras == null) {
            return out;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                out.putString(key, (String) value);
            } else if (value instanceof Integer) {
                out.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                out.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                out.putDouble(key, (Double) value);
            } else if (value instanceof Boolean && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                out.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                out.putStringArray(key, (String[]) value);
            } else if (value instanceof int[]) {
                out.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                out.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                out.putDoubleArray(key, (double[]) value);
            } else if (value instanceof boolean[] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                out.putBooleanArray(key, (boolean[]) value);
            }
        }
        return out;
    }

    private static Bundle toBundle(PersistableBundle extras) {
        Bundle out = new Bundle();
        if (extras != null) {
            out.putAll(extras);
        }
        return out;
    }

    private static boolean isPending(JobScheduler scheduler, int jobId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return scheduler.getPendingJob(jobId) != null;
        }
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        for (JobInfo info : pending) {
            if (info.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    private static int jobId(String tag, int slot) {
        return (PREFIX + tag + "#" + slot).hashCode();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
