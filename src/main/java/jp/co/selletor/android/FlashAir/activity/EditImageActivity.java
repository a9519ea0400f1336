/*
 * Hosts one EditImageFragment in the container layout, reusing it across recreation through its
 * tag. It tells the fragment about back presses and forwards permission results to a listener set
 * from outside. Only touch events from pointer id 0 reach the views.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.fragment.EditImageFragment;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;

public class EditImageActivity extends BaseActivity{
	 private EditImageFragment mEditFragment = null;

     private OnRequestPermissionListener mOnRequestPermissionListener;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
        // When DiskUtility reports cleared data, the activity finishes before a layout or fragment
        // is set up; the return keeps onCreate from going on after finish().
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }
	        setContentView(R.layout.activity_edit_image);
	        // Looks up by tag first so a fragment restored after recreation is reused rather than
	        // a second one being added.
	        mEditFragment = (EditImageFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
	        if (mEditFragment == null){
	        	mEditFragment = EditImageFragment.getInstance();
	            getSupportFragmentManager().beginTransaction().replace(R.id.container, mEditFragment, "fragment_tag").commit();
	        }
	}
	@Override
    public void onBackPressed() {
	        if (mEditFragment != null){
	        	// The fragment hears about the back press before the default handling finishes the
	        	// activity.
	        	mEditFragment.onActivityBackPressed();
	        }
	        super.onBackPressed();
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// Events whose acting pointer is not the first finger (id 0) are dropped and reported as
    	// unhandled, so extra fingers never reach the views.
    	if (event.getPointerId(event.getActionIndex()) != 0) {
    		return false;
    	}
		return super.dispatchTouchEvent(event);
    	
    }

    public void setRequestPermissionListener(OnRequestPermissionListener listener){
	    this.mOnRequestPermissionListener = listener;
    }

    public interface OnRequestPermissionListener{
	    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // A listener must be set through setRequestPermissionListener before any permission result
	    // arrives, as this call dereferences it.
	    mOnRequestPermissionListener.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
