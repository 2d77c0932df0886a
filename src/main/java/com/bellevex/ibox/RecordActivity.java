/*
 * Starts the stock sound recorder as soon as the activity is created, then resolves the returned
 * content URI to a file path through the content resolver and logs it, finishing once a path is
 * read or the recorder reports no success.
 */
package com.bellevex.ibox;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class RecordActivity extends Activity
{
	private final static String TAG="RecordActivity";
	private final static int REQUEST_RECORD=101;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startRecord();
	}
	private void startRecord()
	{
		Intent intent = new Intent(
				Intent.ACTION_GET_CONTENT);
		intent.setType("audio/amr");
		// Targets the recorder component directly rather than letting the system pick a handler
		// for audio/amr.
		intent
				.setClassName("com.android.soundrecorder",
						"com.android.soundrecorder.SoundRecorder");
		startActivityForResult(intent, REQUEST_RECORD);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri amrUri;
		switch(requestCode)
		{
		case REQUEST_RECORD:
			if(resultCode==RESULT_OK)
			{
				amrUri = data.getData();
				if(amrUri!=null)
				{
					// Only the DATA column is projected, so index 0 below holds the file path.
					Cursor curAmr=getContentResolver().query(amrUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
					if(curAmr!=null)
					{
						if(curAmr.moveToNext())
						{
							String amr=curAmr.getString(0);
							Log.d(TAG, "uri:"+amrUri.toString()+"  amr:"+amr);
							finish();
						}
						curAmr.close();
					}
				}
			}
			else
			{
				finish();
			}
			break;
		}
	}
	
	private void createEntity()
	{
		
	}
}
