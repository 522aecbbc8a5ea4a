package w;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtil {

    public static void setTint(Drawable drawable, @ColorInt int tint) {
        DrawableCompat.setTint(drawable, tint);
    }
}
