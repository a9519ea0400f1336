/*
 * Base activity that drives sharing files from the card to other apps and shows the download and
 * share progress dialogs. share keeps the screen on, starts FSShareManager's download-to-share and
 * opens the share progress dialog. mShareListener then updates that dialog and, in onReady, stores
 * the fetched files in mItemsToShare and calls doShareAction. doShareAction waits for an internet
 * check and either passes the files to FSShareManager.share, or stops auto reload and scans for a
 * network. mInternetListener retries doShareAction once internet returns in connection state 111,
 * and cancelling, onCancel or a successful hand-over each clear mItemsToShare.
 */
package jp.co.selletor.android.FlashAir;

import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.selletor.android.FlashAir.app.FSProgressDialogFragment;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSInternetConnectionManager;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

public class FSBaseResourceActivity extends FSBaseNetworkActivity {

    /**
     * Share dialog last shown by showShareProgressDialog; kept so dismissShareProgressDialog can
     * dismiss it without a tag lookup, and reset to null there.
     */
    protected FSProgressDialogFragment mProgressDialogFragment;
    protected FSProgressDialogFragment.FSProgressDialogFragmentListener mProgressDialogListener = null;
    /**
     * Files fetched for sharing that are waiting for internet; set by onReady and consumed by
     * doShareAction.
     */
    protected List<Pair<FSItemKey, File>> mItemsToShare = null;

