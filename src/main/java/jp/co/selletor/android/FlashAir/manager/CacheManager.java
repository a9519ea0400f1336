package jp.co.selletor.android.FlashAir.manager;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;

/**
 * Manage media items which stores on cache
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();

    private static final long MEGABYTE = 1024L * 1024L;
    /**
     * Cache limit is 1024 × 1,048,576 = 1,073,741,824 bytes (1 GiB).
     */
    private static final long mCacheMaxSpace = 1024 * MEGABYTE;
    /**
     * This is an in-memory counter. Moves add to it and deletions subtract from it; only init and
     * clearCache recount it from disk. Files changed outside this class are not reflected until
     * then.
     */
    private static long mCacheUsingSpace = 0;
    private static String mCacheDirPath = null;

    /**
     * Initial cache manager to caculate using size of cache folder.
     * This function should be called first time before using cache manager
     */
    public static void init(){
        mCacheDirPath = DiskUtility.getCacheDirPath();
        mCacheUsingSpace = getUsingCacheSpace(new File(mCacheDirPath));
        Logger.d(TAG, String.format(Locale.ENGLISH,
                "mCacheUsingSpace changed to %d bytes", mCacheUsingSpace));
    }

    /**
     * Move temp file to cache folder and return thumbnail path if success,
     * otherwise throws exception if can't move file.
     * @param request       Request object
     * @param tempFilePath  Temporary file path
     * @return              Thumbnail path which stores on cache folder if success
     * @throws RequestException if failed to move file
     */
    public static String moveThumbnail(RequestData request, String tempFilePath) {
        File tempFile = new File(tempFilePath);
        // A missing temp file gives an empty path rather than an exception.
        if (!tempFile.exists()){
            return "";
        }

        String thumbnailFilePath = ThumbnailUtils.getThumbnailFilePath(request.mCurrentMediaItem);
        File file = new File(thumbnailFilePath);
        // Return the cached thumbnail if it already exists
        if (file.exists()) {
            return file.getPath();
        }

        File newFile;
        long fileLength = tempFile.length();
        // Thumbnail can't be cached if size greater than maximum cache space
        if (mCacheMaxSpace < fileLength) {
            throw new RequestException("moveThumbnail() File is too big.");
        }
        long cacheFreeSpace = getCacheFreeSpace();
        // If cache free space is not enough for file size. Delete some oldest file
        if (cacheFreeSpace < fileLength) {
            // Frees only the shortfall. With 100 MB free and a 150 MB file, 50 MB is deleted.
            deleteWithSize(fileLength - cacheFreeSpace);
        }
        newFile = file;
        Logger.d(TAG, String.format(Locale.ENGLISH, "Move thumbnail: \n from: %s\n to: %s", tempFilePath, newFile));
        if (tempFile.renameTo(newFile)){
            // set the size of cache space which is used
            mCacheUsingSpace += fileLength;
            Logger.d(TAG, String.format(Locale.ENGLISH,
                    "mCacheUsingSpace changed to %d bytes", mCacheUsingSpace));
            if (request.mExifInfo != null) {
                try {
                    ExifInterface exifInterface = new ExifInterface(newFile.getPath());
                    exifInterface.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, request.mExifInfo[0] + "/" + request.mExifInfo[1]);
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, request.mExifInfo[2]);
                    exifInterface.saveAttributes();
                } catch (IOException e) {
                    Logger.e(TAG, "moveThumbnail() save EXIF info failed", e);
                    throw new RequestException("moveThumbnail() IOException - Failed to save EXIF info.");
                }
            }
        } else{
            Logger.e(TAG, "moveThumbnail() copy temp file to cache folder failed. ");
            throw new RequestException("moveThumbnail() IOException - Failed to copy file.");
        }
        // The temp file's parent folder is removed only after a successful move and EXIF write. If
        // either step throws, it stays.
        DiskUtility.forceDelete(tempFile.getParent());
        return newFile.getPath();
    }

    /**
     * Move video file to cache if it is not saved in cache.
     * @param mediaItem media item
     * @param file video file need to move
     * @param needToKeepFileName need to keep file name after moving
     * @return true if can move file successfully
     */
    public static boolean moveFileToCachePreview(MediaItem mediaItem, File file, boolean needToKeepFileName){
        if (!file.exists()) {
            return false;
        }
        File newFile = new File(DiskUtility.getCachePreviewFullFilePath(mediaItem));
        if (needToKeepFileName) {
            String path = newFile.getParentFile().getPath();
            newFile = new File(path, file.getName());
        }

        // A destination of matching size means the item is already cached, so only the source is
        // deleted.
        if (newFile.exists() && newFile.length() == Long.valueOf(mediaItem.getSize())) {
            // Just delete file when the dest one is already existed
            DiskUtility.delete(file.getPath());
            return true;
        }

        long fileLength = file.length();
        // Video can't be cached if size greater than maximum cache space
        if (mCacheMaxSpace < fileLength) {
            return false;
        }
        long cacheFreeSpace = getCacheFreeSpace();
        // If cache free space is not enough for file size. Delete some oldest file
        if (cacheFreeSpace < fileLength) {
            Logger.d(TAG, String.format(
                    Locale.ENGLISH,
                    "fileLength = %d, cacheFreeSpace =%d, deleteWithSize: %d",
                    fileLength, cacheFreeSpace, fileLength - cacheFreeSpace));
            deleteWithSize(fileLength - cacheFreeSpace);
        }

        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        Logger.d(TAG, String.format(Locale.ENGLISH, "Move file: \n from: %s\n to: %s", file.getPath(), newFile.getPath()));
        if (file.renameTo(newFile)){
            // set the size of cache space which is used
            mCacheUsingSpace += fileLength;
            Logger.d(TAG, String.format(Locale.ENGLISH,
                    "mCacheUsingSpace changed to %s bytes", mCacheUsingSpace));
            // Removes the source's parent folder once the file has moved out of it.
            DiskUtility.forceDelete(file.getParent());
            return true;
        } else{
            return false;
        }
    }

    private static long getUsingCacheSpace(File dir) {
        if (!dir.exists()) {
            return 0;
        }
        long size = 0;
        if (dir.isFile()) {
            size += dir.length();
        } else {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error, and such a folder counts as 0 bytes.
            if (files != null) {
                for (File file : files) {
                    size += file.isFile() ? file.length() : getUsingCacheSpace(file);
                }
            }
        }
        return size;
    }

    /**
     * Delete files has specific size in cache folder
     * @param size the size will be cleaned
     */
    private static boolean deleteWithSize(long size) {
        // A request larger than the whole cache deletes nothing and returns false. Callers already
        // reject such files before reaching this.
        if (size > mCacheMaxSpace) {
            // Doesn't clean if size greater Cache max space
            return false;
        }
        long deleteSize = DiskUtility.deleteWithSize(size, mCacheDirPath);
        mCacheUsingSpace -= deleteSize;
        Logger.d(TAG, String.format(Locale.ENGLISH,
                "deleteWithSize: deletedSize = %d, mCacheUsingSpace changed to %d bytes", deleteSize, mCacheUsingSpace));
        return true;
    }

    /**
     * Remove old media items in cache folder to increase free space
     * @param size the size needed to be increased
     */
    public static void cleanCacheSize(long size) {
        // Unlike deleteWithSize, this has no upper bound on the requested size.
        long deleteSize = DiskUtility.deleteWithSize(size, mCacheDirPath);
        mCacheUsingSpace -= deleteSize;
        Logger.d(TAG, String.format(Locale.ENGLISH,
                "cleanCacheSize: deletedSize = %d, mCacheUsingSpace changed to %s bytes", deleteSize, mCacheUsingSpace));
    }

    /**
     * Get available free space in cache folder
     * @return the free cache space. Unit: bytes
     */
    public static long getCacheFreeSpace() {
        // Goes negative if the counter exceeds the limit. Callers then compute a shortfall larger
        // than the file itself.
        return mCacheMaxSpace - mCacheUsingSpace;
    }

    /**
     * Get preview of item in cache folder. Get preview file from temp dir if not existed in cache folder
     * @param item current media item
     * @return Preview file
     */
    public static File getCacheFile(MediaItem item) {
        // A finished cache preview wins over an in-progress temp download.
        File originFile = new File(DiskUtility.getCachePreviewFullFilePath(item));
        if (originFile.exists()) {
            Logger.d(TAG, "Cache file is existed");
            return originFile;
        }
        File tempFile = new File(DiskUtility.getTempFullFilePathForDownload(item));
        return tempFile;
    }

    public static boolean clearCache() {
        if (mCacheDirPath == null) {
            return false;
        }
        boolean isSuccess = true;
        if (!DiskUtility.deleteFilesInDir(mCacheDirPath)) {
            // clear cache error
            Logger.d(TAG, "clearCache()- can't not clear cache");
            isSuccess = false;
        }

        // Recalculate value of cache using space again
        mCacheUsingSpace = getUsingCacheSpace(new File(mCacheDirPath));
        Logger.d(TAG, String.format(Locale.ENGLISH,
                "mCacheUsingSpace changed to %s bytes", mCacheUsingSpace));
        return isSuccess;
    }
}
