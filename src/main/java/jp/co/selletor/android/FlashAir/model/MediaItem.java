/*
 * Holds one browsable entry, a file or a directory, either on the FlashAir card or on the device,
 * built only through three static factories. The FlashAir factory parses a comma-separated listing
 * line and decodes its packed date and time. The device factory takes a known path, date and size.
 * The path factory makes a bare directory item with a chain of parent items. Each factory ends by
 * building a log string, which then drives equality and the cached hash code, so two items are
 * equal exactly when their logs match.
 */
package jp.co.selletor.android.FlashAir.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Model for show item
 *
 */
public class MediaItem implements Serializable{
    public static final String MEDIA_ITEM = "mediaItem";
    private static final String TAG = MediaItem.class.getSimpleName();

    // Item attribute (attrib) mask
    private static final int ATTR_MASK_DIRECTORY = 0x10;

    /**
     * a full media path
     */
    private String mFullFilePath = "";
    private String mFileName = "";
    private String mFilePath = "";

    private boolean mIsSelected = false;

    private boolean mIsDownloaded = false;
    private String mStringDate = "";
    private String mSize = "";
    private String mTime = "";


    /**
     * Attribute bits from the listing line; bit 0x10 marks a directory.
     */
    private int mAttribute;
    private int mProgress;
    private Date mDateTime;
    private boolean mIsDirectory;
    /**
     * Packed date and time exactly as read from the listing line; both stay 0 for device and
     * path-built items.
     */
    private int mOriginalDate;
    private int mOriginalTime;

    /* device or wifi mode */
    private EnumDefinition.SwitchMode mItemMode;
    /**
     * The same moment as mDateTime but truncated to midnight by a format-and-parse round trip.
     */
    private Date mDate;
    /**
     * The unparsed listing line; it stays empty outside FlashAir mode.
     */
    private String mRawData = "";
    private String mExtension ="";
    /**
     * Identity string from createLog. equals compares it and mHashCode caches its hash, and
     * nothing changes it after a factory returns.
     */
    private String mLog = "";

    private String mBssid = "";
    private String mCid = "";
    private String mMD5 = "";

    /**
     * Set only by createMediaItemFromPath; it is null for an empty or root path and for items from
     * the other factories.
     */
    private MediaItem mParentItem;
    private int mHashCode = 0;
    /**
     * Hour of day from the factories that know a time; path-built items keep the initial 1.
     */
    private int mHour = 1;


