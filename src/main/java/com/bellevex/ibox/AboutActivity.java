/*
 * Shows an about screen as an alert dialog over this activity. onCreate builds the dialog at once:
 * it inflates a layout, reads a raw HTML resource line by line into one string, renders it with
 * Html.fromHtml and makes its links clickable. Pressing OK dismisses the dialog and finishes the
 * activity. A second private method puts the same text into the activity's own content view, with
 * the window behind it dimmed.
 */
package com.bellevex.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class AboutActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showAboutDialog();	}

	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_title)
				.setIcon(R.drawable.icon); 
		
		View view = getLayoutInflater().inflate(R.layout.about, null);
		builder.setView(view);
		
		TextView content = (TextView) view.findViewById(R.id.TextView01);

		try {
			InputStream fin = getResources().openRawResource(R.raw.about);

			LineNumberReader reader = new LineNumberReader(
					new InputStreamReader(fin));
			StringBuilder sb = new StringBuilder();
			// readLine drops line terminators, and lines are appended with nothing between them,
			// so any line breaks in the shown text must come from HTML tags.
			for (String line = null; (line = reader.readLine()) != null;) {
				sb.append(line);
			}
			reader.close();
			content.setText(Html.fromHtml(sb.toString()));
		} catch (Exception e) {
			Log.e("ddd", "eeee", e);
			// On any read or parse failure, the activity is marked cancelled and asked to finish.
			setResult(RESULT_CANCELED);
			finish();
		}

		// LinkMovementMethod makes the anchors in the rendered HTML respond to taps.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing as well as dismissing keeps the activity from staying open
						// behind the closed dialog.
						finish();
					}
				});
		builder.create().show();
	}

	private void old() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A dimAmount of 0.8 only takes effect once FLAG_DIM_BEHIND is added below.
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		setContentView(R.layout.about);
		
		TextView content = (TextView) findViewById(R.id.TextView02);

        try {
			InputStream fin = getResources().openRawResource(R.raw.about);
			
			LineNumberReader reader = new LineNumberReader(
					new InputStreamReader(fin));
			StringBuilder sb = new StringBuilder();
			for(String line=null; (line = reader.readLine()) != null;){
				sb.append(line);
			}
			content.setText(Html.fromHtml(sb.toString()));
        } catch (Exception e) {
        }

        content.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
