/*
 * Reports progress of an image load for its view as current and total values.
 */
package app.loading;

import android.view.View;

public interface ProgressListener {
    void onProgressUpdate(String imageUri, View view, int current, int total);
}
