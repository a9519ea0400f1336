/*
 * Shows a progress dialog for downloads or sharing: a title, message, progress bar, percentage,
 * byte counts, file name and up to three buttons. Values given to the setters before the dialog
 * exists are copied into the argument bundle in onAttach, and onCreateDialog builds the dialog
 * from that bundle. Setters called after the dialog exists write straight to its views. Button
 * clicks, cancel and dismiss are reported as integer event codes to the host activity and to a
 * weakly held listener set through setListener.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.selletor.android.FlashAir.R;

public class FSProgressDialogFragment   extends DialogFragment 
                                        implements android.content.DialogInterface.OnClickListener{

    /**
     * Callback contract for dialog events; the host activity must implement it, or onAttach
     * throws.
     */
    public static interface FSProgressDialogFragmentListener{
        public final int ON_POSITIVE_BUTTON_CLICKED = 0;
        public final int ON_NEUTRAL_BUTTON_CLICKED = 1;
        public final int ON_NEGATIVE_BUTTON_CLICKED = 2;
        public final int ON_DISMISS = 3;
        public final int ON_CANCEL = 4;
        
        /**
         * Receives one of the five codes above; if one object is both the host activity and the
         * setListener target, it gets each event twice.
         */
        public void onProgressDialogEvent( int eventTag );
    }

	/**
	 * Passed to newInstance(String), these select the default title and message and whether the
	 * dialog can be cancelled.
	 */
	public static final String SHARE_DIALOG_TAG = "shareProgressDialog";
	public static final String DOWNLOAD_MODAL_DIALOG_TAG = "downloadModalProgressDialog";
	public static final String DOWNLOAD_MODELESS_DIALOG_TAG = "downloadModelessProgressDialog";
	
    // keys for state
    private static final String KEY_DIALOG_TITLE = "keyTitle";
    /**
     * Argument-bundle keys: onAttach writes the setter values under them and onCreateDialog reads
     * them back; KEY_DIALOG_TAG holds the style chosen in newInstance.
     */
    private static final String KEY_DIALOG_MESSAGE = "keyMessage";
    private static final String KEY_DIALOG_PROGRESS_MESSAGE = "keyProgressMessage";
    private static final String KEY_DIALOG_PERCENTAGE_MESSAGE = "keyPercentageMessage";
    private static final String KEY_DIALOG_SIZE_MESSAGE = "keySizeMessage";
    private static final String KEY_DIALOG_POSITIVE_BUTTON_TEXT = "keyPositiveButtonText";
    private static final String KEY_DIALOG_NEUTRAL_BUTTON_TEXT = "keyNeutralButtonText";
    private static final String KEY_DIALOG_NEGATIVE_BUTTON_TEXT = "keyNegativeButtonText";
    private static final String KEY_DIALOG_MAX_PROGRESS = "keyMaxProgress";
    private static final String KEY_DIALOG_PROGRESS = "keyProgress";
    private static final String KEY_DIALOG_TAG = "keyTag";
    private static final String KEY_DIALOG_THUMBNAIL = "keyThumbnail";
    private static final String KEY_DIALOG_FILENAME = "keyFilename";

	// variables for state
	private String mTitle = null;
    /**
     * Values held from the setters until onAttach copies them into the arguments; null means
     * unset, and no argument is written for it.
     */
    private String mMessage = null;
	private String mProgressMessage = null;
	private String mPositiveButtonText = null;
	private String mNeutralButtonText = null;
	private String mNegativeButtonText = null;
	private String mPercentageMessage = null;
	private String mSizeMessage = null;
	/**
	 * -1 marks progress and max as unset, so onAttach copies them only after a setter has stored
	 * some other value.
	 */
	private int mProgress = -1;
	private int mMaxProgress = -1;
    private File mThumbnail = null;
    private String mFileName = null;

    /**
     * Host activity, assigned in onAttach; it is notified of every event.
     */
    private FSProgressDialogFragmentListener _listener = null; 
    /**
     * Weak reference, so the dialog does not keep this listener alive; each event checks whether
     * it has been collected.
     */
    private WeakReference<FSProgressDialogFragmentListener> _listenerRef = null; 
	/**
	 * Views of the built dialog, null until onCreateDialog runs; the live-update setters skip the
	 * view while it is null.
	 */
	private ProgressBar _loadingProgressBar;
	private TextView _fileNameView;
	private TextView _progressMessageView;
	private TextView _percentageView;
	private TextView _sizeView;
   
    /**
     * Without a style tag, onCreateDialog takes the fallback branch: title and message come only
     * from the setters, and the dialog stays cancelable.
     */
    public static FSProgressDialogFragment newInstance() {
        Bundle args = new Bundle();
        
        FSProgressDialogFragment fragment = new FSProgressDialogFragment();
        fragment.setArguments(args);
    
        return fragment;
    }
    

    /**
     * The tag picks the dialog style and is kept separate from the FragmentManager tag given to
     * show.
     */
    public static FSProgressDialogFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TAG, tag);
        
        FSProgressDialogFragment fragment = new FSProgressDialogFragment();
        fragment.setArguments(args);
    
        return fragment;
    }
    
	/**
	 * Replaces any earlier listener; only a weak reference is kept, so the caller must hold the
	 * listener itself.
	 */
	public void setListener( FSProgressDialogFragmentListener listener )
	{
        _listenerRef = new WeakReference<FSProgressDialogFragmentListener>(listener); 
	}

    /**
     * Runs before onCreateDialog, so the setter values reach the dialog only when they are set
     * before show; the arguments must exist, which both newInstance methods ensure.
     */
    @Override
    public void onAttach(Activity activity) {
           super.onAttach(activity);
           if(mTitle !=null)
           {
        	   getArguments().putString(KEY_DIALOG_TITLE, mTitle );
           }
           if(mMessage !=null)
           {
        	   getArguments().putString(KEY_DIALOG_MESSAGE, mMessage );
           }
           if(mProgressMessage !=null )
           {
        	   getArguments().putString(KEY_DIALOG_PROGRESS_MESSAGE, mProgressMessage );
           }
           if(mSizeMessage !=null )
           {
        	   getArguments().putSerializable(KEY_DIALOG_SIZE_MESSAGE, mSizeMessage );
           }
           if(mPositiveButtonText !=null )
           {
        	   getArguments().putString(KEY_DIALOG_POSITIVE_BUTTON_TEXT, mPositiveButtonText );
           }
           if(mNeutralButtonText !=null )
           {
        	   getArguments().putString(KEY_DIALOG_NEUTRAL_BUTTON_TEXT, mNeutralButtonText );
           }
           if(mNegativeButtonText !=null )
           {
        	   getArguments().putString(KEY_DIALOG_NEGATIVE_BUTTON_TEXT, mNegativeButtonText );
           }
           if(mMaxProgress !=-1 )
           {
        	   getArguments().putInt(KEY_DIALOG_MAX_PROGRESS, mMaxProgress );
           }
           // The percentage is derived from whatever max is stored now, so setMax should come
           // before setProgress.
           if(mProgress !=-1 )
           {
        	   getArguments().putInt(KEY_DIALOG_PROGRESS, mProgress );
        	   getArguments().putString(KEY_DIALOG_PERCENTAGE_MESSAGE, createPercentageMessage(mProgress, mMaxProgress) );
           }
           if( mFileName != null ){
        	    getArguments().putString(KEY_DIALOG_FILENAME, mFileName );
           }
           
           // Verify that the host activity implements the callback interface
           if( !(activity instanceof FSProgressDialogFragmentListener) ){
               throw new ClassCastException("Activity must implement FSProgressDialogFragmentListener.");
           }
           _listener = (FSProgressDialogFragmentListener) activity;
    }

    /**
     * Any dialog of this class already showing under the same tag is dismissed first, so at most
     * one is visible per tag.
     */
    public void show(FragmentManager manager, String tag) {
    	deleteDialogFragment( manager, tag ); 
        super.show(manager, tag);
    }
    
    /**
     * The fragment found under the tag is cast to this class, so the tag must not be used by other
     * fragment types; a fragment whose dialog is not showing is left alone.
     */
    static private void deleteDialogFragment(FragmentManager manager, String tag)
    {
    	FSProgressDialogFragment prevFragment 
    	= (FSProgressDialogFragment) manager.findFragmentByTag(tag);
    	if( prevFragment != null ){
    		Dialog dialog = prevFragment.getDialog();
    		if( (dialog !=null)
    		&&  (dialog.isShowing() == true) ){
    			prevFragment.dismiss();
    		}
    	}
    }
   
	/**
	 * Builds the dialog only from the arguments; each optional view is hidden, or left at its
	 * layout content, when its key is absent.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        final View layout = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(layout);
        // Modeless download: an absent title or message falls back to the loading and notification
        // strings, and the dialog stays cancelable.
        if(DOWNLOAD_MODELESS_DIALOG_TAG.equals(getArguments().getString(KEY_DIALOG_TAG))){
            if(getArguments().containsKey(KEY_DIALOG_TITLE)){
               builder.setTitle(getArguments().getString(KEY_DIALOG_TITLE));
            }else{
               builder.setTitle(getString(R.string.download_loading));
            }
            if(getArguments().containsKey(KEY_DIALOG_MESSAGE)){
               builder.setMessage(getArguments().getString(KEY_DIALOG_MESSAGE));
            }else{
               builder.setMessage(getString(R.string.download_dialog_notification));
            }        	
        }else if(DOWNLOAD_MODAL_DIALOG_TAG.equals(getArguments().getString(KEY_DIALOG_TAG))){
            if(getArguments().containsKey(KEY_DIALOG_TITLE)){
                builder.setTitle(getArguments().getString(KEY_DIALOG_TITLE));
            }else{
                builder.setTitle(getString(R.string.net_FA_scanning_title));
            }
            if(getArguments().containsKey(KEY_DIALOG_MESSAGE)){
                builder.setMessage(getArguments().getString(KEY_DIALOG_MESSAGE));
             }else{
                builder.setMessage(getString(R.string.download_loading));
            }        	 
        }else if(SHARE_DIALOG_TAG.equals(getArguments().getString(KEY_DIALOG_TAG))){
            if(getArguments().containsKey(KEY_DIALOG_TITLE)){
               builder.setTitle(getArguments().getString(KEY_DIALOG_TITLE));
            }else{
               builder.setTitle(getString(R.string.net_FA_scanning_title));
            }
        }else{
            builder.setTitle(getArguments().getString(KEY_DIALOG_TITLE));
            builder.setMessage(getArguments().getString(KEY_DIALOG_MESSAGE));
        }
        
        // The progress message row is hidden unless a message was set before attach; a later
        // setProgressMessage writes text, but it does not make the row visible.
        _progressMessageView = (TextView) layout.findViewById(R.id.progressMessage);
        if(getArguments().containsKey(KEY_DIALOG_PROGRESS_MESSAGE)){
            _progressMessageView.setText(getArguments().getString(KEY_DIALOG_PROGRESS_MESSAGE));
        }else{
        	_progressMessageView.setVisibility(View.GONE);
        }
       
        _percentageView = (TextView) layout.findViewById(R.id.percentageText);
        // The percentage exists only if setProgress ran before attach, since onAttach writes it
        // together with the progress.
        if(getArguments().containsKey(KEY_DIALOG_PERCENTAGE_MESSAGE)){
            _percentageView.setText(getArguments().getString(KEY_DIALOG_PERCENTAGE_MESSAGE));
        }else{
        	_percentageView.setVisibility(View.GONE);
        }
        

        _sizeView = (TextView) layout.findViewById(R.id.sizeText);
        if(getArguments().containsKey(KEY_DIALOG_SIZE_MESSAGE)){
            _sizeView.setText(getArguments().getString(KEY_DIALOG_SIZE_MESSAGE));
        }else{
        	_sizeView.setVisibility(View.GONE);
        }

        
        // The max is applied before the progress, so the bar clamps the progress against the
        // stored max.
        _loadingProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        if(getArguments().containsKey(KEY_DIALOG_MAX_PROGRESS)){
            _loadingProgressBar.setMax(getArguments().getInt(KEY_DIALOG_MAX_PROGRESS));
        }
        if(getArguments().containsKey(KEY_DIALOG_PROGRESS)){
            _loadingProgressBar.setProgress(getArguments().getInt(KEY_DIALOG_PROGRESS));
        }
        
        // A button is added only if its text was set; each click goes to onClick in this class.
        if(getArguments().containsKey(KEY_DIALOG_POSITIVE_BUTTON_TEXT)){
        	builder.setPositiveButton(getArguments().getString(KEY_DIALOG_POSITIVE_BUTTON_TEXT), this);
        }
        if(getArguments().containsKey(KEY_DIALOG_NEUTRAL_BUTTON_TEXT)){
        	builder.setNeutralButton(getArguments().getString(KEY_DIALOG_NEUTRAL_BUTTON_TEXT), this);
        }
        if(getArguments().containsKey(KEY_DIALOG_NEGATIVE_BUTTON_TEXT)){
        	builder.setNegativeButton(getArguments().getString(KEY_DIALOG_NEGATIVE_BUTTON_TEXT), this);
        }
        
        // Without a file name the view keeps whatever text the layout gives it.
        _fileNameView = (TextView) layout.findViewById(R.id.fileName);
        if(getArguments().containsKey(KEY_DIALOG_FILENAME)){
        	_fileNameView.setText( getArguments().getString(KEY_DIALOG_FILENAME) );
        }
        
        
        AlertDialog dialog = builder.create();
	 	// Modal download and share dialogs ignore taps outside and the back key, so they close
	 	// only by a button or by code.
	 	if((DOWNLOAD_MODAL_DIALOG_TAG.equals(getArguments().getString(KEY_DIALOG_TAG)))
            ||(SHARE_DIALOG_TAG.equals(getArguments().getString(KEY_DIALOG_TAG)))    
	             ){
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
        }
        return dialog;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}

	/**
	 * Updates the view at once if the dialog exists; the field is copied into the arguments only
	 * at the next onAttach.
	 */
	public void setProgressMessage(String progressMessage) {
		this.mProgressMessage = progressMessage;
		if( _progressMessageView != null ){
			_progressMessageView.setText(progressMessage);
		}
	}

	/**
	 * Only setProgress calls this, with a string from createPercentageMessage.
	 */
	private void setPercentageMessage(String message) {
		this.mPercentageMessage = message;
		if( _percentageView != null ){
			_percentageView.setText(message);
		}
	}

    /**
     * Float division, truncated by the int cast: progress 999 of max 1000 gives 99.9, shown as
     * "99%"; progress 512 of 2048 gives "25%".
     */
    private String createPercentageMessage(long progress, long maxSize) {
    	int percentage = (int)((100.0f*progress)/maxSize);
    	String message = percentage + "%";
    	return message;
	}
    
	/**
	 * Builds the text twice with the same inputs, once to store it and once for the live view.
	 */
	public void setSizeMessage(long sizeProgress, long maxSize) {
		this.mSizeMessage = createSizeMessage(sizeProgress, maxSize);
		if( _sizeView != null ){
			_sizeView.setText(createSizeMessage(sizeProgress, maxSize));
		}
	}


	/**
	 * Uses the default locale's grouping separator with a minimum width of 3: 1234567 of 2000000
	 * gives "1,234,567/2,000,000" in an English locale, and 5 is padded to "  5".
	 */
	public String createSizeMessage(long progress, long _maxSize) {
        String message = String.format("%1$,3d", progress) + "/" + String.format("%1$,3d", _maxSize);
    	return message;
	}

	/**
	 * Finds the bar in the live dialog on each call; before the dialog exists only the field is
	 * stored.
	 */
	public void setMax(int maxProgress) {
		this.mMaxProgress = maxProgress;
		AlertDialog dialog = (AlertDialog) getDialog();
		if( dialog != null ){
	        _loadingProgressBar = (ProgressBar) getDialog().findViewById(R.id.progressBar);
	        if( _loadingProgressBar != null ){
	           _loadingProgressBar.setMax(this.mMaxProgress);
	        }
		}
	}

	/**
	 * With a live bar it sets the progress and refreshes the percentage from the stored max;
	 * otherwise it logs the case and only the field is kept.
	 */
	public void setProgress(int progress) {
		this.mProgress = progress;
		AlertDialog dialog = (AlertDialog) getDialog();
		if( dialog != null ){
	        _loadingProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
	        if( _loadingProgressBar != null ){
	           _loadingProgressBar.setProgress(progress);
		       this.setPercentageMessage( createPercentageMessage(progress,this.mMaxProgress) );
	        }else{
	        	Log.v("hoge", "no progress bar view");
	        }
		}else{
        	Log.v("hoge", "no progress bar dialog");
		}
	}

	/**
	 * The button text setters take effect only if called before onCreateDialog, because buttons
	 * are added only there.
	 */
	public void setPositiveButtonText(String text) {
		this.mPositiveButtonText = text;
	}

	public void setNeutralButtonText(String text) {
		this.mNeutralButtonText = text;
	}

	public void setNegativeButtonText(String text) {
		this.mNegativeButtonText = text;
	}

	public void setThumbnail(File file) {
		this.mThumbnail = file;
	}

	/**
	 * Updates the file-name view at once if it exists; onAttach also copies the name into the
	 * arguments.
	 */
	public void setFileName(String fileName) {
		this.mFileName = fileName;
		if( _fileNameView != null ){
			_fileNameView.setText(fileName);
		}
	}

	/**
	 * Maps the clicked button to its event code and notifies the host activity first, then the
	 * weak listener if it is still alive.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if( which == android.content.DialogInterface.BUTTON_POSITIVE ){
	       if( _listener != null ){
	          _listener.onProgressDialogEvent( FSProgressDialogFragmentListener.ON_POSITIVE_BUTTON_CLICKED );
	       }
	       if( _listenerRef != null ){
	    	   if( _listenerRef.get() != null ){
	    		   _listenerRef.get().onProgressDialogEvent( FSProgressDialogFragmentListener.ON_POSITIVE_BUTTON_CLICKED );
	    	   }
	       }
		}
		if( which == android.content.DialogInterface.BUTTON_NEUTRAL ){
		       if( _listener != null ){
			          _listener.onProgressDialogEvent( FSProgressDialogFragmentListener.ON_NEUTRAL_BUTTON_CLICKED );
		       }
		       if( _listenerRef != null ){
		    	   if( _listenerRef.get() != null ){
		    		   _listenerRef.get().onProgressDialogEvent( FSProgressDialogFragmentListener.ON_NEUTRAL_BUTTON_CLICKED );
		    	   }
		       }
		}
		if( which == android.content.DialogInterface.BUTTON_NEGATIVE ){
		       if( _listener != null ){
			          _listener.onProgressDialogEvent( FSProgressDialogFragmentListener.ON_NEGATIVE_BUTTON_CLICKED );
		       }
		       if( _listenerRef != null ){
		    	   if( _listenerRef.get() != null ){
		    		   _listenerRef.get().onProgressDialogEvent( FSProgressDialogFragmentListener.ON_NEGATIVE_BUTTON_CLICKED );
		    	   }
		       }		   
		}
	
	}
	
	/**
	 * Reports ON_DISMISS after the superclass handling; when the dialog is cancelled, onCancel
	 * runs first and both events are sent.
	 */
	@Override
	public void onDismiss( DialogInterface dialog ) {
		super.onDismiss(dialog);
		if( _listener != null ){
	          _listener.onProgressDialogEvent( FSProgressDialogFragmentListener.ON_DISMISS );
		}
		if( _listenerRef != null ){
	    	   if( _listenerRef.get() != null ){
	    		   _listenerRef.get().onProgressDialogEvent( FSProgressDialogFragmentListener.ON_DISMISS );
	    	   }
	    }
	}
	

	/**
	 * Reports ON_CANCEL; the non-cancelable modal and share dialogs can send it only when
	 * cancelled from code.
	 */
	@Override
	public void onCancel( DialogInterface dialog ) {
		super.onCancel(dialog);
		if( _listener != null ){
	          _listener.onProgressDialogEvent( FSProgressDialogFragmentListener.ON_CANCEL );
		}
		if( _listenerRef != null ){
	    	   if( _listenerRef.get() != null ){
	    		   _listenerRef.get().onProgressDialogEvent( FSProgressDialogFragmentListener.ON_CANCEL );
	    	   }
	    }
	}
	
}
