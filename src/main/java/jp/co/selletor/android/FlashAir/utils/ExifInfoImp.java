/*
 * Reads EXIF metadata from an image, given either as a file path or as a MediaStore content URI,
 * and turns each ExifTAG field into a display string. The constructor opens the ExifInterface and
 * then calls initMap once. initMap runs one getter per tag and caches every result, nulls
 * included, in mExifInfoMap; later calls only read that map. fillExifTextView copies the cached
 * strings into caller-supplied TextViews, and isHasExifInfo reports whether any camera metadata
 * was found. Tags stored as fractions pass through getNumberExifValue before they are formatted.
 */
package jp.co.selletor.android.FlashAir.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.RawImageDecoder;
import jp.co.selletor.android.FlashAir.manager.Utils;

public class ExifInfoImp {
    private final static String TAG = ExifInfoImp.class.getSimpleName();

    /**
     * Each constant is one displayable field. initMap maps each constant to its getter, so a new
     * constant needs a new case there or its value is stored as null.
     */
    public enum ExifTAG {
        GET_FILE_NAME,
        GET_SHOOTING_DATE,
        GET_LAT_LNG,
        GET_IMG_SIZE,
        GET_MANUFACTURER,
        GET_CAMERA,
        GET_FOCAL_LENGTH,
        GET_APERTURE,
        GET_ISO,
        GET_SHUTTER_SPEED,
        GET_EXPOSE_TIME,
        GET_EXPOSURE_COMPENSATION,
        GET_FLASH_MODE
    }

    /**
     * getFileName and the RAW size decoder both need this path after construction.
     */
    private String mFilePath;
    /**
     * Stays null when a content URI could not be read; every EXIF getter then returns null.
     */
    private ExifInterface mExifInterface;
    private HashMap<ExifTAG, String> mExifInfoMap;

    public ExifInfoImp(String filePath, Context context) throws IOException {
        // Content URIs are read through the ContentResolver, and any failure is only logged, so
        // the object still builds with empty metadata. A plain path is opened directly, and an
        // IOException there propagates to the caller.
        if (DiskUtility.isMediaStoreUri(filePath)) {
            ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
            try {
                InputStream inputStream = resolver.openInputStream(Uri.parse(filePath));
                if (inputStream != null) {
                    mExifInterface = new ExifInterface(inputStream);
                    // ExifInterface reads what it needs from the stream inside its constructor, so
                    // the stream can be closed right after.
                    inputStream.close();
                }
            } catch (Exception e) {
                Logger.d(TAG, "Exception in ExifInfoImp()");
            }
        } else {
            mExifInterface = new ExifInterface(filePath);
        }

        // mFilePath must be set before initMap runs, because getFileName and getImageSize read it.
        mFilePath = filePath;
        Logger.d(TAG, "\n \n \n EXIF=================================\n");
        initMap(context);
    }

    private void initMap(Context context) {
        mExifInfoMap = new HashMap<>();
        String result;
        for (ExifTAG exifTag : ExifTAG.values()) {
            if (exifTag != null) {
                switch (exifTag) {
                    case GET_FILE_NAME:
                        result = getFileName();
                        break;
                    case GET_SHOOTING_DATE:
                        result = getShootingDate();
                        break;
                    case GET_LAT_LNG:
                        result = getLatLongStr();
                        break;
                    case GET_IMG_SIZE:
                        result = getImageSizeStr();
                        break;
                    case GET_MANUFACTURER:
                        result = getManufacturer();
                        break;
                    case GET_CAMERA:
                        result = getCamera();
                        break;
                    case GET_FOCAL_LENGTH:
                        result = getFocalLength();
                        break;
                    case GET_APERTURE:
                        // GET_APERTURE is filled from the F-number tag through getFNumber (e.g.
                        // "F2.8"), not from the APEX aperture value tag.
                        result = getFNumber();
                        break;
                    case GET_ISO:
                        result = getISOSensitivity();
                        break;
                    case GET_SHUTTER_SPEED:
                        result = getShutterSpeed();
                        break;
                    case GET_EXPOSE_TIME:
                        result = getExposureTime();
                        break;
                    case GET_EXPOSURE_COMPENSATION:
                        result = getExposureCompensation();
                        break;
                    case GET_FLASH_MODE:
                        result = getFlashMode(context);
                        break;
                    default:
                        result = null;
                        break;
                }

                // Every tag gets an entry even when its value is null, so the map holds exactly
                // one key per constant.
                mExifInfoMap.put(exifTag, result);
            }

        }
    }

