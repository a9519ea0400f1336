package jp.co.selletor.android.FlashAir.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;
import jp.co.selletor.android.FlashAir.widget.DelayDrawable;

/**
 * Single process-wide instance. The first access runs the constructor, which registers with
 * ResourceManager, so no listener exists before something touches INSTANCE.
 */
public enum ThumbnailManager {
    INSTANCE;

    private static final String TAG = ThumbnailManager.class.getSimpleName();

    private static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;

    // This variable indicates that FlashAir is generating thumbnail for image.
    private boolean mIsFlashAirGettingThumbnail = false;

    /**
     * Set and cleared only from the sending listener set up in the constructor, and only while
     * mThumbnailSendingListener is non-null. With no listener set, this stays at its last value.
     */
    public boolean isFlashAirGettingThumbnail() {
        return mIsFlashAirGettingThumbnail;
    }

    /**
     * Listener for thumbnails received from the FlashAir card.
     * Notifies the waiting drawables of the result.
     */
    private final ResourceManagerInterface.OnThumbnailListener mListener = new ResourceManagerInterface.OnThumbnailListener() {
        @Override
        public void onThumbnailComplete(MediaItem mediaItem, File imageFile, int orientation, int colorSet, final int rotation, final boolean rotateRightForSonyM5) {
            Logger.d(TAG, "getThumbnail() end get thumbnail for path: " + mediaItem.getFullFilePath() + " | result: OK (get from FlashAir card)");

            // Taking the list out of the map means one card result reaches each waiting drawable
            // once. A later result for the same item finds nothing here.
            List<WeakReference> foundedEntries = popEntry(mediaItem);
            if (foundedEntries != null) {
                for (WeakReference r : foundedEntries) {
                    if (r == null)
                        continue;

                    // The drawables are held only weakly, so one that its view no longer holds may
                    // already be collected and is skipped.
                    DelayDrawable d = (DelayDrawable) r.get();
                    if (d != null) {
                        d.notifyComplete(imageFile, orientation, colorSet, rotation, rotateRightForSonyM5);
                    }
                }
            }

        }

        @Override
        public void onThumbnailError(MediaItem mediaItem) {
            Logger.d(TAG, "getThumbnail() end get thumbnail for path: " + mediaItem.getFullFilePath() + " | result: ERROR (get from FlashAir card)");

            List<WeakReference> foundedEntries = popEntry(mediaItem);
            if (foundedEntries != null) {
                for (WeakReference r : foundedEntries) {
                    if (r == null)
                        continue;

                    DelayDrawable d = (DelayDrawable) r.get();
                    if (d != null) {
                        Logger.d(TAG, "onThumbnailError() - notifyError() - media item: " + mediaItem.getFileName());
                        d.notifyError();
                    }
                }
            }

        }

    };

    /**
     * Maps an item to every drawable waiting for its card thumbnail. Keys are matched through
     * MediaItem's equals/hashCode. It is guarded by its own monitor in popEntry and pushEntry so
     * that read-then-write steps stay atomic.
     */
    private final Map<MediaItem, List<WeakReference>> mActiveEntries = new ConcurrentHashMap<MediaItem, List<WeakReference>>();

    /**
     * Add thumbnail notification listener for progressbar, activity, etc
     */
    public interface Callback {
        void onThumbnailComplete(Drawable icon, MediaItem mediaInfo);
    }

    /**
     * Normal images other than JPEG count only in DEVICE mode. In other modes they get the default
     * icon without a request.
     */
    private static boolean isTypeThumbnailSupported(MediaItem item) {
        if (FileUtils.isJpegImage(item)                                                                 // support JPEG file
            || FileUtils.isSupportedVideo(item.getFileName()) ||                                        // support video file
                (FileUtils.isNormalImage(item.getFileName()) && item.getItemMode() == EnumDefinition.SwitchMode.DEVICE) || // support normal image (non jpg/raw) for DEVICE mode
                FileUtils.isRawImage(item.getFileName())) {                                             // support RAW file
            return true;
        }
        // Directory, etc are not implemented for now.
        return false;
    }

