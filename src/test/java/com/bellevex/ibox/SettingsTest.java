package com.bellevex.ibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.DecryptFailureException;
import com.bellevex.ibox.lock.PBECipher;
import com.bellevex.ibox.settings.SettingsActivity;
import com.bellevex.license.EulaActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/** Jobs 21-25: the settings screen (password, background, backup, restore, about). */
public class SettingsTest extends AppTest {
    /**
     * The file the backup writes and a restore reads; two tests also write it by hand.
     */
    private static final File IBK = new File("/sdcard/ibox.ibk");
    /**
     * The backup test finds the previous backup file moved into this directory.
     */
    private static final File BACKUPS = new File("/sdcard/backups");
    /**
     * Set lazily by settings() and reused within a test.
     */
    private BoxesView boxes;

    /** The phone's media store: answers the file path of a picked image. */
    public static class Media extends ContentProvider {
        /**
         * Static and never cleared; the fixed picked URI is remapped by each pick() call.
         */
        static final Map<Uri, String> FILES = new HashMap<Uri, String>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The row holds one value, so the caller's projection must name exactly one column,
            // because MatrixCursor.addRow rejects a row of another length. An unmapped URI yields
            // a null path.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {FILES.get(u)});
            return c;
        }
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void cleanUp() throws Exception {
        // listFiles returns null when the directory is absent, which the loop guard handles. The
        // directory can only be deleted once it has been emptied.
        IBK.delete();
        File[] old = BACKUPS.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        BACKUPS.delete();
    }

    /** Opens the settings from the grid's menu. */
    private SettingsActivity settings() {
        // Accepting the EULA before the first launch keeps it from starting the EULA screen, which
        // StartTest shows a first launch doing.
        if (boxes == null) {
            EulaActivity.setEulaAccepted(app);
            boxes = launch();
        }
        boxes.openOptionsMenu();
        // Menu item 7 is the one that opens the settings.
        assertTrue(shadowOf(boxes).getOptionsMenu().findItem(7) != null);
        shadowOf(boxes).clickMenuItem(7);
        return (SettingsActivity) follow(boxes);
    }

