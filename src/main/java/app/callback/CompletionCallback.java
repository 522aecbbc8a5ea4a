package app.callback;

public interface CompletionCallback {
    /**
     * Single callback; result carries whatever text the caller passes.
     */
    public void onCompleted(String result);
}