    /**
     * Factory method to create MediaItem from FlashAir a media item
     * @param baseDirectory
     * @param rawData
     * @param bssid
     * @param cid
     * @return
     */
    public static MediaItem createFlashAirMediaItem(String baseDirectory, String rawData, String bssid, String cid){
        MediaItem mediaItem = new MediaItem();
        mediaItem.mItemMode = EnumDefinition.SwitchMode.FLASHAIR;
        mediaItem.mRawData = rawData;

        // Register item time
        int seekPosition = rawData.lastIndexOf(",");
        // Fields are peeled from the right with lastIndexOf, in the order time, date, attribute,
        // size, so commas inside the leading path and name part stay intact; a non-numeric field
        // throws NumberFormatException.
        String time = rawData.substring(seekPosition + 1).trim();
        int originalTime = Integer.parseInt(time);
        mediaItem.mOriginalTime = originalTime;
        rawData = rawData.substring(0, seekPosition);

        // Register item date
        seekPosition = rawData.lastIndexOf(",");
        String date = rawData.substring(seekPosition + 1).trim();
        int originalDate = Integer.parseInt(date);
        mediaItem.mOriginalDate = originalDate;
        rawData = rawData.substring(0, seekPosition);

        // Register item attribute
        seekPosition = rawData.lastIndexOf(",");
        String attr = rawData.substring(seekPosition + 1).trim();
        int attribute = Integer.parseInt(attr);
        mediaItem.mAttribute = attribute;
        rawData = rawData.substring(0, seekPosition);

        // Register item size
        seekPosition = rawData.lastIndexOf(",");
        // Size is kept as text and, unlike the numeric fields, is not trimmed.
        String size = rawData.substring(seekPosition + 1);
        mediaItem.mSize = size;
        rawData = rawData.substring(0, seekPosition);

        // Register item path
        String path = rawData;
        // The remaining text starts with the base directory and a comma, so skipping its length
        // plus one leaves the name: base "/DCIM" with "/DCIM,IMG.JPG" gives start 5, name
        // "IMG.JPG" and full path "/DCIM/IMG.JPG".
        int startIndex = (baseDirectory.length());
        // In the root directory the item name may follow the leading comma directly
        if(baseDirectory.equals("/") && rawData.startsWith(",")) {
            // With start 0, substring(1) drops only that leading comma.
            startIndex=0;
        }

        String itemName = path.substring(startIndex + 1);
        mediaItem.mFullFilePath = baseDirectory + "/" + itemName;

        // avoid a double slash for the root directory
        if(baseDirectory.equals("/")) {
            mediaItem.mFullFilePath= baseDirectory + itemName ;
        }

        // Factory mediaItem dateTime from originalDate && originalTime
        final int ltDay      = originalDate & 0x001F;
        final int ltMouth = ((originalDate >> 5) & 0x000F) - 1;
        final int ltYear  = ((originalDate >> 9) & 0x007F) + 1980;


        // The time packs the hour in bits 11-15, the minute in bits 5-10 and half the seconds in
        // bits 0-4: 27946 gives hour 13, minute 41 and 10*2 = 20 seconds.
        final int ltHourOfDay = (originalTime >> 11) & 0x001F;
        final int ltMinute    = (originalTime >> 5) & 0x003F;
        final int ltSecondRounded = (originalTime & 0x001F)*2;// 2 seconds 5-bit resolution

        Calendar lpDateTime = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, and the milliseconds, which are not set
        // here, keep the current instant's value.
        lpDateTime.set(ltYear,ltMouth,ltDay,ltHourOfDay,ltMinute,ltSecondRounded);

        // The parts are joined with no padding or separator and with a zero-based month: hour 9,
        // minute 5, second 0 give the time string "950".
        mediaItem.mStringDate = "" + ltYear + ltMouth + ltDay;
        mediaItem.mTime = "" + ltHourOfDay + ltMinute + ltSecondRounded;
        mediaItem.mHour = ltHourOfDay ;

        mediaItem.mDateTime = lpDateTime.getTime();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try{
            // Formatting and then parsing with yyyy-MM-dd drops the time of day, which leaves
            // midnight in the default time zone.
            mediaItem.mDate = format.parse(format.format(mediaItem.mDateTime));
        }catch (ParseException e){
            // Fallback for a failed parse; the hour, minute and second set earlier still apply to
            // this calendar.
            lpDateTime.set(1980,1,1);
            mediaItem.mDate = lpDateTime.getTime();
        }

        // Any value with bit 0x10 set counts as a directory, such as 16 or 48, while 32 does not.
        mediaItem.mIsDirectory = (mediaItem.mAttribute & ATTR_MASK_DIRECTORY) > 0;
        mediaItem.mFileName = FileUtils.getFileName(mediaItem.mFullFilePath);
        mediaItem.mFilePath = FileUtils.getFilePath(mediaItem.mFullFilePath);

        // Only a non-directory whose name contains a dot gets an extension, taken after the last
        // dot: "clip.tar.gz" gives "gz" and "README" gives "".
        int extensionPosition = mediaItem.mFileName.lastIndexOf(".");
        if(extensionPosition != -1 && !mediaItem.mIsDirectory){
            mediaItem.mExtension = mediaItem.mFileName.substring(extensionPosition+1);
        }else {
            mediaItem.mExtension = "";
        }

        mediaItem.mBssid = bssid;
        mediaItem.mCid = cid;

        //create log and MD5 string
        mediaItem.mLog = mediaItem.createLog();
        //don't create MD5 for Directory
        mediaItem.mMD5 = mediaItem.mIsDirectory ? "" : Utils.hashStringByMD5(mediaItem.mLog);

        // Cached because the log doesn't change after creation, which keeps hashCode consistent
        // with equals.
        mediaItem.mHashCode = mediaItem.mLog.hashCode();

        return mediaItem;
    }

