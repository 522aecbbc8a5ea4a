/*
 * Callbacks for one image load, keyed by image URI and target view: start, failure with reason,
 * completed bitmap, and cancellation.
 */
package app.loading;

import android.graphics.Bitmap;
import android.view.View;

import app.failure.LoadFailure;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, LoadFailure failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
