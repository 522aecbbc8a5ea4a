/*
 * Image view whose height is forced to equal its measured width, so it lays out as a square in any
 * container, and which keeps a checked flag so it can serve as a Checkable.
 */
package m.client.android.library.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * 正方形图片控件
 */
public class SquareImageView extends ImageView implements Checkable {

    private boolean checked = false;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 测量图片，使图片显示为正方形
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored: a view measured 120 pixels wide becomes 120 by 120 whatever
        // height the parent offered.
        setMeasuredDimension(getMeasuredWidth(),getMeasuredWidth());
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag is only stored and read back; a repeated value returns early.
        if (this.checked == checked)
            return;
        this.checked = checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
