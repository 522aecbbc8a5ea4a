/*
 * A serializable set of string fields describing one registration, extending PushServers for the
 * server addresses; it has no logic, and every field is null until a setter fills it. PushTask
 * turns the whole object, inherited fields included, into the request's data object through Gson,
 * so the field names are the JSON keys and null fields are left out.
 */
package app.common;

/**
 * A registration request of the push engine (service, user, check-on, unregister): the device and
 * user it is about and the servers it goes to. Travels as the extras "regist_push_info" and
 * "upns_checkon_info"; PushTask sends its fields to the receiver server.
 */
public class PushRegistInfo extends PushServers {
    /**
     * A fixed serialization id, so a copy passed as an extra reads back without a version mismatch
     * while the id stays the same.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String deviceId;
    /** Client user id, or "GUEST". */
    private String cuid;
    private String cname;
    /** "GCM", "UPNS" or "UPNC" (UPNS with data encryption). */
    private String pnsid;
    /** The push id: the FCM token for GCM, the broker client id for UPNS. */
    private String psid;
    /** The PSID registered before, on a re-registration. */
    private String oldPsid;
    /** Seconds, as text. */
    private String serverPolicy;
    private String version;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getPnsid() {
        return pnsid;
    }

    /**
     * On a successful unregister, PushTask clears GCM_PSID only when this is exactly "GCM"; any
     * other value, null included, clears UPNS_PSID.
     */
    public void setPnsid(String pnsid) {
        this.pnsid = pnsid;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getOldPsid() {
        return oldPsid;
    }

    public void setOldPsid(String oldPsid) {
        this.oldPsid = oldPsid;
    }

    public String getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(String serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
