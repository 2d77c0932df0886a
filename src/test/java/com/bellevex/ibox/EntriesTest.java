/*
 * Tests a box's entries list and the editor from the user's side. open taps the grid cell whose
 * label starts with the given text. rows renders one field of every list row, showing a plain
 * TextView row (the Add footer) in brackets. type and fields fill and read the editor's title,
 * tags and body, and count counts box 0's rows through the content resolver. accept sets the EULA
 * as accepted and launches the grid before every test.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevex.ibox.provider.IBox;
import com.bellevex.license.EulaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/** Jobs 8-10: a box's entries list, new entries from the grid and the list, edit and delete. */
public class EntriesTest extends AppTest {
    /**
     * Box 0 is the one the grid labels Unclassified, as the tests use both for the same entries.
     */
    static final Uri BOX0 = Uri.withAppendedPath(IBox.Boxes.CONTENT_URI, "0/entries");
    BoxesView boxes;

    @Before
    public void accept() {
        EulaActivity.setEulaAccepted(app);
        boxes = launch();
    }

    /** Opens the box whose grid cell starts with {@code label}, as a tap on the grid does. */
    EntriesList open(String label) {
        GridView grid = (GridView) boxes.findViewById(R.id.boxes_grid);
        int i = 0;
        while (!StartTest.cell(boxes, i, null).startsWith(label)) i++;
        grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
        return (EntriesList) follow(boxes);
    }

