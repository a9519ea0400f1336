/*
 * Turns images, videos and RAW previews on the phone into small JPEG thumbnails, and decodes
 * larger upright bitmaps for viewing. An image thumbnail is built by
 * makeThumbnailForDeviceNormalImage and then written by createImageThumbnailFile, which also
 * stores the size and orientation in EXIF. A RAW item first gets its preview through
 * getPreviewThumbnailForRAWItem, and a PPM preview is decoded by decodeBitmapFromPPMFile. Readers
 * such as getThumbnailFilePath(RequestData) copy the stored size and orientation into the
 * request's mExifInfo, while decodeUprightBitmap applies getOrientationMatrix. All reads go
 * through openInputStream, so any path may be a file path or a MediaStore URI.
 */
package jp.co.selletor.android.FlashAir.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.RawImageDecoder;
import jp.co.selletor.android.FlashAir.manager.RequestData;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Makes, finds and decodes thumbnails and previews. Paths are file paths or MediaStore URIs.
 * Thumbnails are kept unrotated in the cache with the image's width/height in the EXIF
 * FocalLength tag and its orientation in the Orientation tag, as CacheManager.moveThumbnail
 * writes them; the orientation is applied when a thumbnail is shown.
 */
public class ThumbnailUtils {
    private static final String TAG = ThumbnailUtils.class.getSimpleName();
    /**
     * Quality passed to Bitmap.compress for every JPEG written here, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * The bitmap may be far smaller than mWidth by mHeight, because those values are taken from
     * the source before scaling.
     */
    public static class SizedThumbnailBitmap {
        public Bitmap mBitmap;
        // Width, height and EXIF orientation of the image the thumbnail was made from
        public int mWidth;
        public int mHeight;
        public int mOrientation;
    }

    /**
     * Nothing checks that a file exists at this path. createImageThumbnailFile writes its
     * thumbnail here.
     */
    public static String getThumbnailFilePath(MediaItem item) {
        return DiskUtility.getCacheThumbnailFullFilePath(item, true);
    }

