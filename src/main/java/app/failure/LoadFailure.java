package app.failure;

/**
 * Why an image failed to load, handed to ImageLoadingListener.onLoadingFailed.
 */
public class LoadFailure {
}
