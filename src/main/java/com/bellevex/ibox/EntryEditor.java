/*
 * Runs the screen that edits one entry row through a content provider, or creates a new row and
 * then edits it. onCreate picks edit or insert mode from the intent action, builds the views, and
 * calls onFill, which reads the row into the title, tags and body fields. The body column holds a
 * marshalled Parcel that is decrypted first when the row's encrypt flag is set; onSave reverses
 * this, encrypting again when the helper reports a lock. The back key, the save dialog and the
 * options menu all lead to onSave, cancelNote or deleteNote, and discarding an inserted entry
 * deletes its row. mCursor is shared state: once it is set to null, saving and deleting do
 * nothing.
 */
package com.bellevex.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevex.android.widget.ImageToggle;
import com.bellevex.android.widget.LinedEditText;
import com.bellevex.ibox.comp.Parts;
import com.bellevex.ibox.helper.EntryEditorHelper;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.DecryptFailureException;
import com.bellevex.ibox.provider.IBox;

/**
 * Implements TextWatcher so that any edit to the title, tags or body sets isContentChanged; the
 * View.OnClickListener callback is empty.
 */
public class EntryEditor extends Activity implements View.OnClickListener,TextWatcher
{

	private static final String TAG = "EntryEditor";
	/**
	 * mState holds one of these two values, chosen in onCreate from the intent action; it decides
	 * whether discarding only closes the cursor or deletes the row.
	 */
	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;
	/**
	 * Options menu item IDs span 1 to 5, since Menu.FIRST is 1; the attachments item uses the
	 * literal 9, so these must never reach 9.
	 */
	private static final int MENU_ID_SAVE = Menu.FIRST;
	private static final int MENU_ID_DISCARD = Menu.FIRST + 1;
	private static final int MENU_ID_DELETE = Menu.FIRST + 2;
	private static final int MENU_ID_TOOLBAR = Menu.FIRST + 3;
	private static final int MENU_ID_ADD_EVENT = Menu.FIRST + 4;

