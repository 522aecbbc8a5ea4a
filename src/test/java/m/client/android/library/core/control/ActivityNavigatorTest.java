/*
 * Calls ActivityNavigator directly from web screens started through AppRun, then checks the intent
 * or the finishing it causes. The camera test sets its direction and file in the screen's
 * parameter map before the move. The history-back test uses fresh navigator instances, so no
 * earlier move has been recorded on them.
 */
package m.client.android.library.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

import k4.FileUriHelper;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import y3.ParamMap;

/**
 * Moves between screens through ActivityNavigator, from the web screen that the app's start opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNavigatorTest {
    @Test
    public void takeMovieAsksTheCameraToWriteTheGivenFile() {
        BaseActivity web = AppRun.startWebScreen();
        String clip = new File(web.getFilesDir(), "movies/clip.mp4").getPath();
        // Both parameters go into the screen's parameter map before the move.
        web.getParameters().putParam("TakeMovie_Direction", "BACK");
        web.getParameters().putParam("TakeMovie_URI", clip);

        ActivityNavigator.getInstance().actionMoveActivity(61449, 0, web, "NONE", new ParamMap());
        Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT must be the same Uri that FileUriHelper builds for the given path.
        assertEquals(FileUriHelper.getUri(web, clip), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void historyBackBeforeAnyMoveFinishesTheTopScreen() {
        AppRun.startWebScreen();
        BaseActivity second = AppRun.startWebScreen();
        // as in a fresh process: no move has been made through this navigator yet
        new ActivityNavigator().actionHistoryBack("from=back", "NONE");
        assertTrue(second.isFinishing());

        BaseActivity third = AppRun.startWebScreen();
        // The ParamMap form of the parameters must finish the top screen just as the String form
        // did.
        new ActivityNavigator().actionHistoryBack(new ParamMap("from=back"), "NONE");
        assertTrue(third.isFinishing());
    }
}
