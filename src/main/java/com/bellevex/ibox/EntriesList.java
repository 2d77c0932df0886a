/*
 * Shows the entries of one box, a search result, a tag listing or the trash box in a ListActivity,
 * and lets the user open, insert, filter, sort, send, rename and move, trash or delete them.
 * onCreate resolves the data URI and the trash flag from the launching intent, sets up the footer
 * button and the title, and queues an unlock check on the inner EntriesHandler. That handler
 * either shows a password dialog, whose result comes back through onActivityResult, or loads the
 * rows through EntriesHelper. Actions on encrypted rows wait on Helper.hasUnlocked and retry after
 * a PasswordDialog. The context menu records the chosen row in selectItemId, which the delete,
 * send and move-to-trash code reads later, and sort changes SORT_ORDER for later loads.
 */
package com.bellevex.ibox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Toast;

import com.bellevex.ibox.helper.EntriesHelper;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.PasswordDialog;
import com.bellevex.ibox.provider.IBox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays the list of entries.
 * 
 */
public class EntriesList extends ListActivity implements DialogInterface.OnCancelListener {
    static final String TAG = "EntriesList";

    // Dialogs
    private static final int DIALOG_FILTER = 1;
    private static final int DIALOG_SORT = 2;
    private static final int DIALOG_SEND = 3;
    private static final int DIALOG_DELETE = 4;
    private static final int DIALOG_EMPTY_TRASH = 5;
    private static final int DIALOG_UNLOCK = 6;
    /**
     * DIALOG_LOADING is shown and dismissed through MSG_PROGRESS in EntriesHandler, and cancelling
     * it finishes the activity.
     */
    private static final int DIALOG_LOADING = 10;
    
    // Menus
    private static final int MENU_INSERT = Menu.FIRST;
    private static final int MENU_FILTER = Menu.FIRST + 1;
    private static final int MENU_SORT = Menu.FIRST + 2;
    private static final int MENU_IMPORT = Menu.FIRST + 3;
    
    /**
     * Context-menu ids continue the options-menu sequence, so no id names both an options item and
     * a row action.
     */
    private static final int MENU_EDIT = Menu.FIRST + 4;
    private static final int MENU_DELETE = Menu.FIRST + 5;
    private static final int MENU_RENAMEANDMOVE = Menu.FIRST + 6;
    private static final int MENU_SEND = Menu.FIRST + 7;
    
    
    private static final int MENU_TRASH= Menu.FIRST + 8;
    /**
     * ORDER BY clause for the entries query. It starts with the newest modified first, is replaced
     * by sort(), and is passed to the helper whenever loadEntries runs.
     */
    private String SORT_ORDER = "modified DESC";
    
    private ListView listView;
    private EntriesHelper helper;
    private Button newButton;
    /**
     * Data URI resolved in onCreate, defaulting to all entries; fillBox parses the box id from it.
     */
    private Uri mUri;
    private boolean isSearch = false;
    /**
     * True when the launching extras carry an _id of 1, the same box value that moveToTrash
     * writes. Trash mode hides insert and import, the new-entry footer and the move-to-trash
     * button.
     */
    private boolean isTrashBox= false;
    
    private ResourceCursorAdapter mAdapter;
    /**
     * Created together with the activity, so its messages run on the thread that built it, the UI
     * thread. Loading, the unlock check and progress changes are all routed through it.
     */
    EntriesHandler mHandler= new EntriesHandler();
    /**
     * Row id of the entry last chosen in the context menu, -1 until then. The delete, send and
     * move-to-trash actions read it when their dialogs are confirmed, not when the dialogs are
     * built.
     */
    private long selectItemId= -1;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set progressing bar to activity title
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        Intent intent = getIntent();
        
        // A picked search suggestion comes here as ACTION_EDIT on its entry: open it and close.
        if (Intent.ACTION_EDIT.equals(intent.getAction())) {
            openEntry(intent.getData());
            finish();
            return;
        }
        