    /**
     * Matches preference rows by identity against the Preference for key. If the key matches no
     * row, nothing is clicked, but settle() still runs.
     */
    private void tap(SettingsActivity s, String key) {
        ListView list = s.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == s.findPreference(key)) {
                list.performItemClick(null, i, 0);
            }
        }
        settle();
    }

    private void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        settle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SQLiteDatabase db() {
        return Helper.getDbHelper().getWritableDatabase();
    }

    private String one(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    // ---- 21 password

    private Dialog enter(String pd, String confirm) {
        // Works on whichever dialog is newest, so it must follow the tap that opens the password
        // dialog. It returns that dialog so prompt() can read its message.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.password)).setText(pd);
        ((EditText) d.findViewById(R.id.password_confirm)).setText(confirm);
        click(d, R.id.Button01);
        return d;
    }

    private String prompt(Dialog d) {
        return ((TextView) d.findViewById(R.id.TextView01)).getText().toString();
    }

    /**
     * An empty password and a mismatched confirmation each get their own prompt and store nothing.
     * Only a matching pair stores hash("abc") and retitles the item to change the password.
     */
    @Test
    public void setPasswordStoresItsHashAfterConfirmation() throws Exception {
        SettingsActivity s = settings();
        tap(s, "set_change_password");
        assertEquals(s.getString(R.string.prompt_pasword_is_not_null), prompt(enter("", "")));
        assertEquals(s.getString(R.string.prompt_password_confirm), prompt(enter("abc", "abd")));
        assertNull(prefs().getString("password", null));
        enter("abc", "abc");
        assertEquals(hash("abc"), prefs().getString("password", null));
        assertEquals(s.getString(R.string.change_password), s.findPreference("set_change_password").getTitle());
    }

    @Test
    public void changePasswordChecksCurrentOneAndReencryptsEntries() throws Exception {
        // The stored hash makes the dialog ask for the current password first.
        prefs().edit().putString("password", hash("abc")).commit();
        SettingsActivity s = settings();
        byte[] secret = "secret".getBytes();
        // Entry 7 is encrypted with "abc" and flagged 1; entry 8 is stored as plain bytes and
        // flagged 0.
        db().execSQL("INSERT INTO entries(_id,box,title,encrypt,body) VALUES(7,0,'e',1,?),(8,0,'p',0,?)",
                new Object[] {PBECipher.getInstance().encryptSHA256AndAES(secret, "abc"), secret});
        tap(s, "set_change_password");
        // A wrong current password keeps the dialog open with the incorrect-password prompt. The
        // right one is then followed by the new password twice.
        assertEquals(s.getString(R.string.prompt_pd_incorrect), prompt(enter("wrong", "")));
        enter("abc", "");
        enter("xyz", "xyz");
        assertEquals(hash("xyz"), prefs().getString("password", null));
        assertEquals(0, Process.getThreadPriority(Process.myTid())); // the main thread's
        Cursor c = db().rawQuery("SELECT body FROM entries ORDER BY _id", null);
        c.moveToFirst();
        byte[] body = c.getBlob(0);
        // Entry 7 now decrypts with the new password.
        assertArrayEquals(secret, PBECipher.getInstance().decryptSHA256AndAES(body, "xyz"));
        // With the old password, decryption may either throw or return other bytes; both are
        // accepted.
        try {
            assertFalse(Arrays.equals(secret, PBECipher.getInstance().decryptSHA256AndAES(body, "abc")));
        } catch (DecryptFailureException expected) {
        }
        c.moveToNext();
        // The unflagged entry's bytes are unchanged.
        assertArrayEquals(secret, c.getBlob(0));
        c.close();
    }

    // ---- 22 background image

    private String image(int w, int h) throws Exception {
        // Writes a black PNG of w by h pixels to a temp file and returns its path.
        File f = File.createTempFile("img", ".png");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** Taps the background item and plays the gallery: the user picks the image file (null: one the store has no file for). */
    private Activity pick(SettingsActivity s, String file) throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        tap(s, "background_image_url");
        Activity selector = follow(s);
        // The selector must ask the gallery for any image through ACTION_PICK.
        Intent gallery = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // A null file simulates a picked image that has no path.
        Media.FILES.put(uri, file);
        shadowOf(selector).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        return selector;
    }

    /**
     * A 20 by 20 pick is accepted at once, stored as the preference, and drawn behind both the
     * grid and an entries list. cancel_background removes the preference and the grid's background
     * and shows the success toast.
     */
    @Test
    public void pickedImageIsDrawnBehindGridAndListsUntilCancelled() throws Exception {
        SettingsActivity s = settings();
        System.gc(); // as a phone's collector would, with the grid open behind the settings
        Activity selector = pick(s, image(20, 20));
        // A small image needs no crop, so the selector finishes straight away.
        assertTrue(selector.isFinishing());
        returnResult(selector, s);
        String path = Media.FILES.get(Uri.parse("content://media/external/images/media/1"));
        assertEquals(path, prefs().getString("background_image_url", null));
        assertTrue(boxes.findViewById(R.id.container).getBackground() instanceof BitmapDrawable);
        GridView grid = (GridView) boxes.findViewById(R.id.boxes_grid);
        // Opening the first box shows that the entries list uses the background too.
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        EntriesList list = (EntriesList) follow(boxes);
        assertTrue(list.getListView().getBackground() instanceof BitmapDrawable);

        System.gc();
        // settings() reuses the same grid, so the cleared background can be checked on it.
        tap(s = settings(), "cancel_background");
        assertFalse(prefs().contains("background_image_url"));
        assertNull(boxes.findViewById(R.id.container).getBackground());
        assertEquals(s.getString(R.string.prompt_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 2000 by 2000 image makes the selector start a crop on the picked URI and stay open. The
     * path stored in the end is that of the cropped result, not of the original.
     */
    @Test
    public void imageLargerThanScreenIsCroppedFirst() throws Exception {
        SettingsActivity s = settings();
        Activity selector = pick(s, image(2000, 2000));
        Intent crop = shadowOf(selector).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), crop.getData());
        assertFalse(selector.isFinishing());
        Uri cropped = Uri.parse("content://media/external/images/media/2");
        Media.FILES.put(cropped, image(30, 40));
        shadowOf(selector).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(cropped));
        returnResult(selector, s);
        assertEquals(Media.FILES.get(cropped), prefs().getString("background_image_url", null));
    }

    @Test
    public void pickedImageWithoutAFileIsCancelled() throws Exception {
        SettingsActivity s = settings();
        // With no file behind the picked URI, the selector ends with RESULT_CANCELED.
        Activity selector = pick(s, null);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }

    // ---- 23 backup

    private void backup(SettingsActivity s) {
        tap(s, "backup");
        // Confirms the backup dialog with its Button01.
        click(ShadowDialog.getLatestDialog(), R.id.Button01);
    }

    /**
     * Writes a 3-byte "old" file at IBK first, so that after the backup the one moved file in
     * BACKUPS must still be those 3 bytes.
     */
    @Test
    public void backupWritesLatestRowsAndMovesOlderFile() throws Exception {
        SettingsActivity s = settings();
        FileOutputStream out = new FileOutputStream(IBK);
        out.write("old".getBytes());
        out.close();
        db().execSQL("INSERT INTO boxes(name) VALUES('Latest')");
        backup(s);
        File[] moved = BACKUPS.listFiles();
        assertEquals(1, moved.length);
        assertEquals(3, moved[0].length());

        // The new file is gzip data: a header beginning "[pref:" up to the first ']', and then the
        // raw database bytes.
        InputStream in = new GZIPInputStream(new FileInputStream(IBK));
        StringBuilder pref = new StringBuilder();
        for (int ch; (ch = in.read()) != ']';) {
            pref.append((char) ch);
        }
        assertTrue(pref.toString().startsWith("[pref:"));
        File f = File.createTempFile("ibk", ".db");
        f.deleteOnExit();
        out = new FileOutputStream(f);
        byte[] buf = new byte[1024];
        // The bytes after the header are copied to a temp file, and that file must open as a
        // SQLite database holding the new box.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        out.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The test's box is found by _id>1, the same filter the restore tests use to clear added
        // boxes while keeping the lower ids.
        assertEquals("Latest", DatabaseUtils.stringForQuery(db, "SELECT name FROM boxes WHERE _id>1", null));
        db.close();
    }

    // ---- 24 restore

    private Dialog restoreDialog(SettingsActivity s, boolean settings) {
        // Opens the restore dialog and sets CheckBox01 from settings, but leaves confirming to the
        // caller.
        tap(s, "restore");
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.CheckBox01)).setChecked(settings);
        return d;
    }

    /**
     * Restores into tables emptied after the backup, and checks that the box keeps its modified
     * time, the entry still points at a box named Work, and the tag comes back.
     */
    @Test
    public void restoreBringsBackTagsBoxesAndEntriesIntoEmptiedDatabase() throws Exception {
        SettingsActivity s = settings();
        db().execSQL("INSERT INTO boxes(_id,name,modified) VALUES(5,'Work',1234)");
        db().execSQL("INSERT INTO tags(name) VALUES('t1')");
        db().execSQL("INSERT INTO entries(box,title,tags) VALUES(5,'Note','t1')");
        backup(s);
        db().delete("entries", null, null);
        db().delete("boxes", "_id>1", null);
        db().delete("tags", null, null);
        click(restoreDialog(s, false), R.id.Button01);
        assertEquals("1234", one("SELECT modified FROM boxes WHERE name='Work'"));
        assertEquals("Work", one("SELECT b.name FROM entries e, boxes b WHERE e.box=b._id AND title='Note' AND tags='t1'"));
        assertEquals("t1", one("SELECT name FROM tags"));
    }

    /**
     * RadioButton01 brings up a warning. Declining it leaves the newer modified value 2 after the
     * restore; confirming it replaces it with the backed-up 1. The final count of 1 shows that
     * neither pass added a duplicate entry.
     */
    @Test
    public void coverReplacesMatchingEntriesOnlyWhenTheWarningIsConfirmed() throws Exception {
        SettingsActivity s = settings();
        db().execSQL("INSERT INTO entries(box,title,modified) VALUES(0,'Note',1)");
        backup(s);
        db().execSQL("UPDATE entries SET modified=2");
        for (int yes = 0; yes < 2; yes++) {
            Dialog d = restoreDialog(s, false);
            click(d, R.id.RadioButton01);
            ShadowAlertDialog.getLatestAlertDialog().getButton(yes == 1
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            click(d, R.id.Button01);
            assertEquals(yes == 1 ? "1" : "2", one("SELECT modified FROM entries"));
        }
        assertEquals("1", one("SELECT count(*) FROM entries"));
    }

    /**
     * The saved preferences come back only when the box is ticked. After the stored password
     * changes to "xyz", a ticked restore leaves them out and shows the password-mismatch message.
     */
    @Test
    public void settingsAreRestoredWhenTickedAndOnlyIfThePasswordMatches() throws Exception {
        prefs().edit().putString("password", hash("abc")).putBoolean("exit_on_back", true).commit();
        SettingsActivity s = settings();
        backup(s);
        prefs().edit().remove("exit_on_back").commit();
        click(restoreDialog(s, false), R.id.Button01);
        assertFalse(prefs().contains("exit_on_back"));
        click(restoreDialog(s, true), R.id.Button01);
        assertTrue(prefs().getBoolean("exit_on_back", false));

        prefs().edit().putString("password", hash("xyz")).remove("exit_on_back").commit();
        click(restoreDialog(s, true), R.id.Button01);
        assertFalse(prefs().contains("exit_on_back"));
        assertEquals(s.getString(R.string.restore_pd_dont_match),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * IBK is written as gzip of the bare database file, with no "[pref:" header, and the restore
     * still brings back the box.
     */
    @Test
    public void compressedDatabaseWithoutSettingsIsRestored() throws Exception {
        SettingsActivity s = settings();
        db().execSQL("INSERT INTO boxes(name) VALUES('Zipped')");
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(IBK));
        out.write(Files.readAllBytes(app.getDatabasePath("iBox.db").toPath()));
        out.close();
        db().delete("boxes", "_id>1", null);
        click(restoreDialog(s, false), R.id.Button01);
        assertEquals("Zipped", one("SELECT name FROM boxes WHERE _id>1"));
    }

    /**
     * With no file at IBK, confirming the restore puts the file-not-found text, formatted with
     * IBK's path, into the dialog's message.
     */
    @Test
    public void restoreReportsAMissingFile() {
        SettingsActivity s = settings();
        IBK.delete();
        Dialog d = restoreDialog(s, false);
        click(d, R.id.Button01);
        assertTrue(((TextView) d.findViewById(R.id.TextView01)).getText().toString()
                .contains(s.getString(R.string.file_not_exist, IBK.getPath())));
    }

    // ---- 25 about, EULA, donate, feedback

    @Test
    public void infoItemsOpenAboutEulaDonateAndFeedback() {
        SettingsActivity s = settings();
        tap(s, "about");
        Activity about = follow(s);
        // The about text must begin with "iBox", include the summary sentence, and contain no '<',
        // so no raw markup is shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) d.findViewById(R.id.TextView01)).getText().toString();
        assertTrue(text, text.startsWith("iBox") && text.contains("iBox keeps your notes in boxes.")
                && !text.contains("<"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The dialog's positive button finishes the about activity.
        assertTrue(about.isFinishing());

        tap(s, "eula");
        assertTrue(follow(s) instanceof EulaActivity);
        tap(s, "donate");
        // Donate and feedback do not start screens of the app: they start view intents, one on the
        // donate URL and one on a mailto address.
        Intent donate = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(s.getString(R.string.donate_url), donate.getDataString());
        tap(s, "feedback");
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
