/*
 * Lets the user rename an entry and move it to another box, re-encrypting the entry body when the
 * entry or the chosen box is encrypted. onCreate fills the title field from the intent and lists
 * the boxes with the current one checked. The confirm button asks for the password through a
 * dialog when encryption is involved and the session is still locked. The dialog's outcome is
 * routed through onActivityResult back into perform. perform rebuilds the body with lockOrUnlock
 * and writes title, box, encrypt flag and body in one update.
 */
package com.bellevex.ibox;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bellevex.android.widget.SimpleDropdownAdapter;
import com.bellevex.ibox.helper.Helper;
import com.bellevex.ibox.lock.PBECipher;
import com.bellevex.ibox.lock.PasswordDialog;
import com.bellevex.ibox.provider.IBox;

/**
 * 移动和重命名
 */
public class RenameMoveActivity extends Activity implements Button.OnClickListener {

    /**
     * Shared cipher instance used by lockOrUnlock for the decrypt and encrypt steps.
     */
    private PBECipher cipher = PBECipher.getInstance();

    private EditText fTitle;

    private ListView lBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_move);

        String title = getIntent().getStringExtra("title");
        // A missing or empty title sends RESULT_CANCELED to the caller and closes the screen.
        if (TextUtils.isEmpty(title)) {
            setResult(RESULT_CANCELED);
            finish();
        }

        fTitle = (EditText) findViewById(R.id.EditText01);
        fTitle.setText(title);

        // 下拉列表框
        lBox = (ListView) findViewById(R.id.ListView01);
        // Single choice mode makes getCheckedItemPosition name the target box, which perform and
        // hasLockedTarget both read.
        lBox.setItemsCanFocus(false);
        lBox.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        initBoxes();

        findViewById(R.id.Button01).setOnClickListener(this);
        findViewById(R.id.Button02).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.Button01:// 确定
            // A password is needed if the entry is stored encrypted or the checked target box is
            // encrypted. For example, a plain entry moved into an encrypted box makes
            // hasLockedTarget true, so a locked session gets the password dialog.
            if (hasLocked() || hasLockedTarget()) {
                if (Helper.hasUnlocked()) {
                    perform();
                } else {
                    herald();
                }
            } else {
                perform();
            }
            break;
        case R.id.Button02:// 取消
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    /**
     * 执行命令
     */
    private void perform() {
        String title = fTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, getString(R.string.prompt_not_empty, "Title"), Toast.LENGTH_LONG).show();
            fTitle.requestFocus();
            return;
        }

        // Defaults to -1 when the caller passed no entry id.
        long id = getIntent().getLongExtra("id", -1);
        // The adapter's id for the checked row is saved as the entry's new box.
        long curBox = lBox.getAdapter().getItemId(lBox.getCheckedItemPosition());

        Uri uri = ContentUris.withAppendedId(IBox.Entries.CONTENT_URI, id);

        byte[] body;
        try {
            // Any failure here shows a toast and returns before the update, so the stored entry
            // keeps its old title, box and body.
            body = lockOrUnlock(uri);
        } catch (Exception e) {
            Toast.makeText(this, "Crypt error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("box", curBox);
        // The encrypt flag follows the target box, not where the entry came from.
        values.put("encrypt", hasLockedTarget());
        // The body column is only written when lockOrUnlock returned a non-null array.
        if (body != null) values.put("body", body);

        getContentResolver().update(IBox.Entries.CONTENT_URI, values, "_id=" + id, null);
        // Observers of the boxes URI are told to reload, because the entry may have changed box.
        getContentResolver().notifyChange(IBox.Boxes.CONTENT_URI, null);

        Toast.makeText(this, getResources().getString(R.string.prompt_success), Toast.LENGTH_SHORT).show();

        finish();
    }

    private boolean hasLocked() {
        // Whether the entry was encrypted when this screen was opened, taken from the caller's
        // "encrypt" extra.
        return getIntent().getBooleanExtra("encrypt", false);
    }

    private boolean hasLockedTarget() {
        // Reads the encrypt column from the cursor row behind the checked list position; 1 means
        // the target box is encrypted.
        return ((Cursor) lBox.getAdapter().getItem(lBox.getCheckedItemPosition())).getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1;
    }

    private void herald() {
        // Both dialog callbacks call onActivityResult directly with request code 0. Unlock passes
        // RESULT_OK and cancel passes RESULT_CANCELED, so they share the path of a returned
        // activity result.
        if (!Helper.hasUnlocked()) {
            PasswordDialog dialog = new PasswordDialog(this, true);
            dialog.addListener(new PasswordDialog.OnUnlockListener() {

                @Override
                public void onCancel() {
                    onActivityResult(0, RESULT_CANCELED, null);
                }

                @Override
                public void onUnlock(String password) {
                    onActivityResult(0, RESULT_OK, getIntent());
                }

            });

            dialog.show();
        }
    }

    /**
     * 将数据锁定或是解锁
     */
    private byte[] lockOrUnlock(Uri uri) throws Exception {
        Cursor c = null;
        byte[] source = null;
        try {
            // Loads the body as currently stored; the cursor is closed in the finally block even
            // if reading fails.
            c = getContentResolver().query(uri, IBox.Entries.PROJECTION_ALL, null, null, null);
            c.moveToFirst();
            source = c.getBlob(IBox.Entries.COLUMN_INDEX_BODY);
        } finally {
            if (c != null) c.close();
        }

        // Both steps use the session password, so the same password must decrypt the old body and
        // encrypt the new one.
        String pd = Helper.getPassword();
        // 第一步解密
        if (hasLocked()) {
            source = cipher.decryptSHA256AndAES(source, pd);
        }
        // 第二步加密
        if (hasLockedTarget()) {
            source = cipher.encryptSHA256AndAES(source, pd);
        }

        return source;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        // A successful unlock retries the whole perform, which reads the title and checked box
        // again; a cancel only shows a toast and leaves the screen open.
        case RESULT_OK:
            perform();
            break;
        case RESULT_CANCELED:
            Toast.makeText(this, R.string.prompt_unlock_failed, Toast.LENGTH_LONG).show();
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 加载盒子
     */
    private void initBoxes() {
        // The managed cursor lists boxes newest-modified first, and the activity handles its
        // lifecycle.
        Cursor cursor = managedQuery(IBox.Boxes.CONTENT_URI, IBox.Boxes.PROJECTION, null, null, "modified DESC");
        SimpleDropdownAdapter tAdapter = new SimpleDropdownAdapter(this, R.layout.boxes_choice, cursor,
                new String[] { "icon", "name" }, new int[] { R.id.boxes_item_image, android.R.id.text1 },
                "name");

        lBox.setAdapter(tAdapter);
        // The "_id" extra names the box to preselect in the list.
        final long box = getIntent().getExtras().getLong("_id");
        tAdapter.setOnBindingViewListener(new SimpleDropdownAdapter.OnBindingViewListener() {
            // These fields live across bindView calls. Because searching is cleared once the
            // matching row is checked, later rebinds do not override a box the user has since
            // picked.
            int position = -1;

            boolean searching = true;

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                long id = cursor.getLong(IBox.Boxes.COLUMN_INDEX_ID);
                position = cursor.getPosition();

                if (box == id) {
                    if (searching) {
                        lBox.setItemChecked(position, true);
                        searching = false;
                    }
                }

                BoxesView.DrawImageView image = (BoxesView.DrawImageView) view.findViewById(R.id.boxes_item_image);

                // Box ids 0 and 1 get fixed icons: 0 the folder and 1 the trash. Other boxes keep
                // the image bound from the "icon" column.
                if (id < 2) {
                    int icon = 0;
                    switch ((int) id) {
                    case 0:
                        icon = R.drawable.a0_ped_folder;
                        break;
                    case 1:
                        icon = R.drawable.ic_trash;
                        break;
                    }
                    image.setImageResource(icon);
                }

                // Encrypted boxes show an unlocked image while the session is unlocked and a
                // locked one otherwise; other boxes are drawn with lock(false).
                if (cursor.getInt(IBox.Boxes.COLUMN_INDEX_IS_ENCRYPT) == 1) {
                    if (Helper.hasUnlocked()) {
                        image.unlock(true);
                    } else {
                        image.lock(true);
                    }
                } else {
                    image.lock(false);
                }
            }

        });
    }

}
