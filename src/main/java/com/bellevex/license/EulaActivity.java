/*
 * Shows license text read from a raw resource in a dialog and keeps a single acceptance flag in
 * the default shared preferences. When the flag is already set, the dialog has only an OK button,
 * which closes the activity. Otherwise it offers accept and decline, cannot be cancelled, and
 * reports the choice as RESULT_OK or RESULT_CANCELED before finishing. The static isEulaAccepted
 * and setEulaAccepted methods let other code check or set the flag without starting this activity.
 */
package com.bellevex.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bellevex.ibox.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class EulaActivity extends Activity implements DialogInterface.OnClickListener {
    /**
     * When this key is absent, the license counts as not accepted.
     */
    private static final String KEY_EULA_ACCEPTED = "key_eula_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showEulaDialog(this);
    }

    private void showEulaDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = context.getLayoutInflater().inflate(R.layout.eula, null);
        TextView tv = (TextView) view.findViewById(R.id.TextView01);
        try {
            // If the text cannot be read, the result is set to RESULT_CANCELED and the activity is
            // finished.
            String s = (String) readEula(context.getBaseContext());
            tv.setText(s);
        } catch (Exception e) {
            Log.e("ddd", "eeee", e);
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }

        builder.setTitle(R.string.eula).setIcon(android.R.drawable.ic_dialog_info).setView(view);
        // The buttons depend on the stored flag, so a user who has already accepted only sees OK.
        if (isEulaAccepted(context)) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    EulaActivity.this.finish();
                }
            });
        } else {
            builder.setPositiveButton(R.string.accept, this).setNegativeButton(R.string.decline, this);
            // no option to cancel
            builder.setCancelable(false);
        }
        builder.create().show();

    }

    /**
     * Handles accept and decline from the unaccepted dialog. Every button press dismisses the
     * dialog and finishes the activity, and a button other than these two leaves the result unset.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            setResult(RESULT_CANCELED);
            break;

        case DialogInterface.BUTTON_POSITIVE:
            setEulaAccepted(this);
            setResult(RESULT_OK);
            break;

        default:
            break;
        }
        dialog.dismiss();
        this.finish();
    }

    CharSequence readEula(Context context) throws Exception {
        InputStream is = context.getResources().openRawResource(R.raw.eula);
        java.io.InputStreamReader reader = new InputStreamReader(is);
        LineNumberReader lineReader = new LineNumberReader(reader);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, and each line is given a "\n", so "a\r\nb" becomes
        // "a\nb\n".
        while ((line = lineReader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public static boolean isEulaAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_EULA_ACCEPTED, false);
    }

    public static void setEulaAccepted(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_EULA_ACCEPTED, true);
        // commit is synchronous, so an isEulaAccepted call right after this returns true.
        edit.commit();
    }
}
