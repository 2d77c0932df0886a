/*
 * Supports entry lists. It starts the rename and move screen for a row, builds a filterable list
 * adapter over the activity's data URI, and binds each row. A row shows a color chip chosen by
 * box, the title, the tags and the modified time. The initial query and every filter query are
 * managed by the activity, which is why EntriesAdapter swaps cursors instead of closing them.
 */
package com.bellevex.ibox.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bellevex.ibox.R;
import com.bellevex.ibox.RenameMoveActivity;
import com.bellevex.ibox.provider.IBox;

import java.util.Date;
import java.util.WeakHashMap;

/**
 * 条目帮助类<br>
 * 
 * 
 */
public class EntriesHelper extends Helper {

    public EntriesHelper(Activity context) {
        super(context);
    }

    /**
     * The row's id, box, title and encrypt flag go into the intent first, and then every extra of
     * this activity's intent is copied over them. Any key present in both ends up with the
     * activity's value.
     */
    public EntriesHelper renameAndMove(Cursor c) {
        Intent i = new Intent();
        i.setClass(context, RenameMoveActivity.class);
        i.putExtra("id", c.getLong(IBox.Entries.COLUMN_INDEX_ID));
        i.putExtra("box", c.getLong(IBox.Entries.COLUMN_INDEX_BOX));
        i.putExtra("title", c.getString(IBox.Entries.COLUMN_INDEX_TITLE));
        i.putExtra("encrypt", c.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT) == 1);
        i.putExtras(context.getIntent());
        // Request code 1 routes RenameMoveActivity's result back to this activity; the helper is
        // returned for chaining.
        context.startActivityForResult(i, 1);

        return this;
    }

    /**
     * SORT_ORDER is reused by the filter query, so filtered results keep the same order as the
     * full list.
     */
    public ResourceCursorAdapter loadEntries(final String SORT_ORDER) {
        
        Cursor cursor = context.managedQuery(context.getIntent().getData(), IBox.Entries.PROJECTION, null, null,
                SORT_ORDER);
        EntriesAdapter mAdapter = new EntriesAdapter(context, R.layout.entries_item, cursor, true);
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(CharSequence constraint) {
                // Concatenates title, body and tags and matches the constraint anywhere inside
                // them. For example, "abc" becomes the escaped literal '%abc%' in the like clause.
                return context.managedQuery(context.getIntent().getData(), IBox.Entries.PROJECTION,
                        "title||body||tags like " + DatabaseUtils.sqlEscapeString("%" + constraint + "%"),
                        null, SORT_ORDER);
            }

        });
        return mAdapter;
    }

    public static class EntriesAdapter extends ResourceCursorAdapter {
        /**
         * Holds 21 chips, chosen by box id modulo the array length.
         */
        private static final int[] colorChipResIds = new int[] { R.drawable.appointment_indicator_leftside_1,
                R.drawable.appointment_indicator_leftside_2, R.drawable.appointment_indicator_leftside_3,
                R.drawable.appointment_indicator_leftside_4, R.drawable.appointment_indicator_leftside_5,
                R.drawable.appointment_indicator_leftside_6, R.drawable.appointment_indicator_leftside_7,
                R.drawable.appointment_indicator_leftside_8, R.drawable.appointment_indicator_leftside_9,
                R.drawable.appointment_indicator_leftside_10, R.drawable.appointment_indicator_leftside_11,
                R.drawable.appointment_indicator_leftside_12, R.drawable.appointment_indicator_leftside_13,
                R.drawable.appointment_indicator_leftside_14, R.drawable.appointment_indicator_leftside_15,
                R.drawable.appointment_indicator_leftside_16, R.drawable.appointment_indicator_leftside_17,
                R.drawable.appointment_indicator_leftside_18, R.drawable.appointment_indicator_leftside_19,
                R.drawable.appointment_indicator_leftside_20, R.drawable.appointment_indicator_leftside_21, };

        /**
         * Caches each row view's chip, subject, tags and date children, so bindView skips the
         * lookups; weak keys let unused views be collected.
         */
        private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

        public EntriesAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
        }

        public EntriesAdapter(Context context, int layout, Cursor c) {
            this(context, layout, c, false);
        }

        /** Swaps in the sorted or filtered cursor: the activity manages the old one and requeries it. */
        @Override
        public void changeCursor(Cursor cursor) {
            swapCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newView(context, cursor, parent));
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newDropDownView(context, cursor, parent));
        }

        private View generateViewHolder(View v) {
            View[] holder = new View[] { v.findViewById(R.id.chip), v.findViewById(R.id.subject),
                    v.findViewById(R.id.tags), v.findViewById(R.id.date) };
            mHolders.put(v, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder exists because both view factory methods register one.
            View[] holder = mHolders.get(view);

            String title = cursor.getString(IBox.Entries.COLUMN_INDEX_TITLE);
            // Rows without a title show "[-]".
            if (title == null) title = "[-]";
            long box = cursor.getLong(IBox.Entries.COLUMN_INDEX_BOX);
            final boolean isEncrypt = cursor.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT) == 1;
            String tags = cursor.getString(IBox.Entries.COLUMN_INDEX_TAGS);
            Date date = new Date(cursor.getLong(IBox.Entries.COLUMN_INDEX_MODIFIED));

            // Stores the encrypt flag as the row view's tag, so code holding only the view can
            // tell whether the entry is encrypted.
            view.setTag(isEncrypt);

            // Non-full format shows the time for entries modified today and the date otherwise.
            String modified = Helper.formatTimeStampString(context, date.getTime(), false);

            // For example, box 23 gives 23 % 21 = 2, the third chip, while box 0 gives the first.
            holder[0].setBackgroundResource(colorChipResIds[(int) box % colorChipResIds.length]);

            ((TextView) holder[1]).setText(title);

            TextView tv = (TextView) holder[2];
            // Empty or null tags show the menu_tags string as a placeholder.
            tv.setText(TextUtils.isEmpty(tags) ? context.getResources().getString(R.string.menu_tags) : tags);

            ((TextView) holder[3]).setText(modified);
        }

        /**
         * Compares year, month and day through the Date getters, which work in the default time
         * zone.
         */
        boolean isDateToday(Date date) {
            Date today = new Date();
            return (date.getYear() == today.getYear() && date.getMonth() == today.getMonth() && date.getDate() == today
                    .getDate());
        }
    }

}