        // Check if we're looking at the search results
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            isSearch = true;
        }
        
        // add default Data Uri
        if (intent.getData() == null){
            intent.setData(IBox.Entries.CONTENT_URI);
        }
        mUri= intent.getData();
        
        // Check if box is trash
        Bundle bundle= intent.getExtras();
        // The trash box is recognised only by an _id extra of exactly 1 read as a long; a missing
        // key yields -1 and a normal box.
        if (bundle!=null){
            if (bundle.getLong("_id", -1)== 1){
                isTrashBox= true;
            }
        } 
        
        // The order matters. onLayout builds the helper and the button and queues MSG_UNLOCK
        // before onFill reads the intent. The queued message runs only after onCreate returns, so
        // the list is loaded, or the unlock dialog shown, once the activity is set up.
        onLayout();

        onFill();
        
        anim();
        
        // Posted rather than run inline, so the background is applied after onCreate finishes. It
        // is set only when the preference names an existing file; otherwise the default background
        // stays.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EntriesList.this);
                String imgUrl= preferences.getString("background_image_url", null);
                if (imgUrl!=null && new File(imgUrl).exists()){
                    getListView().setBackgroundDrawable(new BitmapDrawable(imgUrl));
                }
            }
        });
    }
    
    /**
     * Each row fades in while sliding down from one row height above its place, over 300 ms. The
     * controller's 0.5 delay staggers the rows by half that duration: row 0 starts at 0 ms, row 1
     * at 150 ms and row 2 at 300 ms.
     */
    private void anim(){
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(300);
        set.addAnimation(animation);
        
        LayoutAnimationController controller =
            new LayoutAnimationController(set, 0.5f);
        ListView listView= getListView();
        listView.setLayoutAnimation(controller);
    }
    
    /**
     * The views must be referenced before unlock() is queued, because the resulting handler
     * message calls loadEntries, which uses listView, helper and newButton.
     */
    private void onLayout(){
        onReferenceViews();
        mHandler.unlock();
    }
    
    private void onReferenceViews(){
        listView= getListView();
        listView.setOnCreateContextMenuListener(this);
        listView.setTextFilterEnabled(true);
        helper= new EntriesHelper(this);
        // Footer button that sits under the list only while a non-trash box is empty. Clicking it
        // inserts into the current data URI, as MENU_INSERT does.
        newButton= new Button(this);
        newButton.setText(getString(R.string.menu_insert));
        newButton.setPadding(0, 0, 45, 0);
        newButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(android.R.drawable.ic_menu_add), null, null, null);
        newButton.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                openEntry(Intent.ACTION_INSERT, getIntent().getData());
            }
        });
    }

    
    /**
     * Builds the title as iBox: followed by the search query, the tags label when the data URI
     * contains /tags/, or the box name. The local isSearch is derived again from the action and
     * matches the field set in onCreate.
     */
    private void onFill(){
        // Set title
        String title= "iBox: ";
        Intent intent = getIntent();
        boolean isSearch = Intent.ACTION_SEARCH.equals(intent.getAction());
        if (isSearch) {
            title += new StringBuilder().append(" search for ").append(intent.getDataString()).toString();
        }else if (intent.getDataString().contains("/tags/")){
            title += getString(R.string.menu_tags);
        }else {
            // When the name extra is missing, fillBox writes it into the same Intent that
            // getIntent returns, so the read below sees it. If no box row matches, the name stays
            // null and the title ends in the text null.
            String boxName= getIntent().getStringExtra("name"); 
            if (boxName ==null){
                // Get name of box
                fillBox();
            }
            title += intent.getStringExtra("name"); 
        }
        setTitle(title);
    }
    
    /**
     * Parses the second path segment of mUri as the box id. It copies that box's id, name, icon
     * and encrypt flag (1 becomes true) into the activity's own intent, which openEntry later
     * forwards to child activities. A non-numeric segment makes Long.parseLong throw, and an
     * absent row leaves the intent unchanged.
     */
    private Intent fillBox(){
        // Get name of box
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, Long.parseLong(mUri.getPathSegments().get(1))), 
                IBox.Boxes.PROJECTION, null, null, "modified DESC");
        Intent i = getIntent();
        if (c != null) {
            try{
                if (c.moveToFirst()){
                    i.putExtra("_id", c.getString(IBox.Boxes.COLUMN_INDEX_ID));
                    i.putExtra("name", c.getString(IBox.Boxes.COLUMN_INDEX_NAME));
                    i.putExtra("icon", c.getInt(IBox.Boxes.COLUMN_INDEX_ICON));
                    i.putExtra("encrypt", (c.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT)==1));
                }
            }finally{
                c.close();
            }
        }
        return i;
    }

    /**
     * Keeps the new-entry footer in step with the row count after returning from an editor: the
     * footer is removed once entries exist and added when the box becomes empty. Nothing happens
     * before the first load has created mAdapter, and nothing happens in the trash box.
     */
    protected void onResume() {
        super.onResume();
        
        if (mAdapter != null) {
            boolean hasAddShutcut = listView.getFooterViewsCount() > 0;
            final int items = mAdapter.getCount();

            Log.d(TAG, "onResume# isTrashBox:"+ isTrashBox +", hasAddShutcut:"+ hasAddShutcut +", items:"+ items);
            if (!isTrashBox){
                if (hasAddShutcut && items > 0) {
                    listView.removeFooterView(newButton);
                }
                if (!hasAddShutcut && items == 0) {                
                    listView.addFooterView(newButton);
                    // Setting the adapter again makes the list rebuild its views with the footer
                    // that was just added.
                    listView.setAdapter(mAdapter);
                }
            }
        }
    }
    
    /**
     * Runs from MSG_LIST_ENTRIES on the UI thread. It asks the helper for an adapter sorted by
     * SORT_ORDER, adds the footer before setListAdapter when a non-trash box has no rows, and then
     * applies the search query. progress only queues MSG_PROGRESS messages, so the loading
     * dialog's show and dismiss are handled after this method returns, in that order.
     */
    private void loadEntries(){
        mHandler.progress(true);
        mAdapter= helper.loadEntries(SORT_ORDER);
        int n= mAdapter.getCount();
        if (!isTrashBox && n < 1) {                
            listView.addFooterView(newButton);
        }
        setListAdapter(mAdapter);
        if (isSearch) {
            // The typed query goes through the list's filter, as the Filter dialog's text does.
            getListView().setFilterText(getIntent().getStringExtra(SearchManager.QUERY));
        }
        mHandler.progress(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_MESSAGE from a child activity only shows its EXTRA_MESSAGE, and super is skipped
        // in that case. The only other code handled is REQUEST_UNLOCK, which is the unlock flow.
        if (resultCode== Helper.RESULT_MESSAGE){
            // Alert message
            helper.alert(data.getStringExtra("EXTRA_MESSAGE"));
        }else{
            switch (requestCode){
            case Helper.REQUEST_UNLOCK:
                // Entries loading
                if (resultCode== Helper.RESULT_UNLOCK){
                    // Passes the unlock result with the same data on to this activity's own caller
                    // before the entries are loaded.
                    setResult(Helper.RESULT_UNLOCK, data);
                    mHandler.entriesLoading();
                }else{
                    // A failed or cancelled unlock closes the list with RESULT_CANCELED, without
                    // loading any entries.
                    Toast.makeText(this, getResources().getString(R.string.prompt_unlock_failed), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Enabled states are fixed when the menu is created, so the trash item reflects the row count
     * at that moment. Insert is disabled for search results, and import is always disabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       if (!isTrashBox){
           menu.add(0, MENU_INSERT, 1, R.string.menu_insert)
           .setShortcut('1', 'a')
           .setIcon(android.R.drawable.ic_menu_add)
           .setEnabled(!isSearch);
           menu.add(0, MENU_IMPORT, 2, R.string.menu_import)
           .setShortcut('2', 'i')
           .setIcon(R.drawable.ic_directions)
           .setEnabled(false);
       }else{
           menu.add(1, MENU_TRASH, 1, R.string.empty_trash)
           .setShortcut('1', 'e')
           .setIcon(R.drawable.ic_trash)
           .setEnabled(this.getListView().getCount() > 0);
       }
       menu.add(1, MENU_FILTER, 3, R.string.menu_filter)
       .setShortcut('3', 'f')
       .setIcon(R.drawable.ic_filter);
       menu.add(1, MENU_SORT, 4, R.string.menu_sort)
       .setShortcut('4', 's')
       .setIcon(android.R.drawable.ic_menu_sort_alphabetically);

       // Generate any additional actions that can be performed for item of entry
       Intent intent = new Intent(null, getIntent().getData());
       intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
       menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, EntriesList.class), null, intent, 0, null);

       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done= false;
        switch (item.getItemId()){
        case MENU_INSERT:
            openEntry(Intent.ACTION_INSERT, getIntent().getData());
            done= true;
            break;
        case MENU_FILTER:
            showDialog(DIALOG_FILTER);
            done= true;
            break;
        case MENU_SORT:
            showDialog(DIALOG_SORT);
            done= true;
            break;
        case MENU_TRASH:
            showDialog(DIALOG_EMPTY_TRASH);
            done= true;
            break;
        default:
            // Other ids, such as the alternative items, go to the superclass.
            done= super.onOptionsItemSelected(item);
            break;
        }
       return done;
    }
   
    /**
     * The header is the entry's title, taken from the adapter's cursor at the pressed position.
     * Edit, delete and send are later gated by the lock; rename-and-move is not.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
        menu.setHeaderTitle(cursor.getString(IBox.Entries.COLUMN_INDEX_TITLE));
        menu.add(0, MENU_EDIT, 1, R.string.menu_edit)
        .setShortcut('1', 'e');
        menu.add(0, MENU_DELETE, 2, R.string.menu_delete)
        .setShortcut('2', 'd');
        menu.add(1, MENU_RENAMEANDMOVE, 3, R.string.rename_move)
        .setShortcut('3', 'r');
        menu.add(1, MENU_SEND, 4, R.string.menu_send)
        .setShortcut('4', 's')
        .setIcon(android.R.drawable.ic_menu_send);
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        // Stored before the lock check so that DIALOG_DELETE and send, which run later, act on
        // this row.
        selectItemId = info.id;
        Uri uri= ContentUris.withAppendedId(getIntent().getData(), info.id);
        // Get tag of the item view, and check if is encrypted.
        boolean isEncrypt= (Boolean)info.targetView.getTag();
        switch (item.getItemId()) {
        case MENU_EDIT:
            if (isEncrypt && !Helper.hasUnlocked()){
                break;
            }
            openEntry(uri);
            return true;
        case MENU_RENAMEANDMOVE:
            // Hands the adapter's cursor at this position to the helper without checking the lock,
            // and returns false.
            Cursor source= (Cursor) mAdapter.getItem(info.position);
            helper.renameAndMove(source);
            return false;
        case MENU_DELETE:
            if (isEncrypt && !Helper.hasUnlocked()){
                break;
            }
            showDialog(DIALOG_DELETE);
            return true;
        case MENU_SEND:
            if (isEncrypt && !Helper.hasUnlocked()){
                break;
            }
            showDialog(DIALOG_SEND);
            return true;
        }
       

        // Entry is encrypted and locked, ask for the password and retry
        PasswordDialog pdg= new PasswordDialog(EntriesList.this, true);
        // Any item id that the switch does not match also ends up here.
        pdg.addListener(new PasswordDialog.OnUnlockListener(){
            @Override
            public void onCancel() {
                // Ignore
            }
            @Override
            public void onUnlock(String passwd) {
                onContextItemSelected(item);
            }
        });
        pdg.show();
        return false;
    }

    /**
     * Called through showDialog, which creates each id's dialog once and reuses it afterwards.
     * Anything that must reflect the current row, such as selectItemId, is therefore read inside
     * the click handlers rather than while the dialog is built.
     */
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        switch (id){
        // On unlock, entry loading is routed through the REQUEST_UNLOCK branch of onActivityResult
        // with RESULT_UNLOCK. On cancel, that branch shows a toast and finishes the activity.
        case DIALOG_UNLOCK:
            PasswordDialog unlockDialog= new PasswordDialog(EntriesList.this, true);
            unlockDialog.addListener(new PasswordDialog.OnUnlockListener(){
                @Override
                public void onCancel() {
                    onActivityResult(Helper.REQUEST_UNLOCK, RESULT_CANCELED, null);
                }
                @Override
                public void onUnlock(String passwd) {
                    onActivityResult(Helper.REQUEST_UNLOCK, Helper.RESULT_UNLOCK, getIntent());
                }
            });
            return unlockDialog;
        case DIALOG_SORT:
            // The chosen position indexes this array: position 0 sorts by title, 1 by tags and 2
            // by newest modified. Position 2 is also the preselected one and matches the starting
            // SORT_ORDER.
            final String[] order= new String[]{"title", "tags", "modified DESC"};
            return new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_sort_alphabetically)
               .setTitle(R.string.menu_sort)
               .setSingleChoiceItems(R.array.entries_sorter_items, 2, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       sort(order[whichButton]);
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.dismiss();
                   }
               })
               .create();
        case DIALOG_FILTER:
            final View textEntryView = factory.inflate(R.layout.one_input, null);
            AlertDialog filterDialog= new AlertDialog.Builder(this)
               .setIcon(R.drawable.ic_filter)
               .setTitle(R.string.menu_filter)
               .setView(textEntryView)
               .setPositiveButton(R.string.menu_filter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       EditText t= (EditText) textEntryView.findViewById(R.id.text);
                       // Empty text is not passed to the adapter's filter, but the list's filter
                       // text is set either way, the same mechanism the search query uses.
                       if (!TextUtils.isEmpty(t.getText().toString())) {
                           mAdapter.getFilter().filter(t.getText().toString());
                       }
                       getListView().setFilterText(t.getText().toString());
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.dismiss();
                   }
               })
               .create();
            return filterDialog;
        case DIALOG_SEND:
            return new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_share)
               .setTitle(R.string.menu_send)
               .setSingleChoiceItems(R.array.send_menu_items, -1, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       send(whichButton);
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.dismiss();
                   }
               })
               .create();
        case DIALOG_EMPTY_TRASH:
            return new AlertDialog.Builder(EntriesList.this)
            .setMessage(R.string.prompt_empty_trash)
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignore
                    
                }
            })
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // doEmptyTrash only queues MSG_EMPTY_TRASH; the delete runs when the handler
                    // processes that message, after finish() has been requested here.
                    mHandler.doEmptyTrash();
                    finish();
                }
            })
            .create();
        case DIALOG_LOADING:
            ProgressDialog dlg= new ProgressDialog(EntriesList.this);
            dlg.setProgressStyle(0/*STYLE_SPINNER*/);
            dlg.setMessage(getText(R.string.loading));
            dlg.setIndeterminate(true);
            // Cancelling the loading dialog, for example with Back, finishes the activity through
            // onCancel.
            dlg.setOnCancelListener(this);
            return dlg;
        case DIALOG_DELETE:
            AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(this)
            .setTitle(R.string.menu_delete)
            .setIcon(android.R.drawable.ic_delete)
            .setMessage(getString(R.string.prompt_delete, getString(R.string.entry)));
            // Move-to-trash is offered only outside the trash box; inside it, the only destructive
            // choice is the permanent delete.
            if (!isTrashBox){
                dialogBuilder.setNeutralButton(R.string.delete_to_trash, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        moveToTrash();
                    }
                });
            }
            dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the row permanently through the content provider, using the row
                    // stored when the context item was chosen.
                    Uri uri= ContentUris.withAppendedId(getIntent().getData(), selectItemId);
                    getContentResolver().delete(uri, null, null);
                }
            });
            return dialogBuilder.create();
        }
        // Any id not handled above throws.
        throw new IllegalArgumentException("Spacified id of dialog is not exist.");
     }

    /**
     * Registered only on the loading dialog, so cancelling a load closes the list.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();        
    }

    private void openEntry(Uri uri){
        openEntry(Intent.ACTION_EDIT, uri);
    }

    /**
     * Forwards all of this activity's extras, such as the box fields that fillBox added, so the
     * child knows the box. Request code 1 routes the child's result back to onActivityResult,
     * where RESULT_MESSAGE shows an alert.
     */
    private void openEntry(String action, Uri data){
        Intent i = new Intent();
        i.putExtras(getIntent());
        i.setAction(action);
        i.setData(data);
        startActivityForResult(i, 1);
    }

    /**
     * Send entry to the output with the specified type.
     * @param type - Type of send actions, like send by SMS|Mail etc.
     */
    private void send(int type){
        mHandler.progress(true);
        
        // Get selected item
        Uri uri= ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, selectItemId);
        Cursor c = managedQuery(uri, IBox.Entries.PROJECTION_ALL, null, null, "modified DESC");
        if (c != null) {
            c.moveToFirst();
        }
        String body= null;
        String title= c.getString(IBox.Entries.COLUMN_INDEX_TITLE);
        boolean isEncrypt= (c.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT)==1);
        byte[] arrayBody= c.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
        // Encrypted bodies are decrypted by the helper first; a failure stops the send and hides
        // the progress indicator.
        if (isEncrypt){
            // Entry is encrypted
            try{
                arrayBody = helper.decrypt(arrayBody);
            }catch (Exception e){
                Toast.makeText(this, "Decrypt error:"+ e.getMessage(), Toast.LENGTH_LONG).show();
                mHandler.progress(false);
                return;
            }
        }
        Date modified= new Date(c.getLong(IBox.Entries.COLUMN_INDEX_MODIFIED));

        // The stored body is a marshalled Parcel. Unmarshalling it and reading its first value
        // gives the object whose toString becomes the text; a null value leaves body null.
        Parcel p = Parcel.obtain();
        p.unmarshall(arrayBody, 0, arrayBody.length);
        p.setDataPosition(0);
        Object oBody = p.readValue(getClassLoader());
        if (oBody != null) {
            body = oBody.toString();
        }
        
        // type is the position picked in DIALOG_SEND: 0 opens the SMS composer with sms_body, 1
        // opens a mail composer with subject and text, 2 writes a file, and 3 offers a plain-text
        // share.
        switch (type){
        case 0:
            Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse("sms://"));
            i.putExtra("sms_body", body);
            startActivity(i);
            break;
        case 1:
            i= new Intent(Intent.ACTION_VIEW, Uri.parse("mailto://"));
            i.putExtra(Intent.EXTRA_SUBJECT, title);
            i.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(i);
            break;
        case 2:
            // Save to file
            String folder= "/sdcard/iBox/";
            File f = new File(folder);
            if (!f.exists()) {
                f.mkdir();
            }
            // The file is named id-date.txt, with the date as a two-digit year followed by the
            // month and day without padding; for id 42 the name begins 42-. Angle brackets are
            // replaced by dashes before the path is built.
            SimpleDateFormat sdf= new SimpleDateFormat("yyMd");
            String fileName= new StringBuilder().append(c.getString(IBox.Entries.COLUMN_INDEX_ID)).append("-").append(sdf.format(modified)).append(".txt").toString();
            try{
                FileWriter fw= new FileWriter(new StringBuilder().append(folder).append(fileName.replaceAll("<|>","-")).toString());
                // A null body is written as an empty file.
                fw.write(body == null ? "" : body);
                fw.flush();
                fw.close();
                Toast.makeText(this, getResources().getString(R.string.prompt_save_ok), Toast.LENGTH_SHORT).show();
            }catch(IOException e){
                Toast.makeText(this, "Send content error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            break;
        case 3:
            Intent bIntent = new Intent();
            bIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            bIntent.setType("text/plain");
            bIntent.putExtra(Intent.EXTRA_TEXT, body);  
            // Starting the share is wrapped because no installed activity may handle the intent;
            // in that case the error text is shown instead.
            try {  
              startActivity(bIntent);  
            } catch(Exception e) {  
              Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
              break;  
            }   
            break;
        }
        mHandler.progress(false);
    }
    
    /**
     * Sort entries by the specified order.
     * @param s - Order by
     */
    private void sort(String s){
        // The new order is kept so that a later loadEntries also uses it.
        SORT_ORDER= s;
        Cursor c= managedQuery(getIntent().getData(), IBox.Entries.PROJECTION, null, null, SORT_ORDER);
        // The entries adapter's changeCursor leaves the previous, managed, cursor open.
        mAdapter.changeCursor(c);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Move current entry to Trash box
     */
    private void moveToTrash(){
        ContentValues values= new ContentValues();
        Uri uri= ContentUris.withAppendedId(getIntent().getData(), selectItemId);
        // When a lock is set and the entry is encrypted, the body is decrypted and the row is
        // marked unencrypted in the same update. A decrypt or cursor failure is logged, and the
        // move is abandoned.
        if (helper.hasLocked()){
            // Lock procedure
            Cursor c= getContentResolver().query(uri, IBox.Entries.PROJECTION_ALL, null, null, null);
            try{
                c.moveToFirst();
                if (c.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT) == 1){
                    byte[] body= c.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
                    body= helper.decrypt(body);
                    values.put("body", body);
                    values.put("encrypt", false);
                }
            }catch(Exception e){
                Log.e(TAG, "Error", e);
                return;
            }finally{
                if (c != null) c.close();
            }
        }
        values.put("_id", selectItemId);
        // Box 1 is the trash box, matching the _id check in onCreate.
        values.put("box", 1);      
        getContentResolver().update(uri, values, null, null);
        // Also notifies the boxes URI, so observers of the box list see the change.
        getContentResolver().notifyChange(IBox.Boxes.CONTENT_URI, null);
    }
    
    /**
     * Deletes all rows under the activity's data URI in one provider call. It is reached only from
     * the empty-trash confirmation, which is offered only in the trash box.
     */
    private void emptyTrash(){
        mHandler.progress(true);
        getContentResolver().delete(getIntent().getData(), null, null);
        mHandler.progress(false);
    }
    
    /**
     * In pick or get-content mode, the tapped entry's URI is returned to the caller instead of
     * being opened. Otherwise a locked, encrypted row first asks for the password and opens the
     * entry once the password is accepted; uri is final so that the listener can use it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);
        String action = getIntent().getAction();
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            boolean hasUnlocked= Helper.hasUnlocked();
            if (!hasUnlocked && (Boolean)v.getTag()){
                PasswordDialog pdg= new PasswordDialog(EntriesList.this, true);
                pdg.addListener(new PasswordDialog.OnUnlockListener(){
                    @Override
                    public void onCancel() {
                        // Ignore
                    }
                    @Override
                    public void onUnlock(String passwd) {
                            openEntry(uri);
                    }
                });
                pdg.show();
            }else{
                openEntry(uri);
            }
        }
    }

    /**
     * Runs the activity's UI work on its looper: the public methods only queue messages, and
     * handleMessage does the work. MSG_UNLOCK chooses between the unlock dialog and loading,
     * MSG_LIST_ENTRIES loads, and MSG_PROGRESS toggles the title spinner and the loading dialog.
     */
    class EntriesHandler extends Handler {
        final static int MSG_PROGRESS = 0;
        final static int MSG_DATA_CHANGED = 1;
        final static int MSG_LIST_ENTRIES = 2;
        final static int MSG_EMPTY_TRASH = 3;
        final static int MSG_UNLOCK = 4;
        final static int MSG_LIST_ENTRIES_FINISHED = 21;
        
        public void handleMessage(Message msg) {
            switch (msg.what){
            case MSG_PROGRESS:
                // arg1 carries the flag: 1 shows the indicator and 0 hides it.
                setProgressBarIndeterminateVisibility (msg.arg1 != 0);
                if (msg.arg1!=0){
                    EntriesList.this.showDialog(DIALOG_LOADING);
                }else
                    EntriesList.this.dismissDialog(DIALOG_LOADING);
                break;
            case MSG_DATA_CHANGED:
                mAdapter.notifyDataSetChanged();
                break;
            case MSG_UNLOCK:
                // When a lock is configured but not yet opened, the unlock dialog is shown, and
                // loading waits for its result through onActivityResult.
                if (helper.hasLocked() && !Helper.hasUnlocked()){
                    EntriesList.this.showDialog(DIALOG_UNLOCK);
                    break;
                }
                mHandler.entriesLoading();
                break;
            case MSG_LIST_ENTRIES:
                loadEntries();
                break;
            case MSG_EMPTY_TRASH:
                emptyTrash();
            default:
                super.handleMessage(msg);
                break;
            }
        }

        public void progress(boolean progress) {
            Message msg= new Message();
            msg.what= MSG_PROGRESS;
            msg.arg1= progress ? 1 : 0;
            sendMessage(msg);
        }

        public void dataChanged() {
            sendEmptyMessage(MSG_DATA_CHANGED);
        }
        
        public void unlock() {
            sendEmptyMessage(MSG_UNLOCK);
        }
        
        public void entriesLoading() {
            Message msg= new Message();
            msg.what= MSG_LIST_ENTRIES;
            sendMessage(msg);
        }
        
        public void doEmptyTrash() {
            sendEmptyMessage(MSG_EMPTY_TRASH);
        }
    }

}
