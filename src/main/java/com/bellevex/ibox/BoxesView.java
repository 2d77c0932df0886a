/*
 * Shows the boxes from a content provider in a grid, each labelled with its name and entry count
 * and marked with a lock overlay when encrypted, and routes taps, the four buttons, the options
 * menu and the context menu to other activities by intent. Deleting, locking and unlocking a box
 * run on worker threads that rewrite the box's entries inside one database transaction. Those
 * threads report back through BoxesHandler, which shows or hides a loading dialog, refreshes the
 * adapter or shows an alert on the UI thread. onCreate defaults the intent's data to the boxes URI
 * before onFill queries it, and later URIs are built from that data. selectedBoxId carries the box
 * chosen in the context menu to the delete dialog's buttons.
 */
package com.bellevex.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bellevex.ibox.helper.BoxHelper;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.provider.IBox;
import com.bellevex.ibox.settings.SettingsActivity;
import com.bellevex.license.EulaActivity;

import java.io.File;
import java.util.WeakHashMap;

/**
 * The activity itself is the grid's item-click listener, its context-menu listener and the click
 * listener for the four bottom buttons.
 */
public class BoxesView extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    protected static final String TAG = "iBox.BoxesView";
    /**
     * MENU_EDIT, MENU_DELETE and MENU_NEW_SHORTCUT are context-menu item ids, the others
     * options-menu ids; each set is matched by its own callback.
     */
    private static final int MENU_EDIT = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_ADD = 4;
    private static final int MENU_TAGS = 5;
    private static final int MENU_SEARCH = 6;
    private static final int MENU_PREFERENCE = 7;
    private static final int MENU_NEW_SHORTCUT = 8;

    /**
     * Ids passed to showDialog and matched in onCreateDialog, which builds each dialog once and
     * lets the activity reuse it.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_DELETE = 2;

    private GridView mGrid;
    private GridAdapter adapter;

    private SharedPreferences prefs;
    // SharedPreferences holds its listeners weakly, so the grid keeps its own.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private BoxHelper helper;

    /**
     * Created while the activity is constructed on the main thread, so it dispatches on the main
     * looper and worker threads can use it to reach the UI.
     */
    private BoxesHandler handler = new BoxesHandler();

    /**
     * Stays -1 until a context-menu item is chosen; the delete dialog reads it when a button is
     * pressed.
     */
    private long selectedBoxId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which onLayout calls next.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Unhandled key presses are tried as menu shortcuts, so the shortcuts set on the options
        // menu work without opening it.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

        // load layout
        onLayout();

        Intent intent = getIntent();
        // Without this default, onFill, the menus and onItemClick would have no base URI to query
        // or extend.
        if (intent.getData() == null) {
            intent.setData(IBox.Boxes.CONTENT_URI);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the background setting triggers work; other keys are just logged.
                if ("background_image_url".equals(key)) {
                    checkAndSetBackground();
                }
                Log.d(TAG, "preferences changed:" + key);
            }
        });

        onFill();
        // Posted so the EULA check and background setup run on the UI thread after onCreate has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkEula();
                checkAndSetBackground();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkEula() {
        if (!EulaActivity.isEulaAccepted(BoxesView.this)) {
            helper.showEula();
        }
    }

    private void checkAndSetBackground() {
        // A null or empty path, or a path whose file no longer exists, clears the background
        // instead of failing.
        String img = prefs.getString("background_image_url", null);
        View container = findViewById(R.id.container);
        if (!TextUtils.isEmpty(img) && new File(img).exists()) {
            // This BitmapDrawable constructor decodes the image from the file path.
            container.setBackgroundDrawable(new BitmapDrawable(img));
        } else {
            container.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "-------on pause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "---onSaveInstanceState state is " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState----" + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void onLayout() {
        setContentView(R.layout.boxes);
        onReferenceViews();
    }

    private void onReferenceViews() {
        // These lookups only work after setContentView has installed the layout in onLayout.
        mGrid = (GridView) findViewById(R.id.boxes_grid);

        // Open the entries of a box when it is clicked
        mGrid.setOnItemClickListener(this);

        // Tell list view to show our popup menu, when requested
        mGrid.setOnCreateContextMenuListener(this);

        //map buttons on to screen
        findViewById(R.id.Button01).setOnClickListener(this);
        findViewById(R.id.Button02).setOnClickListener(this);
        findViewById(R.id.Button03).setOnClickListener(this);
        findViewById(R.id.Button04).setOnClickListener(this);

        // The helper gets this activity as its context and is used later for the EULA, alerts,
        // entry loading and encryption.
        helper = new BoxHelper(this);
    }

    private void onFill() {
        // Query the list of boxes
        Cursor cursor = managedQuery(getIntent().getData(), IBox.Boxes.PROJECTION, null, null, "modified DESC");
        mGrid.setAdapter(new GridAdapter(this, R.layout.boxes_item, cursor));
        // Keeps the same adapter instance the grid uses, so onItemClick and the handler act on
        // what is shown.
        adapter = (GridAdapter) mGrid.getAdapter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Off by default; when set, back finishes the activity and then kills the whole
            // process.
            if (prefs.getBoolean("exit_on_back", false)) {
                Log.d(TAG, "exit on back.");
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button01:
                // Button01 opens the insert screen for entries of box 0 (.../boxes/0/entries),
                // always built on the boxes URI and not on the intent's data.
                Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, 0), "entries");
                Intent i = new Intent(Intent.ACTION_INSERT, uri);
                startActivityForResult(i, 1);
                break;
            // Buttons 02 to 04 repeat the tags, search and add-box actions of the options menu.
            case R.id.Button02:
                startActivity(new Intent(Intent.ACTION_VIEW, IBox.Tags.CONTENT_URI));
                break;
            case R.id.Button03:
                onSearchRequested();
                break;
            case R.id.Button04:
                startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
                break;
        }
    }

    /**
     * Opens RecordActivity with an explicit intent.
     */
    private void startRecord() {
        Intent intent = new Intent();
        intent.setClass(BoxesView.this, RecordActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_EDIT is the edit request started from the context menu. RESULT_LOCK encrypts the
        // box's entries and RESULT_UNLOCK decrypts them. Any other result only toggles the progress state.
        switch (requestCode) {
            case Helper.REQUEST_EDIT:
                handler.progress(true);
                switch (resultCode) {
                    case Helper.RESULT_LOCK:
                        // getLongExtra yields -1 when the result carries no "_id" extra; mode 1
                        // encrypts, 0 decrypts.
                        lockOrUnlockBox(data.getLongExtra("_id", -1L), 1);
                        break;
                    case Helper.RESULT_UNLOCK:
                        lockOrUnlockBox(data.getLongExtra("_id", -1L), 0);
                        break;
                    default:
                        // The worker of RESULT_LOCK and RESULT_UNLOCK hides the progress once it is done.
                        handler.progress(false);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Shows the "insert" menu option if ANY list is displayed
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.menu_insert).setShortcut('1', 'a').setIcon(android.R.drawable.ic_menu_add);

        // Tags
        menu.add(Menu.NONE, MENU_TAGS, Menu.NONE, R.string.menu_tags).setShortcut('2', 't').setIcon(R.drawable.ic_tags);

        // Search.
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search).setShortcut('3', 's').setIcon(android.R.drawable.ic_menu_search);

        // Options
        menu.add(Menu.NONE, MENU_PREFERENCE, Menu.NONE, R.string.menu_settings).setShortcut('4', 'e').setIcon(android.R.drawable.ic_menu_preferences);

        // Generate any additional actions that can be performed on the
        // overall list. This allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, getIntent().getData());
        // addIntentOptions adds one item for each activity that handles this alternative intent on
        // the current data, naming EntriesList as the caller.
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, EntriesList.class), null, intent, 0, null);

        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case MENU_ADD:
                // Launch activity to insert a new item
                startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
                handled = true;
                break;
            case MENU_TAGS:
                startActivity(new Intent(Intent.ACTION_VIEW, IBox.Tags.CONTENT_URI));
                handled = true;
                break;
            case MENU_SEARCH:
                onSearchRequested();
                handled = true;
                break;
            case MENU_PREFERENCE:
                Intent iSettings = new Intent();
                iSettings.setClass(this, SettingsActivity.class);
                startActivityForResult(iSettings, Helper.REQUEST_SETTINGS);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info;
        try {
            // The cast fails when the menu was not opened from an AdapterView, in which case no
            // menu is built.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        // Setup the menu header
        Cursor cursor = (Cursor) mGrid.getAdapter().getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }

        // Boxes 0 and 1 cannot be edited or deleted; box 1 also gets no home-screen shortcut,
        // while box 0 can have one.
        boolean isReadonly = (info.id == 0) || (info.id == 1);

        // Create popup menu.
        menu.setHeaderTitle(cursor.getString(IBox.Boxes.COLUMN_INDEX_NAME));
        menu.add(0, MENU_EDIT, 1, R.string.menu_edit).setShortcut('1', 'e').setEnabled(!isReadonly);
        menu.add(0, MENU_DELETE, 2, R.string.menu_delete).setShortcut('2', 'd').setEnabled(!isReadonly);
        menu.add(0, MENU_NEW_SHORTCUT, 4, R.string.new_shortcut).setShortcut('4', 's').setEnabled(info.id != 1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }

        // Saved here because the delete dialog runs after this method has returned and needs to
        // know which box was picked.
        selectedBoxId = info.id;

        Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);
        boolean result = false;
        // Re-queries the single box row to read its name and icon, which the shortcut item needs.
        Cursor c = managedQuery(uri, IBox.Boxes.PROJECTION, null, null, "modified DESC");
        String name;
        int icon;
        c.moveToFirst();
        name = c.getString(IBox.Boxes.COLUMN_INDEX_NAME);
        icon = c.getInt(IBox.Boxes.COLUMN_INDEX_ICON);

        switch (item.getItemId()) {
            case MENU_EDIT: {
                Intent eIntent = new Intent(Intent.ACTION_EDIT, uri);
                startActivityForResult(eIntent, Helper.REQUEST_EDIT);
                result = true;
                break;
            }
            case MENU_DELETE:
                // Ask before deleting the selected box
                showDialog(DIALOG_DELETE);
                result = true;
                break;
            case MENU_NEW_SHORTCUT:
                Intent scIntent = new Intent();
                scIntent.setAction(Intent.ACTION_VIEW);
                // The shortcut reopens the box's entry list at .../boxes/<id>/entries.
                scIntent.setData(Uri.withAppendedPath(uri, "entries"));

                Intent i = new Intent();
                i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                Intent.ShortcutIconResource intentShortcutIconResource = Intent.ShortcutIconResource
                        .fromContext(this, icon);
                i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, intentShortcutIconResource);
                // The launcher's install-shortcut broadcast takes the label, the icon resource and
                // the intent to start as extras.
                i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, scIntent);
                sendBroadcast(i);

                result = true;
                break;
        }
        return result;
    }

    /**
     * Adds crop-size extras equal to the wallpaper's desired minimum size; for 960x800 the output
     * is 960x800 and the aspect 960:800.
     */
    protected void formatIntent(Intent intent) {
        int width = getWallpaperDesiredMinimumWidth();
        int height = getWallpaperDesiredMinimumHeight();

        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("scale", true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOADING: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlg.setMessage(getText(R.string.loading));
                dlg.setIndeterminate(true);
                dialog = dlg;
                break;
            }
            case DIALOG_DELETE: {
                // Yes deletes the box and its entries (mode 1), the trash button moves the entries
                // to box 1 first (mode 0), and No does nothing; since the listeners read
                // selectedBoxId at click time, the reused dialog acts on the latest selection.
                dialog = new AlertDialog.Builder(BoxesView.this).setTitle(
                        R.string.menu_delete).setIcon(android.R.drawable.ic_delete)
                        .setMessage(getString(R.string.prompt_delete, "")).setNeutralButton(
                                android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichbutton) {
                                        // delete the box together with its entries
                                        removeBox(1, selectedBoxId);
                                    }
                                }).setNegativeButton(
                                android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichbutton) {
                                    }
                                }).setPositiveButton(
                                R.string.delete_to_trash,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichbutton) {
                                        // move the entries to the trash, then delete the box
                                        removeBox(0, selectedBoxId);
                                    }
                                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * This method is called when user selects an item in the grid
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens .../boxes/<id>/entries with the box's fields as extras. The result comes back as
        // REQUEST_UNLOCK.
        Uri eUri = Uri.withAppendedPath(ContentUris.withAppendedId(getIntent().getData(), id), "entries");
        // The adapter's cursor is positioned on the clicked row; nothing opens when no row is
        // returned.
        Cursor c = (Cursor) adapter.getItem(position);
        if (c != null) {
            Intent eIntent = new Intent(Intent.ACTION_VIEW, eUri);
            startActivityForResult(fillBoxToIntent(c, eIntent), Helper.REQUEST_UNLOCK);
        }
    }

    /**
     * Copies the box's id, name, icon (as a long) and encrypt flag (true only when the column is
     * 1) into the intent; returns null if either argument is null.
     */
    private Intent fillBoxToIntent(Cursor c, Intent i) {
        if (c != null && i != null) {
            i.putExtra("_id", c.getLong(IBox.Boxes.COLUMN_INDEX_ID));
            i.putExtra("name", c.getString(IBox.Boxes.COLUMN_INDEX_NAME));
            i.putExtra("icon", c.getLong(IBox.Boxes.COLUMN_INDEX_ICON));
            i.putExtra("encrypt", c.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1);
            return i;
        }
        return null;
    }

    /**
     * Mode 0 moves the box's entries to the trash, mode 1 deletes them; both then delete the box
     * row, and the loading state shown here is cleared in the worker's finally block.
     */
    public void removeBox(final int mode, final long boxId) {
        handler.progress(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // The database is opened on the worker thread so the writes stay off the UI
                // thread.
                final SQLiteDatabase db = Helper.getDbHelper().getWritableDatabase();
                String box = String.valueOf(boxId);

                Cursor c = helper.loadEntries(boxId);

                // Positions the entry cursor on its first row before the entries are processed.
                if (!c.isFirst()) {
                    c.moveToFirst();
                }
                // Entry changes and the box delete share one transaction; if an exception skips
                // setTransactionSuccessful, endTransaction rolls all of them back.
                db.beginTransaction();
                try {
                    switch (mode) {
                        case 0: {
                            // move every entry of the box to the trash, decrypted
                            helper.processItem(c, new Helper.ItemProcessor() {
                                // Set to true before rethrowing, so whatever checks isBreak() sees
                                // the failure.
                                boolean isBreak = false;

                                @Override
                                public boolean isBreak() {
                                    return isBreak;
                                }

                                @Override
                                public void process(Cursor cursor) {
                                    try {
                                        String id = String.valueOf(cursor.getLong(IBox.Entries.COLUMN_INDEX_ID));
                                        boolean encrypted = cursor.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT) == 1;
                                        byte[] body = cursor.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
                                        if (encrypted) {
                                            // Bodies are decrypted first so entries in the trash
                                            // are stored as plaintext.
                                            body = helper.decrypt(body);
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put("encrypt", false);
                                        // Box 1 is the trash; the entry keeps its id and only
                                        // changes box, body and flag.
                                        values.put("box", 1);
                                        values.put("body", body);

                                        db.update("entries", values, "_id=?",
                                                new String[]{id});
                                    } catch (Exception e) {
                                        isBreak = true;
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                            break;
                        }
                        case 1: {
                            // Mode 1 removes every entry whose box column matches this id.
                            db.delete("entries", "box=?", new String[]{box});
                            break;
                        }
                    }

                    // delete the box
                    db.delete("boxes", "_id= ?", new String[]{box});

                    db.setTransactionSuccessful();

                    // notifyChange alerts observers of this box's URI, and the adapter refresh is
                    // sent through the handler because it must run on the UI thread.
                    getContentResolver().notifyChange(
                            ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, boxId), null);
                    handler.dataChanged();
                } catch (Exception e) {
                    // Any failure, including one rethrown from the processor, is shown as an alert
                    // via the handler.
                    handler.showMessage("Move content to Trash failed. \nCause by :" + e.getMessage());
                } finally {
                    db.endTransaction();
                    handler.progress(false);
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Mode 1 sets the box's encrypt flag and encrypts every entry body; mode 0 clears it and
     * decrypts them, all in one transaction.
     */
    private void lockOrUnlockBox(final long boxId, final int mode) {
        handler.progress(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                final SQLiteDatabase db = Helper.getDbHelper().getWritableDatabase();
                Cursor c = helper.loadEntries(boxId);

                if (!c.isFirst()) {
                    c.moveToFirst();
                }
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    // The box flag is stored as a boolean, while each entry below stores the mode
                    // itself as 1 or 0.
                    values.put("encrypt", mode == 1);

                    db.update("boxes", values, "_id=" + boxId, null);

                    // encrypt (mode 1) or decrypt the body of every entry
                    helper.processItem(c, new Helper.ItemProcessor() {
                        // Set to true before rethrowing so isBreak() reports the failed entry.
                        boolean isBreak = false;

                        @Override
                        public void process(Cursor cursor) {
                            ContentValues values = new ContentValues();
                            long eId = cursor.getLong(IBox.Entries.COLUMN_INDEX_ID);
                            try {
                                byte[] b = cursor.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
                                // A null body is written back as null; only the entry's encrypt
                                // flag changes.
                                if (b != null) {
                                    if (mode == 1) {
                                        b = helper.encrypt(b);
                                    } else {
                                        b = helper.decrypt(b);
                                    }
                                }
                                values.put("body", b);
                                values.put("encrypt", mode);
                                db.update("entries", values, "_id=" + eId, null);
                            } catch (Exception e) {
                                isBreak = true;
                                throw new RuntimeException(e);
                            }

                        }

                        @Override
                        public boolean isBreak() {
                            return isBreak;
                        }
                    });
                    db.setTransactionSuccessful();
                    getContentResolver().notifyChange(
                            ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, boxId), null);
                    handler.dataChanged();
                } catch (Exception e) {
                    handler.showMessage("Modify box failed. \nCause by :" + e.getMessage());
                } finally {
                    db.endTransaction();
                    handler.progress(false);
                }
            }
        });
        t.start();
    }

    /**
     * Caches each row's image and text views in a WeakHashMap keyed by the row view, so an entry
     * disappears once its row view is collected and no lookup is repeated on rebind.
     */
    private class GridAdapter extends ResourceCursorAdapter {
        private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

        public GridAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Both view factories register a holder, so bindView finds one for every view this
            // adapter created.
            return generateViewHolder(super.newView(context, cursor, parent));
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newDropDownView(context, cursor, parent));
        }

        private View generateViewHolder(View v) {
            View[] holder = new View[2];
            // bindView casts this view to DrawImageView, so the item layout must use that class
            // for boxes_item_image.
            holder[0] = v.findViewById(R.id.boxes_item_image);
            holder[1] = v.findViewById(R.id.boxes_item_text);
            mHolders.put(v, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            View[] holder = mHolders.get(view);
            // A null name becomes empty, so the label reads like "(3)" rather than "null(3)".
            String text = cursor.getString(IBox.Boxes.COLUMN_INDEX_NAME);
            if (text == null) {
                text = "";
            }
            long id = cursor.getLong(IBox.Boxes.COLUMN_INDEX_ID);
            int icon = cursor.getInt(IBox.Boxes.COLUMN_INDEX_ICON);

            int count = cursor.getInt(IBox.Boxes.COLUMN_INDEX_COUNT);
            // box 1 is the trash, box 0 the pending folder
            if (id == 1) {
                icon = R.drawable.ic_trash;
            }
            if (id == 0) {
                icon = R.drawable.a0_ped_folder;
            }
            if (id == 1 && count > 0) {
                icon = R.drawable.ic_trash_full;
            }

            DrawImageView image = (DrawImageView) holder[0];
            image.setImageResource(icon);
            // Encrypted and unlocked draws the open-lock overlay, encrypted and locked the closed
            // lock, unencrypted none; recycled rows need lock(false) so an earlier overlay is
            // cleared.
            if (cursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1) { // is encrypted
                // show lock
                if (Helper.hasUnlocked()) {
                    image.unlock(true);
                } else {
                    image.lock(true);
                }
            } else {
                image.lock(false);
            }


            ((TextView) holder[1]).setText(text + "(" + count + ")");
        }
    }

    /**
     * Public and static with a (Context, AttributeSet) constructor so layout inflation can create
     * it; lock and unlock set the overlay state and return this for chaining.
     */
    public static class DrawImageView extends ImageView {
        boolean isDrawLock = false;
        int indicator;

        public DrawImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DrawImageView lock(boolean is) {
            this.isDrawLock = is;
            this.indicator = R.drawable.ic_lock;
            return this;
        }

        public DrawImageView unlock(boolean is) {
            this.isDrawLock = is;
            this.indicator = R.drawable.ic_unlock;
            return this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The overlay is drawn after the image itself, so it sits on top.
            if (isDrawLock) {
                int h = getHeight();
                int w = getWidth();

                // draw the lock indicator in the bottom right corner
                Bitmap lock = BitmapFactory.decodeResource(getResources(), indicator);
                // The indicator bitmap is decoded on each draw; for a 96x96 view and a 24x24
                // bitmap it is drawn at (72, 72), the bottom-right corner.
                canvas.drawBitmap(lock, w - lock.getWidth(), h - lock.getHeight(),
                        new Paint());
            }
        }
    }

    /**
     * Worker threads call progress, dataChanged and showMessage, which only send messages;
     * handleMessage then runs each request on the main thread.
     */
    class BoxesHandler extends Handler {
        static final int MSG_PROGRESS = 0;
        static final int MSG_DATA_CHANGED = 1;
        static final int MSG_SHOW_MESSAGE = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // arg1 of 1 shows the title-bar spinner and the loading dialog; 0 hides both.
                    setProgressBarIndeterminateVisibility(msg.arg1 != 0);
                    if (msg.arg1 != 0) {
                        showDialog(DIALOG_LOADING);
                    } else {
                        dismissDialog(DIALOG_LOADING);
                    }
                    break;
                case MSG_DATA_CHANGED:
                    // Makes the grid rebind its rows from the adapter's cursor after a worker has
                    // changed the data.
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_SHOW_MESSAGE:
                    helper.alert((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        public void progress(boolean progress) {
            Message msg = new Message();
            msg.what = MSG_PROGRESS;
            // The flag travels in arg1 as 1 or 0 and is read back in handleMessage.
            msg.arg1 = progress ? 1 : 0;
            sendMessage(msg);
        }

        public void dataChanged() {
            sendEmptyMessage(MSG_DATA_CHANGED);
        }

        public void showMessage(String msg) {
            // The text rides in obj and handleMessage casts it back to String.
            Message m = obtainMessage(MSG_SHOW_MESSAGE, msg);
            sendMessage(m);
        }
    }
}
