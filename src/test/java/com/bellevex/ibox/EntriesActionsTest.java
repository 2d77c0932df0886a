/*
 * Tests the entries list and editor menu actions: add event, filter and sort, send, delete, rename
 * and move, pick and empty trash. Data is built straight through the content provider: entry
 * stores a marshalled body, encrypted with Helper under PW when asked. Tests then read rows back
 * with row to check what each action wrote. open, context and menu reach a screen and pick a
 * context or options item, while send and button answer the dialog that follows. lockedBox sets
 * the password before it creates an encrypted box, so it must run before any encrypted entry is
 * stored.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.PasswordDialog;
import com.bellevex.ibox.provider.IBox;
import com.bellevex.license.EulaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 13-18: add event, filter and sort, send, delete, rename and move, empty trash. */
public class EntriesActionsTest extends AppTest {
    /**
     * The same password is typed into the app's dialog and used to encrypt and decrypt bodies in
     * the test, so both sides must use this one value.
     */
    private static final String PW = "secret";
    // EntriesList's context menu ids (Menu.FIRST + 5..7)
    private static final int DELETE = 6, RENAME_MOVE = 7, SEND = 8;
    private BoxesView boxes;
    /**
     * Each entry adds 1000 ms, so a later insert always has the larger modified value. This is why
     * beta, alpha, gamma inserted in turn list as "gamma alpha beta".
     */
    private long clock = System.currentTimeMillis();

    @Before
    public void setUp() {
        EulaActivity.setEulaAccepted(app);
        boxes = launch();
    }

    /** Sets the password as Settings does, through the app's own dialog. */
    private void setPassword() {
        PasswordDialog d = new PasswordDialog(boxes);
        // The dialog is shown before its fields are looked up. The same text goes into both the
        // password and confirm fields so that Button01 accepts them.
        d.show();
        ((EditText) d.findViewById(R.id.password)).setText(PW);
        ((EditText) d.findViewById(R.id.password_confirm)).setText(PW);
        d.findViewById(R.id.Button01).performClick();
        settle();
    }

    private long lockedBox() {
        setPassword();
        ContentValues v = new ContentValues();
        v.put("name", "Safe");
        v.put("icon", R.drawable.a0_light);
        v.put("encrypt", true);
        // The id parsed from the returned URI is the new box's id, which the entry and open
        // helpers take.
        return ContentUris.parseId(app.getContentResolver().insert(IBox.Boxes.CONTENT_URI, v));
    }

    private String unmarshal(byte[] b) {
        Parcel p = Parcel.obtain();
        p.unmarshall(b, 0, b.length);
        // unmarshall leaves the read position at the end of the data, so it is rewound to 0 before
        // readValue.
        p.setDataPosition(0);
        String s = p.readValue(getClass().getClassLoader()).toString();
        p.recycle();
        return s;
    }

