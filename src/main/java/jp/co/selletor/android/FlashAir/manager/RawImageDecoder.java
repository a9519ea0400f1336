/*
 * Reads a RAW image fully into memory, from a file path or from a MediaStore images URI. It hands
 * the bytes to a native library to write a thumbnail, read the original capture date or read the
 * image size. One shared instance is used. The library loads once when the class is initialised,
 * and each public method catches UnsatisfiedLinkError and returns false or null. Read and decode
 * failures are printed and also give false or null.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.FlashAirApplication;

public class RawImageDecoder {

    /**
     * Eager singleton. The class holds no instance fields, so nothing carries over between calls.
     */
    private static final RawImageDecoder mInstance = new RawImageDecoder();
    private static final String TAG = RawImageDecoder.class.getSimpleName();

    static {
        // A load failure is logged rather than rethrown, so getInstance still works without the
        // library.
        try {
            System.loadLibrary("rawdecorder");
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    public static RawImageDecoder getInstance() {
        return mInstance;
    }

    private native boolean extractRawThumbnail(String inputImagePath, String ouputThumbnailPath);

    /**
     * Buffer variants take the bytes and their length. The public methods use these and read the
     * input themselves, so content URIs work as well as files.
     */
    private native boolean extractRawThumbnailWithBuff(byte[] inBuff, int inLen, String ouputThumbnailPath);

    private native String getOriginalDate(String rawPath);

    private native String getOriginalDateWithBuff(byte[] inBuff, int inLen);

    private native String getRawSize(String rawPath);

    private native String getRawSizeWithBuff(byte[] inBuff, int inLen);

    /**
     * RAW画像からサムネイルをファイル出力する
     *
     * @param rawFilePath       source ファイル
     * @param thumbnailFilePath 出力先サムネイルファイル
     * @return true ：成功, false : 失敗
     */
    public boolean extractThumbnail(File rawFilePath, File thumbnailFilePath) {
        try {
            File folder = thumbnailFilePath.getParentFile();
            // The parent folder must exist or be creatable. A file with no parent, or a failed
            // mkdirs, returns false without reading the input.
            if (folder != null && (folder.exists() || folder.mkdirs())) {
                String outputThumbnailFile = thumbnailFilePath.getPath();
                // The extension is cut before the native call: "/x/thumb.jpg" becomes "/x/thumb".
                // A path with no dot is passed unchanged.
                int dotIndex = outputThumbnailFile.lastIndexOf(".");
                if (dotIndex != -1) {
                    outputThumbnailFile = outputThumbnailFile.substring(0, dotIndex);
                }
                Logger.d(TAG, String.format(Locale.ENGLISH, "Extract raw thumbnail to location: %s", outputThumbnailFile));
                InputStream inputStream;
                // Stays false unless the native call completes, so any read error returns false.
                boolean raw = false;
                try {
                    String inPutStr = rawFilePath.toString();
                    if (inPutStr.indexOf("content://") == -1) {
                        inPutStr = inPutStr.replace("content:/", "content://");
                    }
                    // MediaStore URIs open through the app's ContentResolver; anything else opens
                    // as a file from rawFilePath.
                    if (DiskUtility.isMediaStoreImagesUri(inPutStr)) {
                        inputStream = FlashAirApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(inPutStr));
                    } else {
                        inputStream = new FileInputStream(rawFilePath);
                    }
                    // The whole input is copied into memory in 1 KB chunks, so memory use grows
                    // with the RAW file size.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int id;
                    while ((id = inputStream.read(buff)) != -1) {
                        bos.write(buff, 0, id);
                        bos.flush();
                    }
                    bos.size();
                    byte[] bArrayInput = bos.toByteArray();
                    // The native code gets the output path without its extension and returns
                    // whether it wrote a thumbnail.
                    raw = extractRawThumbnailWithBuff(bArrayInput, bArrayInput.length, outputThumbnailFile);
                    inputStream.close();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return raw;
            } else {
                Logger.d(TAG, "extractThumbnail() Can not create parent dir for output thumbnail file");
                return false;
            }
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * 撮影日時を取得する
     *
     * @param rawFilePath source ファイル
     * @return 撮影日時
     */
    public String getTakenDate(String rawFilePath) {
        try {
            InputStream inputStream;
            String raw = null;
            try {
                // Unlike extractThumbnail, the path string is checked as given, with no
                // "content:/" repair.
                if (DiskUtility.isMediaStoreImagesUri(rawFilePath)) {
                    inputStream = FlashAirApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(rawFilePath));
                } else {
                    inputStream = new FileInputStream(rawFilePath);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int id;
                while ((id = inputStream.read(buff)) != -1) {
                    bos.write(buff, 0, id);
                    bos.flush();
                }
                bos.size();
                byte[] bArrayInput = bos.toByteArray();
                // The native result string is returned unchanged. It is null when reading fails or
                // the library is missing.
                raw = getOriginalDateWithBuff(bArrayInput, bArrayInput.length);
                inputStream.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return raw;
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 写真のサイズを取得する
     */
    public String getRawImageSize(String rawPath) {
        try {
            InputStream inputStream;
            String size = null;
            try {
                if (DiskUtility.isMediaStoreImagesUri(rawPath)) {
                    inputStream = FlashAirApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(rawPath));
                } else {
                    inputStream = new FileInputStream(rawPath);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int id;
                while ((id = inputStream.read(buff)) != -1) {
                    bos.write(buff, 0, id);
                    bos.flush();
                }
                bos.size();
                byte[] bArrayInput = bos.toByteArray();
                // Same read-into-memory pattern as getTakenDate. The size comes back as the string
                // the native code produces.
                size = getRawSizeWithBuff(bArrayInput, bArrayInput.length);
                inputStream.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, e.getMessage(), e);
            return null;
        }
    }

}
