/*
 * Covers tags and search suggestions through the app's own screens. setUp accepts the EULA and
 * launches the grid, and save() adds each entry from the grid's button, filling the editor's title
 * and tags fields and choosing Save. tagsScreen() opens the tags screen from the grid's menu and
 * reads every tag's name and count. The suggestion test finds the searchable activity the way the
 * system search service does, from the launcher activity's default_searchable metadata and its
 * ACTION_SEARCH filter, then asks SearchManager for suggestions and opens one. The last test sends
 * a search query straight to the entries list.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.bellevex.ibox.helper.Helper;
import com.bellevex.license.EulaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jobs 19 (tags) and 20 (search suggestions). */
public class TagsSearchTest extends AppTest {
    private BoxesView boxes;

    @Before
    public void setUp() {
        EulaActivity.setEulaAccepted(app);
        boxes = launch();
    }

    /** New entry from the grid's button, saved from the editor's menu. */
    private void save(String title, String tags) {
        boxes.findViewById(R.id.Button01).performClick();
        Activity editor = follow(boxes);
        ((EditText) editor.findViewById(R.id.entry_title)).setText(title);
        ((EditText) editor.findViewById(R.id.entry_tags)).setText(tags);
        shadowOf(editor).clickMenuItem(android.view.Menu.FIRST); // Save
        settle();
    }

