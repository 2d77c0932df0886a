package com.bellevex.ibox;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevex.android.widget.ImageSelecterDialog;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.PasswordDialog;
import com.bellevex.ibox.provider.IBox;

/**
 * An activity for editing a box in a database, either editing an existing
 * box (EDIT) or inserting a new one (INSERT).
 */
public class BoxEditor extends Activity implements View.OnClickListener {

	private static final String TAG = "BoxEditor";

	/**
	 * State for editing an existing box.
	 */
	private static final int STATE_EDIT = 0;

	/**
	 * State for inserting a new box.
	 */
	private static final int STATE_INSERT = 1;

	private int mState;
	
	private Cursor mCursor;

	private Uri mUri;

	private String title;
	
	private long boxId = -1;
	
	private EditText name;
	
	private CheckBox isEncrypt;
	private ImageView icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Do some setup based on the action being performed.

		// Check to see which action should be performed based on the Intent,
		// passed into the activity,
		// which started this activity.
		final Intent intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			// Requested to edit: set that state, and the data being edited.
			mState = STATE_EDIT;
			mUri = intent.getData();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// Requested to insert: set that state, and create a new entry
			// in the container.
			mState = STATE_INSERT;
			// On insert, a blank row is created up front so the editor always works against a real
			// row URI. Cancelling deletes it again, as does an empty name in the case onSave
			// checks.
			mUri = getContentResolver().insert(intent.getData(), null);

