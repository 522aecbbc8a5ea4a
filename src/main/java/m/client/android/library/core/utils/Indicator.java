/*
 * A full-screen RelativeLayout overlay that adds itself, hidden, to the activity's window when it
 * is constructed. show() adds a centered ProgressBar and makes the overlay visible; dismiss()
 * removes the bar and hides it again. The shown flag makes repeated show or dismiss calls do
 * nothing. The Context must be an Activity.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Indicator 객체
 * 
 */
public class Indicator extends RelativeLayout {

	private boolean shown = false;
	private Activity activity = null;
	/**
	 * Layout for the progress bar: 100 by 100 pixels, centered. setSize changes this same object,
	 * which show hands to each new bar.
	 */
	private LayoutParams layoutParams = null;

	public Indicator(Context context) {
		super(context);
		initView(context);
	}
	
	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
    public Indicator(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initView(context);
    }
	
	private void initView(Context cntx) {
		activity = (Activity) cntx;
		layoutParams = new LayoutParams(100, 100);
		layoutParams.addRule(CENTER_IN_PARENT);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.setVisibility(View.GONE);
		// The view is attached at construction, so every Indicator created adds another overlay to
		// the window.
		activity.getWindow().addContentView(this, this.getLayoutParams());
	}
	
	/**
     * 화면에서 진행 바를 없앤다.
     * 
     * 
     */
	public void dismiss() {
		if (shown) {
			this.removeAllViewsInLayout();
			this.invalidate();
			this.setVisibility(View.GONE);
			shown = false;
		}
	}

	/**
     * 진행 바의 Alpha 값을 설정한다.
     * 
     * @param alpha alpha값
     * 
     */
    public void setAlpha(int alpha) {
		// getBackground is null until a background is set, so setBackgroundColor should come
		// before this call.
		this.getBackground().setAlpha(alpha);
	}

	/**
     * 배경색을 설정한다.
     * 
     */
	@Override
	public void setBackgroundColor(int Color) {
		super.setBackgroundColor(Color);
	}

	/**
     * 클릭 가능 여부를 설정한다.
     * 
     */
	@Override
	public void setClickable(boolean yn) {
		super.setClickable(yn);
	}

	/**
     * 화면에서 진행바의 사이즈 설정.
     * 
     */
	public void setSize(int width, int height) {
		layoutParams.height = height;
		layoutParams.width = width;
	}

	/**
     * 화면에서 진행 바를 보여주는 메소드.
     * 
     */	
	public void show() {
		if (!shown) {
			// A new ProgressBar is created on each show, because dismiss removes all child views.
			ProgressBar progressBar = new ProgressBar(activity);
			progressBar.setLayoutParams(layoutParams);
			this.addView(progressBar);
			this.setVisibility(View.VISIBLE);
			shown = true;
		}
		
	}
}
