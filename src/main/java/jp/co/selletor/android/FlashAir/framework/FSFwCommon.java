package jp.co.selletor.android.FlashAir.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.selletor.android.FlashAir.utility.FSDiskUtility;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * Helpers for cache paths, file copy and delete, and media type checks. The version constants are
 * compared with the integer firmware version.
 */
public class FSFwCommon {
    
    /** サポートしているバージョン指定 */
    public static final int CHARACTER_SJIS_VERSION = 20000;
    
    /** Range対応バージョン */
    public static final int RANGE_SUPPORTED_VERSION = 20002;

    /** Exif情報対応バージョン */
    public static final int EXIF_INFO_VERSION = 30000;

    /** WebDAVの動作モード（FlashAir目線） */
    public enum WebDavMode {
        WD_OFF_MODE,    //無効にしていて動作が出来ない状態
        WD_READ_ONLY_MODE,  //READのみの状態
        WD_FULL_MODE,   //READとWriteが出来る状態
        WD_NON_LOCK_UNLOCK_MODE,    //LOCKとUNLOCKがリクエストが除いている状態
        WD_DEBUG_MODE   //デバッグ用の状態
    }

    protected static final int BUFFER_STREAM = 1024;

    public static String getPrivateDirPath() {
        File appPrivateFile = FSDiskUtility.getPrivateDirectory();
        return appPrivateFile.getPath();
    }

    public static String getTempDirPath() {
        File appPrivateFile = FSDiskUtility.getPrivateDirectory();
        File file = new File(appPrivateFile, "temp");
        return file.getPath();
    }

