// Stand-in for firebase-jobdispatcher's TriggerReason (the library is archived and needs Google
// Play services): why a Job was started, as JobScheduler reports it.
package com.firebase.jobdispatcher;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class TriggerReason {
    private final List<Uri> triggeredContentUris;

    TriggerReason(List<Uri> triggeredContentUris) {
        this.triggeredContentUris = triggeredContentUris == null
                ? Collections.<Uri>emptyList() : Collections.unmodifiableList(triggeredContentUris);
    }

    /** The content URIs whose change started the job; empty for a time-triggered job. */
    public List<Uri> getTriggeredContentUris() {
        return triggeredContentUris;
    }
}