    ThumbnailManager() {
        // Register listener to get request from Resource Manager.
        ResourceManager.INSTANCE.addOnThumbnailListener(mListener);

        // Register listener for the state of thumbnail requests in Resource Manager.
        ResourceManager.INSTANCE.setThumbnailSendingListener(new ResourceManager.ThumbnailSendingListener() {
            @Override
            public void onThumbnailStart(MediaItem mediaItem) {
                // Only FLASHAIR-mode items change the sending state. DEVICE-mode thumbnails never
                // report start or stop.
                if (mThumbnailSendingListener != null && mediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR) {
                    Logger.d(TAG, "onStartSendThumbnailRequest");
                    mIsFlashAirGettingThumbnail = true;
                    mThumbnailSendingListener.onStartSendThumbnailRequest();
                }
            }

            @Override
            public void onThumbnailComplete(MediaItem mediaItem) {
                if (mThumbnailSendingListener != null && mediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR) {
                    Logger.d(TAG, "onStopSendThumbnailRequest");
                    mIsFlashAirGettingThumbnail = false;
                    mThumbnailSendingListener.onStopSendThumbnailRequest();
                }
            }

            @Override
            public void onThumbnailCancel() {
                if (mThumbnailSendingListener != null) {
                    Logger.d(TAG, "onThumbnailCancel");
                    mIsFlashAirGettingThumbnail = false;
                    mThumbnailSendingListener.onStopSendThumbnailRequest();
                }
            }
        });

        String mModel = Build.MODEL;
        String mManufacturer = Build.MANUFACTURER;

        // Check the devices is Sony M5 series or not.
        String sonyM5Models = "E5603,E5606,E5653,E5633,E5643,E5663";
        List<String> sonyM5ModelList = Arrays.asList(sonyM5Models.split(","));

        // The manufacturer must equal the string exactly (case-sensitive), and the model must be
        // one of the comma-separated entries.
        mIsSonyM5Model = (mManufacturer.equals("Sony") && sonyM5ModelList.contains(mModel)) ? true : false;
    }

    /**
     * Clear all weak reference of DelayDrawable.
     */
    public void clearEntries() {
        // Drawables still waiting are dropped and get no result when their request finishes.
        mActiveEntries.clear();
    }