    /** One field of every row, footer shown as [its text]. */
    static String rows(EntriesList list, int field) {
        ListAdapter a = list.getListView().getAdapter();
        String s = "";
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list.getListView());
            // A row that is itself a TextView is the Add footer, written in brackets. Other rows
            // contribute the text of their field view. An empty box renders as "[Add];" and two
            // entries as "e2;e1;".
            s += (v instanceof TextView ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v.findViewById(field)).getText()) + ";";
        }
        return s;
    }

    static void click(EntriesList list, int position) {
        ListView lv = list.getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    /** Types each text into the field of the same place: title, tags, body. */
    static void type(Activity editor, String... texts) {
        int[] ids = {R.id.entry_title, R.id.entry_tags, R.id.entry_body};
        for (int i = 0; i < texts.length; i++) {
            // A null leaves that field as it is, and missing trailing texts leave later fields
            // untouched. type(editor, "Plan B") changes only the title.
            if (texts[i] != null) ((TextView) editor.findViewById(ids[i])).setText(texts[i]);
        }
    }

    static String fields(Activity editor) {
        return ((TextView) editor.findViewById(R.id.entry_title)).getText() + "|"
                + ((TextView) editor.findViewById(R.id.entry_tags)).getText() + "|"
                + ((TextView) editor.findViewById(R.id.entry_body)).getText();
    }

    Activity fromGrid() {
        boxes.findViewById(R.id.Button01).performClick();
        return follow(boxes);
    }

    int count() {
        // Queries the provider rather than the list, so a row the editor creates before any save
        // is counted too.
        Cursor c = app.getContentResolver().query(BOX0, new String[] {"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void boxListsEntriesNewestFirstAndEmptyBoxOffersAdd() {
        EntriesList list = open("Unclassified");
        assertEquals("iBox: Unclassified", list.getTitle().toString());
        assertEquals("[Add];", rows(list, R.id.subject));
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            v.put("title", "e" + i);
            // Modified times of 1000 and 2000 make e2 the newest, so it is listed first.
            v.put("modified", 1000L * i);
            app.getContentResolver().insert(BOX0, v);
        }
        assertEquals("e2;e1;", rows(open("Unclassified"), R.id.subject));
    }

    @Test
    public void newEntriesAreStoredAndListedAndUntouchedOneLeavesNoRow() {
        Activity editor = fromGrid();
        type(editor, "Shopping", "home, food,", "milk");
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on an edited entry asks first. The positive button keeps the entry, which is why
        // "Shopping" is listed afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(editor, boxes);

        EntriesList list = open("Unclassified");
        shadowOf(list).clickMenuItem(1); // Add
        editor = follow(list);
        type(editor, null, null, "The quick brown fox jumps over the lazy dog");
        shadowOf(editor).clickMenuItem(1); // Save
        returnResult(editor, list);
        // An entry left without a title is listed under the start of its body.
        assertEquals("The quick brown fox jumps;Shopping;", rows(list, R.id.subject));
        // An untagged entry shows "Tags", and "home, food," is stored as "home,food".
        assertEquals("Tags;home,food;", rows(list, R.id.tags));

        shadowOf(list).clickMenuItem(1);
        editor = follow(list);
        type(editor, null, null, "dropped");
        shadowOf(editor).clickMenuItem(2); // Discard
        // Discard removes the row that opening the editor created, so the count is back to 2.
        assertEquals(2, count());
        shadowOf(list).clickMenuItem(1);
        editor = follow(list);
        // Opening the editor for a new entry already inserts a row. Back with no edits finishes
        // the editor and removes that row again.
        assertEquals(3, count());
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        assertEquals(2, count());
    }

    @Test
    public void entryReopensWithItsFieldsSavesChangesAndDeletesFromMenu() {
        Activity editor = fromGrid();
        type(editor, "Plan", "work", "first draft");
        shadowOf(editor).clickMenuItem(1);
        returnResult(editor, boxes);

        EntriesList list = open("Unclassified");
        click(list, 0);
        editor = follow(list);
        assertEquals("Plan|work|first draft", fields(editor));
        // A warning logged under the Parcel tag would mean the body's Parcel was used after being
        // recycled, so the log must stay empty.
        assertTrue(ShadowLog.getLogsForTag("Parcel").isEmpty()); // the body's Parcel is recycled once
        type(editor, "Plan B");
        shadowOf(editor).clickMenuItem(1);
        returnResult(editor, list);
        assertEquals("Plan B;", rows(list, R.id.subject));

        click(list, 0);
        editor = follow(list);
        // Menu item 3 asks for confirmation before it deletes. After the delete, the box shows
        // only the Add footer again.
        shadowOf(editor).clickMenuItem(3); // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(editor, list);
        assertTrue(editor.isFinishing());
        assertEquals("[Add];", rows(open("Unclassified"), R.id.subject));
    }

    Dialog password(EntriesList list, String password) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.Button01).performClick();
        settle();
        return d;
    }

    @Test
    public void lockedBoxAsksForPasswordAndKeepsItsBodiesEncrypted() throws Exception {
        // The preference holds hash("pw"), not the plain text, and the dialog's input is checked
        // against it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password",
                hash("pw")).commit();
        ContentValues box = new ContentValues();
        box.put("name", "Safe");
        box.put("encrypt", true);
        app.getContentResolver().insert(IBox.Boxes.CONTENT_URI, box);
        // The grid is launched again so that it shows the box inserted after the first launch.
        boxes = launch();
        EntriesList list = open("Safe");
        Dialog d = password(list, "bad");
        assertEquals("Wrong password.", ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
        // Button02 cancels the wrong-password dialog. The list then shows a "Not unlocked." toast
        // and finishes.
        d.findViewById(R.id.Button02).performClick();
        settle();
        assertEquals("Not unlocked.", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());

        list = open("Safe");
        password(list, "pw");
        assertFalse(list.isFinishing());
        assertEquals("iBox: Safe", list.getTitle().toString());
        assertEquals("[Add];", rows(list, R.id.subject));
        list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
        Activity editor = follow(list);
        type(editor, null, null, "secret");
        shadowOf(editor).clickMenuItem(1);
        returnResult(editor, list);
        Cursor c = app.getContentResolver().query(IBox.Entries.CONTENT_URI, new String[] {"encrypt", "body"},
                null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        // Parcel stores strings as 16-bit characters, so removing the zero bytes would expose
        // ASCII plain text. The encrypted blob must not contain "secret" after this.
        assertFalse(new String(c.getBlob(1), "ISO-8859-1").replace("\0", "").contains("secret"));
        c.close();
        click(list, 0);
        // Reopening shows the decrypted body, with the empty title filled from the body text.
        assertEquals("secret||secret", fields(follow(list)));
    }
}