    /**
     * Receives share events and mirrors them into the dialog tagged shareProgressDialog; progress
     * is on a 0 to 10000 scale.
     */
    protected FSShareManager.Listener mShareListener = new FSShareManager.SimpleListener() {
        @Override
        public void onProgressUpdate(final FSItemKey key, final int progress) {
            final FSProgressDialogFragment prevDialogFragment =
                    (FSProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("shareProgressDialog");
            if (prevDialogFragment != null) {
                prevDialogFragment.setProgress(progress);
                prevDialogFragment.setProgressMessage(String.format(getString(R.string.download_left_text),
                        FSShareManager.getShareCount()));
                // Bytes done are progress × size / 10000; for example, progress 2500 on a
                // 4000-byte file shows 1000.
                prevDialogFragment.setSizeMessage(progress * key.getSize() / 10000, key.getSize());
            }
        }

        @Override
        public void onStart(final FSItemKey key, final int shareCount) {
            final FSProgressDialogFragment prevDialogFragment =
                    (FSProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("shareProgressDialog");
            // Only updates a dialog that is currently showing, whereas onProgressUpdate also
            // updates one that is added but not showing.
            if (prevDialogFragment != null && prevDialogFragment.getDialog() != null && prevDialogFragment.getDialog().isShowing()) {
                prevDialogFragment.setProgress(0);
                prevDialogFragment.setFileName(key.getName());
                prevDialogFragment.setSizeMessage(0, key.getSize());
                prevDialogFragment.setProgressMessage(String.format(getString(R.string.download_left_text),
                        shareCount));
            }
        }

        @Override
        public void onError(FSError error) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            FSAlertDialog.show(FSBaseResourceActivity.this, FSAlertDialog.AlertLevel.WARN, R.string.download_failed, FSAlertDialog.ButtonType.OK, null);
        }

        @Override
        public void onCancel() {
            mItemsToShare = null;
        }

        @Override
        public void onReady(List<Pair<FSItemKey, File>> data) {
            FSLog.d("onReady");

            // Keep-screen-on is released and the progress dialog closed before sharing; a null or
            // empty list stops here and nothing is shared.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissShareProgressDialog();

            if (data != null && data.size() > 0) {
                mItemsToShare = data;
                doShareAction();
            }
        }
    };

    protected FSInternetConnectionManager.Listener mInternetListener = new FSInternetConnectionManager.Listener() {
        @Override
        public void onInternetAvailabilityChanged(boolean isAvailable) {
            // Acts only in connection state 111; any other state, or internet becoming
            // unavailable, is ignored.
            if (getConnectionState() == 111 && isAvailable) {
                dismissConnectingDialog();
                doShareAction();
            }
        }
    };

    @Override
    protected void onStart() {
        FSLog.d("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        FSLog.d("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        FSLog.d("onPause");
        super.onPause();
        FSFlashAirInfoManager.INSTANCE.resetActivity();
    }

    @Override
    protected void onStop() {
        FSLog.d("onStop");
        super.onStop();
    }

    /**
     * Gives the tag under which the download progress dialog is found; all three branches give the
     * same tag, whatever the card version or app mode.
     */
    protected String getDownloadDialogTag(){
        String tag;
        if(FSUiCommon.getIntFlashAirVersion(FSFlashAirInfoManager.INSTANCE.getVersion()) < 20000) {
            tag = "downloadModalProgressDialog";
        }else{
            if (FSFlashAirInfoManager.INSTANCE.getAppMode() == 3
                    || FSFlashAirInfoManager.INSTANCE.getAppMode() == 6) {
                tag = "downloadModalProgressDialog";
            }else{
                tag = "downloadModalProgressDialog";
            }
        }
        return tag;
    }

    /**
     * Creates or reuses the dialog with this tag and fills it from the first item of the download
     * list; does nothing when the list is empty.
     */
    protected void showProgressDialog(String tag) {
        List<FSItemKey> downloadList = FSDownloadManager.INSTANCE.getDownloadList();
        if (downloadList.size() > 0) {
            FSProgressDialogFragment progressDialog;

            Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (prevDialogFragment == null) {
                // Listing is paused only when a new dialog is created, not when an existing one is
                // refreshed.
                FSResourceManager.INSTANCE.pauseGetList();
                progressDialog = createDownloadProgressDialog(tag);
            } else {
                progressDialog = (FSProgressDialogFragment)prevDialogFragment;
            }
            // set information to dialog
            progressDialog.setProgress(FSDownloadManager.INSTANCE.getProgress(downloadList
                    .get(0)));
            progressDialog.setProgressMessage(String.format(
                    getString(R.string.download_left_text), downloadList.size()));
            // Downloaded bytes come from FSDownloadManager, which scales the 0 to 10000 progress
            // by the file size.
            progressDialog.setSizeMessage(
                    FSDownloadManager.INSTANCE.getDownloadedSize(downloadList
                            .get(0)), downloadList.get(0).getSize());
            progressDialog.setFileName(downloadList.get(0).getName());
            // Showing only when the fragment is not yet added keeps a reused fragment from being
            // added to the fragment manager a second time.
            if (!progressDialog.isAdded()) {
                progressDialog.show(getSupportFragmentManager(), tag);
            }
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing; otherwise it does nothing.
     */
    protected void dismissProgressDialog(String tag) {
        FSProgressDialogFragment prevDialogFragment = (FSProgressDialogFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (prevDialogFragment != null && prevDialogFragment.getDialog() != null
                && prevDialogFragment.getDialog().isShowing()) {
            prevDialogFragment.dismiss();
        }
    }

    /**
     * Works like showProgressDialog but for the share list: it always restarts the dialog at 0
     * progress and attaches the given listener for its button events. An empty share list leaves
     * everything unchanged.
     */
    protected void showShareProgressDialog(FSProgressDialogFragment.FSProgressDialogFragmentListener listener) {
        List<FSItemKey> downloadList = FSShareManager.INSTANCE.getShareList();
        if (downloadList.size() > 0) {
            FSProgressDialogFragment progressDialog;

            final Fragment prevDialogFragment =
                    getSupportFragmentManager().findFragmentByTag("shareProgressDialog");
            if (prevDialogFragment == null) {
                mProgressDialogFragment = createDownloadProgressDialog("shareProgressDialog");
                progressDialog = mProgressDialogFragment;
            } else {
                mProgressDialogFragment = (FSProgressDialogFragment)prevDialogFragment;
                progressDialog = mProgressDialogFragment;
            }

            // set information to dialog
            progressDialog.setListener(listener);
            progressDialog.setProgressMessage(String.format(getString(R.string.download_left_text), downloadList.size()));
            progressDialog.setProgress(0); // Initialize progress
            progressDialog.setSizeMessage(0, downloadList.get(0).getSize());
            progressDialog.setFileName(downloadList.get(0).getName());
            if (!progressDialog.isAdded()) {
                progressDialog.show(getSupportFragmentManager(), "shareProgressDialog");
            }
        }
    }

    /**
     * Prefers the held fragment and nulls the field so a later call does not dismiss it again;
     * with no held fragment, it looks the dialog up by tag instead.
     */
    protected void dismissShareProgressDialog() {
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismiss();
            mProgressDialogFragment = null;
        } else {
            final FSProgressDialogFragment prevDialogFragment =
                    (FSProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("shareProgressDialog");
            if (prevDialogFragment != null) {
                prevDialogFragment.dismiss();
            }
        }
    }

    // ===== File sharing to other media applications/services

    protected void share(List<FSItemKey> itemKeys) {
        // Keeps the screen on during the download-to-share; cancelShare, onError and onReady clear
        // the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FSShareManager.downloadToShare(itemKeys);

        // Dialog event 2 is the cancel button and triggers cancelShare; all other events are
        // ignored.
        mProgressDialogListener = new FSProgressDialogFragment.FSProgressDialogFragmentListener() {
            @Override
            public void onProgressDialogEvent(int event) {
                // event from mProgressDialogFragment
                switch (event) {
                    case 2: { // Tapped cancel button
                        FSLog.d("tapped cancel button to share");
                        cancelShare();
                        break;
                    }
                }
            }
        };
        // Display progress dialog
        showShareProgressDialog(mProgressDialogListener);
    }

    /**
     * Releases keep-screen-on, cancels every FSShareManager job and drops any files still waiting
     * for internet.
     */
    protected void cancelShare() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FSShareManager.cancelAll();
        mItemsToShare = null;
    }

    protected void doShareAction(){
        // The connecting dialog stays up until the availability callback or mInternetListener
        // dismisses it.
        showConnectingDialog(107, R.string.net_AP_connecting_msg);
        FSInternetConnectionManager.INSTANCE.checkInternetAvailability(this,
                new FSInternetConnectionManager.Callback() {
                    @Override
                    public void onInternetAvailability(boolean isAvailable) {
                        dismissConnectingDialog();
                        if (isAvailable) {
                            // Start file sharing
                            if (mItemsToShare != null && mItemsToShare.size() > 0) {
                                FSShareManager.share(FSBaseResourceActivity.this, mItemsToShare);
                                // Clearing the list after handing it over means a later internet
                                // callback does not share the same files again.
                                mItemsToShare = null;
                            }
                        } else {
                            // With no internet, auto reload is stopped and a network scan begins;
                            // mInternetListener resumes sharing when internet returns in state
                            // 111.
                            FSFlashAirInfoManager.INSTANCE.stopAutoReload();
                            scanInternet();
                        }
                    }
                });
    }

    /**
     * Returns the listeners still reachable through their weak references, removing cleared
     * references from listenerRefs as it goes.
     */
    private <T> List<T> getListeners(List<WeakReference<T>> listenerRefs) {
        ArrayList<T> listeners = new ArrayList<T>();
        Iterator<WeakReference<T>> i = listenerRefs.iterator();
        while (i.hasNext()) {
            WeakReference<T> listenerReference = i.next();
            T listener = listenerReference.get();
            if(listener != null) {
                listeners.add(listener);
            } else {
                i.remove();
            }
        }
        return listeners;
    }
}