    /**
     * Returns the external cache folder path
     * (Necessary to obtain the SD card)
     * 
     * @return string:外部キャッシュ用のフォルダパス
     */
    public static String getExternalDirPath() {
        File externalDir = FSDiskUtility.getExternalDirectory();
        File externalCacheDir = new File(externalDir, "FlashAirCache");
        // Created on demand by every call. The .nomedia file keeps cached files out of the media
        // store. Failing to create it is only printed.
        if (!externalCacheDir.exists()) {
            mkdirs(externalCacheDir.getPath());
        }
        
        // Create .nomedia file to exclude the data in the media store
        File nomediaFile = new File(externalCacheDir, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return externalCacheDir.getAbsolutePath();
    }

    /**
     * Returns the folder path of share
     * (Necessary to obtain the SD card)
     * 
     * @return string:共有用のフォルダパス
     */
    public static String getShareDirPath() {
        File file = new File(getExternalDirPath(), "share");
        return file.getPath();
    }

    /**
     * Returns the folder path of Open In
     * (Necessary to obtain the SD card)
     * 
     * @return string:Open In用のフォルダパス
     */
    public static String getOpenInDirPath() {
        File file = new File(getExternalDirPath(), "openIn");
        return file.getPath();
    }

    /**
     * Returns the cache folder path
     * @return string:Cache directory path
     */
    public static String getCacheDirPath() {
        File appCacheFile = FSDiskUtility.getCacheDirectory();
        File file = new File(appCacheFile, "cache");
        return file.getPath();
    }

    /**
     * Returns the folder path of HashCode
     * @param parentDir 親ディレクトリ
     * @param itemKey FSItemKey
     * @return string:HashCode directory path
     */
    public static String getHashDirPath(String parentDir, FSItemKey itemKey) {
        // Eight hex digits of String.hashCode: 255 gives "000000ff". A negative hash prints as
        // two's complement, so -1 gives "ffffffff".
        File saveDir = new File(parentDir, String.format("%08x", itemKey.getPath().hashCode()));
        return saveDir.getPath();
    }

    /**
     * Get a file path
     * @param parentDir 親ディレクトリ
     * @param itemKey FSItemKey
     * @param creatDir 自動的にフォルダを作成するかどうか
     * @return string:ファイルパス
     */
    public static String getHashDirFilePath(String parentDir, FSItemKey itemKey, boolean creatDir) {
        // Layout is parent/<bssid>_<cid>/file/<hash>/<size>_<date>_<time>/<name>. The same path on
        // another card, or a changed file, therefore gets a separate entry.
        File instanceDir = new File(parentDir, itemKey.getBssid() + "_" + itemKey.getCid());
        File fileDir = new File(instanceDir, "file");
        String dir = getHashDirPath(fileDir.getPath(), itemKey);
        File saveDir = new File(dir, itemKey.getSize() + "_" + itemKey.getDate() + "_" + itemKey.getTime());
        if (creatDir) {
            mkdirs(saveDir.getPath());
        }
        File saveFile = new File(saveDir, itemKey.getName());
        return saveFile.getPath();
    }

    /**
     * Get a thumbnail file path
     * @param parentDir 親ディレクトリ
     * @param itemKey FSItemKey
     * @param creatDir 自動的にフォルダを作成するかどうか
     * @return string:ファイルパス
     */
    public static String getHashDirThumbnailPath(String parentDir, FSItemKey itemKey, boolean creatDir) {
        // Same layout as getHashDirFilePath, with "thumbnail" in place of "file".
        File instanceDir = new File(parentDir, itemKey.getBssid() + "_" + itemKey.getCid());
        File thumbnailDir = new File(instanceDir, "thumbnail");
        String dir = getHashDirPath(thumbnailDir.getPath(), itemKey);
        File saveDir = new File(dir, itemKey.getSize() + "_" + itemKey.getDate() + "_" + itemKey.getTime());
        if (creatDir) {
            mkdirs(saveDir.getPath());
        }
        File saveFile = new File(saveDir, itemKey.getName());
        return saveFile.getPath();
    }

    /**
     * Change to suffix to jpg and return
     * @param fileName ファイル名
     * @return 変更後のファイル名
     */
    public static String changeJpegFileName(String fileName) {
        // Cuts at the last dot, so "a.b.3gp" becomes "a.b.jpg". A name without a dot makes
        // substring throw StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
    }
    
    /**
     * Make a directory
     * @param dirPath ディレクトリのフルパス
     * @return boolean:実行結果
     */
    public static boolean mkdirs(String dirPath) {
        File tmpFile = new File(dirPath);
        boolean result = true;
        if(!tmpFile.exists()) {
            result = tmpFile.mkdirs();
        }
        return result;
    }

    /**
     * Copy a file
     * 
     * @param src The file path
     * @param dst Destination path
     */
    public static void copyFile(File src, File dst) {

        FileChannel srcCh = null;
        FileChannel dstCh = null;

        try {
            srcCh = new FileInputStream(src).getChannel();
            dstCh = new FileOutputStream(dst).getChannel();

            long size = srcCh.size();
            long pos = 0l;
            long add = 0l;
            // transferTo may move fewer bytes than asked, so it loops. A zero-byte transfer ends
            // the loop instead of spinning.
            while (pos < size) {
                add = srcCh.transferTo(pos, size, dstCh);
                if (add == 0) {
                    break;
                }
                pos += add;
            }
        } catch (IOException e) {
            // Rethrown unchecked. copy() turns it into false.
            throw new FSFwException(e);
        } finally {
            try {
                // Closing a channel also closes the stream it came from.
                if(dstCh != null) {
                    dstCh.close();
                }
                if(srcCh != null) {
                    srcCh.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Delete a file
     * 
     * @param path 削除するファイルのパス
     */
    public static void delete(String path) {
        File file = new File(path);
        if (file.exists()) {
    
            // Renames to a unique name first, for example /x/a.jpg to /x/a.jpg_<millis>. Failures
            // of rename or delete are ignored.
            File tempFile = new File(file.getAbsolutePath() + "_" + System.currentTimeMillis());
            file.renameTo(tempFile);
            tempFile.delete();
        }
    }

    /**
     * Delete directories and files
     * 
     * @param path ディレクトリもしくはファイルのパス
     */
    public static void forceDelete(String path) {
        
        File file = new File(path);
        if (file.exists()) {
    
            if (file.isFile()) {
                delete(file.getAbsolutePath());
            }
            if (file.isDirectory()) {
    
                // listFiles returns null on an I/O error, and the directory itself is then kept.
                File[] list = file.listFiles();
                if (list != null) {
                    for (int ii = 0; ii < list.length; ii++) {
                        forceDelete(list[ii].getPath());
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * To MP4 or 3gp type of video determines whether
     * @param itemKey ファイル情報
     * @return true:動画 false:動画ではない
     */
    public static boolean isVideo(FSItemKey itemKey) {
        String extension = itemKey.getExtension();
        return ("3gp".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension));
    }

    /**
     * JPEGのデータかどうか判断する
     * 
     * @param itemKey ファイル情報
     * @return true:JPEGデータ false:データではない
     */
    public static boolean isJpegImage(FSItemKey itemKey) {
        String extension = itemKey.getExtension();
        return ("jpg".equalsIgnoreCase(extension)
                || ("jpeg".equalsIgnoreCase(extension)));
    }

    /**
     * Thmのデータかどうか判断する
     * 
     * @param path ファイルのフルパス
     * @return true:Thmデータ false:データではない
     */
    public static boolean isThmImage(String path) {
        String extension = null;
        int index = path.lastIndexOf(".");
        if (index != -1) {
            extension = path.substring(index + 1);
        }
        return "thm".equalsIgnoreCase(extension);
    }
    
    /**
     * 拡張子を取得する
     * 
     * @param path ファイルのパス
     * @return string:拡張子
     */
    public String getExtension(String path) {
        String type = "";
        int index = path.lastIndexOf(".");
        if (index != -1) {
            type = path.substring(index + 1);
        }
        return type;
    }

    /**
     * From the video and still image to create a thumbnail
     * 
     * @param path ファイルパス
     * @return サムネイルのファイルパス
     */
    protected static String getMovieThumbnail(String path) throws IOException {
        // Get the thumbnail of a video

        FileOutputStream fos = null;
        boolean result = false;
        try {
            
            // A THM or still image decodes directly. Only when that fails is the file treated as
            // video.
            Bitmap bitmapData = BitmapFactory.decodeFile(path);
            if (bitmapData == null) {
                bitmapData = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmapData == null) {
                    // The resolution is considered to be bad if it is not possible to create thumbnail
                    return "";
                }
            }
    
            // Write to a file (3gp change from .jpg)
            path = changeJpegFileName(path);
            // The output sits next to the source with a .jpg suffix: clip.3gp becomes clip.jpg.
            File thumbnailFile = new File(path);
            fos = new FileOutputStream(thumbnailFile);
            if (bitmapData != null && fos != null) {
                result = bitmapData.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // "" whenever nothing was written. Callers test for the empty string, not null.
        if (result) {
            return path;
        } else {
            return "";
        }
    }

    /**
     * Copies a file
     * 
     * @param src The file path
     * @param dst Destination path
     * @return true:成功 false:失敗
     */
    public static boolean copy(File src, File dst) {

        boolean result = true;

        try {
            FSFwCommon.copyFile(src, dst);
        } catch (Exception e) {
            // Any exception, including FSFwException from copyFile, becomes false.
            result = false;
        }

        return result;
    }

    /**
     * 停止処理
     * @param time 停止時間
     */
    public static void threadSleep(long time) {
        try {
            // An interrupt ends the sleep early, and the interrupt status stays cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }

    }

}
