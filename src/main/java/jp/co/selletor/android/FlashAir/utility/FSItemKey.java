package jp.co.selletor.android.FlashAir.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * ItemKey is an unique key of a file on the device or server.
 *             
 */
public class FSItemKey implements Serializable {
    /**
     * The key's identity is the text built by createLog. equals, hashCode, toString and getMD5 all
     * derive from it, so two keys match only if type, path, name, size, attribute, date, time,
     * BSSID and CID all agree.
     */
    private static final long serialVersionUID = 1L;

    private String mCid = "";
    private String mBssid = "";
    private String mName = "";
    private String mPath = "";
    private long mSize = 0;
    private int mDate = 0;
    private int mTime = 0;
    private int mAttribute = 0;
    private String mLog = null;
    private FSItemType mType = null;
    private String mMD5 = null;
    /**
     * Both bounds use the default time zone. A device file modified outside this range gets date
     * and time 0.
     */
    static final long mStartMilliseconds = new GregorianCalendar(1980, 0, 1).getTimeInMillis();
    static final long mEndMilliseconds = new GregorianCalendar(2109, 0, 1).getTimeInMillis();

    private static final String DEVICE_CID = "00000000000000000000000000000000";
    private static final String DEVICE_BSSID = "000000000000";

    private FSItemKey(String bssid,String cid,FSItemType type,String path,String name,long size,int attr,int date,int time)
    {
    	if(type == null) throw new NullPointerException("Type of ItemKey is null.");
		// An empty string is rejected like null, and both throw NullPointerException.
		if(bssid == null || "".equals(bssid)) {
			throw new NullPointerException("BSSID is null.");
		} else if (cid == null || "".equals(cid)) {
			throw new NullPointerException("CID is null.");
		}
		
    	mPath = path;
		mName = name;
		// Colons are stripped, so "01:23:45:67:89:ab" and "0123456789ab" give the same key. Letter
		// case is kept as given.
		mBssid = bssid.replace(":", "");
		mCid = cid;
		mType = type;
		mSize = size;
        mAttribute = attr;
        mDate = date;
        mTime = time;
		// mLog must be built after every field is set, and mMD5 after mLog. Fields never change
		// afterwards, so the cached text stays valid.
		mLog = createLog();
		mMD5 = createMD5(mLog);
    }

    /**
     * Create an item key of the directory on FlashAir.
     *             
     * @param bssid is BSSID of FlashAir
     * @param cid is CID of FlashAir
     * @param type is the type of the item, please use FSItemType.FLASHAIR
     * @param dir is the directory path to be got the item key
     * @return the item key of the directory
     */
    public static FSItemKey createDirectoryItemKey(String bssid,String cid,FSItemType type,String dir) {
    	if (dir == null || "".equals(dir)) {
    		throw new NullPointerException("Path of directory is null");
    	}
    	
        String tmpDir = dir;
        int index = tmpDir.lastIndexOf("/");

    	String tmpPath;
    	// "/DCIM/100" gives path "/DCIM" and name "100". "/DCIM" gives path "/" and name "DCIM".
    	// "/" gives path "/" and an empty name. Text with no slash becomes the path, with an empty
    	// name.
    	if(index == 0) {
    		tmpPath = "/";
    	} else if(index != -1) {
    		tmpPath = dir.substring(0,index);
    	} else {
    		tmpPath = dir;
    	}
    	
		String itemName = index  != -1 ? dir.substring(index+1) : "";
        long size = 0;
        // FAT directory attribute
        int attr = 16;

        return new FSItemKey(bssid,cid,type,tmpPath,itemName,size,attr,0,0);
    }
    
