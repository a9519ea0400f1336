/*
 * Classifies file names by extension, splits paths into name, extension and parent, picks a
 * non-colliding file name inside a directory, and checks how far a MediaItem's preview file has
 * been downloaded. The download checks first resolve the preview location through
 * getPreviewFilePath. They then read either a MediaStore content URI through DiskUtility or a
 * plain File, and compare its size with the item's expected size. The name-based extension checks
 * are string tests only; each one except isPPMImage lowercases the result of getFileExtension.
 */
package jp.co.selletor.android.FlashAir.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class FileUtils {

    /**
     * Compares case-sensitively, so only a lower-case "ppm" extension matches and "photo.PPM"
     * returns false.
     */
    public static boolean isPPMImage(String filename) {
        if (getFileExtension(filename).equals("ppm")) {
            return true;
        }
        return false;
    }

    public static boolean isJpegImage(MediaItem mediaItem) {
        // Reads the item's own extension field rather than its name, and accepts either spelling
        // in any case.
        String extension = mediaItem.getExtension();
        return "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension);
    }

    public static String changeJpegFileName(String filename) {
        // Replaces everything after the last dot, e.g. "IMG_0001.CR2" becomes "IMG_0001.jpg". The
        // name must contain a dot, because lastIndexOf returning -1 makes substring throw.
        return filename.substring(0, filename.lastIndexOf(".")) + ".jpg";
    }

    public static boolean isMusic(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);

        String extensionArray = "mp3,aac,wav,aiff";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        // The match is on the exact lower-cased extension: "Song.MP3" counts as music, but a name
        // with no dot yields "" and does not.
        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isVideo(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);

        // mts and mov pass this check but are absent from the isSupportedVideo list, so such files
        // are videos without being supported ones.
        String extensionArray = "mp4,3gp,mts,mov";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportedVideo(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);
        String extensionArray = "mp4,3gp";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isImage(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);

        // This list is the five normal image types plus every RAW type from isRawImage, so any RAW
        // name also passes isImage.
        String extensionArray = "jpg,png,gif,bmp,jpeg,cr2,tif,tiff,crw,nef,arw,dng,nrw,orf,raf,raw,rw2,sr2,srf,srw,pef,rwl,x3f,x3i";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRawImage(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);

        // tif and tiff count as RAW here, which sends their image size through the RAW decoder in
        // ExifInfoImp.
        String extensionArray = "cr2,tif,tiff,crw,nef,arw,dng,nrw,orf,raf,raw,rw2,sr2,srf,srw,pef,rwl,x3f,x3i";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNormalImage(String filename) {
        String fileExtension = getFileExtension(filename);
        fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);

        // Only these five types pass; RAW and TIFF names return false.
        String extensionArray = "jpg,png,gif,bmp,jpeg";
        String[] resultArray = extensionArray.split(",", 0);
        List<String> extensionList = Arrays.asList(resultArray);

        if (extensionList.contains(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getFileName(String path) {
        // Keeps the part after the last slash, so "/DCIM/100/IMG.JPG" becomes "IMG.JPG". With no
        // slash, lastIndexOf gives -1 and the whole string is returned.
        int index = path.lastIndexOf("/");
        return path.substring(index + 1);
    }

    public static String getFileNameWithoutExtension(String filename) {
        String fileNameWithoutExtension;
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar"; a name with no dot is returned
        // unchanged.
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            fileNameWithoutExtension = filename.substring(0, index);
        } else {
            fileNameWithoutExtension = filename;
        }

        return fileNameWithoutExtension;
    }

    public static String getFilePath(String filePath) {
        if (filePath != null) {
            // Returns the parent directory, or "" for a null path or a bare name such as "IMG.JPG"
            // that has no parent.
            String parentPath = new File(filePath).getParent();
            if (null != parentPath) {
                return parentPath;
            }
        }
        return "";
    }

    public static String getFileExtension(String filename) {
        String fileExtension = "";
        // Takes the text after the last dot, without the dot: "a.tar.gz" gives "gz", while
        // "README" and "name." both give "". Every name-based extension check above depends on
        // this, and a null name throws.
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > -1) {
            fileExtension = filename.substring(dotIndex + 1);
        }

        return fileExtension;
    }

    /**
     *
     * @param path パス
     * @param filename ファイル名
     * @param rename 同じファイル名の場合にファイル名のあとに_をつけて連番に変更するか、()で連番にするかを指定します。
     * true：fileName_Number.extension false：fileName(Number).extension
     * @return path/filenameが有効になるような新しいファイルです。
     */
    public static File getValidFilePath(String path, String filename, boolean rename) {
        String fileNameWithoutExtension, fileExtension;
        File file;
        int fileIndex = 1;

        int dotIndex = filename.lastIndexOf(".");
        // Unlike getFileExtension, this extension keeps its dot, so the counter lands between the
        // base name and the extension.
        if (dotIndex != -1) {
            fileNameWithoutExtension = filename.substring(0, dotIndex);
            fileExtension = filename.substring(dotIndex, filename.length());
        } else {
            fileNameWithoutExtension = filename;
            fileExtension = "";
        }

        file = new File(path, filename);
        // Probes candidates until one does not exist. With "a.jpg" and "a_1.jpg" present and
        // rename true, the result is "a_2.jpg"; with rename false, the candidates are "a(1).jpg",
        // "a(2).jpg" and so on. Only a File object is returned; nothing is created on disk.
        while (file.exists()) {
            if (rename) {
                file = new File(path, fileNameWithoutExtension + "_" + fileIndex + fileExtension);
            } else {
                file = new File(path, fileNameWithoutExtension + "(" + fileIndex + ")" + fileExtension);
            }

            fileIndex++;
        }

        return file;
    }

    /**
     * return preview file path which may be referred to file in device or file in cache folder
     * according to kinds of mode
     */
    public static String getPreviewFilePath(MediaItem currentItem) {
        // DEVICE items use their own full path; every other mode uses the cache path that
        // DiskUtility builds for the item.
        return currentItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE ? currentItem.getFullFilePath()
                : DiskUtility.getCachePreviewFullFilePath(currentItem);

    }

    /**
     * Check whether an item is downloaded or not in case of using modeAP or modeHybrid
     */
    public static boolean isPreviewFullFileDownloaded(MediaItem currentItem) {
        String preFilePath = getPreviewFilePath(currentItem);
        boolean isDownloaded = true;
        boolean isMediaStoreUri = DiskUtility.isMediaStoreUri(preFilePath);

        // Complete means the file exists and its size exactly equals the item's expected size. For
        // a MediaStore entry, the size is read as a string and parsed before the comparison.
        if (isMediaStoreUri) {
            boolean isExist = DiskUtility.isExistsMediaStoreUri(preFilePath);
            long fileSize = Long.parseLong(DiskUtility.getFileSizeByMediaStore(preFilePath));
            if (!isExist || fileSize != Long.valueOf(currentItem.getSize()).longValue()) {
                isDownloaded = false;
            }
        } else {
            File file = new File(preFilePath);

            if (!file.exists() || file.length() != Long.valueOf(currentItem.getSize())) {
                isDownloaded = false;
            }
        }

        return isDownloaded;
    }

    /**
     * Check item is downloaded a part in case of HybridMode or APMode
     */
    public static boolean isPreviewDownloadedAPart(MediaItem currentItem) {
        String preFilePath = FileUtils.getPreviewFilePath(currentItem);
        boolean isDownloadAPart = true;
        boolean isMediaStoreUri = DiskUtility.isMediaStoreUri(preFilePath);

        if (isMediaStoreUri) {
            boolean isExist = DiskUtility.isExistsMediaStoreUri(preFilePath);
            long fileSize = Long.parseLong(DiskUtility.getFileSizeByMediaStore(preFilePath));
            // Partial means the entry exists and is strictly smaller than expected. With an
            // expected size of 1000, 400 bytes is partial, 1000 bytes is not, and a missing entry
            // is not.
            if (!isExist || fileSize >= Long.valueOf(currentItem.getSize()).longValue()) {
                isDownloadAPart = false;
            }
        } else {
            File file = new File(preFilePath);
            // The same rule applies to a plain file's length.
            if (!file.exists() || file.length() >= Long.valueOf(currentItem.getSize())) {
                isDownloadAPart = false;
            }
        }

        return isDownloadAPart;
    }

    public static boolean isPreViewFileNotDownloaded(MediaItem currentItem) {
        String preFilePath = FileUtils.getPreviewFilePath(currentItem);
        boolean isMediaStoreUri = DiskUtility.isMediaStoreUri(preFilePath);
        // Only existence is checked here, so any existing file, even a partial one, returns false.
        if(isMediaStoreUri) {
            return !DiskUtility.isExistsMediaStoreUri(preFilePath);
        } else {
            File file = new File(preFilePath);
            return !file.exists();
        }
    }
}