	/**
	 * Passed to showDialog by the back key and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID_SAVE_CHOICE = 1;
	/**
	 * Cursor over the single entry row, from managedQuery in onFill; it becomes null after a
	 * discard in edit mode or a delete.
	 */
	private Cursor mCursor;
	private String mOriginalContent;
	/**
	 * In insert mode this is the URI returned by the provider insert, not the directory URI from
	 * the intent.
	 */
	private Uri mUri;
	private int mState;
	private EditText field_title;
	private MultiAutoCompleteTextView field_tags;
	private LinedEditText field_body;
	private ImageToggle btToolbar;// 定义动画切换按钮
	private TextView mTitle;
	private EntryEditorHelper helper;
	private SharedPreferences prefs;
	private GestureDetector detector;
	/**
	 * Set by onTextChanged and cleared at the end of onFill, so only user edits count as changes.
	 */
	boolean isContentChanged = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setWindowAnimations(R.anim.push_up_in);// 加载过度动画
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		// 加载编辑器动画
		Handler mHandler = new Handler();
		// Posted, so it runs after onCreate returns; by then onLayout below has set the content
		// view that holds FrameLayout01.
		mHandler.post(new Runnable() {
			public void run()
			{
				Animation shake = AnimationUtils.loadAnimation(
						EntryEditor.this, R.anim.slide_top_to_bottom);
				findViewById(R.id.FrameLayout01).startAnimation(shake);
			}
		});
		// 加载窗体
		onLayout();
		// 从意图获取参数
		final Intent intent = getIntent();
		// When recreated, the data comes from the intent saved in onSaveInstanceState. For inserts
		// that data is the new row's URI, so the existing row is reused and no second row is
		// inserted.
		if (savedInstanceState != null)
		{
			Intent oldintent = savedInstanceState.getParcelable("intent");
			intent.setData(oldintent.getData());
		}
		final String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action))
		{
			mState = STATE_EDIT;
			mUri = intent.getData();
		}
		else if (Intent.ACTION_INSERT.equals(action))
		{
			mState = STATE_INSERT;
			if (savedInstanceState != null)
			{
				mUri = intent.getData();
			}
			else
			{
				ContentValues values = new ContentValues();
				// A non-empty "tag" extra sets the new row's box column to 0; otherwise an empty
				// ContentValues is inserted.
				if (!TextUtils.isEmpty(getIntent().getStringExtra("tag")))
				{
					values.put("box", 0);
				}
				mUri = getContentResolver().insert(intent.getData(), values);
				// Stores the new row URI in the intent, so saved state and the menu's alternative
				// intents refer to the row, not the directory.
				intent.setData(mUri);
				if (mUri == null)
				{
					Log.e(TAG, "Failed to insert new note into "
							+ getIntent().getData());
					finish();
					return;
				}
			}
			// The result action carries the new row's URI as a string; the back key or a discard
			// can later replace this result.
			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
		}
		else
		{
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		// 为窗体填充数据
		onFill();

		new Handler().post(new Runnable(){
			public void run()
			{
				if (prefs.getBoolean("fullscreen", false))
				{
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
	}

	/**
	 * The custom title was requested before this in onCreate, and setFeatureInt must follow
	 * setContentView.
	 */
	private void onLayout ()
	{
		setContentView(R.layout.entry_editor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.entry_editor_titlebar);
		onReferenceViews();
	}

	private void onReferenceViews ()
	{
		btToolbar = (ImageToggle) findViewById(R.id.bt_toolbar);// 底部工具条开关
		mTitle = (TextView) findViewById(R.id.TextView01);// titlebar标题文字
		// 设置内容
		field_title = (EditText) findViewById(R.id.entry_title);
		field_tags = (MultiAutoCompleteTextView) findViewById(R.id.entry_tags);
		field_body = (LinedEditText) findViewById(R.id.entry_body);
		field_body.setMovementMethod(LinedEditText.EditableMovementMethod.getInstance());
		field_title.addTextChangedListener(this);
		field_tags.addTextChangedListener(this);
		field_body.addTextChangedListener(this);
		
		// The text size preference is stored as a string and parsed to a float, with a default of
		// 18.
		field_body.setTextSize(Float.valueOf(prefs.getString("text_size", "18")));
		field_body.setDrawLine(prefs.getBoolean("draw_line", false));
		
		helper = new EntryEditorHelper(this,field_body);
		helper.initTitlePanel().initToolbar().initTagsPanel(field_tags);
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
	}

	/**
	 * The detector is built here, after the layout exists, because GestureListener looks up the
	 * toolbar toggle when it is constructed.
	 */
	private void onFill ()
	{
		detector = new GestureDetector(new GestureListener());
		mCursor = managedQuery(mUri, IBox.Entries.PROJECTION_ALL, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
			CharSequence editing = mCursor.getString(IBox.Entries.COLUMN_INDEX_TITLE);

			// Edit mode shows the stored title and tags; a null tags column is shown as an empty
			// string.
			if (mState == STATE_EDIT)
			{
				field_title.setTextKeepState(editing);
				String temp = mCursor.getString(IBox.Entries.COLUMN_INDEX_TAGS);
				field_tags.setTextKeepState(temp == null ? "" : temp);

				boolean isEncrypt = mCursor.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT) == 1;
				// An encrypted row with no unlocked key ends the activity with RESULT_CANCELED
				// before the body is read.
				if (isEncrypt && !Helper.hasUnlocked())// 需要解密但，没有有效秘钥
				{
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				loadBody(isEncrypt);
			}
			else if (mState == STATE_INSERT)
			{
				// Insert mode shows the insert label in the title bar and pre-fills tags from the
				// "tag" extra.
				editing = getText(R.string.menu_insert);
				String temp = getIntent().getStringExtra("tag");
				if (!TextUtils.isEmpty(temp))
				{
					field_tags.setTextKeepState(temp);
				}
			}
			setTitle(editing);
			// setTextKeepState fires onTextChanged, so the flag is cleared after filling;
			// otherwise a freshly loaded entry would look edited.
			isContentChanged = false;
		}
		else
		{
			setTitle("error");
		}
	}

	public void afterTextChanged (Editable s)
	{}

	public void beforeTextChanged (CharSequence content, int start, int count,
			int after)
	{}

	public void onTextChanged (CharSequence content, int start, int before,
			int count)
	{
		isContentChanged = true;
	}

	/**
	 * Restores the body from a blob written by onSave: the bytes are decrypted if needed, then
	 * unmarshalled into a Parcel, and the single value is read back as a CharSequence.
	 */
	private void loadBody (boolean isEncrypt)
	{
		byte buffer[] = mCursor.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
		// decrypt
		if (isEncrypt)
		{
			try
			{
				buffer = helper.decrypt(buffer);
			}
			catch (DecryptFailureException e)
			{
				// After a decrypt failure the entry is cancelled (an inserted row is deleted), an
				// alert is shown, and the activity finishes with RESULT_MESSAGE.
				cancelNote();
				Log.e(TAG, "Error:", e);
				Intent irlt = new Intent();
				String emsg = "Decrypt entry failed. Cause by : " + e.getMessage();
				helper.alert(emsg);
				irlt.putExtra("EXTRA_MESSAGE", emsg);
				// RESULT_MESSAGE tells the caller that loading failed, and EXTRA_MESSAGE carries the
				// cause.
				setResult(Helper.RESULT_MESSAGE, irlt);
				finish();
				return;
			}

		}
		// Each obtained Parcel is recycled in the finally block, on both success and failure.
		Parcel pack = Parcel.obtain();
		try
		{
			pack.unmarshall(buffer, 0, buffer.length);
			// unmarshall leaves the read position at the end of the data, so it is moved back to 0
			// before readValue.
			pack.setDataPosition(0);
			field_body.setText((CharSequence) pack
					.readValue(getClassLoader()));
		}
		catch (Exception e)
		{
			// Any failure while restoring takes the same cancel path as a decrypt failure, without
			// the alert.
			cancelNote();
			Intent irlt = new Intent();
			irlt.putExtra("EXTRA_MESSAGE", "Restore data failed, cause by :"
					+ e.getMessage());
			setResult(Helper.RESULT_MESSAGE, irlt);
			finish();
		}
		finally
		{
			pack.recycle();
		}
	}

	/**
	 * super.onKeyDown is not called for the back key, so the activity closes only through the code
	 * here; when there are changes the dialog opens and the activity stays open.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)// 按下返回键时，有改动则询问是否保存
		{
			if (isContentChanged)
			{
				showDialog(DIALOG_ID_SAVE_CHOICE);
			}else
			{
				if (mCursor != null)
				{
					// An unchanged inserted entry was never filled in, so its row is deleted and
					// the caller gets RESULT_CANCELED.
					if (STATE_INSERT == mState)
					{
						this.setResult(RESULT_CANCELED);// 放弃保存
						deleteNote();// 回退
					}
				}
				if (STATE_INSERT != mState)
					this.setResult(RESULT_OK);
				this.finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the fields back to mUri; it does nothing after a discard or delete has set mCursor to
	 * null.
	 */
	protected void onSave ()
	{
		if (mCursor != null)
		{
			String text = field_body.getText().toString();
			int length = text.length();
			// If we are creating a new note, then we want to also
			// create an initial title for it.
			ContentValues values = new ContentValues();
			values.put("modified", System.currentTimeMillis());
			String tags = field_tags.getText().toString();
			// Spaces are removed and one trailing comma is dropped, e.g. " a, b," becomes "a,b,"
			// and then "a,b".
			if (!TextUtils.isEmpty(tags)){// 去除所有空格及末尾的逗号
				tags = tags.replaceAll(" ", "");
				if (tags.endsWith(",")){
					tags = tags.substring(0, tags.length() - 1);
				}				
			}
			values.put("tags", tags);

			String title = field_title.getText().toString();
			// For a new entry with no title, the title is taken from the first 30 body characters,
			// cut back to the last space. For example, the 41-character "Buy milk and eggs before
			// the store closes" gives "Buy milk and eggs before the s", which becomes "Buy milk
			// and eggs before the".
			if (mState == STATE_INSERT && TextUtils.isEmpty(title))
			{
				title = text.substring(0, Math.min(30, length));
				if (length > 30)
				{
					int lastSpace = title.lastIndexOf(' ');
					if (lastSpace > 0)
					{
						title = title.substring(0, lastSpace);
					}
				}
			}

			// An empty title in edit mode, or an empty body when inserting, falls back to the
			// system "untitled" string.
			if (TextUtils.isEmpty(title))
			{
				title = getResources().getString(android.R.string.untitled);
			}
			values.put("title", title);
			// The encrypt flag and the body are written in the same update, because loadBody
			// decides whether to decrypt from this flag.
			values.put("encrypt", false);
			Parcel pack = Parcel.obtain();
			// Mirrors loadBody: one value is written, then marshalled to bytes for the body
			// column.
			pack.writeValue(field_body.getText());
			byte[] serializable = pack.marshall();
			// encrypt
			if (helper.hasLocked())
			{
				serializable = helper.encrypt(serializable);
				values.put("encrypt", true);
			}
			values.put("body", serializable);
			pack.recycle();
			getContentResolver().update(mUri, values, null, null);
		}
	}

	/**
	 * Touches go to the fling detector first and reach the default handling only when it does not
	 * handle them.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		boolean handled = detector.onTouchEvent(event);
		return handled ? handled : super.onTouchEvent(event);
	}

	/**
	 * Saves the unsaved field contents, the toolbar toggle state and the intent, whose data
	 * onCreate reads back under the "intent" key.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		Log.d(TAG, "--onSaveInstanceState:" + outState);
		outState.putCharSequence("title", field_title.getText());
		outState.putCharSequence("tags", field_tags.getText());
		outState.putCharSequence("body", field_body.getText());
		outState.putBoolean("isToolbarShow", btToolbar.isChecked());
		outState.putParcelable("intent", getIntent());
	}

	/**
	 * This runs after onCreate has filled the fields from the row, so unsaved text replaces the
	 * stored values; these setText calls also set isContentChanged.
	 */
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		Log.d(TAG, "--onRestoreInstanceState:" + savedInstanceState);
		if (savedInstanceState != null)
		{
			field_title.setText(savedInstanceState.getCharSequence("title"));
			field_tags.setText(savedInstanceState.getCharSequence("tags"));
			field_body.setText(savedInstanceState.getCharSequence("body"));
			boolean showTB = savedInstanceState.getBoolean("isToolbarShow");
			btToolbar.setChecked(showTB);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Save-choice dialog: Cancel keeps editing, Save updates the row and finishes, and Discard
	 * cancels the note (deleting an inserted row) and finishes.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_ID_SAVE_CHOICE:
			dialog = new AlertDialog.Builder(EntryEditor.this)
					.setIcon(R.drawable.a0_light)
					.setTitle(R.string.save)
					.setMessage(R.string.is_save)
					.setCancelable(false)
					.setNeutralButton(android.R.string.cancel,
							new Dialog.OnClickListener() {
								public void onClick (DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.save,
							new Dialog.OnClickListener() {
								public void onClick (DialogInterface dialog,
										int which)
								{
									onSave();
									EntryEditor.this.finish();
								}
							}).setNegativeButton(R.string.discard,
							new Dialog.OnClickListener() {
								public void onClick (DialogInterface dialog,
										int which)
								{
									cancelNote();
									EntryEditor.this.finish();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE,
				R.string.save)
				.setShortcut('0', 's').setIcon(
						android.R.drawable.ic_menu_save);
		// Delete is offered only in edit mode; for an inserted entry, discard already deletes the
		// row.
		if (mState == STATE_EDIT)
		{
			menu.add(Menu.NONE, MENU_ID_DELETE, Menu.FIRST + 1, R.string.menu_delete)
				.setShortcut('1', 'e').setIcon(
						android.R.drawable.ic_menu_delete);
		}
		menu.add(Menu.NONE, MENU_ID_DISCARD, Menu.FIRST, R.string.discard)
				.setShortcut('2', 'd').setIcon(
						android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1,MENU_ID_ADD_EVENT,Menu.FIRST + 2,R.string.event_create)
				.setShortcut('3','e').setIcon(android.R.drawable.ic_menu_add);
		menu.add(1, MENU_ID_TOOLBAR, Menu.FIRST + 3,
				R.string.menu_titlebar)
				.setShortcut('4', 't').setIcon(
						android.R.drawable.ic_dialog_dialer);
		menu.add(1, 9, Menu.FIRST + 4, R.string.attachments)
				.setIcon(R.drawable.ic_attachment);
		// Generate any additional actions that can be performed on the
		// overall list. In a normal install, there are no additional
		// actions found here, but this allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this,
				EntryEditor.class), null, intent, 0, null);
		return true;
	}

	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
		// Save and discard finish right away; the result set earlier in onCreate or loadBody still
		// applies.
		case MENU_ID_SAVE:
			onSave();
			finish();
			break;
		case MENU_ID_DISCARD:
			cancelNote();
			finish();
			break;
		case MENU_ID_DELETE:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.menu_delete).setMessage(
							getString(R.string.prompt_delete, getString(R.string.entry)));
			dialogBuilder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which)
						{}
					});
			dialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which)
						{
							// Deletes the row only on Yes; No just closes the dialog.
							deleteNote();
							finish();
						}
					});
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
			break;
		case MENU_ID_TOOLBAR:
			this.helper.toggleTitle();
			break;
		// Asks an activity that edits calendar events for an all-day event starting now, using the
		// entry's title and body; a toast shows if no such activity exists.
		case MENU_ID_ADD_EVENT:
			Intent i = new Intent();
			i.setAction(Intent.ACTION_EDIT);
			i.setType("vnd.android.cursor.item/event");
			String titleText = field_title.getText().toString();
			i.putExtra("title",titleText);
			i.putExtra("description", field_body.getText().toString());
			i.putExtra("beginTime", System.currentTimeMillis());
			i.putExtra("endTime", System.currentTimeMillis());
			i.putExtra("allDay", true);
			try
			{
				startActivity(i);
			}
			catch (ActivityNotFoundException  anfe)
			{
				Toast.makeText(this, anfe.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		// Opens the attachments view over the entry URI with the path segment "parts" appended.
		case 9:
			Intent intent = new Intent();
			intent.setData(Uri.withAppendedPath(mUri,"parts"));
			Parts part = new Parts(this,intent);
			part.showOn(field_body.getRootView());
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick (View source)
	{
	}

	/**
	 * In edit mode the cursor is closed and set to null, so a later onSave writes nothing; in
	 * insert mode the new row is deleted.
	 */
	private final void cancelNote ()
	{
		if (mCursor != null)
		{
			if (mState == STATE_EDIT)
			{
				mCursor.close();
				mCursor = null;
			}
			else if (mState == STATE_INSERT)
			{
				deleteNote();
			}
		}
	}

	/**
	 * The null check makes repeated calls do nothing: the row is deleted only once, and the body
	 * is cleared afterwards.
	 */
	private final void deleteNote ()
	{
		if (mCursor != null)
		{
			mCursor.close();
			mCursor = null;
			getContentResolver().delete(mUri, null, null);
			field_body.setText("");
		}
	}

	/**
	 * Maps vertical flings to the toolbar toggle: an upward fling unchecks it and a downward fling
	 * checks it.
	 */
	public class GestureListener extends
			GestureDetector.SimpleOnGestureListener
	{

		final static String TAG = "GestureListener";

		final ImageToggle toggle = (ImageToggle) EntryEditor.this
				.findViewById(R.id.bt_toolbar);

		public GestureListener ()
		{

		}

		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			super.onFling(e1, e2, velocityX, velocityY);
			boolean isHandled = false;
			// A fling that moves more than 30 pixels sideways is left unhandled. For example, from
			// (100,400) to (110,200) moves 10 sideways and 200 up, so a checked toggle is clicked
			// off.
			if (Math.abs(e1.getX() - e2.getX()) > 30)
			{
				return isHandled;
			}
			if (e1.getY() > e2.getY())
			{
				if (toggle.isChecked())
				{
					toggle.performClick();
				}

			}
			else
			{
				if (!toggle.isChecked())
				{
					toggle.performClick();
				}
			}
			isHandled = true;
			return isHandled;
		}
	}

	/**
	 * Prefixes the title with the "name" extra, or with the unclassified label when that is empty;
	 * for example, "Work" and "Notes" give "Work: Notes".
	 */
	@Override
	public void setTitle (CharSequence title)
	{
		String boxName = getIntent().getExtras() == null ? null :
			getIntent().getExtras().getString("name");
		if (TextUtils.isEmpty(boxName))
		{
			boxName = getString(R.string.label_unclassified);
		}
		mTitle.setText(boxName + ": " + title);
	}
}
