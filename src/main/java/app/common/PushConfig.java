/*
 * A plain holder of settings: every field starts at a default and is replaced through its setter,
 * with no validation and no checks between fields. Several values stay text (intervals, timeout,
 * version) and are parsed by whoever reads them. Some boolean getters are named getIs… and others
 * get…, so callers must use the exact names.
 */
package app.common;

import java.io.Serializable;

/**
 * The push settings parsed from the app's config (assets/res/Manifest.xml) by PushManager. It
 * travels as the extra "push_config_info" to the UPNS job service, hence Serializable. The values
 * that callers compare with equals() start non-null, as the parser's defaults for a missing
 * element: push type "UPNS", service type "inapp", device type "mobile", policy "user".
 */
public class PushConfig implements Serializable {
    /**
     * A fixed serialization id, so the copy handed to the job service is read back without a
     * version mismatch while the id stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts at "UPNS" like propertyPushType, so a config that was never parsed names the same
     * channel in both.
     */
    private String pushType = "UPNS";
    private String propertyPushType = "UPNS";
    private boolean dataEnc = false;
    private String serverPolicy = "user";
    private boolean allowGuest = true;
    /**
     * Empty until parsed; PushTask appends "push/" and a path straight to this value, so it must
     * end with a slash.
     */
    private String receiverServerUrl = "";
    private String upnsServerUrl = "";
    /** Seconds, as text. */
    private String upnsRestartInterval = "60";
    private String version = "4.0";
    private String deviceType = "mobile";
    private String upnsServiceType = "inapp";
    private String agentPackageName = "";
    private String agentApkName = "";
    private String upnsClassPath = "";
    private String receiveConfirmType = "auto";
    private boolean fileLog = false;
    private String pushPage = "";
    private String securityIndexes = "";
    /**
     * The text and the flag are set separately; nothing here keeps the flag in step with whether
     * securityIndexes is empty.
     */
    private boolean isSecurityIndexes = false;
    private String logServerUrl = "";
    /**
     * Empty by default, which is no number; PushTask itself reads its timeout from storage and
     * falls back to 10000 ms.
     */
    private String timeout = "";
    private String customerCode = "";
    private String gcmSenderId = "";
    private boolean usePermission = false;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        // Setters store null as given, so the non-null defaults hold only until a setter is passed
        // null.
        this.pushType = pushType;
    }

    /** The type as configured; "ALL" means both channels while getPushType() says "UPNS". */
    public String getPropertyPushType() {
        return propertyPushType;
    }

    public void setPropertyPushType(String propertyPushType) {
        this.propertyPushType = propertyPushType;
    }

    public boolean getIsDataEnc() {
        return dataEnc;
    }

    public void setDataEnc(boolean dataEnc) {
        this.dataEnc = dataEnc;
    }

    public String getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(String serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public boolean getAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean allowGuest) {
        this.allowGuest = allowGuest;
    }

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** "inapp" (the app holds the UPNS connection) or "agent" (a separate agent app does). */
    public String getUpnsServiceType() {
        return upnsServiceType;
    }

    public void setUpnsServiceType(String upnsServiceType) {
        this.upnsServiceType = upnsServiceType;
    }

    public String getAgentPackageName() {
        return agentPackageName;
    }

    public void setAgentPackageName(String agentPackageName) {
        this.agentPackageName = agentPackageName;
    }

    public String getAgentApkName() {
        return agentApkName;
    }

    public void setAgentApkName(String agentApkName) {
        this.agentApkName = agentApkName;
    }

    public String getUpnsClassPath() {
        return upnsClassPath;
    }

    public void setUpnsClassPath(String upnsClassPath) {
        this.upnsClassPath = upnsClassPath;
    }

    /** "auto" or "manual" (a PUBACK per message key). */
    public String getReceiveConfirmType() {
        return receiveConfirmType;
    }

    /**
     * Stored unchecked; a value other than "auto" or "manual" is kept as given.
     */
    public void setReceiveConfirmType(String receiveConfirmType) {
        this.receiveConfirmType = receiveConfirmType;
    }

    public boolean getIsFileLog() {
        return fileLog;
    }

    /**
     * Only records the flag; nothing in this class turns DebugLog's file logging on or off.
     */
    public void setFileLog(boolean fileLog) {
        this.fileLog = fileLog;
    }

    public String getPushPage() {
        return pushPage;
    }

    public void setPushPage(String pushPage) {
        this.pushPage = pushPage;
    }

    public String getSecurityIndexes() {
        return securityIndexes;
    }

    public void setSecurityIndexes(String securityIndexes) {
        this.securityIndexes = securityIndexes;
    }

    public boolean getIsSecurityIndexes() {
        return isSecurityIndexes;
    }

    public void setIsSecurityIndexes(boolean isSecurityIndexes) {
        this.isSecurityIndexes = isSecurityIndexes;
    }

    public String getLogServerUrl() {
        return logServerUrl;
    }

    public void setLogServerUrl(String logServerUrl) {
        this.logServerUrl = logServerUrl;
    }

    /** The receiver server's timeout in ms, as text. */
    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public boolean getUsePermission() {
        return usePermission;
    }

    public void setUsePermission(boolean usePermission) {
        this.usePermission = usePermission;
    }
}
