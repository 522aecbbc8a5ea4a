/*
 * Carries the identifiers of one push message back to the servers as a confirmation. It is plain
 * string fields with getters and setters, plus the receiver and UPNS server addresses it inherits
 * from PushServers, which also makes it Serializable and so fit for an Intent extra. Every field
 * starts null until a setter fills it.
 */
package app.common;

/**
 * A receive or read confirmation of one push message. Travels as the extras "receive_msg_info" and
 * "read_msg_info"; PushTask sends its fields (status "1" goes to the broker as a PUBACK instead).
 */
public class ConfirmMessage extends PushServers {
    /**
     * A fixed id keeps a serialized copy readable while this id stays the same; a changed id makes
     * Java serialization reject older copies.
     */
    private static final long serialVersionUID = 1L;

    /** "1" broker PUBACK, "2" received, "3" read. */
    private String status;
    private String msgUniqueKey;
    /** "GCM" or "UPNS"; decides the channel. */
    private String pnsid;
    private String appId;
    private String seqNo;
    private String senderCode;
    private String sendDate;
    private String psid;
    private String cuid;
    private String version;
    private String pushKey;
    private String dbIn;
    private String currentBadgeNo;

    public String getStatus() {
        return status;
    }

    /**
     * No check is made here: a status outside "1", "2" and "3", or null, is stored as given.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsgUniqueKey() {
        return msgUniqueKey;
    }

    public void setMsgUniqueKey(String msgUniqueKey) {
        this.msgUniqueKey = msgUniqueKey;
    }

    public String getPnsid() {
        return pnsid;
    }

    /**
     * Stored unchecked, so a value that is neither "GCM" nor "UPNS", null included, is kept as
     * given and the channel choice is left to the reader.
     */
    public void setPnsid(String pnsid) {
        this.pnsid = pnsid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getDbIn() {
        return dbIn;
    }

    public void setDbIn(String dbIn) {
        this.dbIn = dbIn;
    }

    public String getCurrentBadgeNo() {
        return currentBadgeNo;
    }

    public void setCurrentBadgeNo(String currentBadgeNo) {
        this.currentBadgeNo = currentBadgeNo;
    }
}
