/*
 * Opens the image screen with an intent naming a PNG in the app's files, then checks which of its
 * two ImageViews shows the decoded bitmap. It also checks that OK and Cancel finish the screen
 * with the matching result. zoomMode picks the view: false shows image and hides zoom_image, true
 * does the reverse. The file is written with ImageIO on the JVM side and then read back by the
 * screen under Robolectric.
 */
package kr.go.jalbenia.weatherapp.samples.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import kr.go.jalbenia.weatherapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image screen shows a picture from the app's files and answers OK or Cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ImageDetailsActivity show(File picture, boolean zoomMode) {
        Intent intent = new Intent(app, ImageDetailsActivity.class)
                .putExtra("imageMode", true)
                .putExtra("zoomMode", zoomMode)
                .putExtra("imagePath", picture.getPath());
        // setup() takes the activity through create, start and resume, so the views are filled
        // before the test reads them.
        return Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
    }

    private static Bitmap shownBitmap(ImageView view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        // Fails with a ClassCastException if the view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsThePictureAndAnswersOkOrCancel() throws Exception {
        // 64 by 32 so halving shows in both sides: 64 becomes 32 and 32 becomes 16.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        File picture = new File(app.getFilesDir(), "picture.png");
        ImageIO.write(image, "png", picture);

        ImageDetailsActivity screen = show(picture, false);
        Bitmap shown = shownBitmap(screen.findViewById(R.id.image));
        assertEquals(32, shown.getWidth());   // decoded at half size
        assertEquals(16, shown.getHeight());
        assertEquals(View.GONE, screen.findViewById(R.id.zoom_image).getVisibility());
        screen.findViewById(R.id.okBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        screen = show(picture, true);
        // Zoom mode uses the same halving: width 32 from the 64 pixel file.
        assertEquals(32, shownBitmap(screen.findViewById(R.id.zoom_image)).getWidth());
        assertEquals(View.GONE, screen.findViewById(R.id.image).getVisibility());
        screen.findViewById(R.id.cancelBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
