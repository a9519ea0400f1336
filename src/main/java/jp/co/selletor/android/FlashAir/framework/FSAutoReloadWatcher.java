/*
 * Polls a FlashAir card every two seconds on a background thread to detect changed contents, and
 * reports changes through FSFlashAirInfoProxyNotifier. Each cycle sends one info request and then
 * waits until the request-manager listener, registered when the enum class initialises, receives a
 * matching result or error and wakes the thread. start and stop create and tear down that single
 * thread, and start has no effect while a thread exists.
 */
package jp.co.selletor.android.FlashAir.framework;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;

public enum FSAutoReloadWatcher {
    INSTANCE;

    static {
        // This runs after INSTANCE is constructed, so its listener field is already set when
        // registered.
        FSFlashAirRequestManager.setListener(INSTANCE.mRequestManagerListener);
    }

    /**
     * Milliseconds slept before each status check.
     */
    private static final long WATCH_INTERVAL = 2000;

    private Thread mThread;
    private WatchRunnable mRunnable;

    public static void start() {
        if (INSTANCE.mThread == null) {
            INSTANCE.mRunnable = INSTANCE.new WatchRunnable();
            INSTANCE.mThread = new Thread(INSTANCE.mRunnable);
            INSTANCE.mThread.start();
        }
    }

    public static void stop() {
        if (INSTANCE.mThread != null) {
            // The flag is cleared before the interrupt, so the loop, woken from sleep or wait,
            // sees it false and exits.
            INSTANCE.mRunnable.stop();
            INSTANCE.mThread.interrupt();
            INSTANCE.mRunnable = null;
            INSTANCE.mThread = null;
        }
    }

    /**
     * Takes the runnable's monitor, which the watcher thread holds except while waiting, so a
     * notify blocks until the thread has reached wait and the wake-up cannot be lost.
     */
    private synchronized void notifyResultReceived() {
        if (mRunnable != null) {
            synchronized (mRunnable) {
                mRunnable.notify();
            }
        }
    }

    private FSRequestManagerListener mRequestManagerListener = new FSRequestManagerListener() {
        // Starts at zero, so the first timestamp received after class load counts as a change: 0
        // then "5120" reports a change, and a second "5120" does not.
        private long mLastTimeUpdated = 0L;

        @Override
        public void onProgress(final FSRequestData requestData, final long totalBytesRead) {
        }

        @Override
        public void onComplete(final FSRequestData requestData, final String result) {
            if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO) {
                switch (requestData.cmdType) {
                    case GET_TIME_STAMP:
                        long nowTimeUpdated = Long.valueOf(result);
                        if (mLastTimeUpdated != nowTimeUpdated) {
                            mLastTimeUpdated = nowTimeUpdated;
                            FSFlashAirInfoProxyNotifier.onContentsChanged();
                        }
                        FSAutoReloadWatcher.INSTANCE.notifyResultReceived();
                        break;
                    case GET_UPDATE_STATUS:
                        String updateState = result;
                        if ("1".equals(updateState)) {
                            FSFlashAirInfoProxyNotifier.onContentsChanged();
                        }
                        FSAutoReloadWatcher.INSTANCE.notifyResultReceived();
                        break;
                    // Version results also wake the thread, though they report no change.
                    case GET_VERSION:
                        FSAutoReloadWatcher.INSTANCE.notifyResultReceived();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onError(FSRequestData requestData, FSError error) {
            // Only errors from the two polling commands are forwarded and wake the thread; other
            // errors leave it waiting.
            if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO) {
                switch (requestData.cmdType) {
                    case GET_TIME_STAMP:
                    case GET_UPDATE_STATUS:
                        FSFlashAirInfoProxyNotifier.onError(requestData.reqType, error);
                        FSAutoReloadWatcher.INSTANCE.notifyResultReceived();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private class WatchRunnable implements Runnable {
        private boolean mAutoReloadEnabled = true;

        public void stop() {
            mAutoReloadEnabled = false;
        }

        @Override
        public void run() {
            synchronized (this) {
                while (mAutoReloadEnabled) {
                    try {
                        // The monitor is held while sleeping and sending, so a reply can only
                        // notify after wait releases it.
                        Thread.sleep(WATCH_INTERVAL);
                        FSLog.d("Check contents update.");
                        // When the card is not connected, no request is sent, and the thread waits
                        // until another info result, a polling error or stop wakes it.
                        if (FSFlashAirInfoProxy.getFlashAirStatus() == FSFlashAirConnectionState.CONNECTED) {
                            // タイムスタンプ取得に対応したバージョンかどうかで問い合わせを切り替える
                            if (FSFlashAirInfoProxy.getIntVersion() >= 20002) {
                                FSFlashAirInfoProxy.getTimeStamp();
                            } else {
                                FSFlashAirInfoProxy.getUpdateStatus();
                            }
                        }
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt without stop only logs, and the loop runs another cycle.
                        FSLog.d("Auto reload watcher thread is interrupted.");
                    }
                }
            }
        }
    }
}
