/*
 * Connects a note editor's toolbar toggles to popup bubbles, and those bubbles back to span edits
 * on the editor's current selection. A toolbar click reaches onClick. For a popup toggle, onClick
 * builds the bubble the first time and shows or dismisses it. Each bubble's dismiss listener
 * unchecks its toggle. The bubbles call heading, color, size or insertSpecial, or forward style
 * clicks back to onClick, and all of these read the editor's Editable and the normalized selection
 * from min() and max(). The init methods and referenceBox set up the title panel, toolbar, tag
 * autocomplete and box extras on the activity's intent.
 */
package com.bellevex.ibox.helper;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellevex.android.widget.Bubble;
import com.bellevex.android.widget.ImageToggle;
import com.bellevex.android.widget.LinedEditText;
import com.bellevex.android.widget.SimpleDropdownAdapter;
import com.bellevex.ibox.R;
import com.bellevex.ibox.provider.IBox;

/**
 * Serves as the click listener for every toolbar toggle and, through StyleButtons, for the bold,
 * italic, underline and strikethrough toggles. Each popup is kept in a field once it has been
 * built, so it is reused on later clicks.
 */
public final class EntryEditorHelper extends Helper implements View.OnClickListener {

	private LinedEditText editor;
	private View toolbar;
	/**
	 * The toolbar toggles are looked up once in the constructor. Their checked state, read in
	 * onClick, decides whether a popup opens or a style is added.
	 */
	private ImageToggle tTitle, tSelect, tHeading, tStyle, tEdit, tTextColor,
			tTextSize, tHighlight;
	private boolean isModified = false;

	/**
	 * Each popup stays null until its toggle is first checked, and is then reused.
	 */
	EditButtons editButtons;
	StyleButtons styleButtons;
	HeadingSelector headingSelector;
	TextSizeSelector textSizeSelector;
	ColorSelector fColorSelector, bColorSelector;
	SpecialSelector specialSelector;

	/**
	 * Indexed by heading level, which is also the view id of the matching HeadingSelector row.
	 * Index 0 is the plain-text entry: heading(0) strips spans and adds none.
	 */
	public float[] size = { 0f, 2.0f, 1.8f, 1.5f, 1.2f };
	/**
	 * Four rows of six resolved colours, one row per ColorSelector row. Field initializers run
	 * after super(context) returns, which is why resColor can use the context here.
	 */
	final int[][] colors = {
			{ resColor(R.color.c11), resColor(R.color.c12),
					resColor(R.color.c13), resColor(R.color.c14),
					resColor(R.color.c15), resColor(R.color.c16) },
			{ resColor(R.color.c21), resColor(R.color.c22),
					resColor(R.color.c23), resColor(R.color.c24),
					resColor(R.color.c25), resColor(R.color.c26) },
			{ resColor(R.color.c31), resColor(R.color.c32),
					resColor(R.color.c33), resColor(R.color.c34),
					resColor(R.color.c35), resColor(R.color.c36) },
			{ resColor(R.color.c41), resColor(R.color.c42),
					resColor(R.color.c43), resColor(R.color.c44),
					resColor(R.color.c45), resColor(R.color.c46) } };

