/*
 * Holds one outgoing message as string fields plus the inherited server addresses. There is no
 * validation or formatting here, so callers must fill sendDate in the stated pattern and
 * isPublicPush with "Y" or "N" themselves. PushTask converts it with Gson, so each field name
 * becomes a JSON key and null fields are left out.
 */
package app.common;

/**
 * A push message one device asks the receiver server to send to a user. Travels as the extra
 * "send_msg_info"; PushTask sends its fields.
 */
public class SendMessageInfo extends PushServers {
    /**
     * A fixed serialization id, so the extra reads back without a version mismatch while the id
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    /** The target user. */
    private String cuid;
    private String appId;
    private String message;
    private String sound;
    /** "yyyy/MM/dd HH:mm:ss". */
    private String sendDate;
    private String type;
    private String sender;
    private String ext;
    /**
     * Kept as text like every other field, so a number-like value is sent as a JSON string, not as
     * a number.
     */
    private String priority;
    /** "Y" or "N". */
    private String isPublicPush;
    private String serviceCode;
    private String useBadgeNo;
    /** The sending device's PSID. */
    private String psid;

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getIsPublicPush() {
        return isPublicPush;
    }

    public void setIsPublicPush(String isPublicPush) {
        this.isPublicPush = isPublicPush;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getUseBadgeNo() {
        return useBadgeNo;
    }

    public void setUseBadgeNo(String useBadgeNo) {
        this.useBadgeNo = useBadgeNo;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }
}
