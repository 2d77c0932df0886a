/*
 * Shared base for the app's helpers. It keeps session unlock state (a flag, the password and
 * listeners) in static fields guarded by one lock object. It also loads entry cursors and walks
 * them, encrypts and decrypts through PBECipher with the session password, converts hex, reads
 * preferences and formats timestamps. Each instance is tied to one activity and the intent that
 * activity had at construction. The static state is shared by every instance and by any class
 * calling hasUnlocked or getPassword.
 */
package com.bellevex.ibox.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.bellevex.ibox.lock.DecryptFailureException;
import com.bellevex.ibox.lock.PBECipher;
import com.bellevex.ibox.provider.IBox;
import com.bellevex.ibox.provider.IBoxProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助类
 * 
 */
public class Helper {

    /** 请求解锁 */
    public static final int REQUEST_UNLOCK = 11;

    /** 请求编辑 */
    public static final int REQUEST_EDIT = 13;

    /** 请求设置 */
    public static final int REQUEST_SETTINGS = 12;

    /** 结果锁定 */
    public static final int RESULT_LOCK = 21;

    /** 结果解锁 */
    public static final int RESULT_UNLOCK = 22;

    /** 结果设置 */
    public static final int RESULT_SETTINGS = 23;

    public static final int RESULT_MESSAGE = 24;

    public interface Extra {
        /** key for box */
        String BOX = "EXTRA_BOX";

        String SETTINGS = "EXTRA_SETTINGS";

        String MESSAGE = "EXTRA_MESSAGE";

        /** key for tag */
        String TAG = "tag";

    }

    /** 数据库宿主 */
    private static IBoxProvider.DatabaseHelper dbHelper;

    /** 已经解锁 */
    private static boolean HAS_UNLOCKED = false;

    /**
     * Password from the last accepted unlock call; read and written only while holding lock.
     */
    private static String PASSWORD = null;

    /** 解锁对象 */
    static Object lock = new Object();

    /** 解锁监听器集合 */
    private static List<UnlockListener> listeners = new ArrayList<UnlockListener>();

    /** 十六进制字符 */
    private static String hexChar = "0123456789ABCDEF";

    /** 密码解析 */
    protected final PBECipher cipher = PBECipher.getInstance();

    /**
     * Activity the helper works for, and its intent captured in the constructor; a later setIntent
     * on the activity is not seen here.
     */
    protected Activity context;

    protected Intent intent;

    /**
     * 构造函数
     * 
     * @param activity
     */
    public Helper(Activity activity) {
        context = activity;
        intent = activity.getIntent();
    }

    public static IBoxProvider.DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public static void setDbHelper(IBoxProvider.DatabaseHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * 加载条目
     * 
     * @param id
     * @return 返回指定条目的游标
     */
    public Cursor loadEntry(long id) {

        Uri uri = ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, id);
        // The caller owns the returned cursor and must close it.
        return context.getContentResolver().query(uri, IBox.Entries.PROJECTION_ALL, null, null, null);
    }