	public EntryEditorHelper(Activity context, LinedEditText ed) {
		super(context);

		editor = ed;
		// When the editor gains focus while the title toggle is checked, clicking that toggle runs
		// the listener from initTitlePanel, if it has been set, which hides the panel and returns
		// focus to the editor.
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && tTitle.isChecked())
					tTitle.performClick();
			}

		});
		// The IME "Done" action finishes the activity. Returning true tells the IME the action was
		// handled, and any other action is left to the default handling.
		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					context.finish();
					handled = true;
				}
				return handled;
			}
		});

		toolbar = context.findViewById(R.id.tollbar);
		tTitle = (ImageToggle) context.findViewById(R.id.bt_title);
		tSelect = (ImageToggle) context.findViewById(R.id.bt_selected);
		editor.buttons.registeButtonRef(tSelect, 0);
		tSelect.setOnClickListener(this);

		tHeading = (ImageToggle) context
				.findViewById(R.id.bt_paragraph_heading);
		tHeading.setOnClickListener(this);

		tStyle = (ImageToggle) context.findViewById(R.id.bt_style);
		tStyle.setOnClickListener(this);

		tEdit = (ImageToggle) context.findViewById(R.id.bt_edit);
		tEdit.setOnClickListener(this);

		tTextColor = (ImageToggle) context.findViewById(R.id.bt_text_color);
		tTextColor.setOnClickListener(this);

		tTextSize = (ImageToggle) context.findViewById(R.id.bt_font_size);
		tTextSize.setOnClickListener(this);

		tHighlight = (ImageToggle) context
				.findViewById(R.id.bt_highlight_color);
		tHighlight.setOnClickListener(this);

		context.findViewById(R.id.bt_special).setOnClickListener(this);
	}

	/**
	 * Dispatches by view id. Popup toggles open their bubble when checked, and the four style ids
	 * add a span over the selection when checked or remove the matching spans when not.
	 */
	public void onClick(final View v) {
		Editable text = editor.getText();
		// f stays false for views that are not ImageToggles. It reflects the toggle's state at the
		// moment of the click.
		boolean f = false;
		int id = v.getId();

		if (v instanceof ImageToggle) {
			f = ((ImageToggle) v).isChecked();
		}

		switch (id) {
		case R.id.bt_selected:
			editor.onSelect(tSelect);
			return;
		case R.id.bt_edit:
			// The dismiss listener unchecks tEdit, so the next click checks it again and reopens
			// the bubble.
			if (editButtons == null) {
				editButtons = new EditButtons(context);
				editButtons.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						tEdit.setChecked(false);
					}

				});
			}
			if (tEdit.isChecked())
				editButtons.show(v);
			return;
		case R.id.bt_style:
			if (styleButtons == null) {
				styleButtons = new StyleButtons(context);
				styleButtons.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						tStyle.setChecked(false);
					}

				});
			}
			if (tStyle.isChecked()) {
				styleButtons.show(v);
			}
			return;
		case R.id.bt_paragraph_heading:
			if (f) {
				// The listener captures v, which is the heading toggle, so closing the popup in
				// any way unchecks it.
				if (headingSelector == null) {
					headingSelector = new HeadingSelector(context, this);
					headingSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							((ImageToggle) v).setChecked(false);
						}

					});
				}
				headingSelector.show(v);
			} else {
				if (headingSelector != null && headingSelector.isShowing()) {
					headingSelector.dismiss();
				}
			}
			return;

		case R.id.bt_font_size:
			if (f) {
				if (textSizeSelector == null) {
					textSizeSelector = new TextSizeSelector(context, this);
					textSizeSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							((ImageToggle) v).setChecked(false);
						}

					});
				}
				textSizeSelector.show(v);
			} else {
				textSizeSelector.dismiss();
			}
			return;
		case R.id.bt_text_color:
			if (f) {
				if (fColorSelector == null) {
					fColorSelector = new ColorSelector(context, this);
					fColorSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							((ImageToggle) v).setChecked(false);
						}

					});
				}
				fColorSelector.show(v);
			} else {
				fColorSelector.dismiss();
			}
			return;
		case R.id.bt_highlight_color:
			if (f) {
				if (bColorSelector == null) {
					bColorSelector = new ColorSelector(context, this);
					bColorSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							((ImageToggle) v).setChecked(false);
						}

					});
				}
				bColorSelector.show(v);
			} else {
				bColorSelector.dismiss();
			}
			return;
		case R.id.bt_special:
			if (f) {
				if (specialSelector == null) {
					specialSelector = new SpecialSelector(context, this);
					specialSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							((ImageToggle) v).setChecked(false);
						}

					});
				}
				specialSelector.show(v);
			} else {
				specialSelector.dismiss();
			}
			return;

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the selection from turning
		// bold.
		case R.id.bt_blob:
			if (f) {
				text.setSpan(new StyleSpan(Typeface.BOLD), min(), max(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// getSpans returns every span that intersects the range, and each one is removed
				// whole. For example, with bold over 0..10 and a selection of 3..5, all of 0..10
				// loses bold.
				StyleSpan[] styleSpans = text.getSpans(min(), max(),
						StyleSpan.class);
				for (StyleSpan styleSpan : styleSpans) {
					if (styleSpan.getStyle() == Typeface.BOLD) {
						text.removeSpan(styleSpan);
					}
				}
			}
			return;

		case R.id.bt_italic:
			if (f) {
				text.setSpan(new StyleSpan(Typeface.ITALIC), min(), max(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				StyleSpan[] styleSpans = text.getSpans(min(), max(),
						StyleSpan.class);
				for (StyleSpan styleSpan : styleSpans) {
					if (styleSpan.getStyle() == Typeface.ITALIC) {
						text.removeSpan(styleSpan);
					}
				}
			}
			return;

		case R.id.bt_underline:
			if (f) {
				text.setSpan(new UnderlineSpan(), min(), max(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				UnderlineSpan[] spans = text.getSpans(min(), max(),
						UnderlineSpan.class);
				for (UnderlineSpan us : spans) {
					text.removeSpan(us);
				}
			}
			return;

		case R.id.bt_strikethrough:
			if (f) {
				text.setSpan(new StrikethroughSpan(), min(), max(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				StrikethroughSpan[] spans = text.getSpans(min(), max(),
						StrikethroughSpan.class);
				for (StrikethroughSpan strike : spans) {
					text.removeSpan(strike);
				}
			}
			return;
		}
	}

	/**
	 * Turns the selection, or the rest of the caret's line, into a heading line: bold text scaled
	 * by h and followed by a single space. Every ParcelableSpan in the range is removed first,
	 * whatever h is, so h == 0 only clears formatting.
	 */
	public void heading(float h) {
		Editable ea = editor.getText();

		int s = min(), e = max();

		// The length is read before any newline is inserted below, so later comparisons with len
		// use the original length.
		int len = ea.length();

		ParcelableSpan[] allSpans = ea.getSpans(s, e, ParcelableSpan.class);
		for (ParcelableSpan sp : allSpans) {
			ea.removeSpan(sp);
		}

		if (h != 0) {
			// Start the heading on a new line unless only whitespace
			// precedes the selection.
			for (int i = s; i > 0; --i) {
				// The character before position i, so the selection's own first one is not read.
				char c = ea.charAt(i - 1);
				if (c != '\n' && c != ' ' && c != '\f') {
					// Example: with text "ab\ncd" and s = 3, i = 3 reads '\n' and continues, then
					// i = 2 reads 'b', so a newline is still inserted at 3 and the text becomes
					// "ab\n\ncd".
					ea.insert(s, "\n");
					++s;
					++e;
					break;
				}
			}

			// With no selection, e is moved to the next line break so the heading covers the
			// rest of the line. If no break follows, e stays at the caret.
			if (s == e && e < len) {
				for (int i = e; i < len; ++i) {
					if (ea.charAt(i) == '\n') {
						e = i;
						break;
					}
				}
			} else {
				// A newline at e ends the heading line. It sits at index e, outside [s, e), so the
				// replace below leaves it in place.
				if (e < len)
					ea.insert(e, "\n");
			}

			if (s == len - 1)
				ea.append(" ");
			// e is never below s here; the clamp keeps subSequence from throwing if it were.
			if (e < s)
				e = s;
			String source = ea.subSequence(s, e).toString();
			// In the Java string, \b is the backspace character, so the pattern drops newline
			// runs, tab runs and backspace runs. It also matches empty strings, which remove
			// nothing. A trailing space is then added, so "Title\n" becomes "Title ".
			source = source.replaceAll("\n*(\b*|\t*)", "") + " ";

			SpannableString ss = new SpannableString(source);
			// l leaves out the trailing space, so the bold and size spans cover only the heading
			// text. With "Title " they span 0..5.
			int l = source.length() - 1;
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, l,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ss.setSpan(new RelativeSizeSpan(h), 0, l,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// The SpannableString's INCLUSIVE_INCLUSIVE spans come along with it, so text typed
			// inside the heading, up to just before the trailing space, takes the heading style.
			ea.replace(s, e, ss);
		}
	}

	/**
	 * c == 0 means "default": matching colour spans are removed and none is added. v's id chooses
	 * the span type: bt_text_color means foreground, and any other id means background.
	 */
	public void color(int c, View v) {
		Editable ea = editor.getText();
		int s = min(), e = max();
		// With no selection, clearing widens the range by one character so getSpans finds the
		// spans at the caret. With length 10 and the caret at 8, e becomes 9. With the caret at 9,
		// e stays 9.
		if (c == 0 && s == e && e + 1 < ea.length())
			++e;
		ParcelableSpan[] spans;
		if (v.getId() == R.id.bt_text_color) {
			spans = ea.getSpans(s, e, ForegroundColorSpan.class);
		} else {
			spans = ea.getSpans(s, e, BackgroundColorSpan.class);
		}
		for (ParcelableSpan span : spans) {
			ea.removeSpan(span);
		}
		if (c != 0) {
			if (v.getId() == R.id.bt_text_color) {
				spans = new ForegroundColorSpan[] { new ForegroundColorSpan(c) };
			} else {
				spans = new BackgroundColorSpan[] { new BackgroundColorSpan(c) };
			}
			ea.setSpan(spans[0], s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * c is in pixels, because AbsoluteSizeSpan(int) takes pixels and TextSizeSelector passes
	 * TextView.getTextSize(). As in color(), 0 only removes spans, and an empty selection is
	 * widened by one character when clearing.
	 */
	public void size(int c) {
		Editable ea = editor.getText();
		int s = min(), e = max();
		if (c == 0 && s == e && e + 1 < ea.length())
			++e;
		ParcelableSpan[] spans = ea.getSpans(s, e, AbsoluteSizeSpan.class);
		for (ParcelableSpan span : spans) {
			ea.removeSpan(span);
		}
		if (c != 0) {
			ea.setSpan(new AbsoluteSizeSpan(c), s, e,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * bt's checked state chooses between adding a bullet and removing one. If a bullet span
	 * already intersects the selection, a checked toggle adds nothing.
	 */
	public void bullet(ImageToggle bt, Editable ea) {

		int s = min(), e = max();

		int len = ea.length();
		boolean f = bt.isChecked();

		BulletSpan[] spans = ea.getSpans(s, e, BulletSpan.class);
		if (f && spans.length > 0) {
			// Already bulleted: nothing to do.
		} else {
			if (f) {
				int lineStart = s;
				// As in heading(), the character before lineStart is read, so a word that ends
				// there is not split.
				for (; lineStart > 0; --lineStart) {
					char c = ea.charAt(lineStart - 1);
					if (c != '\n' && c != ' ' && c != '\f') {
						ea.insert(lineStart, "\n");
						++s;
						++e;
						break;
					}
				}

				// First-line margin of 4 pixels, rest 0. The leading margin is
				// EXCLUSIVE_INCLUSIVE, so it grows when text is typed at its end, while the bullet
				// span is exclusive at both edges.
				LeadingMarginSpan.Standard lsp = new LeadingMarginSpan.Standard(
						4, 0);
				BulletSpan bsp = new BulletSpan(4);

				ea.setSpan(lsp, s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				ea.setSpan(bsp, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			} else {
				// Only the BulletSpans are removed. The LeadingMarginSpan added alongside them
				// stays on the text.
				for (BulletSpan b : spans)
					ea.removeSpan(b);
			}
		}
	}

	/**
	 * Inserts at the selection start. A selected range is not replaced, and the symbol goes in
	 * front of it.
	 */
	public void insertSpecial(String special) {
		int sel = editor.getSelectionStart();
		Editable ea = editor.getText();

		ea.insert(sel, special);
	}

	/**
	 * Fills the "name", "icon" and "encrypt" extras on the helper's intent from the box row with
	 * this id. The query runs only while "name" is empty, so once it is set, later calls leave the
	 * extras as they are.
	 */
	public void referenceBox(long boxId) {
		String box = intent.getStringExtra("name");
		if (TextUtils.isEmpty(box)) {
			Cursor cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, boxId),
					IBox.Boxes.PROJECTION, null, null, "modified DESC");
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					intent.putExtra("name", cursor.getString(IBox.Boxes.COLUMN_INDEX_NAME));
					intent.putExtra("icon", cursor.getInt(IBox.Boxes.COLUMN_INDEX_ICON));
					// The encrypt flag is stored as an int column, and only the value 1 counts as
					// encrypted.
					intent.putExtra("encrypt", cursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1);
				} finally {
					cursor.close();
				}
			}
		}
	}

	/**
	 * The click listener must be attached before the performClick below, because that click relies
	 * on the listener to show the panel and focus the title field. Returns this so the init calls
	 * can be chained.
	 */
	public EntryEditorHelper initTitlePanel() {
		final View titlePanel = context.findViewById(R.id.titleBar);
		tTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tTitle.isChecked()) {
					titlePanel.setVisibility(View.VISIBLE);
					context.findViewById(R.id.entry_title).requestFocus();
				} else {
					titlePanel.setVisibility(View.GONE);
					editor.requestFocus();
				}
			}
		});

		// The panel opens by itself only for ACTION_INSERT intents, and only when the settings ask
		// for the subject panel.
		if (Intent.ACTION_INSERT.equals(context.getIntent().getAction())
				&& getSettings().isShowSubjectPanel()) {
			tTitle.performClick();
		}
		return this;
	}

	public EntryEditorHelper toggleTitle() {
		tTitle.performClick();
		return this;
	}

	public EntryEditorHelper initToolbar() {
		// Show/hide the tool bar
		final ImageToggle toggle = (ImageToggle) context
				.findViewById(R.id.bt_toolbar);
		// This click runs before any listener is attached, so it only changes whatever state the
		// toggle keeps on a click.
		if (!getSettings().isShowToolbar())
			toggle.performClick();

		toggle.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (toggle.isChecked()) {
					toggle.setImageResource(R.drawable.bt_arrow_down);
					toolbar.setVisibility(View.VISIBLE);
				} else {
					toggle.setImageResource(R.drawable.bt_arrow_up);
					toolbar.setVisibility(View.GONE);
				}
			}
		});
		// This click runs the listener above, which makes the arrow image and the toolbar
		// visibility match the toggle's state.
		toggle.performClick();
		return this;
	}

	public boolean isModified() {
		return isModified;
	}

	public void initTagsPanel(MultiAutoCompleteTextView tView) {
		// managedQuery leaves the cursor's lifecycle to the activity. Tags come sorted by their
		// _count column in descending order.
		Cursor tCursor = context.managedQuery(IBox.Tags.CONTENT_URI, new String[] {
				"_id", "name", "_count", }, null,
				null, "_count DESC");

		SimpleDropdownAdapter tAdapter = new SimpleDropdownAdapter(context,
				R.layout.dropdown_item_2, tCursor, new String[] {
						"name", "_count" }, new int[] {
						R.id.text1, R.id.text2 });

		tView.setAdapter(tAdapter);
		// The comma tokenizer lets several tags be completed in one field, one per comma-separated
		// token.
		tView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
	}

	private int selectionStart() {
		return editor.getSelectionStart();
	}

	private int selectionEnd() {
		return editor.getSelectionEnd();
	}

	/**
	 * The selection start can be greater than the end after a backwards selection. min() and max()
	 * give every span method an ordered range.
	 */
	private int min() {
		return Math.min(selectionStart(), selectionEnd());
	}

	private int max() {
		return Math.max(selectionStart(), selectionEnd());
	}

	private int resColor(int resId) {
		return context.getResources().getColor(resId);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ***** Inner classes ****
	// ////////////////////////////////////////////////////////////////////////////////

	class EditButtons extends Bubble {
		ImageButton cut, copy, paste;
		ClipboardManager clip;

		public EditButtons(Context context) {
			super(context);
			setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.bubble_dw));
			setWidth(120);
			setHeight(50);
			clip = (ClipboardManager) context
					.getSystemService(Activity.CLIPBOARD_SERVICE);
		}

		@Override
		protected void onFill(View view) {
			View v = inflater.inflate(R.layout.edit_buttons, null);
			layout.addView(v);
			cut = (ImageButton) view.findViewById(R.id.bt_cut);
			cut.setOnClickListener(this);
			copy = (ImageButton) view.findViewById(R.id.bt_copy);
			copy.setOnClickListener(this);
			paste = (ImageButton) view.findViewById(R.id.bt_paste);
			paste.setOnClickListener(this);
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_cut:
				editor.onTextContextMenuItem(android.R.id.cut);
				break;
			case R.id.bt_copy:
				editor.onTextContextMenuItem(android.R.id.copy);
				break;
			case R.id.bt_paste:
				editor.onTextContextMenuItem(android.R.id.paste);
				break;
			}
			// Refreshes the enabled states before closing, so they reflect the clipboard and
			// selection after the action.
			notifyChange();
			dismiss();
		}

		@Override
		public Bubble show(View parent) {
			// Updates the buttons before showing: paste is enabled only when the clipboard has
			// text, and cut and copy only when the selection is non-empty.
			notifyChange();
			return super.show(parent);
		}

		private void notifyChange() {
			paste.setEnabled(clip.hasText());
			boolean hasSelection = editor.getSelectionEnd() != editor
					.getSelectionStart();
			cut.setEnabled(hasSelection);
			copy.setEnabled(hasSelection);
		}
	}

	class HeadingSelector extends Bubble {
		EntryEditorHelper helper;

		public HeadingSelector(Context context, EntryEditorHelper helper2) {
			super(context);
			helper = helper2;
			setWidth(160);
			setHeight(190);
		}

		@Override
		protected void onFill(View view) {
			// The four heading rows come first, and the default row (id 0) is added last. Each
			// row's id is its index into size[], and onClick reads it back.
			layout.addView(createView(1, size[1]), 0);
			layout.addView(createView(2, size[2]), 1);
			layout.addView(createView(3, size[3]), 2);
			layout.addView(createView(4, size[4]), 3);
			layout.addView(createView(0, size[0]), 4);
		}

		public void onClick(View v) {
			helper.heading(size[v.getId()]);
			dismiss();
		}

		private TextView createView(int id, float size) {
			// The padding shrinks as the heading level rises: level 1 gets 3, level 4 gets 0, and
			// the default row (id 0) gets 4.
			int padding = 4 - id;
			TextView heading = new TextView(context);
			heading.setId(id);
			heading.setLayoutParams(params);
			heading.setOnClickListener(this);
			heading.setPadding(2, padding, 2, padding);
			heading.setClickable(true);
			if (id == 0) {
				heading.setText(context.getString(R.string.label_default));
			} else {
				heading.setTextColor(context.getResources().getColor(
						R.color.c33));
				heading.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				// The sample text is scaled by the row's multiplier. Heading 1 is set to 2.0 times
				// the value getTextSize() reports for a plain TextView.
				heading.setTextSize(heading.getTextSize() * size);
				heading.setText("Heading " + id);
			}

			return heading;
		}

	}

	/**
	 * Style toggles for bold, italic, underline and strikethrough. Their clicks are forwarded to
	 * the outer onClick, which adds or removes spans according to each toggle's checked state.
	 */
	class StyleButtons extends Bubble {
		private ImageToggle tBlob, tItalic, tStrikethrough, tUnderline;

		public StyleButtons(Context context) {
			super(context);
			setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.bubble_dw));
			setWidth(160);
			setHeight(50);
		}

		@Override
		protected void onFill(View view) {

			View v = inflater.inflate(R.layout.style_buttons, null);
			layout.addView(v);
			tBlob = (ImageToggle) view.findViewById(R.id.bt_blob);
			tBlob.setOnClickListener(this);
			tItalic = (ImageToggle) view.findViewById(R.id.bt_italic);
			tItalic.setOnClickListener(this);
			tUnderline = (ImageToggle) view.findViewById(R.id.bt_underline);
			tUnderline.setOnClickListener(this);
			tStrikethrough = (ImageToggle) view
					.findViewById(R.id.bt_strikethrough);
			tStrikethrough.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			EntryEditorHelper.this.onClick(v);
			dismiss();
		}

		@Override
		public Bubble show(View parent) {
			// All four toggles are cleared first, then onSelectionChanged rechecks the ones whose
			// spans intersect the current selection.
			tBlob.setChecked(false);
			tItalic.setChecked(false);
			tUnderline.setChecked(false);
			tStrikethrough.setChecked(false);
			onSelectionChanged(selectionStart(), selectionEnd(),
					editor.getText());
			return super.show(parent);
		}

		/**
		 * A toggle is checked if any span of its kind intersects the range, even one that covers
		 * only part of the selection.
		 */
		public void onSelectionChanged(int selStart, int selEnd, Editable editable) {
			ParcelableSpan[] spans;
			spans = editable.getSpans(selStart, selEnd, ParcelableSpan.class);

			if (spans != null && spans.length != 0) {
				for (int i = 0, count = spans.length; i < count; i++) {
					ParcelableSpan span = spans[i];
					if (span instanceof StyleSpan
							&& ((StyleSpan) span).getStyle() == Typeface.BOLD) {
						tBlob.setChecked(true);
					}
					if (span instanceof StyleSpan
							&& ((StyleSpan) span).getStyle() == Typeface.ITALIC) {
						tItalic.setChecked(true);
					}
					if (span instanceof UnderlineSpan) {
						tUnderline.setChecked(true);
					}
					if (span instanceof StrikethroughSpan) {
						tStrikethrough.setChecked(true);
					}

				}
			}
		}
	}

	public class TextSizeSelector extends Bubble {
		EntryEditorHelper helper;

		public TextSizeSelector(Context context, EntryEditorHelper helper2) {
			super(context);
			helper = helper2;
			setWidth(110);
			setHeight(160);
		}

		@Override
		protected void onFill(View view) {
			String[] size = context.getResources().getStringArray(
					R.array.text_size);

			ScrollView sv = new ScrollView(context);
			sv.setFillViewport(true);
			// The popup's content is replaced by a ScrollView that wraps the inherited layout, so
			// a long list of sizes can scroll inside the fixed 160-pixel height.
			sv.addView(layout);
			setContentView(sv);

			for (int i = 0; i < size.length; i++) {
				int s = Integer.parseInt(size[i]);
				// With integer division, 1 / s is 0 for any s of 2 or more, so padding is 4 for
				// such rows.
				int padding = 4 - (1 / s * 10);
				TextView t = new TextView(context);
				t.setLayoutParams(params);
				t.setOnClickListener(this);
				t.setClickable(true);
				t.setPadding(2, padding, 2, padding);
				t.setTextColor(context.getResources().getColor(R.color.c33));
				t.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				// setTextSize(float) takes sp, while onClick reads getTextSize() in pixels. For
				// example, a row set to 12 reports 24 at a scaled density of 2.0.
				t.setTextSize(s);
				t.setText(size[i]);
				layout.addView(t, i);
			}
			TextView tv = new TextView(context);
			tv.setId(0);
			tv.setLayoutParams(params);
			tv.setPadding(2, 4, 2, 4);
			tv.setText(R.string.label_default);
			tv.setOnClickListener(this);
			tv.setClickable(true);
			layout.addView(tv);
		}

		public void onClick(View v) {
			// The size rows keep the default id View.NO_ID, so only the default row, whose id is
			// set to 0, clears the size.
			if (v.getId() == 0) {
				helper.size(0);
			} else {
				helper.size((int) ((TextView) v).getTextSize());
			}
			dismiss();

		}

	}

	public class ColorSelector extends Bubble {
		protected ViewGroup.LayoutParams p;
		protected EntryEditorHelper helper;

		public ColorSelector(Context c, EntryEditorHelper h) {
			super(c);
			helper = h;
			setWidth(160);
			setHeight(180);
		}

		@Override
		protected void onFill(View view) {
			// Every swatch shares this 42 by 32 pixel layout, created when the popup is filled.
			p = new ViewGroup.LayoutParams(42, 32);

			// The four rows match the four rows of colors, and the default row (id 0) goes at
			// index 4, below them.
			layout.addView(createRow(0), 0);
			layout.addView(createRow(1), 1);
			layout.addView(createRow(2), 2);
			layout.addView(createRow(3), 3);

			TextView tv = new TextView(context);
			tv.setId(0);
			tv.setLayoutParams(params);
			tv.setText(R.string.label_default);
			tv.setOnClickListener(this);
			tv.setGravity(Gravity.CENTER);
			tv.setClickable(true);
			layout.addView(tv, 4);

		}

		private LinearLayout createRow(int index) {
			LinearLayout row = new LinearLayout(context);
			row.setLayoutParams(params);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			for (int i = 0; i < 6; i++) {
				View v = createSwatch(colors[index][i]);
				row.addView(v, i);
			}
			return row;
		}

		// The swatch's id is its color, read back in onClick.
		private View createSwatch(int id) {
			View v = new View(context);
			v.setId(id);
			v.setLayoutParams(p);
			v.setBackgroundColor(id);
			v.setClickable(true);
			v.setOnClickListener(this);
			return v;
		}

		public void onClick(View v) {
			// The id is either a swatch's colour or 0 for the default row. A colour whose int
			// value is 0 would therefore act as "default". getParent() supplies the view whose id
			// tells color() whether to set foreground or background.
			helper.color(v.getId(), getParent());
			dismiss();
		}
	}

	class SpecialSelector extends Bubble {
		private EntryEditorHelper helper;

		public SpecialSelector(Context context, EntryEditorHelper h) {
			super(context);
			helper = h;
			setWidth(160);
			setHeight(180);
		}

		@Override
		protected void onFill(View view) {
			// A four-column grid of the strings in the special_chars array. Tapping one inserts it
			// at the selection start and closes the popup.
			GridView special = new GridView(context);
			special.setAdapter(new ArrayAdapter<String>(context,
					R.layout.simple_list_item_1, context
							.getResources().getStringArray(R.array.special_chars)));

			special.setGravity(Gravity.CENTER);
			special.setHorizontalSpacing(3);
			special.setVerticalSpacing(3);

			special.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String sym = (String) ((Adapter) parent
							.getAdapter()).getItem(position);
					helper.insertSpecial(sym);
					dismiss();
				}

			});
			// params is the inherited layout-params object, so changing its height here also
			// affects any other view that uses the same object.
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			special.setLayoutParams(params);
			special.setNumColumns(4);
			special.setGravity(Gravity.CENTER);
			layout.addView(special);
		}

		/**
		 * Clicks in this popup arrive through the grid's item listener, so this bubble-level
		 * handler does nothing.
		 */
		public void onClick(View v) {

		}
	}

}