    private String getExifInfo(ExifTAG tag) {
        if (mExifInfoMap != null) {
            return mExifInfoMap.get(tag);
        }

        return null;
    }

    public void fillExifTextView(Map<ExifTAG, TextView[]> exifViewSet) {
        for (Map.Entry<ExifTAG, TextView[]> entry : exifViewSet.entrySet()) {
            ExifTAG mTag = entry.getKey();
            TextView[] views = entry.getValue();
            // Entries with a null tag or null view array are skipped.
            if (mTag == null || views == null) {
                continue;
            }

            for (TextView view : views) {
                if (view != null) {
                    String text = getExifInfo(mTag);
                    // A tag with a null value leaves its views untouched, so they keep whatever
                    // text they already had; every view of one tag gets the same string.
                    if (text != null) {
                        view.setText(text);
                    }
                }
            }
        }
    }

    /**
     * Returns true only if some tag other than file name and image size has a non-null value. For
     * example, an image that yields only a file name and a width and height returns false.
     */
    public boolean isHasExifInfo() {
        boolean hasInfo = false;

        // check whether the mExifInfoMap has any value. If not, return false
        if (mExifInfoMap != null && mExifInfoMap.size() > 0) {
            for (Map.Entry<ExifTAG, String> entrySet : mExifInfoMap.entrySet()) {
                if (entrySet.getValue() != null &&
                        entrySet.getKey() != ExifTAG.GET_IMG_SIZE && entrySet.getKey() != ExifTAG.GET_FILE_NAME) {
                    hasInfo = true;
                    break;
                }
            }
        }

        return hasInfo;
    }

    private String getFileName() {
        if (mFilePath != null) {
            // For a content URI, the display name is looked up through MediaStore; a plain path is
            // cut after its last slash instead.
            if (DiskUtility.isMediaStoreUri(mFilePath)) {
                return DiskUtility.getDisplayNameByMediaStore(mFilePath);
            } else {
                return FileUtils.getFileName(mFilePath);
            }
        } else {
            return null;
        }
    }

    private String getShootingDate() {
        String str = null;

        if (mExifInterface != null) {
            // Returns the EXIF string unchanged, which the EXIF standard formats as "yyyy:MM:dd
            // HH:mm:ss".
            str = mExifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        }

        return str;
    }

    private double[] getLatLong() {
        double[] str = null;

        if (mExifInterface != null) {
            // ExifInterface returns null here when the GPS tags are absent or unreadable.
            str = mExifInterface.getLatLong();
        }

        return str;
    }

    private String getLatLongStr() {
        double[] latLong = getLatLong();
        String latLongStr = null;

        if (latLong != null && latLong.length == 2) {
            // Produces decimal degrees joined by " , ", e.g. "35.68 , 139.76"; negative values
            // mean south or west.
            latLongStr = latLong[0] + " , " + latLong[1];
        }

        return latLongStr;
    }

    private int[] getImageSize() {
        if (mExifInterface == null) {
            return null;
        }

        String widthStr, heightStr;
        widthStr = heightStr = "";

        // Get image size
        // RAW image needs to decode
        boolean isRawImage = FileUtils.isRawImage(getFileName());
        if (!isRawImage) {
            widthStr = mExifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            heightStr = mExifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        } else {
            String imageSize = RawImageDecoder.getInstance().getRawImageSize(mFilePath);
            if (imageSize != null && imageSize.contains("/")) {
                String[] temp = imageSize.split("/");
                widthStr = temp[0];
                heightStr = temp[1];
            }
        }

        // parse image size from String to Integer
        Integer width = Utils.parseInt(widthStr);
        Integer height = Utils.parseInt(heightStr);
        // Both sides must parse and be positive; otherwise the result is null, so a zero-size tag
        // displays nothing.
        if (width != null && width > 0 && height != null && height > 0) {
            return new int[]{width, height};
        } else {
            return null;
        }
    }

