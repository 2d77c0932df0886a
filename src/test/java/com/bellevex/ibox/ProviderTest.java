/*
 * Exercises the app's content provider only through a ContentResolver, using URIs built from its
 * authority, and then checks the entry editor's attachments popup. Small helpers build
 * ContentValues from key/value pairs, turn relative paths into provider URIs, and read one column
 * of a query into a sorted list so assertions do not depend on row order. Each test creates a box,
 * then entries under that box's URI, gives them tags by updating their tags value, and adds
 * attachments under entry URIs. It then reads the rows back through both the nested URI form and
 * the flat one, and checks the counts after updates and deletes.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevex.ibox.provider.IBox;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 26: the content provider, called through a ContentResolver, and the editor's attachments popup. */
public class ProviderTest extends AppTest {
    /**
     * Ends with a slash, so every relative path below is appended directly.
     */
    private static final String BASE = "content://" + IBox.AUTHORITY + "/";

    private ContentResolver cr() {
        return app.getContentResolver();
    }

    /**
     * Reads kv as alternating key and value, so an odd count throws at kv[i + 1]. No arguments
     * give empty values, which the untitled entry insert relies on.
     */
    private static ContentValues values(String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put(kv[i], kv[i + 1]);
        }
        return v;
    }

    /** The given column of every row, sorted; the cursor is closed. */
    private List<String> column(Uri uri, String col) {
        // The cursor must be non-null. Sorting afterwards makes "<Untitled>" come before "A",
        // because '<' is 0x3C and 'A' is 0x41.
        Cursor c = cr().query(uri, new String[] {col}, null, null, null);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndexOrThrow(col)));
        }
        c.close();
        Collections.sort(out);
        return out;
    }

    private Uri uri(String path) {
        return Uri.parse(BASE + path);
    }

    private Uri attach(String parts, String name) {
        // Inserts an attachment row under whatever parts URI it is given; the path value is the
        // name under a fixed directory.
        return cr().insert(uri(parts), values("t", "image/png", "n", name, "p", "/sdcard/ibox/" + name));
    }

    /**
     * Covers how a box counts its entries, how tags are made from an entry's comma-separated tags
     * value, and how deleting an entry drops a tag that no entry holds any more.
     */
    @Test
    public void boxesEntriesAndTagsThroughResolver() {
        Uri box = cr().insert(IBox.Boxes.CONTENT_URI, values("name", "Work"));
        String b = box.getLastPathSegment();
        Uri a = cr().insert(uri("boxes/" + b + "/entries"), values("title", "A"));
        // Inserted with no values, this entry reads back as "<Untitled>" at the assertion below.
        Uri u = cr().insert(uri("boxes/" + b + "/entries"), values());
        assertEquals(IBox.Entries.CONTENT_ITEM_TYPE, cr().getType(a));
        assertEquals(List.of("<Untitled>", "A"), column(uri("boxes/" + b + "/entries"), "title"));
        // A single box's URI reports its entry count in _count: here "2", for A and the untitled
        // entry.
        assertEquals(List.of("2"), column(box, "_count"));
        // The flat form boxes/entries/<id> reaches the same row as the nested form returned by
        // insert.
        assertEquals(List.of("A"), column(uri("boxes/entries/" + a.getLastPathSegment()), "title"));

        // Updating an item URI changes exactly one row, and "x,y" yields two tags.
        assertEquals(1, cr().update(a, values("tags", "x,y"), null, null));
        cr().update(u, values("tags", "x"), null, null);
        // The untitled entry's tag "x" is already there, so the tags list still holds x only once.
        assertEquals(List.of("x", "y"), column(IBox.Tags.CONTENT_URI, "name"));
        Cursor t = cr().query(IBox.Tags.CONTENT_URI, new String[] {"_id"}, "name='y'", null, null);
        t.moveToFirst();
        String y = t.getString(t.getColumnIndexOrThrow("_id"));
        t.close();
        // tags/<id>/entries lists only entries carrying that tag: y is on A alone.
        assertEquals(List.of("A"), column(uri("tags/" + y + "/entries"), "title"));

        // Deleting A leaves one entry in the box, and y, whose only entry was A, goes from the
        // tags table, leaving x with a count of 1.
        assertEquals(1, cr().delete(a, null, null));
        assertEquals(List.of("1"), column(box, "_count"));
        assertEquals(List.of("1"), column(IBox.Tags.CONTENT_URI, "_count"));

        // A path the provider does not match must throw IllegalArgumentException; fail() runs only
        // if no exception is thrown.
        try {
            cr().query(uri("nothing"), new String[] {"_id"}, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Checks that box-scoped and tag-scoped URIs limit updates, inserts and deletes to their own
     * entries, and that a cursor opened earlier still requeries after a tag is deleted.
     */
    @Test
    public void boxAndTagUrisReachOnlyTheirOwnEntries() {
        String b = cr().insert(IBox.Boxes.CONTENT_URI, values("name", "Work")).getLastPathSegment();
        Uri a = cr().insert(uri("boxes/" + b + "/entries"), values("title", "A"));
        Uri z = cr().insert(uri("boxes/0/entries"), values("title", "Z"));
        cr().update(a, values("tags", "x"), null, null);
        // x is the only tag at this point, so the first _id is its id.
        String x = column(IBox.Tags.CONTENT_URI, "_id").get(0);
        cr().update(z, values("tags", "y"), null, null);
        // Kept open across every later change and requeried at the end.
        Cursor open = cr().query(IBox.Boxes.CONTENT_URI, new String[] {"_id"}, null, null, null);

        // The box-scoped update returns 1: only the entry in box b changes, and Z in box 0 keeps
        // its title.
        assertEquals(1, cr().update(uri("boxes/" + b + "/entries"), values("title", "A2"), null, null));
        assertEquals(List.of("Z"), column(uri("boxes/0/entries"), "title"));
        Uri t = cr().insert(uri("tags/" + x + "/entries"), values("title", "T"));
        // An entry inserted through a tag URI lands in box 0.
        assertEquals(List.of("0"), column(t, "box"));
        // Only A is counted as an entry of x, so the two rows left afterwards are Z and T.
        assertEquals(1, cr().delete(uri("tags/" + x + "/entries"), null, null));
        Cursor all = cr().query(IBox.Entries.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();

        // A plain selection on the tags URI deletes just the y row.
        assertEquals(1, cr().delete(IBox.Tags.CONTENT_URI, "name='y'", null));
        assertTrue(open.requery());
        open.close();
    }

    /**
     * Attachments are inserted and listed through both the flat entries/<id>/parts form and the
     * nested boxes/<b>/entries/<id>/parts form.
     */
    @Test
    public void attachmentsListedReadUpdatedAndDeletedByTheirUris() {
        Uri box = cr().insert(IBox.Boxes.CONTENT_URI, values("name", "Work"));
        String b = box.getLastPathSegment();
        String e = cr().insert(uri("boxes/" + b + "/entries"), values("title", "A")).getLastPathSegment();
        // an attachment of the entry whose id is the box's: a box id read as the entry's shows it
        attach("entries/" + b + "/parts", "other");
        Uri p1 = attach("entries/" + e + "/parts", "one");
        Uri p2 = attach("boxes/" + b + "/entries/" + e + "/parts", "two");
        // The returned URI keeps the nested form it was inserted under, with the new attachment's
        // id appended.
        assertEquals(BASE + "boxes/" + b + "/entries/" + e + "/parts/" + p2.getLastPathSegment(), p2.toString());
        List<String> both = List.of("one", "two");
        // Both forms list exactly "one" and "two", so the attachment of the entry numbered like
        // the box stays out.
        assertEquals(both, column(uri("entries/" + e + "/parts"), "n"));
        assertEquals(both, column(uri("boxes/" + b + "/entries/" + e + "/parts"), "n"));

        assertEquals(List.of("two"), column(p2, "n"));
        assertEquals(1, cr().update(p2, values("n", "renamed"), null, null));
        assertEquals(List.of("renamed"), column(p2, "n"));
        // With p1 gone, only the renamed p2 is left under the entry.
        assertEquals(1, cr().delete(p1, null, null));
        assertEquals(List.of("renamed"), column(uri("entries/" + e + "/parts"), "n"));
    }

    /**
     * Builds an entry whose body is a marshalled Parcel, opens it in the editor, and checks that
     * the attachments popup shows only that entry's one attachment.
     */
    @Test
    public void editorAttachmentsMenuShowsTheEntrysParts() {
        // The body column gets the Parcel's marshalled bytes, holding the string "text".
        Parcel body = Parcel.obtain();
        body.writeValue("text");
        ContentValues v = values("title", "A");
        v.put("body", body.marshall());
        body.recycle();
        Uri entry = cr().insert(uri("boxes/0/entries"), v);
        attach("entries/" + entry.getLastPathSegment() + "/parts", "photo.png");
        // An attachment of a different entry, which must not appear in this entry's popup.
        attach("entries/9999/parts", "elsewhere");

        Activity editor = start(new Intent(Intent.ACTION_EDIT, entry));
        editor.openOptionsMenu();
        // The menu must offer item 9 before it is clicked.
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(9) != null);
        shadowOf(editor).clickMenuItem(9);
        settle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.GridView01);
        // One cell means the attachment of entry 9999 was left out.
        assertEquals(1, grid.getChildCount());
        TextView name = (TextView) grid.getChildAt(0).findViewById(R.id.boxes_item_text);
        assertEquals("photo.png", name.getText().toString());
    }
}