    /**
     * 加载盒子，里面的条目
     */
    public Cursor loadEntries(long boxId) {

        // For example, box 5 gives the boxes URI plus "/5/entries", listed newest-modified first.
        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, boxId), "entries");

        return context.getContentResolver().query(uri, IBox.Entries.PROJECTION_ALL, null, null, "modified DESC");
    }

    /**
     * 处理游标之中的项目
     */
    public void processItem(Cursor c, ItemProcessor processor) {
        // A cursor already on its first row is used as is; otherwise it is moved there. An empty
        // cursor fails moveToFirst and is just closed.
        if (c != null && (c.isFirst() || c.moveToFirst())) {
            try {
                do {
                    // isBreak is checked after each process call, so the row that sets it is still
                    // fully processed, and no later row is.
                    processor.process(c);
                } while (!processor.isBreak() && c.moveToNext());
            } finally {
                // The finally block closes the cursor even when a processor throws, as
                // unlockBoxItems does on a decrypt failure.
                if (!c.isClosed()) c.close();
            }
        } else if (c != null) {
            c.close();
        }
    }

    /**
     * 加载盒子
     */
    public Cursor loadBox(long id) {
        return null;
    }

    /**
     * 弹出信息
     * 
     * @param msg
     *                信息
     */
    public void alert(String msg) {
        new AlertDialog.Builder(context).setMessage(msg).setNegativeButton(android.R.string.cancel, null).create()
                .show();
    }

    public boolean hasLocked() {
        return intent.getBooleanExtra("encrypt", false);
    }

    public static boolean hasUnlocked() {
        // Reads under lock so it sees the flag set by unlock on another thread.
        synchronized (lock) {
            return HAS_UNLOCKED;

        }
    }

    public static String getPassword() {
        synchronized (lock) {
            return PASSWORD;
        }
    }

    /**
     * 解锁
     * 
     * @param password
     */
    public static void unlock(String password) {
        // A null or empty password leaves the unlock state as it was and notifies no one.
        if (TextUtils.isEmpty(password)) return;

        Log.d("Helper#unlock", "password is set");

        synchronized (lock) {
            HAS_UNLOCKED = true;
            PASSWORD = password;

            // Listeners are called in registration order while the lock is held, each receiving
            // the new password.
            for (UnlockListener listener : listeners) {
                listener.unlock(password);
            }
        }
    }

    public void addUnlockListener(UnlockListener listener) {
        listeners.add(listener);
    }

    /**
     * 加密
     */
    public byte[] encrypt(byte[] source) {
        // When no password is stored, an empty string is passed instead of null.
        return encrypt(source, getPassword() == null ? "" : getPassword());
    }

    public byte[] encrypt(byte[] source, String pd) {
        // Null or empty input is returned as is without touching the cipher.
        return (source == null || source.length == 0) ? source : cipher.encryptSHA256AndAES(source, pd);
    }

    /**
     * 解密
     */
    public byte[] decrypt(byte[] source) throws DecryptFailureException {
        return decrypt(source, getPassword() == null ? "" : getPassword());
    }

    public byte[] decrypt(byte[] source, String pd) throws DecryptFailureException {
        return (source == null || source.length == 0) ? source : cipher.decryptSHA256AndAES(source, pd);
    }

    /**
     * Writes each byte as two uppercase hex digits, padding one-digit values with a leading zero.
     * For example, byte 10 becomes "0A" and byte -1 becomes "FF".
     */
    public static final String hex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length);
        String sTemp;

        for (int i = 0; i < bytes.length; i++) {
            sTemp = Integer.toHexString(0xFF & bytes[i]);
            if (sTemp.length() < 2) sb.append(0);
            sb.append(sTemp.toUpperCase());
        }

        return sb.toString();
    }

    public static byte[] deHex(String hex) {
        // Reads two characters per byte, so a trailing odd character is ignored. For example, "0A"
        // gives 0 << 4 | 10 = 10.
        int len = hex.length() / 2;
        byte[] result = new byte[len];

        char[] chars = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            result[i] = (byte) ((toByte(chars[i * 2]) << 4) | toByte(chars[i * 2 + 1]));
        }

        return result;
    }

    private static byte toByte(char c) {
        // The character's index in hexChar, so '0' to '9' give 0 to 9 and 'A' to 'F' give 10 to
        // 15.
        return (byte) hexChar.indexOf(c);
    }

    public Settings getSettings() {
        return new Settings(context);
    }

    public class Settings {

        SharedPreferences preferences;

        public Settings(Context cxt) {
            // Uses the app's default shared preferences for the given context.
            preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
        }

        public boolean isShowSubjectPanel() {
            // Both settings default to true when the key has never been saved.
            return preferences.getBoolean("show_subject", true);
        }

        public boolean isShowToolbar() {
            return preferences.getBoolean("show_tollbar", true);
        }

    }

    public interface ItemProcessor {
        /**
         * process is called with the cursor on the current row, and isBreak is asked after each
         * call to decide whether to stop.
         */
        void process(Cursor cursor);

        boolean isBreak();
    }

    public interface UnlockListener {
        void unlock(String password);
    }

    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        // Both times use the device's default time zone, so the year and day checks follow local
        // dates.
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            // A different year shows date and year, another day this year shows the date only, and
            // today shows only the time.
            format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // If fullFormat is requested, show both date and time.
        if (fullFormat) {
            // fullFormat adds both date and time on top of whatever the branch above chose.
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, format_flags);
    }

}
