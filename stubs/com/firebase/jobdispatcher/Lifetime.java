// Stand-in for firebase-jobdispatcher's Lifetime (the library is archived and needs Google Play
// services): how long a scheduled Job is kept.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** Dropped when the device reboots. */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Kept across reboots (a persisted JobScheduler job). */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