    private String getImageSizeStr() {
        int[] imageSize = getImageSize();
        String imageSizeStr = null;

        if (imageSize != null && imageSize.length == 2) {
            // For example, 6000 and 4000 become "6000x4000".
            imageSizeStr = imageSize[0] + "x" + imageSize[1];
        }

        return imageSizeStr;
    }

    private String getManufacturer() {
        String manufacturerStr = null;

        if (mExifInterface != null) {
            manufacturerStr = mExifInterface.getAttribute(ExifInterface.TAG_MAKE);
            Logger.d(TAG, "manufacturer: " + manufacturerStr);
        }

        return manufacturerStr;
    }

    private String getCamera() {
        String cameraStr = null;

        if (mExifInterface != null) {
            cameraStr = mExifInterface.getAttribute(ExifInterface.TAG_MODEL);
            Logger.d(TAG, "camera: " + cameraStr);
        }

        return cameraStr;
    }

    private String getFocalLength() {
        String focalLengthStr = null;
        if (mExifInterface != null) {
            focalLengthStr = mExifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            Logger.d(TAG, "focalLength: " + focalLengthStr);

            if (focalLengthStr != null) {
                // For example, "50/1" parses to 50.0 and is then trimmed by
                // Utils.skipTrailingZero. A value that getNumberExifValue cannot parse becomes
                // null rather than showing the raw text.
                Number focalLength = getNumberExifValue(focalLengthStr);
                if (focalLength != null) {
                    focalLengthStr = Utils.skipTrailingZero(focalLength.toString());
                } else {
                    focalLengthStr = null;
                }
            }
        }
        return focalLengthStr;
    }

