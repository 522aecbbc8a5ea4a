/*
 * A single target that receives a loaded bitmap.
 */
package imagetarget;

import android.graphics.Bitmap;

/**
 * A view, or anything else, that a displayer draws a bitmap on.
 */
public interface ImageTarget {
    void setImageBitmap(Bitmap bitmap);
}