    /** Stores an entry as the editor does: body in a Parcel, encrypted with the app's helper. */
    private long entry(long box, String title, String body, boolean encrypt) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("tags", "");
        v.put("modified", clock += 1000);
        v.put("encrypt", encrypt);
        // Without encryption the body bytes are the raw marshalled Parcel. With encryption the
        // same bytes go through Helper.encrypt under PW, which is what renameAndMove later
        // decrypts.
        v.put("body", encrypt ? new Helper(boxes).encrypt(marshal(body), PW) : marshal(body));
        return ContentUris.parseId(app.getContentResolver().insert(
                Uri.parse(IBox.Boxes.CONTENT_URI + "/" + box + "/entries"), v));
    }

    /** Row of entry {@code id}: box, title, encrypt, body; null when gone. */
    private Cursor row(long id) {
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, id),
                IBox.Entries.PROJECTION_ALL, null, null, null);
        // The cursor is returned already on its first row, or null when the id matches nothing.
        // Tests read column 1 as the box, 2 as the title, 4 as the encrypt flag, 5 as a timestamp
        // and 7 as the body.
        return c.moveToFirst() ? c : null;
    }

    /** Opens a box from the grid, as a tap does. */
    private EntriesList open(long box) {
        GridView grid = (GridView) boxes.findViewById(R.id.boxes_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid is matched by item id rather than by position, and the click passes that id
            // just as a tap does.
            if (grid.getItemIdAtPosition(i) == box) {
                grid.performItemClick(null, i, box);
                return (EntriesList) follow(boxes);
            }
        }
        throw new AssertionError("no box " + box);
    }

    private int position(ListView lv, long id) {
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemIdAtPosition(i) == id) return i;
        }
        throw new AssertionError("no row " + id);
    }

    /** Picks a context menu item on the entry's row. */
    private void context(EntriesList list, long id, int item) {
        ListView lv = list.getListView();
        int i = position(lv, id);
        // The menu info carries this row's view, position and id. The list's handler gets it
        // through getMenuInfo, which the anonymous RoboMenuItem overrides to return it.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                lv.getAdapter().getView(i, null, lv), i, id);
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        settle();
    }

    /** Picks an options menu item, after checking the screen's menu offers it enabled. */
    private void menu(Activity a, int id) {
        a.openOptionsMenu();
        settle();
        Menu m = shadowOf(a).getOptionsMenu();
        // Fails the test if the item is disabled before it is run, so an action the screen greys
        // out can't pass by being invoked directly.
        assertTrue(m.findItem(id).isEnabled());
        m.performIdentifierAction(id, 0);
        settle();
    }

    /** Sends the entry the way {@code which} of R.array.send_menu_items names; returns the started intent. */
    private Intent send(EntriesList list, long id, int which) {
        context(list, id, SEND);
        // The context SEND item opens a list dialog. In these tests index 0 is SMS, 1 is mail, 2
        // is save to file and 3 is share.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        settle();
        return shadowOf(list).getNextStartedActivity();
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    private String titles(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            // Column 2 of each row's cursor is the title.
            s.append(((Cursor) lv.getItemAtPosition(i)).getString(2)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void addEventHandsTitleAndBodyToTheCalendar() {
        long id = entry(0, "Meeting", "at noon", false);
        EntriesList list = open(0);
        ListView lv = list.getListView();
        int i = position(lv, id);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, id);
        EntryEditor editor = (EntryEditor) follow(list);
        // Menu.FIRST + 4 is the editor's add-event item. It starts an ACTION_EDIT intent for the
        // calendar event type.
        menu(editor, Menu.FIRST + 4);
        Intent event = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Meeting", event.getStringExtra("title"));
        assertEquals("at noon", event.getStringExtra("description"));
        // With activity checking on, an intent no app resolves fails to start, so the second
        // attempt has to end in a toast.
        shadowOf(app).checkActivities(true); // no calendar on this phone
        menu(editor, Menu.FIRST + 4);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterKeepsMatchingTitlesAndSortOrdersByTitle() throws Exception {
        entry(0, "beta", "x", false);
        entry(0, "alpha", "y", false);
        entry(0, "gamma", "z", false);
        EntriesList list = open(0);
        ListView lv = list.getListView();
        // Unfiltered, the list shows the newest modified first, and gamma was inserted last.
        assertEquals("gamma alpha beta", titles(lv));
        menu(list, Menu.FIRST + 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.text)).setText("alp");
        button(DialogInterface.BUTTON_POSITIVE);
        // Filtering to "alp" is waited on until the list holds one row, before the title is read.
        awaitCount(lv, 1);
        assertEquals("alpha", titles(lv));
        assertManagedCursorsRequery(list);
        menu(list, Menu.FIRST + 2);
        // Sort option 0 orders the list by title, giving "alpha beta gamma".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals("alpha beta gamma", titles(lv));
        assertManagedCursorsRequery(list);
    }

    @Test
    public void sendBySmsMailAndToFileDecryptingFirst() throws Exception {
        long plain = entry(0, "Note", "hello body", false);
        long safe = lockedBox();
        long secret = entry(safe, "Secret", "hidden body", true);
        EntriesList list = open(0);
        Intent sms = send(list, plain, 0);
        assertEquals("sms://", sms.getDataString());
        assertEquals("hello body", sms.getStringExtra("sms_body"));
        Intent mail = send(list, plain, 1);
        assertEquals("mailto://", mail.getDataString());
        assertEquals("Note", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello body", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A share app that takes text (the test plays it); an intent it does not match finds no app.
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Share");
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, text);
        shadowOf(app).checkActivities(true);
        // Share (index 3) builds an ACTION_SEND_MULTIPLE text intent. Only the registered test
        // activity matches it, so the intent resolves to that activity.
        Intent many = send(list, plain, 3);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals(share, many.resolveActivity(app.getPackageManager()));
        assertEquals("hello body", many.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).checkActivities(false);

        list = open(safe);
        Cursor c = row(secret);
        // The file path is built from the entry id and its column 5 time in yyMd form: two-digit
        // year, then month and day without padding.
        File f = new File("/sdcard/iBox/" + secret + "-" + new SimpleDateFormat("yyMd").format(new Date(c.getLong(5))) + ".txt");
        // Any earlier file is deleted first, so only this save can make the read below pass.
        f.delete();
        send(list, secret, 2);
        // The file holds the decrypted body, not the stored encrypted bytes, and a success toast
        // follows.
        assertEquals("hidden body", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals(app.getString(R.string.prompt_save_ok), ShadowToast.getTextOfLatestToast());

        long blank = entry(0, "Blank", null, false); // its stored body value is null
        f = new File("/sdcard/iBox/" + blank + "-" + new SimpleDateFormat("yyMd").format(new Date(row(blank).getLong(5))) + ".txt");
        send(open(0), blank, 2);
        // An entry whose body was stored as null still saves a file, and the file is empty.
        assertEquals("", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    public void pickReturnsTheTappedEntrysUriAndCloses() {
        long id = entry(0, "Chosen", "a", false);
        Uri box = Uri.parse(IBox.Boxes.CONTENT_URI + "/0/entries");
        EntriesList list = (EntriesList) start(new Intent(Intent.ACTION_PICK, box).setClass(app, EntriesList.class));
        ListView lv = list.getListView();
        int i = position(lv, id);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, id);
        // Under ACTION_PICK a tap does not open the editor. The list finishes and returns the
        // entry's URI under the box URI it was started with.
        assertTrue(list.isFinishing());
        assertEquals(ContentUris.withAppendedId(box, id), shadowOf(list).getResultIntent().getData());
    }

    @Test
    public void deleteYesRemovesAndDeleteToTrashMovesDecrypted() {
        long plain = entry(0, "Gone", "a", false);
        long safe = lockedBox();
        long secret = entry(safe, "Secret", "hidden body", true);
        context(open(0), plain, DELETE);
        button(DialogInterface.BUTTON_POSITIVE);
        // Positive in the delete dialog removes the row entirely.
        assertEquals(null, row(plain));

        context(open(safe), secret, DELETE);
        button(DialogInterface.BUTTON_NEUTRAL);
        Cursor c = row(secret);
        // Neutral moves the entry to box 1, the trash. It also clears the encrypt flag and stores
        // the body as a plain Parcel, so it reads back with no password.
        assertEquals(1, c.getLong(1));
        assertEquals(0, c.getInt(4));
        assertEquals("hidden body", unmarshal(c.getBlob(7)));
    }

    @Test
    public void renameAndMoveReencryptsForLockedBoxAndNeedsATitle() throws Exception {
        long safe = lockedBox();
        long id = entry(0, "Old", "plain body", false);
        EntriesList list = open(0);
        context(list, id, RENAME_MOVE);
        RenameMoveActivity move = (RenameMoveActivity) follow(list);
        EditText title = (EditText) move.findViewById(R.id.EditText01);
        ListView lv = (ListView) move.findViewById(R.id.ListView01);
        // The move screen starts with the entry's current box, 0, checked.
        assertEquals(position(lv, 0), lv.getCheckedItemPosition());
        title.setText("");
        move.findViewById(R.id.Button01).performClick();
        settle();
        // An empty title keeps the screen open and shows a not-empty toast instead of saving.
        assertFalse(move.isFinishing());
        assertEquals(move.getString(R.string.prompt_not_empty, "Title"), ShadowToast.getTextOfLatestToast());

        title.setText("New");
        int i = position(lv, safe);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, safe);
        move.findViewById(R.id.Button01).performClick();
        settle();
        assertTrue(move.isFinishing());
        Cursor c = row(id);
        assertEquals("New", c.getString(2));
        assertEquals(safe, c.getLong(1));
        assertEquals(1, c.getInt(4));
        // Moving into the encrypted box sets encrypt to 1 and stores the body encrypted under the
        // same password, so it decrypts back to the text.
        assertEquals("plain body", unmarshal(new Helper(boxes).decrypt(c.getBlob(7), PW)));
    }

    @Test
    public void emptyTrashDeletesEveryEntryInItAfterConfirmation() {
        long kept = entry(0, "Kept", "k", false);
        long a = entry(1, "A", "a", false);
        long b = entry(1, "B", "b", false);
        EntriesList trash = open(1);
        menu(trash, Menu.FIRST + 8);
        // Negative cancels, and the trashed entries stay.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(row(a));
        menu(trash, Menu.FIRST + 8);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, row(a));
        assertEquals(null, row(b));
        // Only rows in box 1 are deleted. The entry in box 0 is kept, and the emptied trash list
        // finishes.
        assertNotNull(row(kept));
        assertTrue(trash.isFinishing());
    }
}
