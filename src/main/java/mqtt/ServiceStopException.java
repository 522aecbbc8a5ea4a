/*
 * Carries an integer reason code alongside the message of an unchecked exception, so a catcher can
 * branch on getReasonCode() instead of parsing text; every constructor stores the code, and the
 * one-argument form builds its message from it.
 */
package mqtt;

/**
 * The UPNS connection was stopped, or refused by the broker, with a reason code (2: the client id
 * was rejected; 6: the client should move to another server). Unchecked, since it is thrown
 * through methods that declare nothing (UPNSJobService.stop and the connection callbacks).
 */
public class ServiceStopException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Set once by each constructor and never changed afterwards, so the code read from a caught
     * exception is the one it was thrown with.
     */
    private final int reasonCode;

    public ServiceStopException(int reasonCode) {
        this(reasonCode, "push service stopped, reason " + reasonCode);
    }

    public ServiceStopException(int reasonCode, String message) {
        super(message);
        this.reasonCode = reasonCode;
    }

    public ServiceStopException(int reasonCode, String message, Throwable cause) {
        super(message, cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
