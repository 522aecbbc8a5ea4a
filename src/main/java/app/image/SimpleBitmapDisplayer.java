package app.image;

import android.graphics.Bitmap;

import imagesource.ImageSource;
import imagetarget.ImageTarget;

/**
 * 가장 간단한 형태의 그리기 동작을 구현한 디스플레이어
 */
public final class SimpleBitmapDisplayer implements BitmapDisplayer {

	@Override
	public void display(Bitmap bitmap, ImageTarget target, ImageSource from) {
		// The source is ignored and the bitmap is set as given, with no transition.
		target.setImageBitmap(bitmap);
	}
}
