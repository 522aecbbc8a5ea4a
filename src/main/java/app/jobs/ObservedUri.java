package app.jobs;

import android.net.Uri;

/**
 * This class holds onto a {@link Uri} and flags that describe how a {@link Uri} was observed.
 */
public final class ObservedUri {
    private final Uri uri;
    private final int flags;

    /**
     * Creates a new instance with the provided {@link Uri} and flags.
     *
     * @param uri The {@link Uri} that is monitored for changes that can cause the job to run.
     * @param flags The flags that describe how the {@link Uri} is monitored.
     */
    public ObservedUri(Uri uri, int flags) {
        // Rejecting null here lets equals and hashCode call uri methods without checks.
        if (uri == null) {
            throw new IllegalArgumentException("URI must not be null.");
        }
        this.uri = uri;
        this.flags = flags;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ObservedUri)) {
            return false;
        }

        ObservedUri observedUri = (ObservedUri) obj;
        // The same Uri with different flags counts as a distinct instance.
        return this.flags == observedUri.flags && uri.equals(observedUri.uri);
    }

    /**
     * @return The flags that describe how the {@link Uri} is monitored.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @return The {@link Uri} that is monitored for changes that can cause the job to run.
     */
    public Uri getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        // Both fields take part, matching equals, so equal instances always hash alike.
        return uri.hashCode() ^ flags;
    }
}
