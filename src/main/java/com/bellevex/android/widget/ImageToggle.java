package com.bellevex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton with a checked state. A click flips the state before the click listener runs,
 * so the listener sees the new state. The checked state is added to the drawable state
 * (state_checked) and a translucent highlight is drawn behind the image while checked.
 */
public class ImageToggle extends ImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private static final int CHECKED_HIGHLIGHT = 0x5533B5E5;

    private boolean checked;

    private final Paint highlight = new Paint();

    public ImageToggle(Context context) {
        super(context);
        init();
    }

    public ImageToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        highlight.setColor(CHECKED_HIGHLIGHT);
        highlight.setStyle(Paint.Style.FILL);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (checked) {
            int x = getScrollX(), y = getScrollY();
            canvas.drawRect(x, y, x + getWidth(), y + getHeight(), highlight);
        }
        super.onDraw(canvas);
    }
}
