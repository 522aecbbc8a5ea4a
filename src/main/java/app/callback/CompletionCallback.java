package app.callback;

public interface CompletionCallback {
    /**
     * Single callback; errorStr carries whatever error text the caller passes.
     */
    public void onCompleted(String errorStr);
}