            // If we were unable to create a new box, then just finish
            // this activity.
            if (mUri == null) {
                Log.e(TAG, "Failed to insert new box into "
                        + getIntent().getData());
                finish();
                return;
            }
		} else {
			// Whoops, unknown action! Bail.
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		
		// The views must be bound before onFill writes into them.
		onLayout();
		
		onFill();
	}
	
	private void onLayout(){
		setContentView(R.layout.box_editor);
		onReferenceViews();
	}
	
	private void onReferenceViews(){
		name = (EditText) findViewById(R.id.et_name);
		isEncrypt = (CheckBox)findViewById(R.id.cb_isEncrypt);
		final TextView encryptHint = (TextView)findViewById(R.id.TextView02);
		isEncrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					encryptHint.setText(R.string.prompt_encryption_method);
				}else{
					encryptHint.setText("");
				}
				
			}
		});
		icon = (ImageView)findViewById(R.id.icon_view);
		Button iconSelecter = (Button)findViewById(R.id.button_select_icon);
		iconSelecter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog(0);
			}
		});
		
		findViewById(R.id.Button01).setOnClickListener(this);
		findViewById(R.id.Button02).setOnClickListener(this);
		
	}
	
	protected void onFill(){
		mCursor = managedQuery(mUri, IBox.Boxes.PROJECTION,
				null, null, null);
		if (mCursor != null) {
            // Make sure we are at the one and only row in the cursor.
			mCursor.moveToFirst();

			// Columns: 0 id, 2 name, 3 icon, 4 encrypt flag
			boxId = mCursor.getLong(IBox.Boxes.COLUMN_INDEX_ID);
			title = mCursor.getString(IBox.Boxes.COLUMN_INDEX_NAME);
			// On insert the name field stays empty, so a new box without a name can be told apart
			// in onSave.
			if(mState != STATE_INSERT){
				name.setTextKeepState(title);
            }
			int iconRes = mCursor.getInt(IBox.Boxes.COLUMN_INDEX_ICON);
			icon.setImageResource(iconRes);
			// The tag holds the icon resource id as an Integer. onSave stores it in the "icon"
			// column, so every code path must keep it an Integer.
			icon.setTag(Integer.valueOf(iconRes));
			
			isEncrypt.setChecked(mCursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT)==1);
			// The tag keeps the flag as loaded. onClick and close compare against it to detect a
			// change, so it must be set before any click.
			isEncrypt.setTag(Boolean.valueOf(isEncrypt.isChecked()));

        } else {
            // Query failed; report it.
        	Toast.makeText(this, "Error:cursor is null. Uri is " + mUri.toString(), Toast.LENGTH_SHORT).show();
        }
	}

	protected void onSave(){
		title = name.getText().toString();
		String hint = "Ok.";
        if (mState == STATE_EDIT) {
        	hint = getString(R.string.prompt_modify_ok, title);
        }else if(mState == STATE_INSERT){
        	hint = getString(R.string.prompt_add_ok, title);
        }
        if (mCursor != null) {
        	
        	int l = title.length();
        	// The placeholder row is deleted instead of saved only for an insert that is finishing
        	// with an empty name.
        	if(mState == STATE_INSERT && isFinishing() && l == 0){
                	setResult(RESULT_CANCELED);
                    deleteBox();
        	}else{
        		
        		// Write our title back into the database.
    	        ContentValues values = new ContentValues();
    	        values.put("name", title);
    	        values.put("icon", (Integer)icon.getTag());
    	        // The encrypt column is written only on insert. For an existing box the change is
    	        // reported to the caller through result codes 22 and 21 instead.
    	        if(mState == STATE_INSERT)
    	        	values.put("encrypt", isEncrypt.isChecked());
    	        values.put("modified", System.currentTimeMillis());
    	        getContentResolver().update(mUri, values, null, null);	        
    	       
    	        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
        	}
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed without calling super, so the editor is left only through Button01 or
		// Button02.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Ignore the back key
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		// Dialog id 0 is the icon selector opened by the select-icon button.
		case 0:
			ImageSelecterDialog selector = new ImageSelecterDialog(this, android.R.style.Theme_Dialog);
			selector.setListener(new ImageSelecterDialog.EventListener() {
				
				public void onSelectedItem(int which) {
					icon.setImageResource(which);
					icon.setTag(Integer.valueOf(which));
				}
			});
			dialog = selector;
			break;
		}
		
		return dialog;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.Button01:
			// Turning encryption on needs a stored password. If none exists, the box is unchecked
			// here, and the setup dialog's callback re-checks it and closes.
			if(isEncrypt.isChecked()){
				if(!checkIfSetupPassword()){
					isEncrypt.setChecked(false);
					return;
				}
					
			}
			boolean oldValue = (Boolean)isEncrypt.getTag();
			// Changing the flag needs an unlocked session. A successful unlock closes the editor,
			// and cancelling reverts the checkbox.
			if(isEncrypt.isChecked() != oldValue && !Helper.hasUnlocked()){
				final PasswordDialog d = new PasswordDialog(this, true);
				d.addListener(new PasswordDialog.OnUnlockListener() {
					
					public void onUnlock(String password) {
						Helper.unlock(password);
						close();
					}
					
					public void onCancel() {
						isEncrypt.setChecked(!isEncrypt.isChecked());
					}
				});
				d.show();
				return;
			}
			close();
			break;
		case R.id.Button02:
			cancelBox();
			break;
		}
	}
	
	private void close(){
		// The starting intent is reused as the result and carries the box id under _ID.
		Intent rIntent = getIntent();
		rIntent.putExtra(BaseColumns._ID, boxId);
		int rlt;
		boolean oldValue = (Boolean)isEncrypt.getTag();
		if(isEncrypt.isChecked() == oldValue){
			rlt = RESULT_OK;
		}else{
			// RESULT_UNLOCK: encryption turned off, RESULT_LOCK: encryption turned on
			if(!isEncrypt.isChecked()){
				rlt = Helper.RESULT_UNLOCK;
			}else{
				rlt = Helper.RESULT_LOCK;
			}
		}
		
		setResult(rlt, rIntent);
		finish();
		onSave();
	}
	
	private boolean checkIfSetupPassword(){
		boolean rlt = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing or empty "password" preference counts as no password set.
    	if(!TextUtils.isEmpty(sp.getString("password", null))){
    		rlt = true;
    	}else{
        	PasswordDialog d = new PasswordDialog(this);
        	d.addListener(new PasswordDialog.OnPasswordChangedListener() {
				
				public void onChanged(String oldPassword, String newPassword) {
					isEncrypt.setChecked(true);
					
					close();
				}
				
				public void onCancel() {
					
				}
			});
        	d.show();
	
    	}
    	
    	// This is still false while the setup dialog is open, so the caller returns early and the
    	// dialog's callback finishes the flow.
    	return rlt;
	}
	
	private final void cancelBox() {
        if (mCursor != null) {
            if (mState == STATE_EDIT) {
                // Nothing was changed; just release the cursor
                mCursor.close();
                mCursor = null;
                
            } else if (mState == STATE_INSERT) {
                // We inserted an empty box, make sure to delete it
                deleteBox();
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Take care of deleting a box.  Simply deletes the entry.
     */
    private final void deleteBox() {
        // The cursor check makes a second call a no-op, because the cursor is nulled after the
        // first delete.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
            getContentResolver().delete(mUri, null, null);
            
        }
    }
}