    /** Tag name to count, as the tags screen opened by the grid's Tags menu shows them. */
    private Map<String, String> tagsScreen(GridView[] out) {
        // Menu item 5 opens the tags screen, and the grid is also handed back through out.
        shadowOf(boxes).clickMenuItem(5); // MENU_TAGS
        Activity tags = follow(boxes);
        GridView grid = (GridView) tags.findViewById(R.id.tags_grid);
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < grid.getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            // A LinkedHashMap keeps the grid's order, although Map.equals in the assertions
            // compares entries and ignores order.
            m.put(((TextView) v.findViewById(R.id.tag_name)).getText().toString(),
                    ((TextView) v.findViewById(R.id.tag_item_count)).getText().toString());
        }
        out[0] = grid;
        return m;
    }

    private static String title(CursorAdapter a, int i) {
        // Relies on the adapter's cursor holding the title at column index 2.
        return ((Cursor) a.getItem(i)).getString(2);
    }

    @Test
    public void tagsCountListPrefillCompleteAndVanishWithTheirLastEntry() {
        // "work, home," gives the tags work and home; the space and the trailing comma are
        // dropped, as the editor later shows "work,home".
        save("A", "work, home,");
        save("B", "work");
        GridView[] grid = new GridView[1];
        Map<String, String> tags = tagsScreen(grid);
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("work", "2");
        expected.put("home", "1");
        assertEquals(expected, tags);

        // Button02 opens the same screen; pick "work" there.
        boxes.findViewById(R.id.Button02).performClick();
        Activity tagsView = follow(boxes);
        GridView g = (GridView) tagsView.findViewById(R.id.tags_grid);
        // Position 0 is taken to be "work", the first tag listed.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, g.getAdapter().getItemId(0));
        EntriesList list = (EntriesList) follow(tagsView);
        CursorAdapter entries = (CursorAdapter) list.getListAdapter();
        assertEquals(2, entries.getCount());
        assertEquals(new HashSet<String>(Arrays.asList("A", "B")),
                new HashSet<String>(Arrays.asList(title(entries, 0), title(entries, 1))));

        // Add from the tag's list: the editor starts with the tag, and offers every tag.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
        Activity add = follow(list);
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) add.findViewById(R.id.entry_tags);
        // Adding from a tag's list opens the editor with that tag already filled in.
        assertEquals("work", field.getText().toString());
        CursorAdapter offered = (CursorAdapter) field.getAdapter();
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < offered.getCount(); i++) {
            // Reads what the completion adapter would insert for each row, checking that every tag
            // is offered.
            names.add(offered.convertToString((Cursor) offered.getItem(i)).toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("work", "home")), names);

        // Delete A (the only "home" entry) from its editor: the tag row goes, "work" stays.
        int a = title(entries, 0).equals("A") ? 0 : 1;
        ListView lv = list.getListView();
        lv.performItemClick(entries.getView(a, null, lv), a, entries.getItemId(a));
        Activity editA = follow(list);
        // The stored tags read back as "work,home", the normalised form of "work, home,".
        assertEquals("work,home", ((EditText) editA.findViewById(R.id.entry_tags)).getText().toString());
        shadowOf(editA).clickMenuItem(android.view.Menu.FIRST + 2); // Delete
        // Confirms the delete warning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the "work" row is left, so a tag goes with its last entry.
        Cursor c = Helper.getDbHelper().getReadableDatabase().rawQuery("SELECT name FROM tags", null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("work", c.getString(0));
        c.close();
        expected.clear();
        expected.put("work", "1");
        assertEquals(expected, tagsScreen(grid));
    }

    @Test
    public void suggestionsMatchTitleOrTagsAndOpenTheEntryInTheEditor() throws Exception {
        save("Groceries", "home");
        save("Home repairs", "");
        save("Report", "work");
        // Presses the grid's Button03 before the search setup.
        boxes.findViewById(R.id.Button03).performClick();
        settle();

        // As the system's search service does: the launcher screen's default searchable names a
        // screen that takes ACTION_SEARCH, and that screen's searchable config drives suggestions.
        PackageManager pm = app.getPackageManager();
        ActivityInfo home = pm.getActivityInfo(boxes.getComponentName(), PackageManager.GET_META_DATA);
        // The metadata value is appended to the package name, so it must be a relative name
        // beginning with '.'.
        String target = app.getPackageName() + home.metaData.getString("android.app.default_searchable");
        ActivityInfo searchActivity = null;
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            if (r.activityInfo.name.equals(target)) {
                searchActivity = r.activityInfo;
            }
        }
        assertNotNull(searchActivity);
        SearchableInfo info = SearchableInfo.getActivityMetaData(app, searchActivity, 0);
        SearchManager sm = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);

        // An empty query gives no suggestions.
        assertEquals(0, sm.getSuggestions(info, "").getCount());
        // "home" matches Groceries by its tag and Home repairs by its title regardless of case,
        // but not Report.
        Cursor c = sm.getSuggestions(info, "home");
        Map<String, String> rows = new LinkedHashMap<String, String>();
        String data = null;
        while (c.moveToNext()) {
            String text1 = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            rows.put(text1, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            // Every row's icon is the unclassified drawable's resource id as a string.
            assertEquals(String.valueOf(R.drawable.a0_unclassified),
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
            if (text1.equals("Groceries")) {
                data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
            }
        }
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // The second text is the box name, " | ", and the entry's tags, left empty when there are
        // none.
        expected.put("Home repairs", "Unclassified | ");
        expected.put("Groceries", "Unclassified | home");
        assertEquals(expected, rows);

        // The picked suggestion's intent, as the search dialog sends it: the config's action on
        // the row's data, addressed to the searchable activity itself.
        Activity list = start(new Intent(info.getSuggestIntentAction(), Uri.parse(data))
                .setComponent(new ComponentName(searchActivity.packageName, searchActivity.name)));
        // The searchable activity finishes at once and hands the entry to the editor, with the
        // Groceries title and tags.
        assertTrue(list.isFinishing());
        Activity editor = follow(list);
        assertEquals(EntryEditor.class, editor.getClass());
        assertEquals("Groceries", ((EditText) editor.findViewById(R.id.entry_title)).getText().toString());
        assertEquals("home", ((EditText) editor.findViewById(R.id.entry_tags)).getText().toString());
    }

    @Test
    public void submittedQueryListsOnlyTheMatchingEntries() throws Exception {
        save("Sweet pie", "");
        save("Salad", "");
        // A lowercase "sweet" must find "Sweet pie" but not "Salad"; the list has to reach one row
        // before its adapter is read.
        EntriesList list = (EntriesList) start(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "sweet").setComponent(new ComponentName(app, EntriesList.class)));
        awaitCount(list.getListView(), 1);
        assertEquals("Sweet pie", title((CursorAdapter) list.getListAdapter(), 0));
    }
}