    /**
     * Create device media item
     * @param fullMediaPath
     * @param isDirectory
     * @param dateTime
     * @param size
     * @return
     */
    public static MediaItem createDeviceMediaItem(String fullMediaPath, boolean isDirectory, Date dateTime, String size){
        MediaItem mediaItem = new MediaItem();
        mediaItem.mFullFilePath = fullMediaPath;
        // MediaStore URIs get their name and folder through DiskUtility; plain paths are split by
        // FileUtils.
        if(DiskUtility.isMediaStoreUri(fullMediaPath)){
            mediaItem.mFileName = DiskUtility.getDisplayNameByMediaStore(fullMediaPath);
            mediaItem.mFilePath = (DiskUtility.getFilePathByMediaStore(fullMediaPath));
        }else{
            mediaItem.mFileName = FileUtils.getFileName(fullMediaPath);
            mediaItem.mFilePath = (FileUtils.getFilePath(fullMediaPath));
        }

        mediaItem.mDateTime = dateTime;

        //set date , time and hour format
        final Calendar calendar = Calendar.getInstance();
        // dateTime must be non-null, because setTime reads it directly.
        calendar.setTime(dateTime);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        final int second = calendar.get(Calendar.SECOND);
        // Built like the FlashAir strings, unpadded and with a zero-based month, so both modes
        // produce the same format.
        mediaItem.mStringDate = "" + year + month + day;
        mediaItem.mTime = "" + hour + minute + second;
        mediaItem.mHour = hour;

        mediaItem.mIsDirectory = isDirectory;
        mediaItem.mSize = size  ;

        //set extension
        int extensionPosition = mediaItem.mFileName.lastIndexOf(".");
        if(extensionPosition != -1 && !isDirectory){
            mediaItem.mExtension = mediaItem.mFileName.substring(extensionPosition+1);
        }else{
            mediaItem.mExtension = "";
        }

        mediaItem.mItemMode = EnumDefinition.SwitchMode.DEVICE;
        mediaItem.mCid = "00000000000000000000000000000000";
        mediaItem.mBssid = "000000000000";

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try{
            mediaItem.mDate = format.parse(format.format(dateTime));
        }catch (ParseException e){
            Calendar lpUnknownDate = Calendar.getInstance();
            lpUnknownDate.set(1980,1,1);
            mediaItem.mDate = lpUnknownDate.getTime();
        }

        //create log for media item
        mediaItem.mLog = mediaItem.createLog();
        mediaItem.mHashCode = mediaItem.mLog.hashCode();

        return mediaItem;
    }

    /**
     * Factory method to create a media item that represents a directory
     * @param isDeviceMode device mode flag
     * @param fullDirectoryPath
     * @return
     */
    public static MediaItem createMediaItemFromPath(boolean isDeviceMode, String fullDirectoryPath){
        MediaItem lpCurrentDirectoryMediaItem = new MediaItem();
        lpCurrentDirectoryMediaItem.mFullFilePath = fullDirectoryPath;
        // The name stays empty and no date, size or MD5 is set; only the path, mode, parent and
        // log are filled in.
        lpCurrentDirectoryMediaItem.mIsDirectory = true;

        lpCurrentDirectoryMediaItem.mItemMode = isDeviceMode ? EnumDefinition.SwitchMode.DEVICE : EnumDefinition.SwitchMode.FLASHAIR;

        lpCurrentDirectoryMediaItem.mFilePath = FileUtils.getFilePath(lpCurrentDirectoryMediaItem.mFullFilePath);
        // Builds the whole ancestor chain recursively through createParentMediaItem.
        lpCurrentDirectoryMediaItem.mParentItem = lpCurrentDirectoryMediaItem.createParentMediaItem();

        lpCurrentDirectoryMediaItem.mLog = lpCurrentDirectoryMediaItem.createLog();
        lpCurrentDirectoryMediaItem.mHashCode = lpCurrentDirectoryMediaItem.mLog.hashCode();

        return lpCurrentDirectoryMediaItem;
    }

