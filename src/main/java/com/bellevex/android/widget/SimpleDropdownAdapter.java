package com.bellevex.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter for drop-downs and lists. A picked row turns into the text of one named
 * column (the first "from" column unless given), and a listener may finish each row after the
 * normal binding.
 */
public class SimpleDropdownAdapter extends SimpleCursorAdapter {

    /**
     * Called for every row after SimpleCursorAdapter has bound the "from" columns.
     */
    public interface OnBindingViewListener {
        void bindView(View view, Context context, Cursor cursor);
    }

    private final String convertColumn;
    private OnBindingViewListener onBindingViewListener;

    public SimpleDropdownAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        this(context, layout, c, from, to, from[0]);
    }

    /**
     * @param convertColumn the column whose value a picked row turns into
     */
    public SimpleDropdownAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            String convertColumn) {
        super(context, layout, c, from, to);
        this.convertColumn = convertColumn;
    }

    public void setOnBindingViewListener(OnBindingViewListener listener) {
        onBindingViewListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        if (onBindingViewListener != null) {
            onBindingViewListener.bindView(view, context, cursor);
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A converter or conversion column set on SimpleCursorAdapter still comes first.
        if (cursor == null || getCursorToStringConverter() != null
                || getStringConversionColumn() > -1) {
            return super.convertToString(cursor);
        }
        int index = cursor.getColumnIndex(convertColumn);
        if (index < 0) {
            return super.convertToString(cursor);
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }
}
