package app.image;

import android.graphics.Bitmap;

import imagesource.ImageSource;
import imagetarget.ImageTarget;

/**
 * 메인 스레드 내에서 그리기와 관련된 동작들을 담당하는 디스플레어 인터페이스
 */
public interface BitmapDisplayer {

	/**
	 * 비트맵과 대상자, 출처 정보를 이용하여 그리기를 수행한다.
	 *
	 * @param bitmap 그리기에 사용될 비트맵
	 * @param target 비트맵을 그릴 대상
	 * @param from 비트맵의 출처
	 */
	void display(Bitmap bitmap, ImageTarget target, ImageSource from);
}