    private String getAperture() {
        String apertureStr = null;
        if (mExifInterface != null) {
            // Applies the same parse-and-trim steps as focal length, but to the APEX aperture
            // value tag.
            apertureStr = mExifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE);
            Logger.d(TAG, "aperture: " + apertureStr);

            if (apertureStr != null) {
                Number aperture = getNumberExifValue(apertureStr);
                if (aperture != null) {
                    apertureStr = Utils.skipTrailingZero(aperture.toString());
                } else {
                    apertureStr = null;
                }
            }
        }
        return apertureStr;
    }

    private String getFNumber() {
        String fnumberStr = null;
        if (mExifInterface != null) {
            fnumberStr = mExifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
            Logger.d(TAG, "fnumber: " + fnumberStr);

            if (fnumberStr != null) {
                Number fnumber = getNumberExifValue(fnumberStr);
                if (fnumber != null) {
                    // Rounds to one decimal: "28/10" gives 2.8 and "F2.8", and "71/10" gives
                    // "F7.1". If the fraction cannot be parsed, the raw string is parsed as a
                    // decimal instead and formatted the same way.
                    double number = (((double) Math.round(fnumber.doubleValue() * 10)) / 10.0);
                    fnumberStr = String.format("F%.1f", number);
                } else {
                    double number = (((double) Math.round(Double.parseDouble(fnumberStr) * 10)) / 10.0);
                    fnumberStr = String.format("F%.1f", number);
                }
            }
        }

        return fnumberStr;
    }
    
    private String getISOSensitivity() {
        String isoStr = null;
        if (mExifInterface != null) {
            isoStr = mExifInterface.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
            Logger.d(TAG, "ISOSensitivity: " + isoStr);
        }

        return isoStr;
    }

    private String getShutterSpeed() {
        String shutterSpeedStr = null;
        
        if (mExifInterface != null) {
            String shutterSpeedValue = mExifInterface.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE);
            Logger.d(TAG, "shutterSpeedStr: " + shutterSpeedValue);

            double result = 0.0;
            if (shutterSpeedValue != null) {
                Number numVal = getNumberExifValue(shutterSpeedValue);
                if (numVal != null) {
                    // The tag holds an APEX value v, and the exposure is 1/2^v seconds, so 2^v is
                    // the denominator. For example, v = 7 gives 128 and "1/128"; a stored
                    // "6643856/1000000" (about 6.644) gives about 100 and "1/100".
                    result = Math.pow(2.0, numVal.doubleValue());
                    int shutterSpeed = (int) (Math.round(result));
                    shutterSpeedStr = String.format("1/%d", shutterSpeed);
                }
            }
        }

        return shutterSpeedStr;
    }
    
    private String getExposureTime() {
        double result = 0.0;
        String exposureTimeStr = null;

        if (mExifInterface != null) {
            exposureTimeStr = mExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            Logger.d(TAG, "exposureTimeStr: " + exposureTimeStr);

            if (exposureTimeStr != null) {
                Number exposureTime = getNumberExifValue(exposureTimeStr);
                if (exposureTime != null) {
                    // The parsed seconds are inverted: "1/125" gives 0.008, then 125, then
                    // "1/125". The fallback below parses a decimal string such as "0.004"
                    // directly, which gives "1/250".
                    result = Double.parseDouble(Utils.skipTrailingZero(exposureTime.toString()));
                    result = 1 / result;
                    return String.format("1/%d", (int) (Math.round(result)));
                }
            }
        }

        if (exposureTimeStr != null) {
            result = Double.parseDouble(exposureTimeStr);
            result = 1 / result;
            exposureTimeStr = String.format("1/%d", (int) (Math.round(result)));
        }

        return exposureTimeStr;
    }

    private String getExposureCompensation() {
        String exposureCompensation = null;
        if (mExifInterface != null) {
            String exposureCompensationStr = mExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
            Logger.d(TAG, "exposureCompensationStr: " + exposureCompensationStr);
            if (exposureCompensationStr != null) {
                Number exposureCompensationNum = getNumberExifValue(exposureCompensationStr);
                if (exposureCompensationNum != null) {
                    exposureCompensation = Utils.skipTrailingZero(exposureCompensationNum.toString());
                }
            }
        }

        // A parsed value of "0.0" is shown as "0"; other values keep their sign, so "-1/3" yields
        // about -0.333.
        if (exposureCompensation != null && exposureCompensation.equals("0.0")) {
            exposureCompensation = "0";
        }

        return exposureCompensation;
    }

    private String getFlashMode(Context context) {
        String flashModeFlashAir = null;
        if (mExifInterface != null) {
            String flashModeStr = mExifInterface.getAttribute(ExifInterface.TAG_FLASH);

            // flash info may be missing from the image file, in which case return null
            Logger.d(TAG, "flashModeStr: " + flashModeStr);
            if (flashModeStr != null) {
                // The decimal tag value is turned into lower-case hex to build a resource name;
                // for example, 25 becomes "19" and the lookup key "flash_mode_0x19".
                Integer flashMode = Utils.parseInt(flashModeStr);
                Logger.d(TAG, "flashMode: " + flashMode);
                if (flashMode != null) {
                    Logger.d(TAG, "Hexa-flashMode: " + Integer.toHexString(flashMode));
                    flashModeFlashAir = getFlashAirModeByHexString(context, Integer.toHexString(flashMode));
                }
            }
        }

        return flashModeFlashAir;
    }

    private String getFlashAirModeByHexString(Context context, String flashMode) {
        String resourceStr = "flash_mode_0x" + flashMode;
        String packageName = context.getPackageName();
        // The string resource is looked up by name at run time. getIdentifier returns 0 when no
        // such resource exists, and the field then stays null.
        int id = context.getResources().getIdentifier(resourceStr, "string", packageName);

        if (id == 0) {
            return null;
        }
        return context.getString(id);
    }

    /**
     * In case of decode ExifInterface, the value of some attribute as :
     * ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_APERTURE_VALUE,
     * ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
     * ExifInterface.TAG_SHUTTER_SPEED_VALUE, ExifInterface.TAG_EXPOSURE_TIME is the fraction.
     * So, we have to parse these value to number.
     */
    private Number getNumberExifValue(String value) {
        if (value == null) return null;

        Integer int_value = Utils.parseInt(value);
        if (int_value != null) { // Simple Case, where value like 21. No need to parse with integer array
            return int_value;
        }

        // Contain the fraction, ex: 20/2, so need to parse with integer array
        boolean containFractionMark = value.contains("/");
        String[] splitedStr = value.split("/");

        if (containFractionMark && splitedStr.length == 2) {
            int[] strArr = Utils.parseIntArr(splitedStr);
            if (strArr != null && strArr[1] != 0) {
                double temp = (double) strArr[0] / strArr[1];
                return temp;
            }
        }

        return null;
    }
}