    /**
     * Create an item key of the file located on FlashAir.
     * use for file list on FlashAir.
     *             
     * @param bssid is BSSID of FlashAir
     * @param cid is CID of FlashAir
     * @param dir is the directory path having the item
     * @param data is the file information of the item
     * @return the item key of the file
     */
    public static FSItemKey createFlashAirItemKey(String bssid,String cid,String dir,String data) {
    	if (data == null || data.equals("")) {
    		throw new NullPointerException("Data is null");
    	}
    	
    	if (dir == null || "".equals(dir)) {
    		throw new NullPointerException("Path of directory is null");
    	}
    	
        // The first dir.length() characters of data are replaced by dir. For example, dir "/dcim"
        // and data "/DCIM,a.jpg,..." give "/dcim,a.jpg,...". Data shorter than dir throws
        // StringIndexOutOfBoundsException.
        if (!"/".equals(dir) && !data.startsWith(dir)) {
            String tmp = new String(dir+data.substring(dir.length()));
            data  = tmp;
        }

        FSItemType tmpType = FSItemType.FLASHAIR;
        String tmpPath = dir;
        String work;
        if(dir.equals("/")) {
            work = data;
        } else {
            // After the directory prefix is cut, work starts with ",", so split[0] is empty and is
            // ignored.
            work = data.substring(tmpPath.length());
        }
        String[] split = work.split(",");
        
		// Names may contain commas, so fields 1 up to length-5 are rejoined; only the last four
		// fields are fixed. With dir "/DCIM", "/DCIM,a,b.jpg,100,32,1234,5678" gives name
		// "a,b.jpg". Fewer than six fields makes the indexing or parsing throw.
		StringBuffer tmpItemName = new StringBuffer(split[1]);
		int j = 2;
		for(;j<split.length-4;j++) {
			tmpItemName.append(",");
			tmpItemName.append(split[j]);
    	}

		String tmpName = tmpItemName.toString();
        long tmpSize = Long.valueOf(split[split.length-4]);
        int tmpAttr = Integer.parseInt(split[split.length-3]);
        int tmpDate = Integer.parseInt(split[split.length-2]);
        // Only the exact pair "\r\n" is removed before parsing.
        int tmpTime = Integer.parseInt(split[split.length-1].replaceAll("\r\n", ""));
        
        return new FSItemKey(bssid,cid,tmpType,tmpPath,tmpName,tmpSize,tmpAttr,tmpDate,tmpTime);
    }
    
    /**
     * Create an item key of the file located on the device.
     * use for files located on the device(access by the file object).
     *             
     * @param file is the file object to get the item key
     * @return the item key of the file
     * @see File
     */
    public static FSItemKey createDeviceItemKey(File file) throws FileNotFoundException {
        if (file == null) {
            throw new NullPointerException("File is null");
        } else if (!file.exists()) {
            throw new FileNotFoundException("File does not exist.");
        }
        
        FSItemType tmpType = FSItemType.DEVICE;
        // File.getParent returns null when the path has no parent part. mPath is then null.
        String tmpPath = file.getParent();
		String tmpName = file.getName();
        long tmpSize = file.length();
        long millisecond = file.lastModified();
        int tmpDate, tmpTime;
        // FAT date packs year-1980 into bits 9-15, month into 5-8 and day into 0-4. FAT time packs
        // hour into 11-15, minute into 5-10 and seconds/2 into 0-4. For example, 2015-03-07
        // 14:25:41 local time gives date (35<<9)+(3<<5)+7 = 18023 and time (14<<11)+(25<<5)+20 =
        // 29492. The odd second is lost, so it reads back as :40.
        if (millisecond >= mStartMilliseconds && millisecond < mEndMilliseconds) {
            // Convert from millisec to a FAT date 
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(millisecond);
            int year = calendar.get(Calendar.YEAR);
            int month = 1 + calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            tmpDate = (0x00 << 15) + ((year-1980) << 9)
                    + (month << 5) + day;
            tmpTime = (hour << 11) + (minute << 5) + second/2;
        } else if (millisecond == 0) {
            // This case means the File object does not have Date and Time information
            tmpDate = 0;
            tmpTime = 0;
            FSLog.d("The item has not timestamp.");
        } else {
            // Unsupported Date case
            tmpDate = 0;
            tmpTime = 0;
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(millisecond);
            FSLog.w("Unsupported timestamp " + calendar.toString());
        }

        // FAT attributes: directory, archive, read-only
        int tmpAttr;
        if (file.isDirectory()){
            tmpAttr = 16;
        } else {
            tmpAttr = 32;
        }
        // The read-only bit 0x01 is added to the directory (16) or archive (32) value. A read-only
        // file gets 33.
        if (!file.canWrite()){
            tmpAttr = tmpAttr | 1;
        }

        return new FSItemKey(DEVICE_BSSID,DEVICE_CID,tmpType,tmpPath,tmpName,tmpSize,tmpAttr,tmpDate,tmpTime);
    }

