/*
 * Restores a backup file from a fixed path on external storage into the app's content provider,
 * inside a dialog that shows progress text. Pressing the action button posts a task to a Handler
 * created on the clicking thread, so restore() runs later on that same thread. restore() reads the
 * first three bytes to decide whether the file is GZIP. It then copies or decompresses the file
 * into a temporary file, opens that as a read-only SQLite database, and restores tags, boxes and
 * entries in that order. restoreBoxes fills the shared ids map that restoreEntries reads, so boxes
 * must come before entries. A compressed backup may begin with a "[pref:" settings block, which
 * restorePref applies after checking it against the stored password.
 */
package com.bellevex.ibox.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellevex.ibox.R;
import com.bellevex.ibox.provider.IBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 把备份内容恢复到数据库中
 */
public class RestoreDialog extends AlertDialog implements View.OnClickListener {
    private static final String TAG = "RestoreDialog";
    private View mView;
    private ProgressBar progress;
    private Button action;
    private TextView tip;
    private RadioButton converedBt;
    private CheckBox restoreSettings;
    /**
     * Set to true only at the end of a successful restore; after that the action button closes the
     * dialog instead of restoring again.
     */
    private boolean isComplete = false;
    /**
     * Copy of the overwrite radio button. When true, matching entries are updated and existing
     * preference keys are replaced. When false, matching entries and existing keys are skipped.
     */
    private boolean isConvered = false;
    private Context context;
    private SharedPreferences prefs = null;
    /**
     * Maps each backup box id to the local box id its entries should use; built by restoreBoxes
     * and read by restoreEntries, and null before restoreBoxes runs.
     */
    Map<Integer, Integer> ids = null;

    /**
     * The context is kept because closing the dialog casts it to SettingsActivity.
     */
    public RestoreDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The custom view is set before super.onCreate so that AlertDialog has it in place when it
     * builds its content; prefs is needed later by restorePref.
     */
    protected void onCreate(Bundle savedInstanceState) {
        onLayout();
        onFill();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        super.onCreate(savedInstanceState);
    }

    private void onLayout() {
        this.setView(mView = this.getLayoutInflater().inflate(R.layout.restore, null));
        onReferenceViews(mView);
    }

    private void onFill() {
        setIcon(android.R.drawable.ic_menu_save);
        setTitle(R.string.restore);
    }