    /**
     * Get Thumbnail and register thumbnail listener
     *
     * @param context activity or application context
     * @param mediaItem info item that need thumbnail for sending from FlashAir card
     * @param defaultBitmap default bitmap need display before get thumbnail from FlashAir card
     * @param callback for notification thumbnail result
     * @param isAddMode whether the drawable is added to an already pending request for the same item
     * @return the pending drawable, or null if the result was delivered to the callback at once
     */
    public static Drawable getThumbnail(final Context context, final MediaItem mediaItem, Bitmap defaultBitmap, final Callback callback, boolean isAddMode) {
        Logger.d(TAG, "getThumbnail() start get thumbnail for path: " + mediaItem.getFullFilePath());

        // Get thumbnail from cache
        Bitmap bitmap = ThumbnailCache.INSTANCE.get(mediaItem);
        if (bitmap != null) {
            Logger.d(TAG, "getThumbnail() end get thumbnail for path: " + mediaItem.getFullFilePath() + " | result: OK (get from cache)");
            // The cached bitmap is delivered before returning, so the caller must be ready to be
            // called back from inside this call.
            callback.onThumbnailComplete(new BitmapDrawable(context.getResources(), bitmap), mediaItem);
            return null;
        }

        // If there is no thumbnail for that items, do not request the FlashAir card because it is useless adding therefore use default icon
        if (INSTANCE.isNoThumbnail(mediaItem)) {
            Logger.d(TAG, "getThumbnail() end get thumbnail for path: " + mediaItem.getFullFilePath() + " | result: OK (no thumbnail)");

            callback.onThumbnailComplete(new BitmapDrawable(context.getResources(), getDefaultBitmap(context, mediaItem)), mediaItem);

            return null;
        }

        DelayDrawable delayDrawable = new DelayDrawable(context.getResources(), defaultBitmap, new DelayDrawable.OnAsyncPreviewListener() {
            @Override
            public void onComplete(File file, int orientation, int colorSet, int rotation, boolean rotateRightForSonyM5) {
                Bitmap bmp = null;
                if (file != null) {
                    // Decode thumbnail
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha. A 160x120
                    // thumbnail takes 38,400 bytes instead of 76,800.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(file.getPath(), options);
                }

                if (bmp != null) {
                    // rotate if need
                    Matrix rotationMatrix = ThumbnailUtils.getOrientationMatrix(rotation);
                    if (!rotationMatrix.isIdentity()) {
                        // The last argument filters the scaled pixels when the matrix is applied.
                        // An identity matrix skips the copy.
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotationMatrix, true);
                    }
                    // Once a thumbnail has been decoded, the flag no longer matters, so the next
                    // step always caches it.
                    rotateRightForSonyM5 = false;
                } else {
                    bmp = getDefaultBitmap(context, mediaItem);
                }

                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);

                // A decoded thumbnail is always cached; the default bitmap only when the flag is off
                if (!rotateRightForSonyM5) {
                    ThumbnailCache.INSTANCE.put(mediaItem, bmp);
                }

                // notify drawable can display on UI
                callback.onThumbnailComplete(bitmapDrawable, mediaItem);
            }

            @Override
            public void onError() {
                // Display default bitmap
                Bitmap defaultBitmap = getDefaultBitmap(context, mediaItem);

                // The fallback is cached too, so a later getThumbnail that finds it in
                // ThumbnailCache returns it without a new request to the card.
                ThumbnailCache.INSTANCE.put(mediaItem, defaultBitmap);
                callback.onThumbnailComplete(new BitmapDrawable(context.getResources(), defaultBitmap), mediaItem);
            }

            @Override
            public void onProgressUpdate(int progress) {

            }
        });

        // Only the first request for an item is sent to the card; others wait for its result
        WeakReference reference = new WeakReference<DelayDrawable>(delayDrawable);
        // Without isAddMode, pushEntry replaces any pending list, so a new request is sent even
        // for an item already waiting.
        if (INSTANCE.pushEntry(mediaItem, reference, isAddMode)) {
            ResourceManager.INSTANCE.getThumbnail(mediaItem);
        }
        return delayDrawable;
    }

    /**
     * Sony M5 devices do not support thumbnails for video type,
     * therefore no request is sent for these videos.
     *
     * @param mediaItem
     * @return
     */
    private boolean isNoThumbnail(MediaItem mediaItem) {
        // Unsupported types, and videos when mIsSonyM5Model is set, end at the default icon
        // without contacting the card.
        return (!isTypeThumbnailSupported(mediaItem) || (FileUtils.isVideo(mediaItem.getFileName()) && mIsSonyM5Model));
    }

    /**
     * Returns the default bitmap for the item type
     * @param context
     * @param mediaItem
     * @return
     */
    public static Bitmap getDefaultBitmap(Context context, MediaItem mediaItem) {
        // Decodes a resource on every call, so each caller gets its own bitmap.
        Bitmap bitmap = null;

        // check directory firstly
        if (mediaItem.isDirectory()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
        } else {
            // get file name
            String fileName = mediaItem.getFileName();

            if (FileUtils.isImage(fileName)) {
                if (FileUtils.isRawImage(fileName)) {

                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_media_raw);

                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_media);
                }
            } else if (FileUtils.isVideo(fileName)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.movie);
            } else if (FileUtils.isMusic(fileName)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.song);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.other);
            }
        }
        return bitmap;
    }

    private List<WeakReference> popEntry(MediaItem mediaItem) {
        // The get and remove steps must run under the same lock as pushEntry. Otherwise a drawable
        // added between them would be lost.
        synchronized (mActiveEntries) {
            List<WeakReference> e = mActiveEntries.get(mediaItem);
            mActiveEntries.remove(mediaItem);
            return e;
        }
    }

    /**
     * Registers a drawable waiting for the thumbnail of the item.
     *
     * @param mediaItem
     * @param d
     * @return true if a new request has to be sent for the item
     */
    private boolean pushEntry(MediaItem mediaItem, WeakReference d, boolean isAddMode) {
        synchronized (mActiveEntries) {
            // The new drawable joins an existing list only in add mode. In every other case the
            // item gets a fresh single-entry list and the caller sends a request.
            if (mActiveEntries.containsKey(mediaItem) && isAddMode) {
                mActiveEntries.get(mediaItem).add(d);
                return false;
            } else {
                List<WeakReference> l = new ArrayList<WeakReference>();
                l.add(d);
                mActiveEntries.put(mediaItem, l);

                return true;
            }
        }
    }

    /**
     * Handle display thumnail on ImageView.
     * Please note that display "none thumbnail" if all conditions are accepted.
     * <ol>
     *     <li>It's not directory type</li>
     *     <li>You can turn on/off generate thumbnail for RAW format</li>
     *     <li>It's RAW format</li>
     *     <li>RAW file is in FLASHAIR mode or it was downloaded</li>
     * </ol>
     *
     * @param context
     * @param mediaItem
     * @param imageView
     * @param progressbar
     */
    public void displayThumbnail(final Context context, final MediaItem mediaItem, final ImageView imageView, final ProgressBar progressbar, boolean isAddMode) {

        String itemName = mediaItem.getFullFilePath();
        // The tag is set before any asynchronous work. The callback compares it, so a view that
        // has been reused for another item ignores the late result.
        imageView.setTag(itemName);
        if (mediaItem.isDirectory()) {
            imageView.setImageBitmap(getDefaultBitmap(context, mediaItem));
            progressbar.setVisibility(View.INVISIBLE);
        } else {
            // We will check the item type (media store or file) and get the RAW file too.
            boolean isRawImage;
            // Media-store URIs are classified by DiskUtility and plain paths by file name. The
            // same split is repeated below for normal images and videos.
            if (DiskUtility.isMediaStoreUri(itemName)) {
                isRawImage = DiskUtility.isMediaStoreRawImage(itemName);
            } else {
                isRawImage = FileUtils.isRawImage(itemName);
            }

            // The generating of thumbnail for RAW can be turned off in the settings.
            boolean needGetRawThumbnail = false;
            if (ApplicationSettingManager.isThumbnailRAWEnable(context) && isRawImage) {
                boolean isRawFileShown = false;
                // For Flashair mode: the RAW thumbnail is shown only when the preview was downloaded in part or in full.
                boolean isFlashAirModeDraw = (mediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR);
                // In add mode the RAW thumbnail is requested whatever the download state.
                if (isAddMode) {
                    isRawFileShown = true;
                } else {
                    if (isFlashAirModeDraw) { // for Flashair mode
                        if (FileUtils.isPreviewDownloadedAPart(mediaItem) || FileUtils.isPreviewFullFileDownloaded(mediaItem)) {
                            isRawFileShown = true;
                        }
                    } else {
                        // For other mode the RAW thumbnail is always shown.
                        isRawFileShown = true;
                    }
                }

                if (isRawFileShown) {
                    needGetRawThumbnail = true;
                }
            }

            // We need to apply to generate thumbnail for files except for RAW when configuring is disabled too.
            // "isNormalImage" is to get image thumbnail
            // "isVideo" is to get video thumbnail
            boolean isNormalImage;
            boolean isVideo;
            if (DiskUtility.isMediaStoreUri(itemName)) {
                isNormalImage = DiskUtility.isMediaStoreNormalImage(itemName);
                isVideo = DiskUtility.isMediaStoreVideoUri(itemName);
            } else {
                isNormalImage = FileUtils.isNormalImage(itemName);
                isVideo = FileUtils.isVideo(itemName);
            }

            if (isNormalImage || isVideo || needGetRawThumbnail) {

                progressbar.setVisibility(View.VISIBLE);
                // Always passes false for isAddMode, so a request from here replaces any pending
                // entry for the item.
                Drawable result = ThumbnailManager.getThumbnail(context, mediaItem, null, new ThumbnailManager.Callback() {
                    @Override
                    public void onThumbnailComplete(Drawable drawable, MediaItem mediaInfo) {
                        boolean result = imageView.getTag().equals(mediaInfo.getFullFilePath());
                        if (result) {
                            imageView.setImageDrawable(drawable);
                            progressbar.setVisibility(View.INVISIBLE);
                        }

                    }
                }, false);
                // Null means the callback has already set the drawable, so nothing is left to set
                // here.
                if (result != null) {
                    imageView.setImageDrawable(result);
                }
            } else { // Display default bitmap for the not supporting file
                progressbar.setVisibility(View.INVISIBLE);
                imageView.setImageBitmap(getDefaultBitmap(context, mediaItem));
            }
        }
    }

    /**
     * Static, although it is set through the instance method. Only one listener is kept, and
     * setting another replaces it.
     */
    private static ThumbnailSendingListener mThumbnailSendingListener;

    /**
     * Interface definition for a callback to be invoked while sending/stopping thumbnail request successful.
     */
    public interface ThumbnailSendingListener {
        void onStartSendThumbnailRequest();

        void onStopSendThumbnailRequest();
    }

    public void setThumbnailRequestListener(ThumbnailSendingListener listen) {
        mThumbnailSendingListener = listen;
    }

    private final boolean mIsSonyM5Model;
}