    /**
     * Get BSSID of FlashAir
     *             
     * @return BSSID
     */
    public String getBssid() {
        return mBssid;
    }

    /**
     * Get CID of FlashAir
     *             
     * @return CID
     */
    public String getCid() {
        return mCid;
    }

    /**
     * Get file name
     *             
     * @return file name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get path of the file
     *             
     * @return the path of the file
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Get the full path of the file
     *             
     * @return the full path
     */
    public String getFullPath() {
		// A root path avoids a doubled "/". An empty name returns the path alone, as for the "/"
		// directory key.
		return !"".equals(mName) ?
		    		("/".equals(mPath) ? mPath+mName : mPath+File.separator+mName) : mPath;
    }

    /**
     * Get the file size
     *             
     * @return the file size
     */
    public long getSize() {
        return mSize;
    }

    /**
     * Get DATE of the file in the FAT style
     *             
     * @return DATE in the FAT style
     */
    public int getDate() {
        return mDate;
    }

    /**
     * Get TIME of the file in the FAT style
     *             
     * @return TIME in the FAT style
     */
    public int getTime() {
        return mTime;
    }

    /**
     * Get datetime of the file
     *             
     * @return datetime of the file
     */
    public Date getDateTime() {
        // These steps reverse the packing in createDeviceItemKey. The result is parsed leniently
        // in the default time zone. An item with date and time 0 becomes "1980/0/0 0:0:0", which
        // rolls back to 1979-11-30 00:00:00 instead of failing. If parsing throws, null is
        // returned.
        int year = (mDate >> 9 & 0x007f) + 1980;
        int month = (mDate >> 5) & 0x000f;
        int day = mDate & 0x001f;
        int hour = (mTime >> 11) & 0x001f;
        int minute = (mTime >> 5) & 0x003f;
        int second = (mTime & 0x001f) * 2;

        StringBuffer strbuf = new StringBuffer("");
        strbuf.append(year);
        strbuf.append("/");
        strbuf.append(month);
        strbuf.append("/");
        strbuf.append(day);
        strbuf.append(" ");
        strbuf.append(hour);
        strbuf.append(":");
        strbuf.append(minute);
        strbuf.append(":");
        strbuf.append(second);
        String strFormat = strbuf.toString();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date convert_date = null;

        try {
            convert_date = formatter.parse(strFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convert_date;
    }

    /**
     * Get attribute of the file
     *             
     * @return the attribute of the file in integer
     */
    public int getAttribute() {
        return mAttribute;
    }

    /**
     * Get the type of the file
     *             
     * @return the type of the file
     * @see FSItemType
     */
    public FSItemType getType() {
        return mType;
    }

    /**
     * Get the extension of the file
     *             
     * @return the extension of the file
     */
    public String getExtension() {
		String tmpExt = "";
		// The extension is the text after the last dot. "a.tar.gz" gives "gz", ".profile" gives
		// "profile", and a name with no dot gives "".
		int index = mName.lastIndexOf(".");
		if(index != -1) {
			tmpExt = mName.substring(index+1);
		}
        return tmpExt;
    }

    /**
     * Determine whether the file is archive
     *             
     * @return true if the file is archive, otherwise false
     */
    public boolean isArchive() {
        // FAT attribute bits: 0x20 is archive, 0x10 is directory and 0x01 is read-only.
        return (mAttribute >> 5 & 1) == 1;
    }

    /**
     * Determine whether the file is directory
     *             
     * @return true if the file is directory, otherwise false
     */
    public boolean isDirectory() {
        return (mAttribute >> 4 & 1) == 1;
    }

    /**
     * Determine whether the file is read-only
     *             
     * @return true if the file is read-only, otherwise false
     */
    public boolean isReadOnly() {
        return (mAttribute & 1) == 1;
    }

    /**
     * Get MD5 of the item key
     *             
     * @return MD5 of the item key
     */
    public String getMD5() {
        return mMD5;
    }

    /**
     * Create and get a string of the item
     *             
     * @return the string
     */
    public String toString() {
        return mLog;
    }

    /**
     * Get the hash code
     *             
     * @return the hash code
     */
    public int hashCode() {
        return mLog.hashCode();
    }

    /**
     * Determine whether two item keys have the same value
     *             
     * @return true if two item keys have the same value, otherwise false
     */
    public boolean equals(Object obj) {
        return obj instanceof FSItemKey ? mLog.equals(((FSItemKey)obj).mLog) : false;
    }
    
    /**
     * Create a string of the item key
     *             
     * @return the string
     */
    protected String createLog() {
        // Layout: "|type|path,name,size,attr,date,time|bssid|cid|". For example:
        // "|FLASHAIR|/DCIM,a.jpg,100,32,18023,29492|0123456789ab|CID|".
        StringBuffer strBuffer = new StringBuffer("|");
        strBuffer.append(mType);
        strBuffer.append("|");
        strBuffer.append(mPath);
        strBuffer.append(",");
        strBuffer.append(mName);
        strBuffer.append(",");
        strBuffer.append(mSize);
        strBuffer.append(",");
        strBuffer.append(mAttribute);
        strBuffer.append(",");
        strBuffer.append(mDate);
        strBuffer.append(",");
        strBuffer.append(mTime);
        strBuffer.append("|");
        strBuffer.append(mBssid);
        strBuffer.append("|");
        strBuffer.append(mCid);
        strBuffer.append("|");
        
        return strBuffer.toString();
    }

    /**
     * Create MD5 of the specified string
     * @param srcString string to be generated MD5
     * @return MD5
     */
    protected String createMD5(String srcString) {
        String strMD5 = null;

        try {
            // オブジェクト生成
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Messageのセット
            md.update(srcString.getBytes());

            // Messageのダイジェスト値を生成
            byte[] byteDigest = md.digest();

            //check
            StringBuffer strBuffer0 = new StringBuffer();
            for(int i = 0; i < byteDigest.length; ++i){
                strBuffer0.append(Integer.toString((byteDigest[i]&0xff) + 0x100, 16).substring(1));
            }

            // 計算後のデータを文字列に変換
            StringBuffer strBuffer = new StringBuffer();
            // Each byte becomes two lowercase hex digits, zero-padded, giving 32 characters in
            // total.
            for(int i = 0; i < byteDigest.length; ++i){
                String str = Integer.toHexString(byteDigest[i] & 0xff);
                if (str.length() == 1) strBuffer.append('0');
                strBuffer.append(str);
            }

            strMD5 = strBuffer.toString();

        } catch(NoSuchAlgorithmException e){
        }

        return strMD5;
    }
    
    /**
     * The parent item of the item (just one level up)
     *             
     * @return the parent item key, if the item is on the root directory, null
     */
    public FSItemKey getParentKey() {
    	// The parent is built from getPath as a directory key, so its size, date and time are 0
    	// and its attribute is 16. "/DCIM/a.jpg" gives a parent with path "/" and name "DCIM".
    	if (this.getFullPath().equals("") || this.getFullPath().equals("/")) return null;
    	return createDirectoryItemKey(this.getBssid(), this.getCid(), this.getType(), this.getPath());
    }
}
