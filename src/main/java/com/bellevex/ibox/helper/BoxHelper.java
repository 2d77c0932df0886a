/*
 * Adds box-wide actions to Helper: showing the license screen, and encrypting or decrypting every
 * entry in a box with the session password. Both lock methods load the box's entries with
 * loadEntries and hand them to processItem row by row. Each row is written back through its own
 * entry URI.
 */
package com.bellevex.ibox.helper;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.bellevex.ibox.lock.DecryptFailureException;
import com.bellevex.ibox.provider.IBox;
import com.bellevex.license.EulaActivity;

/**
 * 盒子帮助类
 * 
 */
public class BoxHelper extends Helper {

    public BoxHelper(Activity activity) {
        super(activity);
    }

    /**
     * shows eula
     */
    public void showEula() {
        Intent i = new Intent();
        i.setClass(context, EulaActivity.class);

        // Uses request code 99, so the result comes back to the calling activity's
        // onActivityResult.
        context.startActivityForResult(i, 99);
    }

    public void lockBoxItems(long id) {
        // isBreak always returns false here, so every entry in the box is processed. A null body
        // stays null, empty bodies pass through encrypt unchanged, and every row is flagged
        // encrypted.
        processItem(loadEntries(id), new ItemProcessor() {

            public void process(Cursor c) {
                ContentValues values = new ContentValues();
                // Get entry's URI by Entry's id
                Uri uri = ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, c.getLong(IBox.Entries.COLUMN_INDEX_ID));
                byte[] b = c.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
                if (b != null) b = encrypt(b);
                values.put("body", b);
                values.put("encrypt", true);
                context.getContentResolver().update(uri, values, null, null);
            }

            public boolean isBreak() {
                return false;
            }

        });
    }

    public void unlockBoxItems(long id) {
        // Entries are decrypted in cursor order. The first DecryptFailureException becomes a
        // RuntimeException that leaves processItem after its finally block closes the cursor.
        // Entries updated before that stay decrypted, while the failing entry and the ones after
        // it are left as stored.
        processItem(loadEntries(id), new ItemProcessor() {

            boolean isBreak = false;

            public void process(Cursor c) {
                ContentValues values = new ContentValues();
                Uri uri = ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, c.getLong(IBox.Entries.COLUMN_INDEX_ID));
                values.put("encrypt", false);
                byte[] b = c.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
                if (b != null) {
                    try {
                        b = decrypt(b);
                    } catch (DecryptFailureException e) {
                        isBreak = true;
                        values.put("encrypt", true);
                        // 好好反思一下解密的时候为什么要抛出异常? 还是RuntimeException
                        throw new RuntimeException("Decrypt failed.", e);
                    }
                }
                values.put("body", b);
                context.getContentResolver().update(uri, values, null, null);
            }

            public boolean isBreak() {
                return isBreak;
            }

        });
    }

    public void removeBox() {
    }
}