    /**
     * The action button, the close button and the overwrite radio button all share this dialog's
     * onClick.
     */
    private void onReferenceViews(View view) {
        progress = (ProgressBar) view.findViewById(R.id.ProgressBar01);
        action = (Button) view.findViewById(R.id.Button01);
        action.setOnClickListener(this);
        tip = (TextView) view.findViewById(R.id.TextView01);
        converedBt = (RadioButton) view.findViewById(R.id.RadioButton01);
        restoreSettings = (CheckBox) view.findViewById(R.id.CheckBox01);
        view.findViewById(R.id.Button02).setOnClickListener(this);
        converedBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button01:
                // A second press after a successful restore only closes the dialog.
                if (isComplete) {
                    this.dismiss();
                } else {
                    isConvered = converedBt.isChecked();
                    // The Handler is bound to the calling thread's looper, so the restore is
                    // deferred rather than moved to another thread, and its UI updates run on that
                    // same thread.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        public void run() {
                            File tmp = null;

                            try {
                                tmp = restore();
                            } finally {
                                // restore() also returns the temporary copy on most failure paths,
                                // so it is deleted whether or not the restore succeeded.
                                try {
                                    if (tmp != null && tmp.exists()) {
                                        Log.d(TAG, "delete tmp file: " + tmp.getPath());
                                        tmp.delete();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.Button02:
                // Closing tells SettingsActivity that its content changed; a context of any other
                // type would make this cast throw.
                this.dismiss();
                ((SettingsActivity) context).onContentChanged();
                break;
            case R.id.RadioButton01:
                // Warns in orange about overwriting; "no" unchecks the radio button and "yes" only
                // closes the warning.
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0xe1, 0x50, 0x0a));
                SpannableString msg = new SpannableString(context.getString(R.string.covered_warn));
                msg.setSpan(fcs, 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                Builder ad = new AlertDialog.Builder(this.getContext());
                ad
                        .setIcon(R.drawable.a0_light)
                        .setTitle(R.string.warning)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        converedBt.setChecked(false);
                        dialog.dismiss();
                    }
                });
                ad.create().show();
                // show() does not block, so this reads the state from before the user answers the
                // warning.
                this.isConvered = converedBt.isChecked();
                break;
        }
    }

    /**
     * Returns the temporary file so the caller can delete it, or null when the failure came before
     * the file was created. The dialog stays non-cancelable from here on and is made cancelable
     * again only on the success path.
     */
    private File restore() {
        boolean isGzip = false;
        this.setCancelable(false);
        String fn = "/sdcard/ibox.ibk";
        File f = new File(fn);
        if (!f.exists()) {
            String s = context.getString(R.string.file_not_exist, fn);
            warrn(s);
            return null;
        }
        FileInputStream fis = null;
        FileChannel fc = null;

        try {
            fis = new FileInputStream(f);
            fc = fis.getChannel();
        } catch (Exception e) {
            error(context.getString(R.string.open_file_failed, fn, e.getLocalizedMessage()), e);
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            return null;
        }

        // Up to 512 bytes are read, but only the first three are examined.
        ByteBuffer bin = ByteBuffer.allocate(512);
        try {
            int read = fc.read(bin);
            // Shorter than the three magic bytes checked below: neither a backup nor a database.
            if (read < 3) {
                warrn(context.getString(R.string.invalid_data, fn));
                return null;
            }

            bin.flip();
            byte[] head = new byte[3];
            bin.get(head, 0, head.length);

            // Check GZIP Magic Bytes
            if (head[0] == 0x1f && head[1] == (byte) 0x8b && head[2] == (byte) 0x08) {
                isGzip = true;
            }
        } catch (IOException ioe) {
            error(context.getString(R.string.failed_read, ioe.getMessage()), ioe);
            return null;
        } finally {
            try {
                // This stream is used only for the header check; the copy and decompression steps
                // reopen the file from the start.
                fis.close();
            } catch (Exception e) {
            }
            bin.clear();
        }

        File tmp = null;
        try {
            tmp = File.createTempFile("ibx", ".tmp");
        } catch (IOException e) {
            error(context.getString(R.string.restore_failed, e.getLocalizedMessage()), e);
            return tmp;
        }

        // Extract content from *.ibk file
        if (!isGzip) {
            // Each chunk is flipped, written and cleared; read returns -1 at end of file. For
            // example, a 1300-byte file is copied as 512, 512 and 276 bytes.
            try {
                FileInputStream in = new FileInputStream(f);
                FileChannel ifc = in.getChannel();
                FileOutputStream out = new FileOutputStream(tmp);
                FileChannel ofc = out.getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(512);

                while (ifc.read(buffer) > -1) {
                    buffer.flip();
                    ofc.write(buffer);
                    buffer.clear();
                }

                out.flush();
                out.close();
                in.close();
            } catch (FileNotFoundException e) {
                error(context.getString(R.string.file_not_exist, f.getPath()), e);
                return tmp;
            } catch (IOException ioe) {
                error(context.getString(R.string.failed_read, ioe.getMessage()), ioe);
                return tmp;
            }
        } else {
            try {
                // unzip returns false only when the settings block's password does not match the
                // local one. The mismatch warning replaces this dialog, and the temporary file is
                // still returned for deletion.
                if (!unzip(new FileInputStream(f), tmp)) {
                    AlertDialog warn = createAlertDialog(R.string.restore_pd_dont_match);
                    warn.show();
                    this.dismiss();
                    return tmp;
                }
            } catch (Exception e1) {
                error(context.getString(R.string.extract_failed, e1.getMessage()), e1);
                return tmp;
            }
        }

        // open extracted file as database
        SQLiteDatabase db = null;
        try {
            // Opened read-only, because the backup copy is only queried.
            db = SQLiteDatabase.openDatabase(tmp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            error(context.getString(R.string.restore_failed, e.getLocalizedMessage()), e);
            return tmp;
        }

        ContentResolver resolver = context.getContentResolver();
        // No transaction wraps these three steps, so rows inserted by a step that finished stay in
        // place if a later step fails.
        try {
            restoreTags(db, resolver);
        } catch (Exception e) {
            error(context.getString(R.string.restore_failed, e.getLocalizedMessage()), e);
            db.close();
            return tmp;
        }

        try {
            restoreBoxes(db, resolver);
        } catch (Exception e) {
            error(context.getString(R.string.restore_failed, e.getLocalizedMessage()), e);
            db.close();
            return tmp;
        }
        try {
            restoreEntries(db, resolver);
        } catch (Exception e) {
            error(context.getString(R.string.restore_failed, e.getLocalizedMessage()), e);
            db.close();
            return tmp;
        }

        db.close();
        // The progress bar moves only here, straight to 100.
        progress.setProgress(100);
        isComplete = true;
        action.setText(R.string.complete);
        warrn(context.getString(R.string.prompt_success));
        this.setCancelable(true);
        return tmp;
    }

    /**
     * Builds an orange warning whose single button, labelled cancel, only closes it.
     */
    private AlertDialog createAlertDialog(int resId) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0xe1, 0x50, 0x0a));
        SpannableString msg = new SpannableString(context.getString(resId));
        msg.setSpan(fcs, 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Builder ad = new AlertDialog.Builder(this.getContext());
        ad.setIcon(R.drawable.a0_light).setTitle(R.string.warning).setMessage(msg).setPositiveButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return ad.create();
    }

    /**
     * Appends an orange line to the tip text; the span covers the message but not the added
     * newline.
     */
    private void warrn(String msg) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(225, 80, 10));
        SpannableString ss = new SpannableString(msg + "\n");
        ss.setSpan(fcs, 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tip.append(ss);
    }

    /**
     * Same as warrn but in red, and it also logs the message and exception under the tag
     * "Restore".
     */
    private void error(String msg, Exception e) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
        SpannableString ss = new SpannableString(msg + "\n");
        ss.setSpan(fcs, 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tip.append(ss);
        Log.e("Restore", msg, e);
    }

    /**
     * Inserts each backup tag whose name, read from column 2, no local tag has yet, and returns
     * how many were inserted. Because the provider is queried again for each row, a name repeated
     * in the backup is inserted only once.
     */
    private int restoreTags(SQLiteDatabase db, ContentResolver resolver) throws Exception {
        Cursor c = db.query("tags", IBox.Tags.PROJECTION_ALL, null, null, null, null, "_id");
        int counter = 0;
        if (null != c) {
            tip.append("Restoring tags (" + c.getCount() + ") ...\n");
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                String[] ns = {c.getString(2)};
                values.clear();
                values.put("name", ns[0]);
                Cursor curc = resolver.query(IBox.Tags.CONTENT_URI, IBox.Tags.PROJECTION_ALL, "name=?",
                        ns, "name DESC");
                if (curc.getCount() == 0) {
                    resolver.insert(IBox.Tags.CONTENT_URI, values);
                    counter++;
                }
                curc.close();
            }
            c.close();
            tip.append("Has been restored " + counter + " tag.\n");
            return counter;
        }
        return counter;
    }

    /**
     * Inserts the backup boxes that have no local match and records in ids where each backup box
     * maps. Returns only the number of boxes inserted.
     */
    private int restoreBoxes(SQLiteDatabase db, ContentResolver resolver) throws Exception {
        Cursor sCursor = db.query("boxes", IBox.Boxes.PROJECTION_ALL, null, null, null, null, "modified"
                + " DESC");
        int counter = 0;
        if (null != sCursor) {
            // The backup's row count sizes the map; counter is then reset so that it counts only
            // inserts.
            ids = new HashMap<Integer, Integer>(counter = sCursor.getCount());
            tip.append("Restoring boxes (" + counter + ") ...\n");
            Cursor cursor = resolver.query(IBox.Boxes.CONTENT_URI, IBox.Boxes.PROJECTION_ALL, null, null, "modified"
                    + " DESC");
            ContentValues values = new ContentValues();
            counter = 0;
            while (sCursor.moveToNext()) {
                boolean matched = false;
                int id = sCursor.getInt(IBox.Boxes.COLUMN_INDEX_ID);
                // Each id first maps to itself. Ids below 2 are skipped and keep this identity
                // mapping, so entries in those boxes stay in the box with the same id.
                ids.put(id, id);
                if (id < 2)
                    continue;

                String name = sCursor.getString(IBox.Boxes.COLUMN_INDEX_NAME);
                boolean isEncrypt = sCursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1;
                values.clear();
                // The local cursor is rewound for each backup box, so every backup box is compared
                // against all local rows.
                if (!cursor.isFirst())
                    cursor.moveToFirst();
                do {
                    int _id = cursor.getInt(IBox.Boxes.COLUMN_INDEX_ID);
                    // Inside a do-while, continue jumps to the moveToNext condition, so the cursor
                    // still advances.
                    if (_id < 2)
                        continue;
                    String _name = cursor.getString(IBox.Boxes.COLUMN_INDEX_NAME);
                    boolean _isEncrypt = cursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1;
                    if (name.equals(_name)) {
                        if (isEncrypt != _isEncrypt) {
                            // A name clash with a different encryption flag renames the backup box
                            // and keeps scanning. The new name is compared only with rows after
                            // this one, so for example "Bank" can still match a later local
                            // "Bank-R" that has the same flag.
                            name = name + "-R";
                        } else {
                            matched = true;
                            ids.put(id, _id);
                            break;
                        }
                    }
                } while (cursor.moveToNext());

                if (!matched) {
                    values.put("name", name);
                    values.put("icon", sCursor.getInt(IBox.Boxes.COLUMN_INDEX_ICON));
                    values.put("encrypt", isEncrypt);
                    values.put("created", sCursor.getLong(IBox.Boxes.COLUMN_INDEX_CREATE_DATE));
                    values.put("modified", sCursor.getLong(IBox.Boxes.COLUMN_INDEX_MODIFIED_DATE));
                    Uri uri = resolver.insert(IBox.Boxes.CONTENT_URI, values);
                    // The new local id is the second path segment of the returned Uri; for
                    // example, .../boxes/17 gives segments ["boxes", "17"] and so the id 17.
                    ids.put(id, Integer.parseInt(uri.getPathSegments().get(1)));
                    counter++;
                }
            }
            sCursor.close();
            cursor.close();
            tip.append("Has been restored " + counter + " box.\n");
            return counter;
        }
        return counter;
    }

    /**
     * Copies the backup entries into the mapped boxes and returns the number inserted or updated.
     * Each entry's box is looked up in ids, which restoreBoxes filled from the backup's boxes
     * table.
     */
    private int restoreEntries(SQLiteDatabase db, ContentResolver resolver) throws Exception {
        Cursor sCursor = db.query("entries", IBox.Entries.PROJECTION_ALL, null, null, null, null, "modified"
                + " DESC");
        int counter = 0;
        if (null != sCursor) {
            tip.append("Restoring entries (" + sCursor.getCount() + ") ...\n");
            Cursor cursor = resolver.query(IBox.Entries.CONTENT_URI, IBox.Entries.PROJECTION, null, null, "modified"
                    + " DESC");
            ContentValues values = new ContentValues();
            while (sCursor.moveToNext()) {
                boolean matched = false;
                int id = sCursor.getInt(IBox.Entries.COLUMN_INDEX_ID);
                int box = sCursor.getInt(IBox.Entries.COLUMN_INDEX_BOX);
                String name = sCursor.getString(IBox.Entries.COLUMN_INDEX_TITLE);
                values.clear();
                // With no local entries at all, every backup entry is inserted.
                if (cursor != null && cursor.getCount() > 0) {
                    if (!cursor.isFirst())
                        cursor.moveToFirst();
                    do {
                        int _id = cursor.getInt(IBox.Entries.COLUMN_INDEX_ID);
                        String _name = cursor.getString(IBox.Entries.COLUMN_INDEX_TITLE);
                        int _box = cursor.getInt(IBox.Entries.COLUMN_INDEX_BOX);
                        // An entry matches on the same title in the same mapped box. When
                        // overwriting, id switches to the local row's _id, which the update uses
                        // as its target.
                        if (name.equals(_name) && _box == ids.get(box)) {
                            matched = true;
                            if (isConvered) {
                                id = _id;
                            }
                            break;
                        }
                    } while (cursor.moveToNext());

                    // Matched and not overwriting: the local entry is kept and nothing is counted.
                    if (matched && !isConvered) {
                        continue;
                    }
                }

                values.put("title", name);
                values.put("box", ids.get(box));
                values.put("tags", sCursor.getString(IBox.Entries.COLUMN_INDEX_TAGS));
                values.put("encrypt", sCursor.getInt(IBox.Entries.COLUMN_INDEX_IS_ENCRYPT));
                values.put("created", sCursor.getLong(IBox.Entries.COLUMN_INDEX_CREATED));
                values.put("modified", sCursor.getLong(IBox.Entries.COLUMN_INDEX_MODIFIED));
                // The body blob and encrypt flag are copied unchanged, with no decoding.
                values.put("body", sCursor.getBlob(IBox.Entries.COLUMN_INDEX_BODY));
                if (matched && isConvered) {
                    resolver.update(IBox.Entries.CONTENT_URI, values, "_id=? ", new String[]{String.valueOf(id)});
                } else {
                    resolver.insert(IBox.Entries.CONTENT_URI, values);
                }
                // Counts both updates and inserts.
                counter++;
            }
            sCursor.close();
            if (cursor != null) cursor.close();

            tip.append("Has been restored " + counter + " entry.\n");
            return counter;
        }
        return counter;
    }

    /**
     * Reads a settings block from the stream and applies it if the settings checkbox is checked.
     * Returns false only when the block's password differs from the non-empty local one.
     */
    private boolean restorePref(InputStream in) throws IOException {
        if (restoreSettings.isChecked())
            tip.append("Restoring settings ...\n");

        int ch;
        ByteBuffer prefsBuffer = ByteBuffer.allocate(1024);
        // Bytes are consumed up to ']' even when settings are not being restored, so that the
        // stream is left at the start of the database data. A block longer than 1024 bytes
        // overflows the buffer and throws.
        while (((ch = in.read()) > -1) && ch != ']') {
            prefsBuffer.put((byte) ch);
        }

        if (!restoreSettings.isChecked()) {
            prefsBuffer.clear();
            return true;
        }

        prefsBuffer.flip();
        byte[] t = new byte[prefsBuffer.remaining()];
        prefsBuffer.get(t);
        // Uses the platform default charset.
        String prefContent = new String(t);

        if (TextUtils.isEmpty(prefContent))
            return true;

        // if password has been setted, verify to password to file exported
        String[] ps = prefContent.split(",");
        String oldPd = prefs.getString("password", null);
        // The password check runs only when a local password is set; the two raw stored strings
        // are compared.
        if (!TextUtils.isEmpty(oldPd)) {
            for (String p : ps) {
                if (p == null || "".equals(p))
                    continue;
                String[] kv = p.split(":");
                if ("password".equals(kv[0]))
                    if (!oldPd.equals(kv[1]))
                        return false;
            }
        }

        String intType = Integer.class.getName();
        String boolType = Boolean.class.getName();
        String stringType = String.class.getName();
        SharedPreferences.Editor ped = prefs.edit();

        for (String p : ps) {
            if (p == null || "".equals(p))
                continue;
            String[] kv = p.split(":");

            Log.d("Restore#preferences", kv[0]);
            // Without overwrite, keys already present locally keep their current values.
            if (!isConvered && prefs.contains(kv[0]))
                continue;

            tip.append("Restored preference: " + kv[0] + " .\n");
            // The third field picks the setter by class name; an unknown type writes nothing, but
            // the editor is still committed.
            if (intType.equals(kv[2]))
                ped.putInt(kv[0], Integer.parseInt(kv[1]));
            if (boolType.equals(kv[2]))
                ped.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));

            if (stringType.equals(kv[2]))
                ped.putString(kv[0], kv[1]);

            ped.commit();
        }

        if (restoreSettings.isChecked())
            tip.append("Has been restored settings.\n\n");
        return true;
    }

    /**
     * Decompresses the GZIP stream into tmp, first applying a leading "[pref:" settings block if
     * there is one. Returns false only when restorePref rejects the password; any other failure is
     * thrown as a generic Exception, which restore reports as an extraction failure.
     */
    private boolean unzip(InputStream fis, File tmp) throws Exception {
        FileOutputStream fos = null;
        FileChannel fco = null;

        try {
            fos = new FileOutputStream(tmp);
            fco = fos.getChannel();
        } catch (FileNotFoundException e) {
            try {
                fis.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e1) {
            }
            throw new Exception("Create temp file failed, cause by " + e.getLocalizedMessage());
        }

        // Room for the six bytes read ahead below and one full read after them.
        ByteBuffer outbuf = ByteBuffer.allocate(1024 + 6);
        try {
            GZIPInputStream gis = null;
            try {
                gis = new GZIPInputStream(fis);

                // check if ibox preferences?
                byte[] testPref = new byte[6];
                // A single read may return fewer than six bytes, but the comparison and the put
                // below use the whole array.
                int read = gis.read(testPref);
                if (read > -1 && "[pref:".equals(new String(testPref))) {
                    if (!restorePref(gis)) {
                        return false;
                    }
                } else {
                    // Without a settings header, these six bytes are the start of the database and
                    // are written together with the first chunk.
                    outbuf.put(testPref);
                }

                byte[] inBuf = new byte[1024];
                int len = -1;
                // Each chunk is flipped, written in full and cleared, so after the first pass
                // outbuf holds at most one 1024-byte chunk.
                while ((len = gis.read(inBuf)) > -1) {
                    outbuf.put(inBuf, 0, len);
                    outbuf.flip();
                    fco.write(outbuf);
                    outbuf.clear();
                }
            } catch (Exception e) {
                Log.e("restore", "Decompress data error", e);
                throw new Exception("Decompress data error, cause by " + e.getMessage());
            }
            return true;
        } finally {
            // Closes both streams on every path, including the early false return; errors during
            // closing are ignored.
            try {
                fis.close();
                fos.flush();
                fos.close();
                outbuf.clear();
            } catch (Exception e1) {
            }
        }
    }

}
