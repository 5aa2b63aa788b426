/*
 * Launches the camera app to capture a photo into a temporary file in the external cache
 * directory. It later hands that file, or null if nothing was written, to a handler method taking
 * (String, File, AjaxStatus). async() starts the capture through AGQuery.startActivityForResult,
 * and onActivityResult() reads the file path back from the extras that async() put on the launch
 * intent.
 */
package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvovia.base.AGQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;

public class CameraCallback implements ActivityCallback{
	
	private Activity act;
	private String callback;
	
	
	/**
	 * Leaves act and callback null, so async() does nothing because makePhotoFile catches the
	 * failure and returns null; onActivityResult() uses only its arguments and still works.
	 */
	public CameraCallback(){
		
	}
	
	public CameraCallback(Activity act, String callback){
		this.act = act;
		this.callback = callback;
	}
	
	public void async(){
		
		File file = makePhotoFile();
		
		if(file != null){
			// Removes any earlier temp.jpg so that a zero length afterward means the camera wrote
			// nothing.
			file.delete();
			
			Uri outputFileUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			
			intent.putExtra(AGQuery.REQ_ACT_CALLBACK, getClass().getName());
			intent.putExtra("tempFile", file.getAbsolutePath());
			
			
			AGQuery aq = new AGQuery(act);
			aq.startActivityForResult(act, intent, callback);
			
			
		}
	}
	
	

	private File makePhotoFile(){
		
		File result = null;
		
		try{
			File file = act.getExternalCacheDir();
			file.mkdirs();
			
			result = new File(file, "temp.jpg");
		}catch(Exception e){
			AQUtility.report(e);
		}
		
		return result;
	}
	
	@Override
	public void onActivityResult(Intent intent, int resultCode, Object handler, String callback, Intent result) {
		
		String path = intent.getStringExtra("tempFile");
		AQUtility.debug("ccb on act result", path);
		
		File file = new File(path);
		if(file.length() == 0){
			file = null;
		}
		
		WeakCallback cb = new WeakCallback(handler, callback, File.class);
		cb.callback("", file, new AjaxStatus());
		
	}

}
