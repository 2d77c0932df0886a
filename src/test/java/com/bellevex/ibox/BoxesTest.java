/*
 * Drives the box grid screen end to end. Each test starts with the licence accepted and a fresh
 * process state, seeds boxes and entries straight through the content provider, then acts as a
 * user would through long-press context menus, the box editor and its dialogs. It checks both the
 * grid cells and the stored rows. The helpers find boxes by the name shown in their cell, follow
 * started screens and settle the worker threads after each click, so every assertion sees finished
 * work.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.PBECipher;
import com.bellevex.ibox.provider.IBox;
import com.bellevex.license.EulaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** Jobs 2-7: new, edit, lock/unlock, delete and shortcut of boxes, exit on back. */
public class BoxesTest extends AppTest {
    private BoxesView boxes;

    @Before
    public void open() {
        EulaActivity.setEulaAccepted(app);
        // Resets the unlock state and launches the grid fresh. The encrypt test calls this again
        // midway to check the state that follows a restart.
        restartProcess();
    }

    /** A new process: no password unlocked yet, the grid opened again. */
    private void restartProcess() {
        newProcess();
        boxes = launch();
    }

    private GridView grid() {
        return (GridView) boxes.findViewById(R.id.boxes_grid);
    }

    private int position(String name) {
        for (int i = 0; i < grid().getCount(); i++) {
            // A cell reads as the name followed by a parenthesised count, so matching on name plus
            // "(" keeps "Work" from matching a box named "Workshop".
            if (StartTest.cell(boxes, i, null).startsWith(name + "(")) {
                return i;
            }
        }
        throw new AssertionError("no box " + name);
    }

    private BoxesView.DrawImageView image(String name) {
        GridView g = grid();
        // Passing a null convertView makes the adapter build a new view from its current data, so
        // the lock flag reflects the latest state.
        return (BoxesView.DrawImageView) g.getAdapter().getView(position(name), null, g)
                .findViewById(R.id.boxes_item_image);
    }

