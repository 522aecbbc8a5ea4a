/*
 * Callback pair receiving a request's success flag and its text result.
 */
package app.push;

public abstract class ResultCallback {
    abstract public void onResult(boolean result);
    abstract public void onResultObject(String result);

}
