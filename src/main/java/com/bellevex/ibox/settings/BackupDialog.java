/*
 * Writes a backup of the app database, gzip-compressed, to a fixed file on external storage,
 * starting with a bracketed text record of the default shared preferences. A backup already at
 * that path is first moved into a backups folder, under a name built from its modification time.
 * The first button runs the backup through a Handler, and the progress bar follows the bytes
 * copied. On success, isComplete turns that button into a close control. On failure, the partial
 * file is deleted and the exception message is shown.
 */
package com.bellevex.ibox.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellevex.ibox.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class BackupDialog extends AlertDialog implements View.OnClickListener {
	private Context context;
	private View mView;
	private ProgressBar progress;
	private Button action;
	/**
	 * Stays false until a backup has finished writing; after that the first button dismisses the
	 * dialog instead of starting another backup.
	 */
	private boolean isComplete = false;

	private TextView tip;

	public BackupDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view and title are set before super.onCreate, since AlertDialog builds its content
		// from them during onCreate.
		onLayout();
		onFill();
		super.onCreate(savedInstanceState);
	}
	private void onLayout() {
		setView(mView = getLayoutInflater().inflate(R.layout.backup, null));
		onReferenceViews(mView);
	}

	private void onFill() {
		setIcon(android.R.drawable.ic_menu_save);
		setTitle(R.string.backup);
	}

	private void onReferenceViews(View view) {
		progress = (ProgressBar) view.findViewById(R.id.ProgressBar01);
		action = (Button) view.findViewById(R.id.Button01);
		action.setOnClickListener(this);

		tip = (TextView) view.findViewById(R.id.TextView01);

		view.findViewById(R.id.Button02).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button01:
			if (isComplete) {
				dismiss();
			} else {
				setCancelable(false);
				// The backup is posted to a Handler on the current thread's looper, so it runs on
				// that same thread only after this click handler has returned.
				new Handler().post(new Runnable() {
					public void run() {
						backup(context.getDatabasePath("iBox.db"));
					}
				});
				setCancelable(true);
			}
			break;
		case R.id.Button02:
			dismiss();
			break;
		}
	}
	private void backup(File source) {
		String path = "/sdcard/ibox.ibk";
		File target = new File(path);
		if (target.exists()) {
			File folder = new File("/sdcard/backups/");
			File moving = null;
			// When a plain file sits at the backups path, it is renamed aside, the directory is
			// created, and the file is moved inside it as "backups".
			if (folder.isFile()) {
				// folder is an old file
				moving = new File("/sdcard/backups.f");
				folder.renameTo(moving);
			}
			if (!folder.exists()) {
				folder.mkdir();
			}
			if (moving != null) {
				moving.renameTo(new File("/sdcard/backups/backups"));
			}
			long modified = target.lastModified();
			// For example, a backup last modified on 5 March at 14:20 becomes ibox-05-03.14.ibk,
			// so two backups made in the same hour get the same name.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM.H");
			target.renameTo(new File("/sdcard/backups/ibox-"
					+ sdf.format(new Date(modified)) + ".ibk"));
		}

		progress.setMax(100);
		FileInputStream fin = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		try {
			fin = new FileInputStream(source);
			FileChannel fc = fin.getChannel();
			FileOutputStream fout = new FileOutputStream(target);
			long length = source.length();
			long totalRead = 0;
			GZIPOutputStream gout = new GZIPOutputStream(fout);
			// The gzip stream holds "[pref:", the preference text, "]" and then the raw database
			// bytes, in that order.
			gout.write("[pref:".getBytes());
			String prefText = PreferenceConstants.getPreferences(pref);
			if (prefText != null&&!"".equals(prefText)) {
				gout.write(prefText.getBytes());
			}
			gout.write(']');
			ByteBuffer buf = ByteBuffer.allocate(1024);
			// Each read fills up to 1024 bytes and returns -1 at end of file; a 3072-byte database
			// shows 33 after the first chunk (1024*100/3072).
			while (fc.read(buf) > -1) {
				((Buffer) buf).flip();
				totalRead += buf.remaining();
				byte[] out = new byte[buf.remaining()];
				buf.get(out);
				gout.write(out);
				((Buffer) buf).clear();
				progress.setProgress((int) (totalRead * 100 / length));
			}
			gout.flush();
			gout.finish();
			gout.close();
			progress.setProgress(100);
			isComplete = true;
			action.setText(R.string.complete);
			tip.setText(R.string.prompt_success);
		} catch (Exception e) {
			// The file at the target path can only be the partial new one, because any earlier
			// backup was moved away before writing began.
			if (target.exists()) {
				target.delete();
			}
			Log.e("backup", "backup error", e);
			tip.setText(e.getMessage());
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e1) {
				}
			}
		}
	}
}
