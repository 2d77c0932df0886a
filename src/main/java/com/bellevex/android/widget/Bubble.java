package com.bellevex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup whose content is a vertical LinearLayout. The constructor builds {@link #layout}, sets
 * it as the content view and then calls {@link #onFill(View)} once, so subclasses add their rows
 * there (and may wrap {@link #layout} in another view with setContentView). A touch outside or
 * the back key dismisses it.
 */
public abstract class Bubble extends PopupWindow implements View.OnClickListener {

    private static final int DEFAULT_BACKGROUND = 0xF0F0F0F0;

    protected Context context;
    protected Intent intent;
    protected LayoutInflater inflater;
    /** Vertical content view, handed to onFill. */
    protected LinearLayout layout;
    /** Layout params for the rows: full width, content height. Subclasses may change them. */
    protected LinearLayout.LayoutParams params;

    private View parent;

    public Bubble(Context context) {
        this(context, null);
    }

    public Bubble(Context context, Intent intent) {
        super(context);
        this.context = context;
        this.intent = intent;
        inflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for outside touches to reach the popup on older platforms.
        setBackgroundDrawable(new ColorDrawable(DEFAULT_BACKGROUND));
        setFocusable(true);
        setOutsideTouchable(true);

        // Last, so everything above is ready; a subclass may still replace the content view.
        onFill(layout);
    }

    /**
     * Called once from the constructor with {@link #layout}. Fields of the subclass that have
     * initializers are not set yet at this point.
     */
    protected abstract void onFill(View view);

    /**
     * Shows the bubble next to the anchor (below it, or above when there is no room) and
     * remembers the anchor for {@link #getParent()}.
     */
    public Bubble show(View anchor) {
        parent = anchor;
        if (!isShowing()) {
            showAsDropDown(anchor);
        }
        return this;
    }

    /**
     * Shows the bubble centred over the window of the given root view.
     */
    public Bubble showOn(View root) {
        parent = root;
        if (!isShowing()) {
            showAtLocation(root, Gravity.CENTER, 0, 0);
        }
        return this;
    }

    /**
     * The view the bubble was last shown at, or null before the first show.
     */
    public View getParent() {
        return parent;
    }
}
