/*
 * Lets the user pick an image from the gallery and returns its file path to the caller under the
 * "path" extra. onCreate stores the caller's "scale" and "crop" extras in static fields and starts
 * the picker. onActivityResult turns the picked URI into a path through the media store. When
 * cropping was asked for and the image is larger than the screen, it starts a crop activity sized
 * to the display and finishes only after that second result arrives.
 */
package com.bellevex.ibox.helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

public class ImageSelector extends Activity {
	
	private static final int REQUEST_SELECT_IMAGE = 10;
	private static final int REQUEST_CROP_IMAGE = 20;
	/**
	 * Static, so every onCreate sets it again and any other instance shares it; formatIntent
	 * passes it on as the crop's "scale" extra.
	 */
	private  static boolean isScale = false;
	
	/**
	 * Any non-null value, whatever its text, turns on cropping of oversized images.
	 */
	private static String crop = null;
	
	private Display display ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageSelector.isScale = getIntent().getBooleanExtra("scale", false);
		ImageSelector.crop = getIntent().getStringExtra("crop");
		WindowManager manage =    getWindowManager();
		display = manage.getDefaultDisplay();
		
		Intent i  = new Intent();
		i.setAction(Intent.ACTION_PICK);
		i.setType("image/*");
		
		startActivityForResult(i,REQUEST_SELECT_IMAGE);
	}
	/**
	 * Sizes the crop output and aspect ratio to the display so the result matches the screen: on a
	 * 480x800 display outputX and aspectX are 480, outputY and aspectY are 800.
	 */
	protected void formatIntent(Intent intent){
		int height = display.getHeight();
		int width  = display.getWidth();
		intent.putExtra("outputX", width); 
		intent.putExtra("outputY", height);	
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height );		
		intent.putExtra("scale", isScale);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("crop", "crop");
	}
	/** The image's file path from the media store, or null when it has none: the result is then cancelled. */
	private String path(Uri imgUri) {
		Cursor cur = getContentResolver().query(imgUri, new String []{MediaStore.Images.ImageColumns.DATA}, null, null, null);
		String img = cur != null && cur.moveToNext() ? cur.getString(0) : null;
		if (cur != null) cur.close();
		return img;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_SELECT_IMAGE == requestCode && data !=null  ){
			Uri imgUri = data.getData();
			// Some pickers deliver the URI as the action string instead of the data.
			if(null == imgUri )			imgUri = Uri.parse(data.getAction());
			String img  = path(imgUri);
			if (img == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			int height = display.getHeight();
			int width  = display.getWidth();			
			
		    // The whole file is decoded only so its pixel size can be compared with the screen.
		    Drawable thumbnail = new BitmapDrawable(img);
		    Bitmap tb =  ((BitmapDrawable) thumbnail).getBitmap();				
		    	
			// Crops only when the image is wider or taller than the display: on 480x800 a 1024x768
			// image is cropped, while a 400x600 one is returned unchanged.
			if(null != crop && (width < tb.getWidth() || height < tb.getHeight() ) ){	
				Intent ic = new Intent();
				ic.setAction("com.android.camera.action.CROP");
				ic.setType("image/*");
				ic.setData(imgUri);
				formatIntent(ic);
				startActivityForResult(ic,REQUEST_CROP_IMAGE);				
				// Returns without finish so the activity stays alive to receive the crop result.
				return;
			}else{
				Intent i = new Intent();
				i.putExtra("path", img);
				setResult(RESULT_OK,i);			
			}
		}else if(REQUEST_CROP_IMAGE == requestCode && data != null ){
			Uri imgUri = data.getData();
			if(imgUri == null)
				imgUri = Uri.parse(data.getAction());
			
			String img = path(imgUri);
			
			Intent i = new Intent();
			i.putExtra("path", img);			
			// A crop whose result has no media-store path is reported as cancelled, still with an
			// intent carrying the null path.
			setResult(img == null ? RESULT_CANCELED : RESULT_OK,i);
		}else { // fail
			// Reached when data is null for either request, which covers a cancelled picker or
			// crop, and for any other request code.
			setResult(RESULT_CANCELED);		
		}
		
		finish();
	}
}
