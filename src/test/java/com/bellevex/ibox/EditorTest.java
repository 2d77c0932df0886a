/*
 * Tests drive the entry editor's toolbar, select mode and settings through Robolectric. newEntry
 * opens a fresh editor from the grid's Add button and fills its body. select and bubble pick a
 * text range, then click a view inside the popup that a toolbar toggle opens. spans turns the
 * resulting style spans into one sorted string, so a whole styling state is checked in one
 * assertion. newEntry resets the boxes, editor and body fields, so every other helper except spans
 * needs it to have run first.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.bellevex.license.EulaActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 11-12: the editor's rich-text toolbar, select mode, and the settings that shape it. */
public class EditorTest extends AppTest {
    BoxesView boxes;
    Activity editor;
    EditText body;

    /** A new entry from the grid's Add button. */
    void newEntry(String text) {
        EulaActivity.setEulaAccepted(app);
        boxes = launch();
        boxes.findViewById(R.id.Button01).performClick();
        editor = follow(boxes);
        body = (EditText) editor.findViewById(R.id.entry_body);
        body.setText(text);
    }

    /** Clicks a toolbar toggle; returns the view at {@code path} (child indexes) in the bubble it shows. */
    View bubble(int toggle, int... path) {
        editor.findViewById(toggle).performClick();
        settle();
        // The bubble is read as the latest popup window, so the path indexes count from that
        // popup's root view.
        View v = shadowOf(app).getLatestPopupWindow().getContentView();
        // Each index goes one level down. For example, path 0, 6 picks the seventh child of the
        // root's first child, which is the "24" row of the font size bubble.
        for (int i : path) v = ((ViewGroup) v).getChildAt(i);
        return v;
    }

    void select(String part) {
        body.requestFocus();
        // indexOf finds the first occurrence. In "Hello Title World", select("Title") gives the
        // selection 6 to 11.
        int at = body.getText().toString().indexOf(part);
        body.setSelection(at, at + part.length());
    }

    /** The style spans of a text, as "kind value@start-end", sorted. */
    static String spans(Spanned s) {
        List<String> out = new ArrayList<String>();
        // All spans are fetched. Those that are not one of the five style kinds get a null value
        // and are dropped, so other spans the editor keeps never show up.
        for (Object o : s.getSpans(0, s.length(), Object.class)) {
            Object v = o instanceof StyleSpan ? ((StyleSpan) o).getStyle()
                    : o instanceof RelativeSizeSpan ? ((RelativeSizeSpan) o).getSizeChange()
                    : o instanceof AbsoluteSizeSpan ? ((AbsoluteSizeSpan) o).getSize()
                    : o instanceof ForegroundColorSpan ? Integer.toHexString(((ForegroundColorSpan) o).getForegroundColor())
                    : o instanceof BackgroundColorSpan ? Integer.toHexString(((BackgroundColorSpan) o).getBackgroundColor())
                    : null;
            // Colours are printed in hex. A bold span over "Hello" reads "StyleSpan 1@0-5", since
            // Typeface.BOLD is 1.
            if (v != null) out.add(o.getClass().getSimpleName() + " " + v + "@" + s.getSpanStart(o) + "-" + s.getSpanEnd(o));
        }
        // Sorting makes the string independent of the order getSpans returns, so two texts with
        // the same spans compare equal.
        Collections.sort(out);
        return out.toString();
    }

    @Test
    public void toolbarBubblesStyleTheSelectionAndTheSpansSurviveSaveAndReopen() {
        newEntry("Hello Title World");
        select("Hello");
        bubble(R.id.bt_style).findViewById(R.id.bt_blob).performClick();
        select("Title");
        bubble(R.id.bt_paragraph_heading, 0).performClick(); // Heading 1
        select("World");
        bubble(R.id.bt_font_size, 0, 6).performClick(); // "24"
        select("Hello");
        bubble(R.id.bt_text_color, 0, 5).performClick();
        select("World");
        bubble(R.id.bt_highlight_color, 1, 0).performClick();
        body.setSelection(body.length());
        ((GridView) bubble(R.id.bt_special, 0)).performItemClick(null, 0, 0);

        // Heading 1 put "Title" on its own line between two breaks, and the special grid's first
        // item added © at the caret.
        assertEquals("Hello \nTitle \n World©", body.getText().toString());
        String styled = spans(body.getText());
        // Offsets refer to the new text. "Title" moved to 7-12, after "Hello \n", and "World" to
        // 15-20. Heading 1 shows up as bold plus a 2.0 relative size.
        assertEquals("[AbsoluteSizeSpan 24@15-20, BackgroundColorSpan " + Integer.toHexString(app.getColor(R.color.c21))
                + "@15-20, ForegroundColorSpan " + Integer.toHexString(app.getColor(R.color.c16))
                + "@0-5, RelativeSizeSpan 2.0@7-12, StyleSpan 1@0-5, StyleSpan 1@7-12]", styled);
        shadowOf(editor).clickMenuItem(1); // Save

        ((GridView) boxes.findViewById(R.id.boxes_grid)).performItemClick(null, 0, 0); // Unclassified
        EntriesList list = (EntriesList) follow(boxes);
        EntriesTest.click(list, 0);
        Spanned reopened = ((EditText) follow(list).findViewById(R.id.entry_body)).getText();
        assertEquals("Hello \nTitle \n World©", reopened.toString());
        assertEquals(styled, spans(reopened));
    }

