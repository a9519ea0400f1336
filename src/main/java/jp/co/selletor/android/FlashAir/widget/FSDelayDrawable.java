/*
 * Bitmap drawable that also carries an OnAsyncPreviewListener, so code holding the drawable can
 * report progress, completion or an error of an asynchronous preview back to whoever created it.
 * Each notify method forwards its arguments unchanged to that listener and does nothing when the
 * constructor was given null.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import jp.co.selletor.android.FlashAir.utility.FSError;

public class FSDelayDrawable extends BitmapDrawable {
	public interface OnAsyncPreviewListener {
		public void onProgressUpdate(int progress);
		public void onComplete(File file, int width, int height, int orientation);
		public void onError(FSError error);
	}
	
	private OnAsyncPreviewListener mCallback;
	
	public FSDelayDrawable(Resources res, Bitmap bitmap, OnAsyncPreviewListener callback) {
		super(res, bitmap);
		mCallback = callback;
	}
	
	public void notifyProgressUpdate(int progress) {
		if(mCallback != null) mCallback.onProgressUpdate(progress);
	}
	
	public void notifyComplete(File file, int width, int height, int orientation) {
		if(mCallback != null) mCallback.onComplete(file, width, height, orientation);
	}
	
	public void notifyError(FSError error) {
		if(mCallback != null) mCallback.onError(error);
	}
}
