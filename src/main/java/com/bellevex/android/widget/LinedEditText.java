package com.bellevex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText that can rule a line under each line of text and has a select mode: while the
 * select toggle is checked, moving the cursor (keys or taps) extends the selection from where
 * select mode began instead of moving the cursor. Select mode needs
 * {@link EditableMovementMethod} as the movement method.
 */
public class LinedEditText extends EditText {

    /** Key of the select toggle in {@link #buttons}. */
    private static final int BUTTON_SELECT = 0;

    private static final int LINE_COLOR = 0x400000FF;

    /** Toolbar toggles the editor works with, by key (0: select). */
    public final Buttons buttons = new Buttons();

    private final Rect rect = new Rect();
    private final Paint paint = new Paint();
    private boolean drawLine;

    private boolean selecting;
    private int anchor;
    /** Offset of a tap the movement method extended the selection to, or -1. */
    private int tapOffset = -1;

    public LinedEditText(Context context) {
        super(context);
        init();
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(LINE_COLOR);
    }

    /**
     * Turns the ruled lines on or off.
     */
    public void setDrawLine(boolean drawLine) {
        if (this.drawLine != drawLine) {
            this.drawLine = drawLine;
            invalidate();
        }
    }

    /**
     * Called when the select toggle is clicked. A checked toggle starts select mode with the
     * current cursor as the fixed end of the selection; an unchecked one ends it and leaves the
     * selection as it is.
     */
    public void onSelect(ImageToggle toggle) {
        selecting = toggle.isChecked();
        if (selecting) {
            anchor = Math.max(0, getSelectionStart());
        }
    }

    /**
     * Select mode is on while onSelect last saw a checked toggle and the registered select
     * toggle, if any, is still checked.
     */
    private boolean isSelecting() {
        ImageToggle toggle = buttons.get(BUTTON_SELECT);
        if (selecting && toggle != null && !toggle.isChecked()) {
            selecting = false;
        }
        return selecting;
    }

    /**
     * Selects from the select-mode anchor to the given offset.
     */
    private void extendSelection(Spannable text, int offset) {
        int len = text.length();
        Selection.setSelection(text, Math.min(anchor, len), Math.max(0, Math.min(offset, len)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapOffset = -1;
        boolean handled = super.onTouchEvent(event);
        // Newer platforms place the cursor at a tap after the movement method has run, which
        // would drop the selection it extended.
        if (tapOffset >= 0 && isSelecting()) {
            extendSelection(getText(), tapOffset);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawLine) {
            int count = getLineCount();
            for (int i = 0; i < count; i++) {
                int baseline = getLineBounds(i, rect);
                canvas.drawLine(rect.left, baseline + 1, rect.right, baseline + 1, paint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Toolbar toggles registered with the editor, by key.
     */
    public static class Buttons {
        private final SparseArray<ImageToggle> refs = new SparseArray<ImageToggle>();

        public void registeButtonRef(ImageToggle button, int key) {
            refs.put(key, button);
        }

        ImageToggle get(int key) {
            return refs.get(key);
        }
    }

    /**
     * Arrow-key movement that, on a LinedEditText in select mode, extends the selection from the
     * select-mode anchor to the new cursor position, for movement keys and for taps.
     */
    public static class EditableMovementMethod extends ArrowKeyMovementMethod {
        private static EditableMovementMethod instance;

        public static MovementMethod getInstance() {
            if (instance == null) {
                instance = new EditableMovementMethod();
            }
            return instance;
        }

        private static LinedEditText selecting(TextView widget) {
            if (widget instanceof LinedEditText && ((LinedEditText) widget).isSelecting()) {
                return (LinedEditText) widget;
            }
            return null;
        }

        @Override
        protected boolean handleMovementKey(TextView widget, Spannable buffer, int keyCode,
                int movementMetaState, KeyEvent event) {
            LinedEditText editor = selecting(widget);
            if (editor == null) {
                return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
            }
            int start = Selection.getSelectionStart(buffer);
            int end = Selection.getSelectionEnd(buffer);
            // Move a plain cursor from the moving end, then select back to the anchor. With a
            // selection in place the movement would only collapse it.
            Selection.setSelection(buffer, Math.max(0, end));
            if (super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event)) {
                editor.extendSelection(buffer, Selection.getSelectionEnd(buffer));
                return true;
            }
            if (start >= 0 && end >= 0) {
                Selection.setSelection(buffer, start, end);
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            LinedEditText editor = selecting(widget);
            if (editor == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
                return super.onTouchEvent(widget, buffer, event);
            }
            int scrollX = Touch.getInitialScrollX(widget, buffer);
            int scrollY = Touch.getInitialScrollY(widget, buffer);
            boolean handled = super.onTouchEvent(widget, buffer, event);
            // A lift that ends a drag which scrolled the text is not a tap.
            if ((scrollX >= 0 && scrollX != widget.getScrollX())
                    || (scrollY >= 0 && scrollY != widget.getScrollY())) {
                return handled;
            }
            int offset = widget.getOffsetForPosition(event.getX(), event.getY());
            if (offset < 0) {
                return handled;
            }
            editor.tapOffset = offset;
            editor.extendSelection(buffer, offset);
            return true;
        }
    }
}
