// Stand-in for firebase-jobdispatcher's Trigger (the library is archived and needs Google Play
// services): the factory of JobTriggers.
package com.firebase.jobdispatcher;

public final class Trigger {
    /** Run as soon as possible. */
    public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

    private Trigger() {
    }

    /**
     * @param windowStart earliest run, in seconds from now
     * @param windowEnd latest run, in seconds from now
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        } else if (windowEnd < windowStart) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
