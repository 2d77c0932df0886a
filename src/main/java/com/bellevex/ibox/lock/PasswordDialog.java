/*
 * Dialog that unlocks the vault with the stored password, sets a first password, or changes an
 * existing one. The stored password is the SHA-256 hex hash under "password" in the default shared
 * preferences; onFill reads it once and isConsistent compares against it. A change takes two
 * clicks: the first verifies the current password and keeps it in oldPassword, and the second
 * checks the new entry against its confirmation. When the new password differs, relock re-encrypts
 * every encrypted entry on a worker thread. MyHandler brings progress and the result back, saves
 * the new hash, notifies listeners and closes the dialog.
 */
package com.bellevex.ibox.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevex.ibox.R;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.provider.IBox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置或解锁保险库密码对话框
 */
public class PasswordDialog extends AlertDialog implements
		android.view.View.OnClickListener {

	/**
	 * The context must be an Activity, since Helper is built from it; it is also kept for
	 * getString and for the toast in savePassword.
	 */
	public PasswordDialog(Context context) {
		super(context);
		this.context = context;
		helper = new Helper((Activity) context);
	}

	/**
	 * Only the mode flag is set here; onFill reads it when the dialog is created.
	 */
	public PasswordDialog(Context context, boolean unlock) {
		super(context);
		this.isUnlock = unlock;
	}

	private EditText password, pd_confirm;
	private TextView prompt;
	private Button positive;
	private boolean isUnlock = false;
	/**
	 * True when a hash is already stored and the dialog is not in unlock mode; set in onFill.
	 */
	private boolean isModify = false;
	private View prgView;
	private ProgressBar prg;
	private Context context;
	private Helper helper ;
	
	/*
	 * 通知监听器的动作
	 */

	static final private int ACTION_UNLOCK = 1;
	static final private int ACTION_PASSWORD = 2;
	static final private int ACTION_CANCEL = 3;
	/**
	 * Created with the dialog, so it is bound to the looper of the thread that builds it; the
	 * worker in relock reaches the views only through it.
	 */
	private MyHandler handler = new MyHandler();

	@Override
	protected void onCreate(Bundle arg0) {
		// AlertDialog's onCreate installs the view given to setView, so the layout must be set and
		// its widgets filled before the super call.
		onLayout();
		onFill();
		super.onCreate(arg0);
	}

	/**
	 * Stays true until the current password is verified in modify mode; after that Button01
	 * handles the new password.
	 */
	boolean isNext = true;
	/**
	 * Set by isConsistent on a successful check; null when a first password is being set.
	 */
	String oldPassword;

	@Override
	public void onClick(View v) {
		String pd;
		switch (v.getId()) {
		case R.id.Button01:
			pd = password.getText().toString();
			if (isUnlock) {
				if (isConsistent()) {
					notifyListener(ACTION_UNLOCK, pd, null);
					dismiss();
				}
			} else {

				if (isModify && isNext) { // 当前密码

					if (isConsistent()) {
						isNext = false;
						// Listeners and Helper.unlock get the verified current password before the
						// new one is asked for.
						notifyListener(ACTION_UNLOCK, oldPassword, null);
						setTitle(R.string.new_password);
						password.getText().clear();
						password.setHint(R.string.new_password);
						pd_confirm.setVisibility(View.VISIBLE);
						positive.setText(android.R.string.ok);
						prompt.setText("");
					}

				} else {
					if (isMatch()) {
						// When a first password is set, oldPassword is null, so this is false and
						// relock(null, pd) sends done at once; an unchanged password skips
						// re-encryption.
						if (pd.equals(oldPassword)) {
							handler.done(pd);
						} else {
							relock(oldPassword, pd);
						}
					}
				}
			}
			break;
		case R.id.Button02:
			// Toast duration 1 is Toast.LENGTH_LONG.
			if (isModify)
				Toast.makeText(getContext(), R.string.prompt_pd_unchanged, 1)
						.show();
			// cancel fires the OnCancelListener set in onReferenceViews, which notifies every
			// listener with ACTION_CANCEL.
			cancel();
			break;
		}

	}

	private String pdHash;

	/**
	 * Hex of the SHA-256 digest of the string's bytes in the platform default charset; if the
	 * algorithm is missing it returns null and shows the error in the prompt.
	 */
	private String hash(String o) {
		String s;
		try {
			s = Helper.hex(MessageDigest.getInstance("SHA-256").digest(
					o.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			s = null;
			prompt.setText("error:" + e.getMessage());
		}
		return s;
	}

	/**
	 * 检测输入密码是否和保存的密码一致.<br>
	 * <i>用于解锁</i>
	 * 
	 * @return false 如果是空，或输入密码不等于保存的 ，否则 返回真
	 */
	private boolean isConsistent() {
		boolean rlt;
		String n = password.getText().toString();
		if (TextUtils.isEmpty(n)) {
			prompt.setText(R.string.prompt_pasword_is_not_null);
			password.requestFocus();
			rlt = false;
		} else {
			String hash = hash(n);
			// A match also records the plain password in oldPassword for the modify flow and for
			// relock.
			rlt = hash.equals(pdHash);
			if (!rlt) {
				prompt.setText(R.string.prompt_pd_incorrect);
				password.getText().clear();
				password.requestFocus();
			}else{
				oldPassword = n;
			}
		}
		return rlt;

	}

	/**
	 * True only when the first field is not empty and equals the confirmation field exactly; each
	 * failure puts its own hint in the prompt.
	 */
	private boolean isMatch() {
		boolean v = true;
		String p1 = password.getText().toString();
		String p2 = pd_confirm.getText().toString();
		if (TextUtils.isEmpty(p1)) {
			v = false;
			password.requestFocus();
			prompt.setText(R.string.prompt_pasword_is_not_null);
		} else if (!p1.equals(p2)) {
			v = false;
			password.requestFocus();
			prompt.setText(R.string.prompt_password_confirm);
		}
		return v;
	}

	/**
	 * Every listener can receive onCancel; one that implements both sub-interfaces receives both
	 * unlock and change events.
	 */
	public interface Listener {
		void onCancel();

		
	}

	public interface OnUnlockListener extends Listener {
		void onUnlock(String password);
	}
	
	public interface OnPasswordChangedListener extends Listener{
		void onChanged(String oldPassword,String newPassword);
	}

	List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Returns the dialog so calls can be chained; a listener added twice is notified twice.
	 */
	public PasswordDialog addListener(Listener listener) {
		listeners.add(listener);
		return this;
	}

	/**
	 * 通知监听器
	 * 
	 * @param action
	 *            ACTION_UNLOCK, ACTION_PASSWORD 或 ACTION_CANCEL
	 * @param content
	 *            当前密码
	 * @param old
	 *            旧密码
	 */
	private void notifyListener(int action, String content, String old) {

		Log.d("PasswordDialog#notifyListener", "action:"+action);	
		// Runs for every action before dispatch, so on cancel it is passed null.
		Helper.unlock(content);
		for (Listener l : listeners) {
			switch(action){
			// OnUnlockListener instances alone see ACTION_UNLOCK and OnPasswordChangedListener
			// instances alone see ACTION_PASSWORD, while all listeners see ACTION_CANCEL.
			case ACTION_UNLOCK :
				if (l instanceof OnUnlockListener) {
					OnUnlockListener ul = (OnUnlockListener) l;
					ul.onUnlock(content);
				}
				break;
			case ACTION_PASSWORD :
				if (l instanceof OnPasswordChangedListener)
					((OnPasswordChangedListener) l).onChanged(old, content);
				break;
			case ACTION_CANCEL :
				l.onCancel();					
			}
		}
		// Clears the typed password only after the listeners have received it.
		password.getText().clear();	

	}

	public void savePassword(String pd) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getContext()).edit();
		// Stores only the hash; commit writes synchronously, so the next onFill reads the new
		// value.
		editor.putString("password", hash(pd));
		editor.commit();
		String msg;
		msg = getContext().getString(R.string.prompt_modify_ok, getString(R.string.password));
		Toast.makeText(context, msg, 1).show();
	}

	private void onLayout() {
		View v = getLayoutInflater().inflate(R.layout.password_setup, null);
		setView(mView = v);
		onReferenceViews(v);
	}

	private void onFill() {
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		pdHash = prf.getString("password", null);
		if (isUnlock) {
			setTitle(R.string.unlock);
			positive.setText(R.string.unlock);
			// 输入时清除提示
			password.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (!TextUtils.isEmpty(s))
						prompt.setText("");
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) { 

				}
			});
		} else {
			// A stored hash means a password exists, so the dialog starts at the current-password
			// step with a Next button; otherwise it shows the confirmation field for a first
			// password.
			isModify = !TextUtils.isEmpty(pdHash);
			if (!isModify) {
				setTitle(R.string.password);
				pd_confirm.setVisibility(View.VISIBLE);
				prompt.setText(R.string.prompt_password);
			} else {
				setTitle(R.string.current_password);
				positive.setText(R.string.next);
			}
		}
	}
	private void onReferenceViews(View view) {
		password = (EditText) view.findViewById(R.id.password);
		pd_confirm = (EditText) view.findViewById(R.id.password_confirm);
		prompt = (TextView) view.findViewById(R.id.TextView01);
		positive = (Button) view.findViewById(R.id.Button01);
		prgView = view.findViewById(R.id.LinearLayout02);
		// Hidden until MyHandler's init message shows it during relock.
		prgView.setVisibility(View.GONE);
		prg = (ProgressBar) view.findViewById(R.id.ProgressBar01);

		positive.setOnClickListener(this);
		view.findViewById(R.id.Button02).setOnClickListener(this);

		// 取消
		setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						notifyListener(ACTION_CANCEL, null,null);
					}
				});

	}

	private String getString(int resId) {
		return context.getResources().getString(resId);
	}

	private View mView;

	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	public boolean isUnlock() {
		return isUnlock;
	}

	public void setUnlock(boolean isUnlock) {
		this.isUnlock = isUnlock;
	}

	/**
	 * 遍历表 entries 中已加密的记录，用老密码解密后用新密码加密
	 * 
	 * @param old
	 *            老密码
	 * @param neu
	 *            新密码
	 */
	private void relock(final String old, final String neu) {
		// With no old password nothing has to be re-encrypted, so done is sent directly.
		if (TextUtils.isEmpty(old)) {
			handler.done(neu);
		} else {
			// A worker thread; its progress and result reach the dialog through the handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					final SQLiteDatabase db = Helper.getDbHelper()
					.getWritableDatabase();
			// Only rows flagged encrypt = 1 are rewritten.
			Cursor c = db.query("entries",
					IBox.Entries.PROJECTION_ALL,
					"encrypt = 1", null,
					null, null, null);
			// With three rows the bar gets max 3 and starts at 1, then steps 1, 2 and 3 arrive as
			// each row is updated.
			handler.init(c.getCount());
			if (!c.isFirst())
				c.moveToFirst();
			// All updates share one transaction. An exception that escapes processItem skips
			// setTransactionSuccessful, so endTransaction rolls back every row, and done is never
			// sent, which leaves the stored hash unchanged.
			db.beginTransaction();
			try {
				helper.processItem(c, new Helper.ItemProcessor() {

					boolean isBreak = false;
					int step = 1;

					@Override
					public void process(Cursor cursor) {

						ContentValues values = new ContentValues();
						long eId = cursor.getLong(IBox.Entries.COLUMN_INDEX_ID);
						try {
							byte b[] = cursor.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
							// A null body is written back as null, unchanged.
							if (b != null) {
								b = helper.decrypt(b, old);
								b = helper.encrypt(b, neu);
							}
							values.put("body", b);
							db.update("entries", values,
									"_id=" + eId, null);
							handler.progress(step);
							step++;

						} catch (Exception e) {
							// Marks the processor as broken and rethrows so the failure reaches
							// the outer catch.
							isBreak = true;
							throw new RuntimeException(e);
						}

					}

					@Override
					public boolean isBreak() {
						return isBreak;
					}
				});
				db.setTransactionSuccessful();
				handler.done(neu);
			} catch (Exception e) {
				// Shows the failure in the prompt and leaves the dialog open.
				handler.showMessage("Modify password failed. \nCause by :"
						+ e.getMessage());
			} finally {
				db.endTransaction();
			}
				}
			}).start();
		}
	}

	class MyHandler extends Handler {

		// 0x00：初始化进度条，0x01：更新进度条，0x02：显示信息，0x03：保存密码,退出对话框
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00:
				prgView.setVisibility(View.VISIBLE);
				prg.setMax(msg.arg1);
				prg.setProgress(1);
				break;
			case 0x01:
				prg.setProgress(msg.arg1);
				break;
			case 0x02:
				prompt.setText((String) msg.obj);
				break;
			// Saves the new hash, notifies change listeners with oldPassword and the new password,
			// then closes; all of this touches views, which is why it runs on the handler's
			// thread.
			case 0x03:
				savePassword((String) msg.obj);
				notifyListener(ACTION_PASSWORD, (String) msg.obj,oldPassword);
				dismiss();
				break;
			}
			super.handleMessage(msg);
		}

		public void init(int count) {
			// obtainMessage sets this handler as the target; the other senders use Message.obtain
			// and rely on sendMessage to set it.
			Message msg = obtainMessage(0x00);
			msg.arg1 = count;
			sendMessage(msg);
		}

		public void progress(int step) {
			Message msg = Message.obtain();
			msg.arg1 = step;
			msg.what = 0x01;
			sendMessage(msg);
		}

		public void showMessage(String message) {
			Message msg = Message.obtain();
			msg.what = 0x02;
			msg.obj = message;
			sendMessage(msg);
		}

		public void done(String pd) {
			Message msg = Message.obtain();
			msg.what = 0x03;
			msg.obj = pd;
			sendMessage(msg);
		}

	}
	/**
	 * Handler bound to a supplied Looper; its handleMessage adds nothing beyond Handler's own.
	 */
	class SubHandler extends Handler{
		public SubHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
		
			super.handleMessage(msg);
		}
	}

}