    /**
     * Returns the cached thumbnail and puts its EXIF info into the request, or null if there is none.
     */
    public static String getThumbnailFilePath(RequestData data) {
        File file = new File(DiskUtility.getCacheThumbnailFullFilePath(data.mCurrentMediaItem, false));
        if (!file.exists()) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            String focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            // A missing FocalLength, or one without a slash, falls back to 160 by 120. A value of
            // "4000/3000" gives {"4000", "3000"}.
            String[] size = (focalLength != null && focalLength.contains("/")) ? focalLength.split("/") : new String[]{"160", "120"};
            // mExifInfo holds width, height and orientation as strings. A missing Orientation tag
            // gives 0.
            data.mExifInfo = new String[]{size[0], size[1],
                    String.valueOf(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))};
        } catch (IOException e) {
            // On a read failure mExifInfo keeps its previous value, and the path is still
            // returned.
            Logger.e(TAG, "getThumbnailFilePath() read EXIF failed", e);
        }
        // The cache is trimmed oldest first, so a thumbnail in use is kept longer.
        file.setLastModified(System.currentTimeMillis());
        return file.getPath();
    }

    /**
     * Replaces the cached thumbnail of the item, if it has one, with an upright bitmap.
     */
    public static void updateExistCacheThumbnail(MediaItem item, Bitmap bitmap) {
        File file = new File(DiskUtility.getCacheThumbnailFullFilePath(item, false));
        if (!file.exists()) {
            return;
        }
        try {
            // The size tag is read before writeJpeg overwrites the file, which drops all EXIF.
            // Only the size is put back, so the Orientation tag is gone and the upright bitmap is
            // shown as stored.
            String size = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            writeJpeg(bitmap, file.getPath());
            if (size != null) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, size);
                exif.saveAttributes();
            }
        } catch (IOException e) {
            Logger.e(TAG, "updateExistCacheThumbnail() failed", e);
        }
    }

    /**
     * Writes a thumbnail of a frame of the video next to the item's temp thumbnail path, for
     * CacheManager.moveThumbnail. Returns null when no frame can be read.
     */
    public static String createVideoThumbnailFile(String videoPath, MediaItem item) throws IOException {
        // release runs in finally, so the retriever is freed on both success and failure.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            // A MediaStore URI needs the app context and a Uri; any other string is treated as a
            // file path. Bad input shows up as a RuntimeException, which gives null.
            if (DiskUtility.isMediaStoreUri(videoPath)) {
                retriever.setDataSource(FlashAirApplication.getAppContext(), Uri.parse(videoPath));
            } else {
                retriever.setDataSource(videoPath);
            }
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Logger.e(TAG, "createVideoThumbnailFile() can not read " + videoPath, e);
            return null;
        } finally {
            retriever.release();
        }
        if (frame == null) {
            return null;
        }
        // The temp thumbnail path is passed through FileUtils.changeJpegFileName. No EXIF size or
        // orientation is written here.
        String path = FileUtils.changeJpegFileName(DiskUtility.getTempOtherThumbnailFullFilePath(item, true));
        // A write failure throws IOException out of this method, unlike a read failure, which
        // returns null.
        writeJpeg(scaleBitmapToThumbnailBitmap(frame), path);
        return path;
    }

    /**
     * Decodes an image on the phone at thumbnail size, unrotated. Null if it is not an image.
     */
    public static SizedThumbnailBitmap makeThumbnailForDeviceNormalImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and decodes no pixels. A file that is
        // not an image leaves them at zero or less, which the check below catches.
        options.inJustDecodeBounds = true;
        decodeStream(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        SizedThumbnailBitmap thumbnail = new SizedThumbnailBitmap();
        // The full size is saved before subsampling shrinks the decoded size.
        thumbnail.mWidth = options.outWidth;
        thumbnail.mHeight = options.outHeight;
        options.inJustDecodeBounds = false;
        // A power-of-two sample keeps the short side at or above the thumbnail target, and
        // scaleBitmapToThumbnailBitmap then does the exact fit.
        options.inSampleSize = computeSampleSize(options, Constant.TARGET_SIZE_MINI_THUMBNAIL);
        options.inPreferredConfig = Constant.BITMAP_CONFIG_THUMBNAIL;
        Bitmap bitmap = decodeStream(path, options);
        if (bitmap == null) {
            return null;
        }
        thumbnail.mBitmap = scaleBitmapToThumbnailBitmap(bitmap);
        // The orientation is recorded, not applied. A second stream is opened to read it, and a
        // file without EXIF gives 0.
        thumbnail.mOrientation = getImageOrientationCode(path);
        return thumbnail;
    }

    /**
     * Writes the thumbnail with its EXIF info into the cache and returns its path.
     */
    public static String createImageThumbnailFile(SizedThumbnailBitmap thumbnail, MediaItem item) throws IOException {
        // Any thumbnail already at the item's cache path is overwritten.
        String path = getThumbnailFilePath(item);
        writeJpeg(thumbnail.mBitmap, path);
        ExifInterface exif = new ExifInterface(path);
        // The size is stored as "width/height", for example "4000/3000", the form that
        // getThumbnailFilePath(RequestData) splits on the slash.
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, thumbnail.mWidth + "/" + thumbnail.mHeight);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(thumbnail.mOrientation));
        exif.saveAttributes();
        return path;
    }

    /**
     * Makes the thumbnail of a RAW item from the RAW file on the phone (the item's own file, or the
     * card file's copy in the cache) through the preview the RAW holds. Null if there is none.
     */
    public static String createRAWThumbnailFilePathFromFileInDevice(RequestData data) throws IOException {
        MediaItem item = data.mCurrentMediaItem;
        // true lets the preview be extracted now if it is not yet in the cache.
        String previewPath = getPreviewThumbnailForRAWItem(item, true);
        if (previewPath == null) {
            return null;
        }
        // In both branches the recorded width and height are the preview's, not the RAW's.
        SizedThumbnailBitmap thumbnail;
        if (FileUtils.isPPMImage(previewPath)) {
            Bitmap bitmap = decodeBitmapFromPPMFile(previewPath);
            if (bitmap == null) {
                return null;
            }
            thumbnail = new SizedThumbnailBitmap();
            thumbnail.mWidth = bitmap.getWidth();
            thumbnail.mHeight = bitmap.getHeight();
            thumbnail.mBitmap = scaleBitmapToThumbnailBitmap(bitmap);
        } else {
            thumbnail = makeThumbnailForDeviceNormalImage(previewPath);
            if (thumbnail == null) {
                return null;
            }
        }
        // The preview is stored as the sensor reads; the RAW's own EXIF tells how to turn it.
        thumbnail.mOrientation = getImageOrientationCode(FileUtils.getPreviewFilePath(item));
        // mExifInfo gets the same values that are written into the thumbnail's EXIF, so the caller
        // does not have to read the file back.
        data.mExifInfo = new String[]{String.valueOf(thumbnail.mWidth), String.valueOf(thumbnail.mHeight),
                String.valueOf(thumbnail.mOrientation)};
        return createImageThumbnailFile(thumbnail, item);
    }

    /**
     * Returns the preview extracted from the RAW item's file (.ppm or .jpg), extracting it first
     * when there is none and isCreate is set. Null if there is none.
     */
    public static String getPreviewThumbnailForRAWItem(MediaItem item, boolean isCreate) {
        File preview = DiskUtility.getFilePreviewExtractFromRAW(item);
        // Extraction runs only when the preview is missing and isCreate is set. It writes to
        // getCacheFilePreviewExtractFromRAW, and the result is then looked up again through
        // getFilePreviewExtractFromRAW.
        if (!preview.exists() && isCreate
                && RawImageDecoder.getInstance().extractThumbnail(new File(FileUtils.getPreviewFilePath(item)),
                DiskUtility.getCacheFilePreviewExtractFromRAW(item))) {
            preview = DiskUtility.getFilePreviewExtractFromRAW(item);
        }
        // The existence check comes last, so a true from the extractor still gives null if no file
        // was produced.
        return preview.exists() ? preview.getPath() : null;
    }

    public static boolean isPreviewThumbnailFileOfRAWItemExist(MediaItem item) {
        return DiskUtility.getFilePreviewExtractFromRAW(item).exists();
    }

    /**
     * Checks the cached preview file, not the extracted preview that
     * isPreviewThumbnailFileOfRAWItemExist checks.
     */
    public static boolean isPreviewFileOfRAWItemExist(MediaItem item) {
        return new File(DiskUtility.getCachePreviewFullFilePath(item)).exists();
    }

    /**
     * Decodes a binary (P6) PPM file, as the RAW decoder writes previews.
     */
    public static Bitmap decodeBitmapFromPPMFile(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            // Only the binary P6 form is read. Any other magic token gives null.
            if (!"P6".equals(readPPMToken(in))) {
                return null;
            }
            // A non-numeric header token throws NumberFormatException, which is caught and gives
            // null.
            int width = Integer.parseInt(readPPMToken(in));
            int height = Integer.parseInt(readPPMToken(in));
            int maxValue = Integer.parseInt(readPPMToken(in));
            int[] pixels = new int[width * height];
            // Each row holds width*3 bytes of R, G, B. A short file makes readFully throw
            // EOFException, an IOException, so the result is null.
            byte[] row = new byte[width * 3];
            for (int y = 0; y < height; y++) {
                in.readFully(row);
                for (int x = 0; x < width; x++) {
                    // Each sample is scaled to 0 to 255: with maxValue 255 it passes unchanged,
                    // and with maxValue 127 a sample of 127 becomes 255.
                    int r = (row[x * 3] & 0xff) * 255 / maxValue;
                    int g = (row[x * 3 + 1] & 0xff) * 255 / maxValue;
                    int b = (row[x * 3 + 2] & 0xff) * 255 / maxValue;
                    // Packs opaque ARGB: alpha 0xff in the top byte, then red, green and blue. For
                    // example, r=255, g=128, b=0 gives 0xffff8000.
                    pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | NumberFormatException e) {
            Logger.e(TAG, "decodeBitmapFromPPMFile() failed: " + path, e);
            return null;
        }
    }

    /**
     * Reads a header token; whitespace and # comments separate tokens.
     */
    private static String readPPMToken(InputStream in) throws IOException {
        StringBuilder token = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            // A # starts a comment only before any token character, and everything up to the
            // newline is skipped. Inside a token a # is kept as part of it.
            if (c == '#' && token.length() == 0) {
                while ((c = in.read()) != -1 && c != '\n') {
                }
            } else if (Character.isWhitespace(c)) {
                // The single whitespace byte that ends a token is consumed, so after the maxValue
                // token the stream stands at the first pixel byte.
                if (token.length() > 0) {
                    break;
                }
            } else {
                token.append((char) c);
            }
        }
        // At end of stream the partial or empty token is returned. An empty token then fails the
        // P6 check or parseInt.
        return token.toString();
    }

    /**
     * Decodes an image upright at about screen size for the viewer.
     */
    public static Bitmap decodePreviewThumbnailBitmap(String path) {
        // The screen's short side is the target, so portrait and landscape give the same size. On
        // a 1080x2400 screen the image's short side stays at 1080 or more.
        DisplayMetrics metrics = FlashAirApplication.getAppContext().getResources().getDisplayMetrics();
        return decodeUprightBitmap(path, Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    public static Bitmap decodeOriginalBitmap(File file) {
        // minSide 0 skips subsampling, so the image is decoded at full size.
        return decodeUprightBitmap(file.getPath(), 0);
    }

    public static Bitmap decodeOriginalBitmapForMediaStore(String uri) {
        return decodeUprightBitmap(uri, 0);
    }

    /**
     * filter true smooths the result. For 90 or 270 degrees, the width and height of the result
     * swap.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales down to thumbnail size, keeping the aspect ratio; a small bitmap is returned as is.
     */
    public static Bitmap scaleBitmapToThumbnailBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The scale is the smaller of two limits: the short side down to
        // TARGET_SIZE_MINI_THUMBNAIL, and the total pixels down to MAX_NUM_PIXELS_MINI_THUMBNAIL.
        // The pixel product is taken as long so large images do not overflow int.
        float scale = Math.min((float) Constant.TARGET_SIZE_MINI_THUMBNAIL / Math.min(width, height),
                (float) Math.sqrt((double) Constant.MAX_NUM_PIXELS_MINI_THUMBNAIL / ((long) width * height)));
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is rounded and kept at least 1, so a very thin image never scales to zero
        // width.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Returns the EXIF orientation code of the image, or 0 when it has none.
     */
    public static int getImageOrientationCode(String path) {
        try (InputStream in = openInputStream(path)) {
            // EXIF is read from a stream so MediaStore URIs work too. ORIENTATION_UNDEFINED is
            // returned when the tag is absent.
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            // A read failure is logged only at debug level and also gives 0.
            Logger.d(TAG, "No Exif information. " + e.getMessage());
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Takes an EXIF orientation code and gives the matrix that turns the stored image upright.
     * Undefined, normal and any unlisted value give the identity matrix. For transpose and
     * transverse the mirror comes before the rotation.
     */
    public static Matrix getOrientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // Positive Matrix angles turn clockwise on the y-down screen, so ROTATE_90 turns
                // the stored image 90 degrees clockwise to stand it up.
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postScale(-1, 1);
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postScale(-1, 1);
                matrix.postRotate(270);
                break;
        }
        return matrix;
    }

    /**
     * Decodes the whole image (minSide 0) or one subsampled to keep its short side at least
     * minSide, and turns it upright by its EXIF orientation.
     */
    private static Bitmap decodeUprightBitmap(String path, int minSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds are read only when subsampling. For minSide 0 the options stay at their defaults
        // and the full image is decoded.
        if (minSide > 0) {
            options.inJustDecodeBounds = true;
            // A failed header read leaves a size of zero or less, and computeSampleSize then
            // returns 1.
            decodeStream(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = computeSampleSize(options, minSide);
        }
        Bitmap bitmap = decodeStream(path, options);
        if (bitmap == null) {
            return null;
        }
        // The path is opened a second time to read the EXIF orientation.
        Matrix matrix = getOrientationMatrix(getImageOrientationCode(path));
        // With no orientation, or a normal one, the decoded bitmap itself is returned without a
        // copy.
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSide) {
        int sampleSize = 1;
        // Doubles while the halved short side still reaches minSide. For a short side of 3000 and
        // minSide 512: 1500 gives 2, 750 gives 4, and 375 stops, so the result is 4 and the
        // decoded short side is 750.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= minSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        try (InputStream in = openInputStream(path)) {
            // The result is null when the data cannot be decoded. In a bounds-only pass it is also
            // null, but options receives the size.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // An open failure is logged and also gives null, so callers cannot tell a missing file
            // from a bad image.
            Logger.e(TAG, "decodeStream() can not read " + path, e);
            return null;
        }
    }

    private static InputStream openInputStream(String path) throws IOException {
        if (DiskUtility.isMediaStoreUri(path)) {
            // A MediaStore URI is read through the content resolver; any other string is opened as
            // a file.
            return FlashAirApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    private static void writeJpeg(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // When compress fails, the partly written file is deleted so no broken JPEG is left,
            // and the error is raised as an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                new File(path).delete();
                throw new IOException("Can not write " + path);
            }
        }
    }
}
