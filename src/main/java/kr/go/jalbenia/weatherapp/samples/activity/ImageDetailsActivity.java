/*
 * Shows a still image or a full-screen frame from a video, picked by intent extras, and reports OK
 * or CANCELED to the caller when a button is pressed. onCreate inflates the layout, looks up the
 * two button ids by name, wires their listeners, and decodes a bitmap from the "imagePath" extra.
 * It then puts the bitmap in either the zoom view or the normal view and hides the other one.
 */
package kr.go.jalbenia.weatherapp.samples.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import kr.go.jalbenia.weatherapp.R;

/**
 * 선택된 이미지 및 동영상을 보여 주기 위한 액티비티 
 */
public class ImageDetailsActivity extends Activity {
	private int okButtonId = 0;
	private int cancelButtonId = 0;

	/**
	 * The ids are resolved by resource name at run time rather than through R; getIdentifier gives
	 * 0 when a name is not found.
	 */
	private void loadButtonIds(Context context) {
		Resources resources = context.getResources();
		okButtonId = resources.getIdentifier("okBtn", "id",
				context.getPackageName());
		cancelButtonId = resources.getIdentifier("cancelBtn", "id",
				context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.image_details_activity);
		// This has to run before the listeners below are attached, since they use these ids.
		loadButtonIds(this);

		OnClickListener btnClick = new OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		};

		findViewById(cancelButtonId).setOnClickListener(btnClick);

		findViewById(okButtonId).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
		
		// A missing imageMode extra means a still image, and a missing zoomMode extra means the
		// normal view.
		boolean imageMode = getIntent().getBooleanExtra("imageMode", true);
		boolean zoomMode = getIntent().getBooleanExtra("zoomMode", false);
		String fileName = getIntent().getStringExtra("imagePath");
				
		Bitmap bm = null;
		if (imageMode) {
			BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
			// Decodes at half the width and height, so a 4000x3000 photo loads as 2000x1500, a
			// quarter of the pixels.
			bitmapOpts.inSampleSize = 2;
			bm = BitmapFactory.decodeFile(fileName, bitmapOpts);
		} else {
			// Can return null when no frame can be taken, which leaves the image view empty.
			bm = ThumbnailUtils.createVideoThumbnail(fileName,
					MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		}

		ImageView imageView;
		View hideView;
		if (zoomMode) {
			imageView = (ImageView) findViewById(R.id.zoom_image);
			imageView.setImageBitmap(bm);
			hideView = findViewById(R.id.image);
		} else {
			imageView = (ImageView) findViewById(R.id.image);
			imageView.setImageBitmap(bm);
			hideView = findViewById(R.id.zoom_image);
		}
		// Only one of the two image views stays on screen.
		hideView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
	}
}
