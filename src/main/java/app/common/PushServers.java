/*
 * Base class for the request objects that holds the three server fields they share, and through
 * which they become Serializable. Gson in PushTask writes these fields under their names, so
 * renaming one changes the key that is sent.
 */
package app.common;

import java.io.Serializable;

/**
 * The servers a push request names: the receiver server, and the UPNS broker with its restart
 * interval. Registrations, messages and confirms carry them alike.
 */
public class PushServers implements Serializable {
    /**
     * Each class in the chain carries its own id; this one covers only the fields declared here.
     */
    private static final long serialVersionUID = 1L;

    private String receivertServerUrl;
    private String upnsServerUrl;
    private String upnsRestartInterval;

    public String getReceivertServerUrl() {
        return receivertServerUrl;
    }

    public void setReceivertServerUrl(String receivertServerUrl) {
        this.receivertServerUrl = receivertServerUrl;
    }

    public String getUpnsServerUrl() {
        return upnsServerUrl;
    }

    public void setUpnsServerUrl(String upnsServerUrl) {
        this.upnsServerUrl = upnsServerUrl;
    }

    public String getUpnsRestartInterval() {
        return upnsRestartInterval;
    }

    public void setUpnsRestartInterval(String upnsRestartInterval) {
        this.upnsRestartInterval = upnsRestartInterval;
    }
}