    /** Long press on a box: the items of the context menu it shows. */
    private AlertDialog longPress(String name) {
        GridView g = grid();
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position. The assertion fails if the grid showed no context menu.
        assertTrue(g.showContextMenuForChild(g.getChildAt(position(name) - g.getFirstVisiblePosition())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Row of the menu item titled {@code title}. */
    private int item(AlertDialog menu, int title) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The context menu's list holds MenuItems, so a row is found by comparing its title
            // with the resolved string.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(app.getString(title))) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    private void choose(String box, int title) {
        AlertDialog menu = longPress(box);
        // Clicks the row as a tap would. The null view and zero id are enough for the menu's click
        // handler.
        menu.getListView().performItemClick(null, item(menu, title), 0);
        settle();
    }

    private BoxEditor edit(String box) {
        choose(box, R.string.menu_edit);
        return (BoxEditor) follow(boxes);
    }

    private static void type(Object view, String text) {
        ((TextView) view).setText(text);
    }

    private void click(Object view) {
        ((android.view.View) view).performClick();
        settle();
    }

    private long box(String name, boolean encrypt) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("icon", R.drawable.a0_key);
        v.put("encrypt", encrypt);
        // The provider returns the new row's URI, and its last path segment is the numeric id.
        long id = Long.parseLong(app.getContentResolver().insert(IBox.Boxes.CONTENT_URI, v).getLastPathSegment());
        settle();
        return id;
    }

    private static Uri entries(long box) {
        return Uri.parse(IBox.Boxes.CONTENT_URI + "/" + box + "/entries");
    }

    /** Stores an entry as the editor does: encrypted with the password when one is given. */
    private void entry(long box, String text, String password) {
        ContentValues v = new ContentValues();
        v.put("title", text);
        v.put("encrypt", password != null);
        byte[] b = marshal(text);
        // The body is the Parcel-marshalled text, encrypted with PBECipher only when a password is
        // given, as the stored form the editor writes.
        v.put("body", password == null ? b : PBECipher.getInstance().encryptSHA256AndAES(b, password));
        app.getContentResolver().insert(entries(box), v);
    }

    /** Bodies (column 0) and encrypt flags (column 1) of a box's entries, oldest first. */
    private List<Object[]> stored(long box) {
        List<Object[]> rows = new ArrayList<Object[]>();
        Cursor c = app.getContentResolver().query(entries(box), new String[]{"body", "encrypt"}, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(new Object[]{c.getBlob(0), c.getInt(1)});
        }
        c.close();
        return rows;
    }

    private int flag(long box) {
        Cursor c = app.getContentResolver().query(Uri.parse(IBox.Boxes.CONTENT_URI + "/" + box),
                IBox.Boxes.PROJECTION, null, null, null);
        c.moveToFirst();
        // Reads the fifth column of the box projection. The tests expect it to be 1 once a box is
        // encrypted and 0 after it is unlocked.
        int f = c.getInt(4);
        c.close();
        return f;
    }

    private BoxEditor newBox() {
        // Tapping the new-box button starts the editor, and follow then brings that started screen
        // up.
        click(boxes.findViewById(R.id.Button04));
        return (BoxEditor) follow(boxes);
    }

    @Test
    public void newBoxIsSavedWithNameAndIconAndDroppedWhenNamelessOrCancelled() {
        BoxEditor editor = newBox();
        type(editor.findViewById(R.id.et_name), "Work");
        click(editor.findViewById(R.id.button_select_icon));
        Dialog icons = ShadowDialog.getLatestDialog();
        ((GridView) icons.findViewById(R.id.grid4selecter)).performItemClick(null, 13, 0);
        assertFalse(icons.isShowing());
        click(editor.findViewById(R.id.Button01));
        assertTrue(editor.isFinishing());
        int[] icon = new int[1];
        // The new box shows at grid index 1 with no entries.
        assertEquals("Work(0)", StartTest.cell(boxes, 1, icon));
        assertEquals(R.drawable.a0_key, icon[0]);

        // Button01 with no name typed and Button02 both finish the editor without adding a box, so
        // the grid keeps its two seed boxes plus Work.
        for (int button : new int[]{R.id.Button01, R.id.Button02}) {
            editor = newBox();
            click(editor.findViewById(button));
            assertTrue(editor.isFinishing());
            assertEquals(3, grid().getCount());
        }
    }

    @Test
    public void editRenamesABoxAndSeedBoxesCannotBeEditedOrDeleted() {
        for (String seed : new String[]{"Unclassified", "Trash"}) {
            AlertDialog menu = longPress(seed);
            for (int title : new int[]{R.string.menu_edit, R.string.menu_delete}) {
                // Each menu item is looked up by title and must be present but disabled for the
                // seed boxes.
                assertFalse(((MenuItem) menu.getListView().getAdapter().getItem(item(menu, title))).isEnabled());
            }
            menu.dismiss();
        }
        box("Old", false);
        BoxEditor editor = edit("Old");
        EditText name = (EditText) editor.findViewById(R.id.et_name);
        assertEquals("Old", name.getText().toString());
        type(name, "New");
        click(editor.findViewById(R.id.Button01));
        // The editor was started for a result, so the grid updates only once the result is handed
        // back.
        returnResult(editor, boxes);
        assertEquals("New(0)", StartTest.cell(boxes, 1, null));
    }

    @Test
    public void encryptSetsUpPasswordAndLocksEntriesThenUntickUnlocksThem() throws Exception {
        long id = box("Safe", false);
        entry(id, "one", null);
        entry(id, "two", null);
        byte[][] plain = {marshal("one"), marshal("two")};

        BoxEditor editor = edit("Safe");
        click(editor.findViewById(R.id.cb_isEncrypt));
        click(editor.findViewById(R.id.Button01));
        Dialog setup = ShadowDialog.getLatestDialog();
        type(setup.findViewById(R.id.password), "pw");
        type(setup.findViewById(R.id.password_confirm), "pw");
        click(setup.findViewById(R.id.Button01));
        // The setup dialog stores the SHA-256 hex of the password under the "password" preference.
        assertEquals(hash("pw"),
                PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
        assertTrue(editor.isFinishing());
        returnResult(editor, boxes);
        assertEquals(1, flag(id));
        List<Object[]> rows = stored(id);
        for (int i = 0; i < 2; i++) {
            byte[] body = (byte[]) rows.get(i)[0];
            // Each encrypted body must differ from its plain bytes and still decrypt back to them
            // with the same password.
            assertFalse(java.util.Arrays.equals(plain[i], body));
            assertArrayEquals(plain[i], PBECipher.getInstance().decryptSHA256AndAES(body, "pw"));
        }

        restartProcess();
        // After a restart no password is unlocked, so the box's image draws the lock.
        assertTrue(image("Safe").isDrawLock);
        editor = edit("Safe");
        click(editor.findViewById(R.id.cb_isEncrypt));
        click(editor.findViewById(R.id.Button01));
        Dialog unlock = ShadowDialog.getLatestDialog();
        type(unlock.findViewById(R.id.password), "bad");
        // A wrong password shows the incorrect prompt and keeps the editor open, and the box stays
        // encrypted.
        click(unlock.findViewById(R.id.Button01));
        assertEquals(app.getString(R.string.prompt_pd_incorrect),
                ((TextView) unlock.findViewById(R.id.TextView01)).getText().toString());
        assertFalse(editor.isFinishing());
        assertEquals(1, flag(id));
        type(unlock.findViewById(R.id.password), "pw");
        click(unlock.findViewById(R.id.Button01));
        // The editor's result code after a correct unlock is checked as a fixed value.
        assertEquals(22, shadowOf(editor).getResultCode());
        returnResult(editor, boxes);
        assertEquals(0, flag(id));
        assertFalse(image("Safe").isDrawLock);
        rows = stored(id);
        for (int i = 0; i < 2; i++) {
            // Unlocking rewrites every entry back to its plain marshalled bytes with the encrypt
            // flag cleared.
            assertArrayEquals(plain[i], (byte[]) rows.get(i)[0]);
            assertEquals(0, rows.get(i)[1]);
        }
    }

    @Test
    public void deleteRemovesBoxAndEntriesOrMovesThemDecryptedToTrash() {
        long gone = box("Gone", false);
        entry(gone, "x", null);
        choose("Gone", R.string.menu_delete);
        // The neutral button deletes the box together with its entries, leaving only the two seed
        // boxes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(2, grid().getCount());
        assertEquals(0, stored(gone).size());

        Helper.unlock("pw"); // the user unlocked the locked box earlier in this session
        long safe = box("Safe", true);
        entry(safe, "one", "pw");
        entry(safe, "two", "pw");
        choose("Safe", R.string.menu_delete);
        // The positive button moves the entries into Trash, decrypted with the unlocked password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        int[] icon = new int[1];
        assertEquals("Trash(2)", StartTest.cell(boxes, 1, icon));
        assertEquals(R.drawable.ic_trash_full, icon[0]);
        // Reads box id 1, whose rows the test expects to be the two moved entries, oldest first.
        List<Object[]> rows = stored(1);
        assertArrayEquals(marshal("one"), (byte[]) rows.get(0)[0]);
        assertArrayEquals(marshal("two"), (byte[]) rows.get(1)[0]);
        assertEquals(0, rows.get(1)[1]);
    }

    @Test
    public void newShortcutBroadcastsInstallShortcutOpeningTheBoxEntries() {
        long id = box("Work", false);
        choose("Work", R.string.new_shortcut);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The install request is taken as the most recent broadcast.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Work", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.a0_key), icon.resourceName);
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(entries(id), open.getData());
        // start derives the data type from the URI through the manifest, so the shortcut's intent
        // must resolve to EntriesList.
        Activity list = start(open);
        assertTrue(list instanceof EntriesList);
        assertManagedCursorsRequery(list);
    }

    @Test
    public void backEndsTheProcessOnlyWithExitOnBack() {
        back();
        // Without the preference, back leaves the process alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("exit_on_back", true).commit();
        // The grid is launched again after the preference is committed, so the new screen starts
        // with it set.
        boxes = launch();
        back();
        assertTrue(boxes.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void back() {
        // Sends a down and an up event, the pair the back key produces.
        boxes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boxes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }
}
