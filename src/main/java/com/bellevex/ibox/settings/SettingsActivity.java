/*
 * Shows a preference screen built from a settings XML resource and wires each item to a dialog,
 * the image picker or a view intent. onResume re-reads the default shared preferences and rewrites
 * the titles and summaries of the password, background and cancel-background items. The same
 * refresh runs when the password or restore dialog is dismissed and right after the background is
 * cleared, so those items show the new state at once. A picked image comes back through
 * onActivityResult and is stored under "background_image_url", the key that the refresh reads.
 */
package com.bellevex.ibox.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bellevex.ibox.AboutActivity;
import com.bellevex.ibox.R;
import com.bellevex.ibox.helper.BoxHelper;
import com.bellevex.ibox.helper.ImageSelector;
import com.bellevex.ibox.lock.PasswordDialog;

public class SettingsActivity extends PreferenceActivity implements
		DialogInterface.OnDismissListener {
	private static final String TAG = "SettingsActivity";
	/**
	 * Request code for the image picker; onActivityResult ignores results that arrive with any
	 * other code.
	 */
	private static final int REQUEST_SELECT_IMAGE = 10;
	/**
	 * These three items are kept as fields because onResume rewrites their titles, summaries and
	 * enabled state.
	 */
	private Preference password;
	private Preference background;
	private Preference cancelBackground;
	private SharedPreferences pref;
	/**
	 * Created once in onCreate and reused by the clear-background and picker paths.
	 */
	private SharedPreferences.Editor prefEditor;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		prefEditor = pref.edit();

		addPreferencesFromResource(R.xml.settings);
		
		// change access password
		password = findPreference("set_change_password");
		password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PasswordDialog dialog = new PasswordDialog(SettingsActivity.this);
				dialog.setIcon(R.drawable.ic_menu_login);
				dialog.show();
				// The listener is the activity itself, so dismissing this dialog runs onDismiss
				// and then the summary refresh.
				dialog.setOnDismissListener(SettingsActivity.this);
				return false;
			}
		});
		
		// set background image
		background = findPreference("background_image_url");
		background.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				 Intent i = new Intent();
				 // The "crop" and "scale" extras are passed to ImageSelector unchanged; this class
				 // does not read them back.
				 i.putExtra("crop", "crop");
				 i.putExtra("scale", true);
				 i.setClass(SettingsActivity.this, ImageSelector.class);
		         // The chosen path comes back in onActivityResult under REQUEST_SELECT_IMAGE.
		         startActivityForResult(i, REQUEST_SELECT_IMAGE);
				return false;
			}
		});
		
		// cancel background image
		cancelBackground = findPreference("cancel_background");
		cancelBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Once the key is removed, the refresh in onResume treats the background as not set.
				prefEditor.remove("background_image_url");
				// commit writes synchronously, so the onResume call below already reads the
				// removed key.
				prefEditor.commit();
				onResume();
				Toast.makeText(SettingsActivity.this, R.string.prompt_success, Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		// backup
		Preference backup = findPreference("backup");
		backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Unlike the restore dialog, this dialog gets no dismiss listener, so closing it
				// does not refresh the summaries.
				BackupDialog dialog = new BackupDialog(SettingsActivity.this);
				dialog.show();
				return false;
			}
		});

		// restore
		Preference restore = findPreference("restore");
		restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				RestoreDialog restoreDialog = new RestoreDialog(SettingsActivity.this);
				restoreDialog.show();
				// Dismissing the restore dialog re-runs the refresh, so the password and
				// background items reflect whatever the preferences hold afterwards.
				restoreDialog.setOnDismissListener(SettingsActivity.this);
				return false;
			}
		});

		// about
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showAbout();
				return false;
			}
		});

		// donate
		Preference donate = findPreference("donate");
		donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				donate();
				return false;
			}
		});

		// feedback
		Preference feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				feedback();
				return false;
			}
		});

		// eula
		Preference eula = findPreference("eula");
		eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showEula();
				return false;
			}
		});
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {
	    // Shared by the password and restore dialogs; it reuses onResume as the single place where
	    // the item states are computed.
	    this.onResume();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again so the refresh reads the current stored values.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d(TAG, "#onResume " + TextUtils.isEmpty(pref.getString("password", null)));
		
		// update password item
		if(TextUtils.isEmpty(pref.getString("password", null))){
			// no password set
			password.setTitle(R.string.set_password);
			password.setSummary(R.string.not_set);
		} else {
			password.setTitle(R.string.change_password);
			password.setSummary(R.string.on);
		}
		
		// update background image
		String bgImage = pref.getString("background_image_url", null);
		// Example: the path "/sdcard/a.jpg" becomes the background summary and enables cancel with
		// "on"; a missing or empty value shows "not set" and disables cancel with "off".
		boolean hasBackground = !TextUtils.isEmpty(bgImage);
		background.setSummary(hasBackground ? bgImage : getString(R.string.not_set));
		 
		if(!hasBackground) {
			cancelBackground.setEnabled(false);
			cancelBackground.setSummary(R.string.off);
		} else {
			cancelBackground.setEnabled(true);
			cancelBackground.setSummary(R.string.on);
		}
	}

	private void showAbout() {
		Intent i = new Intent();
		i.setClass(this, AboutActivity.class);
		startActivity(i);
	}

	private void donate() {
		// The target URL comes from a string resource and is opened by whatever app handles
		// ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url)));
		startActivity(intent);
	}

	private void feedback() {
		// A mailto URI with a subject extra lets the user's mail app open a prefilled message.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "iBox Feedback");
		startActivity(intent);
	}
	
	private void showEula() {
		// Showing the license text is left to BoxHelper.
		BoxHelper boxHelper = new BoxHelper(this);
		boxHelper.showEula();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
        case REQUEST_SELECT_IMAGE:
	        // If the picker is cancelled, the stored background is left unchanged.
	        if(resultCode == RESULT_OK) {
	        	String imgPath = data.getStringExtra("path");
	        	// The returned path is stored even when it is null. The summary below is set only
	        	// for a non-null path, and the onResume that follows the return recomputes it
	        	// either way.
	        	prefEditor.putString("background_image_url", imgPath);
	        	prefEditor.commit();
	        	Log.d("SettingsActivity#onActivityResult", "image path:" + imgPath);
	        	if(imgPath != null) background.setSummary(imgPath);
	        }
	        break;

        default:
	        break;
        }
    }
	
}
