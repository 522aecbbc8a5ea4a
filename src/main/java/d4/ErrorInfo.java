/*
 * Mutable options of one request, passed along with it to the screen callbacks. The indicator is
 * on by default, while cancelable, dummy and encrypt start off; unset strings stay null.
 */
package d4;

/**
 * Options of one network request: the target server, the progress indicator and the body flags.
 */
public class ErrorInfo {
    public String targetServerName = null;
    public boolean indicator = true;
    public String indicatorMsg = "";
    public boolean cancelable = false;
    public boolean dummy = false;
    public boolean encrypt = false;
    public String retargetUrl = null;
    public String userData = null;
    public String trCode = null;
    public int tagId = 0;
}
