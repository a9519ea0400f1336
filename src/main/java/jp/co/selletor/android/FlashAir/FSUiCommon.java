/*
 * Shared UI helpers that classify a file item as directory, image, video or music and pick a
 * matching placeholder bitmap in that order of precedence. Classification lowercases the item's
 * extension and looks it up in the comma-separated lists held by FSUserConfigManager. Placeholder
 * drawables and bitmaps are decoded once per Context and kept in static holders, so callers
 * passing the same Context get the same Bitmap instance. Other helpers build EXIF orientation
 * matrices, format dates, filter text input, parse a version suffix, choose a share intent MIME
 * type and detect tablets, caching the tablet answer for the process.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;

public class FSUiCommon {

    /**
     * Caches one Drawable for one resource id. The id is not part of the cache key, so each holder
     * must always be asked for the same id.
     */
    private static class DrawableData {
        private Context _context = null;
        private Drawable _data = null;

        public Drawable get(Context context, int id) {
            // Decodes again when nothing is cached or the Context differs by identity, replacing
            // the cached value and remembered Context.
            if (_data == null || context == null || _context != context) {
                _data = context.getResources().getDrawable(id);
                _context = context;
            }
            return _data;
        }
    }

    /**
     * Same per-Context cache as DrawableData, but decodes a Bitmap with BitmapFactory.
     */
    private static class BitmapData {
        private Context _context = null;
        private Bitmap _data = null;

        public Bitmap get(Context context, int id) {
            if (_data == null || context == null || _context != context) {
                _data = BitmapFactory.decodeResource(context.getResources(), id);
                _context = context;
            }
            return _data;
        }

        /**
         * Identity comparison, not content equality: true only for the exact instance this holder
         * currently caches.
         */
        public boolean isOwnedImage(Bitmap data) {
            return _data == data;
        }
    }

    private static DrawableData mPhotoDrawableData = new DrawableData();
    private static DrawableData mFolderDrawableData = new DrawableData();
    private static DrawableData _mMovieDrawableData = new DrawableData();
    private static DrawableData _mSongDrawableData = new DrawableData();
    private static DrawableData _mTextDrawableData = new DrawableData();
    private static DrawableData _mOtherDrawableData = new DrawableData();
    private static BitmapData mPhotoBitmapData= new BitmapData();
    private static BitmapData mVideoBitmapData = new BitmapData();
    private static BitmapData mFolderBitmapData = new BitmapData();
    private static BitmapData mSongBitmapData = new BitmapData();
    private static BitmapData mTextBitmapData = new BitmapData();
    private static BitmapData mOtherBitmapData = new BitmapData();

    /**
     * Null until isTablet first runs; after that it holds the detected answer for the rest of the
     * process.
     */
    private static Boolean _isTablet = null;

    /**
     * Only the photo placeholder is checked, so the other shared placeholders return false here.
     */
    public static boolean isOwnedImage(Bitmap bitmap) {
        return mPhotoBitmapData.isOwnedImage(bitmap);
    }

    public static Bitmap getPhotoBitmap(Context context) {
        return mPhotoBitmapData.get(context, R.drawable.photo);
    }

    public static Bitmap getVideoBitmap(Context context) {
        return mVideoBitmapData.get(context, R.drawable.movie);
    }

    public static Bitmap getDirectoryBitmap(Context context) {
        return mFolderBitmapData.get(context, R.drawable.folder);
    }

    public static Bitmap getMusicBitmap(Context context) {
        return mSongBitmapData.get(context, R.drawable.song);
    }

    public static Bitmap getOtherBitmap(Context context) {
        return mOtherBitmapData.get(context, R.drawable.other);
    }

    public static Drawable getDefaultIcon() {
        return null;
    }

    public static boolean isVideo(FSItemKey key) {
        boolean result = false;
        // The extension is lowercased with the default locale before lookup, so MP4 matches the
        // mp4 entry; a null extension gives false.
        if( key.getExtension() != null) {
            String[] movieExtensionList = FSUserConfigManager.movieExtensions.split(",",0);
            String extension = key.getExtension();
            result = Arrays.asList(movieExtensionList).contains(extension.toLowerCase(Locale.getDefault()));
        }
        return result;
    }

    public static boolean isJpegImage(FSItemKey key) {
        // Case-insensitive, and equalsIgnoreCase returns false for a null extension, so no null
        // check is needed.
        String extension = key.getExtension();
        return "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension);
    }

    public static boolean isImage(FSItemKey key) {
        boolean result = false;
        if( key.getExtension() != null) {
            String[] musicExtensionList = FSUserConfigManager.photoExtensions.split(",",0);
            String extension = key.getExtension();
            result = Arrays.asList(musicExtensionList).contains(extension.toLowerCase(Locale.getDefault()));
        }
        return result;
    }

    public static boolean isDirectory(FSItemKey key) {
        return key.isDirectory();
    }

    public static boolean isMusic(FSItemKey key) {
        boolean result = false;
        if( key.getExtension() != null) {
            String[] musicExtensionList = FSUserConfigManager.musicExtensions.split(",",0);
            String extension = key.getExtension();
            result = Arrays.asList(musicExtensionList).contains(extension.toLowerCase(Locale.getDefault()));
        }
        return result;
    }

    public static Bitmap getDefaultBitmap(Context context, FSItemKey key) {
        // Order matters: a directory wins over any extension, then image, video and music are
        // tried, and anything unmatched gets the generic bitmap. For example, a non-directory item
        // with extension wav falls through the image and video checks to the music bitmap.
        return  ( isDirectory(key) ) ? getDirectoryBitmap(context) :
				( isImage(key) ) ? getPhotoBitmap(context) :
                ( isVideo(key) ) ? getVideoBitmap(context) :
                ( isMusic(key) ) ? getMusicBitmap(context) :
                getOtherBitmap(context);
    }

    public static Matrix getOrientationMatrix(int orientation) {
        // Maps an EXIF orientation code to a transform; 0, 1 and any value not listed below leave
        // the identity matrix.
        Matrix matrix = new Matrix();
        switch(orientation){
            //case 1 :normal 0 degree
            //case 0 :Undefined
            case 3 : //rotate 180 degrees
                matrix.postRotate(180);
                break;
            case 8 ://rotate 270 degrees
                matrix.postRotate(270);
                break;
            case 6 ://rotate 90 degrees
                matrix.postRotate(90);
                break;
            case 2 ://mirror at horizontal cross section
                matrix.postScale(1, -1);
                break;
            case 7 ://rotate 90 degrees, mirror at horizontal cross section
                // postScale and postRotate append to the matrix, so the mirror is applied before
                // the rotation; swapping the calls gives a different result.
                matrix.postScale(1, -1);
                matrix.postRotate(90);
                break;
            case 4 ://mirror at vertical cross section
                matrix.postScale(-1, 1);
                break;
            case 5 ://rotate 270 degrees, mirror at horizontal cross section
                matrix.postScale(1, -1);
                matrix.postRotate(270);
                break;
        }
        return matrix;
    }


    public static int getImageOrientationCode(String path){

        // Stays 0 when the file has no orientation tag or cannot be read, and getOrientationMatrix
        // treats 0 as no transform.
        int imgOrientation = 0;

        try {
            imgOrientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        catch(IOException e){
            FSLog.d("No Exif information.");
        }

        return  imgOrientation;
    }

    public static String getLocalFormattedDate(Context context, Date dateTime){

        // Uses the short date format from the device settings for this Context.
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);

        return df.format(dateTime);
    }


    public static String getLocalFormattedTime(Context context, Date dateTime){
        // Fixed 24-hour pattern; the Context argument is not used.
        DateFormat df = new SimpleDateFormat("HH:mm:ss");

        return df.format(dateTime);
    }

    public static String getMediumLocalFormattedDate(Context context, Date dateTime){

        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);

        return df.format(dateTime);
    }

    public static InputFilter validationFilter() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk must consist entirely of ASCII letters, digits or the listed
                // symbol ranges; a space or any non-ASCII character fails. A failing chunk is
                // dropped whole by returning an empty string, so pasting ab c inserts nothing. A
                // deletion has an empty source, fails the + match and returns an empty string,
                // which leaves the deletion as it was.
                if (!source.toString().matches("^[a-zA-Z0-9-/:-@\\[-\\`\\{-\\~]+$")) {
                    return "";
                }
                return source;
            }
        };
        return filter;
    }

    public static int getIntFlashAirVersion(String faVersion) {
        int intVersion;
        // A null version string maps to -1.
        if(faVersion == null) {
            intVersion = -1;
        }
        else {
            //last number 7 digit is version
            String subVersion = faVersion.substring(faVersion.length() - 7);
            // Keeps the last seven characters, drops the dots and parses what remains. For
            // example, a string ending in 1.00.03 becomes 10003. The input must be at least seven
            // characters long with only digits and dots in that tail, or substring or parseInt
            // throws.
            subVersion = subVersion.replace(".","");
            intVersion = Integer.parseInt(subVersion);
        }
        return intVersion;
    }

    public static List<String> getNameCollationList(List<String> ssidList) {
        List<String> collationList = new ArrayList<String>();

        // Removes duplicates while keeping the order of first occurrence.
        for (String ssid : ssidList) {
            if (!collationList.contains(ssid)){
                collationList.add(ssid);
            }
        }
        return collationList;
    }


    public static String getIntentType(List<FSItemKey> itemKeyList) {
        // Stays null for an empty list.
        String type = null;
        String equalsType = "image/*";
        String containsType = "video/*";
        for (FSItemKey itemKey : itemKeyList) {
            if((type == null) || equalsType.equals(type)) {
                if (isImage(itemKey)) {
                    type = equalsType;
                    continue;
                }
            }

            if((type == null) || containsType.equals(type)) {
                if (isVideo(itemKey)) {
                    type = containsType;
                    continue;
                }
            }

            type = "*/*";
            break;
        }
        return type;
    }

    public static boolean isTablet(Context context) {

        // Decided once and cached; later calls return the cached value whatever Context they pass.
        if( _isTablet == null) {

            //Check userAgent (if different from "Mobile")
            WebView webView = new WebView(context);
            String str = webView.getSettings().getUserAgentString();
            // A user agent without Mobile is treated as a tablet.
            if( str.contains("Mobile") ) {
                _isTablet = false;
            } else {
                _isTablet = true;
            }

            //Check model name
            final String [] Tablets = {
                    "SC-01C",
                    "N-06D",

            };

            // A listed model name forces a tablet result even when the user agent contains Mobile.
            for(String tablet : Tablets) {
                if(str.contains(tablet)) {
                    _isTablet = true;
                    break;
                }
            }
        }


        return _isTablet;
    }

    public static void showToastOnLabMode(Context context, CharSequence text, int duration) {
        // Shows the toast only while lab mode is enabled; otherwise the call does nothing.
        if(FSLabMode.isEnabled()) Toast.makeText(context, text, duration).show();
    }

}
