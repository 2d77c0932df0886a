/*
 * Shows a popup grid of the attachments found at the intent's data URI and closes it on click. The
 * constructor sets the popup's background and size. onFill inflates the grid, queries the data URI
 * with the attachments projection, and binds rows through GridAdapter. GridAdapter keeps per-view
 * holders so child views are looked up only once. Dismissing the popup takes the cursor away from
 * the adapter.
 */
package com.bellevex.ibox.comp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bellevex.android.widget.Bubble;
import com.bellevex.ibox.BoxesView;
import com.bellevex.ibox.R;
import com.bellevex.ibox.provider.IBox;

import java.util.WeakHashMap;

public class Parts extends Bubble {

    private static final String TAG = "Parts";

    private GridView mGrid;

    private GridAdapter adapter;


    public Parts(Context context, Intent intent) {
        super(context, intent);
        
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
        
        // Width is fixed at 320 pixels, and height is half the display height in pixels; for
        // example, an 800 pixel tall display gives 400.
        setWidth(320);
        setHeight(context.getResources().getDisplayMetrics().heightPixels / 2);
    }

    @Override
    public void onClick(View v) {
        // Clicks handled here close the popup, which also runs the dismiss listener set in onFill.
        dismiss();
    }

    @Override
    protected void onFill(View view) {
        // The inflated grid layout is added to the inherited layout container.
        View v = inflater.inflate(R.layout.parts, null);
        layout.addView(v);

        mGrid = (GridView) v.findViewById(R.id.GridView01);

        Log.d(TAG, "data:" + intent.getDataString());
        // The cursor is ordered by column "d" and belongs to the adapter until the dismiss
        // listener clears it.
        Cursor cursor = context.getContentResolver().query(intent.getData(), IBox.Attachments.PROJECTION, null, null,
                "d");
        adapter = new GridAdapter(context, R.layout.boxes_item, cursor);

        mGrid.setAdapter(adapter);
        // The grid's cursor is closed with the bubble.
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                adapter.changeCursor(null);
            }
        });
    }

    /**
     * 宫格适配器
     * 
     */
    private class GridAdapter extends ResourceCursorAdapter {

        /**
         * Maps each row view to its image and text children; weak keys let entries drop out once a
         * view is no longer referenced.
         */
        private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

        public GridAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Both newView and newDropDownView register a holder, so bindView finds one for either
            // kind of view.
            return generateViewHolder(super.newView(context, cursor, parent));
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newDropDownView(context, cursor, parent));
        }

        private View generateViewHolder(View v) {
            View[] holder = new View[] { v.findViewById(R.id.boxes_item_image), v.findViewById(R.id.boxes_item_text) };
            mHolders.put(v, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Assumes the view came from newView or newDropDownView, which put its holder in the
            // map.
            View[] holder = mHolders.get(view);

            String text = cursor.getString(IBox.Attachments.COLUMN_INDEX_NAME);
            // A null attachment name is shown as empty text.
            if (text == null) text = "";

            // Every attachment gets the folder icon whatever its name or type.
            int icon = R.drawable.a0_ped_folder;

            BoxesView.DrawImageView image = (BoxesView.DrawImageView) holder[0];
            image.setImageResource(icon);
            ((TextView) holder[1]).setText(text);
        }
    }
}
