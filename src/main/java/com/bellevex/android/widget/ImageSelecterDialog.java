/*
 * Shows a titled dialog whose grid lists a fixed array of icon drawables. The IconAdapter serves
 * that same array, so a tapped grid position indexes straight into it; the icon's resource id goes
 * to the optional listener and the dialog then dismisses itself. Because the click handler reads
 * the listener field at tap time, setListener may be called any time before the tap.
 */
package com.bellevex.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellevex.ibox.R;

/**
 * A dialog with the box icons in a grid. A tap hands the icon's drawable resource id to the
 * listener and closes the dialog.
 */
public class ImageSelecterDialog extends Dialog {

    /**
     * Receives the drawable resource id of the picked icon.
     */
    public interface EventListener {
        void onSelectedItem(int which);
    }

    /**
     * Grid order is array order: the adapter and the click handler both index this array by
     * position, so inserting an entry shifts the position of every icon after it.
     */
    private static final int[] ICONS = { R.drawable.a0_books, R.drawable.a0_box,
            R.drawable.a0_clear_box, R.drawable.a0_coin, R.drawable.a0_credit_card,
            R.drawable.a0_edu_miscellaneous, R.drawable.a0_email,
            R.drawable.a0_experiments_badge, R.drawable.a0_favorites, R.drawable.a0_gallery,
            R.drawable.a0_graphics, R.drawable.a0_home, R.drawable.a0_im, R.drawable.a0_key,
            R.drawable.a0_kith, R.drawable.a0_kwallet, R.drawable.a0_lady, R.drawable.a0_light,
            R.drawable.a0_man, R.drawable.a0_music, R.drawable.a0_note_1, R.drawable.a0_note_2,
            R.drawable.a0_note_3, R.drawable.a0_ped_folder, R.drawable.a0_rabbit_box,
            R.drawable.a0_shopping_cart, R.drawable.a0_todo };

    private EventListener listener;

    public ImageSelecterDialog(Context context, int theme) {
        super(context, theme);
        setTitle(R.string.label_icon);
        // The content view has to be set before the findViewById call below, which looks the grid
        // up inside it.
        setContentView(R.layout.grid_selecter);

        GridView grid = (GridView) findViewById(R.id.grid4selecter);
        grid.setAdapter(new IconAdapter(getContext()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, a tap still closes the dialog, so the pick is simply lost.
                if (listener != null) {
                    // The position always falls in range because the adapter reports ICONS.length
                    // rows.
                    listener.onSelectedItem(ICONS[position]);
                }
                dismiss();
            }
        });
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private static class IconAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        IconAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return ICONS.length;
        }

        public Object getItem(int position) {
            return Integer.valueOf(ICONS[position]);
        }

        public long getItemId(int position) {
            // The item id is the drawable resource id itself, not the position.
            return ICONS[position];
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused as it is, and only its image is reset below.
            if (view == null) {
                view = inflater.inflate(R.layout.icons_item, parent, false);
            }
            ((ImageView) view.findViewById(R.id.ImageView01)).setImageResource(ICONS[position]);
            return view;
        }
    }
}
