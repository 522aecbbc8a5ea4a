// Stand-in for firebase-jobdispatcher's RetryStrategy (the library is archived and needs Google
// Play services): how a failed Job is retried, in seconds; handed to JobScheduler's back-off.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL =
            new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR =
            new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoff;
    private final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    public int getPolicy() {
        return policy;
    }

    /** Seconds before the first retry. */
    public int getInitialBackoff() {
        return initialBackoff;
    }

    /** Seconds that the back-off does not grow beyond. */
    public int getMaximumBackoff() {
        return maximumBackoff;
    }
}