    @Test
    public void headingAtACaretCoversTheRestOfItsLine() {
        newEntry("Hello Title\nNext");
        body.requestFocus();
        // Offset 6 is a bare caret at the start of "Title", with no range selected.
        body.setSelection(6);
        bubble(R.id.bt_paragraph_heading, 0).performClick(); // Heading 1
        assertEquals("Hello \nTitle \nNext", body.getText().toString());
        // The heading spans cover only 7-12, which is "Title" up to its line end. "Next" on the
        // following line stays plain.
        assertEquals("[RelativeSizeSpan 2.0@7-12, StyleSpan 1@7-12]", spans(body.getText()));
    }

    @Test
    public void defaultRowsAndAnUncheckedStyleClearTheSelection() {
        newEntry("Hello");
        select("Hello");
        bubble(R.id.bt_style).findViewById(R.id.bt_blob).performClick();
        bubble(R.id.bt_text_color, 3, 0).performClick();
        bubble(R.id.bt_font_size, 0, 0).performClick();
        // Bold, colour and size each add one span, so the sorted list has three comma-separated
        // entries.
        assertEquals(3, spans(body.getText()).split(",").length);
        // The style bubble shows bold as already checked for this selection, so a second click on
        // it removes the bold.
        bubble(R.id.bt_style).findViewById(R.id.bt_blob).performClick(); // shown checked: unchecks
        bubble(R.id.bt_text_color, 4).performClick(); // Default
        bubble(R.id.bt_font_size, 0, 9).performClick(); // Default, after the 9 sizes
        // The Default colour row and the Default size row strip their spans, and with bold already
        // unchecked no span is left.
        assertEquals("[]", spans(body.getText()));
    }

    @Test
    public void editBubbleCutsCopiesAndPastesThroughTheClipboard() {
        newEntry("abc def");
        select("abc");
        bubble(R.id.bt_edit).findViewById(R.id.bt_copy).performClick();
        body.setSelection(body.length());
        bubble(R.id.bt_edit).findViewById(R.id.bt_paste).performClick();
        // Copying "abc" and pasting at the end appends it.
        assertEquals("abc defabc", body.getText().toString());
        select("def");
        bubble(R.id.bt_edit).findViewById(R.id.bt_cut).performClick();
        // select finds the first "def" at 4-7, and cutting it leaves "abc abc".
        assertEquals("abc abc", body.getText().toString());
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clip now holds the cut text, which replaced the earlier copied "abc".
        assertEquals("def", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    String key(int code) {
        // Sends both a down and an up event, like a real key press. The returned "start-end"
        // string keeps the anchor first, so start may be larger than end.
        body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return body.getSelectionStart() + "-" + body.getSelectionEnd();
    }

    @Test
    public void selectToggleExtendsTheSelectionAsTheCursorMovesUntilUnchecked() {
        newEntry("Hello World");
        body.requestFocus();
        body.setSelection(2);
        editor.findViewById(R.id.bt_selected).performClick();
        // With select mode on, the anchor stays at 2 while the cursor moves: the end key goes to
        // 11, the length of "Hello World".
        assertEquals("2-11", key(KeyEvent.KEYCODE_MOVE_END));
        // Home moves the cursor to 0, past the anchor, which gives the reversed range 2-0.
        assertEquals("2-0", key(KeyEvent.KEYCODE_MOVE_HOME));
        editor.findViewById(R.id.bt_selected).performClick();
        // Once the toggle is unchecked, cursor moves no longer extend the selection, and the end
        // key collapses it to 11-11.
        assertEquals("11-11", key(KeyEvent.KEYCODE_MOVE_END));
    }

    /** Visibility of the subject panel and toolbar, body text size, ruled lines drawn. */
    String shape() {
        // The body is drawn into a real canvas so that the canvas shadow records any lines drawn.
        // The last field is true when at least one line was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
        body.draw(canvas);
        return editor.findViewById(R.id.titleBar).getVisibility() + " " + editor.findViewById(R.id.tollbar).getVisibility()
                + " " + body.getTextSize() + " " + (((ShadowCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount() > 0);
    }

    @Test
    public void settingsShapeTheEditor() {
        newEntry("");
        // Defaults: the subject panel and toolbar are visible, the body text size is 18, and no
        // ruled lines are drawn.
        assertEquals(View.VISIBLE + " " + View.VISIBLE + " 18.0 false", shape());
        // The preferences are committed before the second newEntry, so the next editor opens with
        // them. text_size is stored as the string "24" and comes back as a size of 24.0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("text_size", "24")
                .putBoolean("draw_line", true).putBoolean("show_subject", false)
                .putBoolean("show_tollbar", false).putBoolean("fullscreen", true).commit();
        newEntry("");
        assertEquals(View.GONE + " " + View.GONE + " 24.0 true", shape());
        assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With the toolbar turned off in settings, this arrow button is the way to bring it back.
        editor.findViewById(R.id.bt_toolbar).performClick(); // the arrow shows it again
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tollbar).getVisibility());
    }
}