    @Override
    public String toString() {
        // Leaves out mOriginalTime, mExtension, mParentItem, mHour and mHashCode; leaving out the
        // parent also keeps the output from walking the ancestor chain.
        return "MediaItem{" +
                "mFullFilePath='" + mFullFilePath + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", mFilePath='" + mFilePath + '\'' +
                ", mIsSelected=" + mIsSelected +
                ", mIsDownloaded=" + mIsDownloaded +
                ", mStringDate='" + mStringDate + '\'' +
                ", mSize='" + mSize + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mAttribute=" + mAttribute +
                ", mProgress=" + mProgress +
                ", mDateTime=" + mDateTime +
                ", mIsDirectory=" + mIsDirectory +
                ", mOriginalDate=" + mOriginalDate +
                ", mItemMode=" + mItemMode +
                ", mDate=" + mDate +
                ", mRawData='" + mRawData + '\'' +
                ", mLog='" + mLog + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mCid='" + mCid + '\'' +
                ", mMD5='" + mMD5 + '\'' +
                '}';
    }

    public String getFullFilePath() {
        return mFullFilePath;
    }

    public String getFileName(){
        return mFileName;
    }

    public String getFilePath(){
        return mFilePath;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.mIsDownloaded = isDownloaded;
    }

    public String getStringDate() {
        return mStringDate;
    }

    public String getSize() {
        // An empty size, as on path-built directories, reads as "0".
        if(mSize.equals("")){
            return "0";
        }else{
            return mSize;
        }

    }

    /**
     * Does not rebuild the log, so equality and hashCode keep the size given at creation.
     */
    public void setSize(String size) {
        this.mSize = size;
    }

    public String getTime() {
        return mTime;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public Date getDateWithoutTime(){
        return mDate;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public int getOriginalDate() {
        return mOriginalDate;
    }

    public int getOriginalTime(){
        return mOriginalTime;
    }

    public EnumDefinition.SwitchMode getItemMode(){
        return  mItemMode;
    }


    public String getExtension() {
        return  mExtension;
    }

    public String getRawData() {
        return mRawData;
    }

    public String getMD5(){
        return  mMD5;
    }

    public String getLog() {
        return mLog;
    }

    /**
     * Builds the identity string as |mode| followed by mode-specific parts. FlashAir items add the
     * raw listing line, the bssid and, when present, the cid. Other items add the full path, the
     * date text if there is one, and the size.
     */
    private String createLog(){
        StringBuilder logBuilder = new StringBuilder("|");
        logBuilder.append(mItemMode);
        logBuilder.append("|");
        if(mItemMode == EnumDefinition.SwitchMode.FLASHAIR){
            //correct file path if view from / folder
            if(mFilePath.equals("/") && !mRawData.startsWith("/")){
                logBuilder.append("/");
            }
            // Carriage returns are dropped so that a line read with CRLF endings logs the same as
            // one without.
            logBuilder.append(mRawData.replace("\r",""));
            logBuilder.append("|");
            logBuilder.append(mBssid);
            logBuilder.append("|");
            if(!TextUtils.isEmpty(mCid)){
                logBuilder.append(mCid);
                logBuilder.append("|");
            }
        }else{
            logBuilder.append(mFullFilePath);
            // Date.toString uses the default time zone, so the device log for the same file can
            // differ between zones.
            if(mDateTime != null){
                logBuilder.append("|");
                logBuilder.append(mDateTime.toString());
            }
            logBuilder.append("|");
            logBuilder.append(mSize);

        }

        return logBuilder.toString();
    }


    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public String getCid() {
        return mCid;
    }

    public String getBssid() {
        return mBssid;
    }

    public MediaItem getParentItem(){
        return mParentItem;
    }

    /**
     * Parents are always made in device mode, whatever this item's mode, and the recursion through
     * createMediaItemFromPath stops at a null, empty or "/" path.
     */
    private MediaItem createParentMediaItem() {

        if ( (mFullFilePath == null) || (mFullFilePath.equals("")) || mFullFilePath.equals("/")) {
            return null;
        }else {
            return MediaItem.createMediaItemFromPath(true, this.getFilePath());
        }
    }

    /**
     * Two items are equal when their logs are equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof MediaItem)){
            return false;
        }

        if(mLog == null){
            return false;
        }

        return mLog.equals(((MediaItem) o).mLog);
    }

    @Override
    public int hashCode() {
        // Returns the hash cached at creation instead of recomputing it from mLog.
        return mHashCode;
    }

    public int getHour() {
        return mHour;
    }
}
