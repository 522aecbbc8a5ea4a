// Stand-in for firebase-jobdispatcher's Constraint (the library is archived and needs Google Play
// services): the preconditions a Job can ask for, as the ints Job.Builder.setConstraints takes.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 1 << 1;
    public static final int DEVICE_CHARGING = 1 << 2;
    public static final int DEVICE_IDLE = 1 << 3;

    private Constraint() {
    }
}
