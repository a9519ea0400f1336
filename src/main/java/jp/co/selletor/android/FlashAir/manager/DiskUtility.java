/*
 * Resolves storage locations for media items and copies, sizes and deletes their files, all
 * through static methods and shared static state. initAsDefault has to run first: it fixes the
 * cache, private and external roots that the derived cache, temp, thumbnail and preview paths hang
 * off, and the root getters return null before it. The file and URI-to-file copies poll a static
 * cancel flag between buffer writes and turn a no-space errno cause into DeviceException. The
 * MediaStore section classifies content URIs, reads their columns, inserts rows to copy files into
 * shared collections, picks numbered names that do not clash, and deletes rows only while the
 * public mRecoverableSecurityOk flag is set.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CancellationException;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Holds no instance state: every member is static, so the directory roots and the copy and delete
 * flags are shared by all callers in the process.
 */
public class DiskUtility {
	private static final String TAG = DiskUtility.class.getSimpleName();
	/**
	 * Folder names nest as private/temp, with downloads and others inside temp and share inside
	 * others, so clearing temp removes all of them.
	 */
	private static final String TEMP_FOLDER = "temp";
	private static final String TEMP_OTHER_FOLDER = "others";
	private static final String TEMP_SHARE_FOLDER = "share";
	private static final String TEMP_DOWNLOAD_FOLDER = "downloads";

	/**
	 * Absolute roots set together by initAsDefault and null until it succeeds; isDataCleared
	 * reports on the cache root being null.
	 */
	private static String mCacheDirectory;
	private static String mPrivateDirectory;
	private static String mExternalDirectory;
	private static String mMusicDirectory;
	private static String mMovieDirectory;
	private static String mPictureDirectory;
	private static String mDownloadDirectory;

	/**
	 * Becomes true only after both roots resolve, so a failed initAsDefault leaves it false and
	 * the next call retries the lookup.
	 */
	private static boolean mIsInit = false;
	/**
	 * Cancel request polled between buffer writes by checkCancelCopyFile; copyFile and
	 * copyFileUriToFileForMediaStore reset it to false on entry, so a cancel set before a copy
	 * begins is dropped.
	 */
	private static boolean mIsCancelCopyFile = false;

	/* [ MediaStore ] */
	public static boolean mCanDeleteNextItem = false;
	/**
	 * Cleared by clearMemberValiablesForMediaStore together with the public flags and the list
	 * around it.
	 */
	private static String mDeleteFileUri = null;
	private static boolean mDeletedTargetFileUri = false;
	/**
	 * Gate for deleteFileForMediaStore: no delete is attempted while it is false, and a successful
	 * delete sets it back to false, so callers raise it again before each item.
	 */
	public static boolean mRecoverableSecurityOk = false;
	public static boolean mDisplayingRecoverableSecurity = false;
	public static List<MediaItem> mDeleteMediaItemList;
	public static boolean mBStartDeleteFile = false;
	/* [ End MediaStore ] */

	/**
	 * Initialize disk infor as Default.
	 * 
	 * @param context
	 *            The application context
	 * @return true if init successfully
	 */
	public static boolean initAsDefault(Context context) {
		// A second call keeps the roots picked by the first successful one, even if the storage
		// state changes later.
		if (mIsInit) {
			return true;
		}

		File cacheDir = null;
		File privateDir = null;
		// App-specific external folders are used when shared storage is mounted, and the internal
		// cache and files folders otherwise.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
			privateDir = context.getExternalFilesDir(null);
		} else {
			cacheDir = context.getCacheDir();
			privateDir = context.getFilesDir();
		}

		// Either lookup can yield null, for example the external ones when storage is unavailable;
		// returning false here leaves mIsInit unset and the roots unchanged.
		if (cacheDir == null || privateDir == null) {
			return false;
		}

		mCacheDirectory = cacheDir.getAbsolutePath();
		mPrivateDirectory = privateDir.getAbsolutePath();
		// The external root is read whichever branch chose the cache and private roots.
		mExternalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		mIsInit = true;
		return true;
	}

	public static void setCancelCopyFile(boolean isCancel) {
		mIsCancelCopyFile = isCancel;
	}

	public static String getCacheDirectory() {
		return mCacheDirectory;
	}

	public static String getExternalDirectory() {
		return mExternalDirectory;
	}

	/**
	 * Gives true only when path equals what FileUtils.getFilePath returns for the external root; a
	 * null path gives false.
	 */
	public static boolean isParentPathOfExternalDir(String path) {
		return path != null && path.equals(FileUtils.getFilePath(getExternalDirectory()));
	}

	/**
	 * Get the mount points listed in vold.fstab
	 */
	public static List<String> getMountableStoragePaths() {
		// Parses the fstab file line by line and collects the mount point of each dev_mount or
		// fuse_mount entry; a missing or unreadable file yields the list gathered so far, which
		// may be empty.
		List<String> paths = new ArrayList<String>();
		try {
			FileInputStream fisfstab = new FileInputStream(new File("/system/etc/vold.fstab"));
			Scanner scanner = new Scanner(fisfstab);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line != null && (line.startsWith("dev_mount") || line.startsWith("fuse_mount"))) {
					line = line.replaceAll("\t", " ");
					// Tabs become spaces and runs of spaces separate the fields, so a line
					// 'dev_mount sd /mnt/sd auto' gives the third field, /mnt/sd, as the mount
					// point.
					String[] lineElements = line.split(" +");
					// A matching line with fewer than three fields throws here; the generic catch
					// then ends the scan and the paths already found are returned.
					String element = lineElements[2];
					// Duplicate mount points are skipped, keeping first-seen order.
					if(!paths.contains(element)) {
						paths.add(element);
					}
				}
			}
			scanner.close();
		} catch (FileNotFoundException e) {
			Logger.d(TAG, "getMountableStoragePaths() file not found.", e);
		} catch (Exception e) {
			Logger.d(TAG, "getMountableStoragePaths() failed - Exception error: ", e);
		}
		return paths;
	}

	public static String getPrivateDirectory() {
		return mPrivateDirectory;
	}

	/**
	 * Absolute path of the shared public folder of the given type, such as
	 * Environment.DIRECTORY_PICTURES, on the primary external storage.
	 */
	public static String getPublicSpecialDirectory(String directoryType) {
		File publicSpecialDir = Environment.getExternalStoragePublicDirectory(directoryType);
		return publicSpecialDir.getAbsolutePath();
	}

	/**
	 * Keeps each fstab mount point that isMounted finds in /proc/mounts and that exists as a
	 * directory; the result is an empty array when none qualify.
	 */
	public static File[] getRemovableStorageDirs() {
		List<File> storageDirs = new ArrayList<File>();

		List<String> mountableStoragePaths = getMountableStoragePaths();
		Environment.isExternalStorageRemovable();

		for (String path : mountableStoragePaths) {
			if (isMounted(path)) {
				File file = new File(path);
				if (file.isDirectory())
					storageDirs.add(file);
			}
		}

		return storageDirs.toArray(new File[storageDirs.size()]);
	}

	/**
	 * A line counts as a match when it contains path anywhere as a substring; if /proc/mounts
	 * cannot be opened the answer is false.
	 */
	private static boolean isMounted(String path) {
		boolean isMounted = false;
		try {
			FileInputStream fisMount = new FileInputStream(new File("/proc/mounts"));
			Scanner scanner = new Scanner(fisMount);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.contains(path)) {
					isMounted = true;
					break;
				}
			}
			scanner.close();
		} catch (FileNotFoundException e) {
		}
		return isMounted;
	}

	public static String getMusicDirectory() {
		return mMusicDirectory;
	}

	public static String getMovieDirectory() {
		return mMovieDirectory;
	}

	public static String getPictureDirectory() {
		return mPictureDirectory;
	}

	public static String getDownloadDirectory() {
		return mDownloadDirectory;
	}

	/**
	 * Resolves to <cache root>/cache; it depends on initAsDefault, since a null parent makes File
	 * use the child alone and gives the relative path cache.
	 */
	public static String getCacheDirPath() {
		return new File(getCacheDirectory(), "cache").getPath();
	}

	/**
	 * Resolves to <private root>/temp, the parent of the others, downloads and share folders built
	 * below.
	 */
	public static String getTempDirPath() {
		return new File(getPrivateDirectory(), TEMP_FOLDER).getPath();
	}

	public static String getTempOtherDirPath() {
		return new File(getTempDirPath(), TEMP_OTHER_FOLDER).getPath();
	}

	/**
	 * Get temp download folder
	 * 
	 * @return absolute path
	 */
	public static String getTempDownloadDirPath() {
		return new File(getTempDirPath(), TEMP_DOWNLOAD_FOLDER).getPath();
	}
	
	/**
	 * Get temp edit folder path
	 *
	 * @return temp edit path
	 */
	private static String getTempEditDirPath() {
		// Resolves to <private root>/temp/others/share.
		return new File(getTempOtherDirPath(), TEMP_SHARE_FOLDER).getPath();
	}

	/**
	 * Reports success when the path already exists, even as a plain file, or when mkdirs creates
	 * the whole chain.
	 */
	public static boolean mkdirs(String dirPath) {
		File folder = new File(dirPath);
		if (folder.exists() || folder.mkdirs()) {
			return true;
		}
		return false;
	}

	/**
	 * Joins bssid and cid with an underscore, for example 'ab' and 'c1' give 'ab_c1'; an empty or
	 * null cid gives just the bssid, and a null bssid is appended as the text null.
	 */
	private static String getUniqueCacheFolderName(String bssid, String cid) {
		StringBuilder builder = new StringBuilder();
		builder.append(bssid);
		if (!TextUtils.isEmpty(cid)) {
			builder.append("_").append(cid);
		}
		return builder.toString();
	}

	public static String getCacheThumbnailFullFilePath(MediaItem item, boolean isCreate) {
		return getThumbnailFullFilePath(getCacheDirPath(), item, isCreate);
	}

	public static String getTempOtherThumbnailFullFilePath(MediaItem item, boolean isCreate) {
		return getThumbnailFullFilePath(getTempOtherDirPath(), item, isCreate);
	}

	/**
	 * Builds <pathType>/<bssid[_cid]>/thumbnail/<hash>/<size>_<date>_<time>/<fileName>, so a file
	 * whose size, date or time changes on the card gets a fresh folder and misses the old
	 * thumbnail. isCreate makes only the folder chain, not the file, and ignores whether mkdirs
	 * succeeded.
	 */
	private static String getThumbnailFullFilePath(String pathType, MediaItem item, boolean isCreate) {
		File cacheFolder = new File(pathType, getUniqueCacheFolderName(item.getBssid(), item.getCid()));
		File thumbnailFolder = new File(cacheFolder, "thumbnail");
		File fileFolder = new File(getHashDirPath(thumbnailFolder.getPath(), item), item.getSize() + "_" + item.getStringDate() + "_" + item.getTime());

		if (isCreate) {
			mkdirs(fileFolder.getPath());
		}
		return new File(fileFolder, item.getFileName()).getPath();
	}

	/**
	 * Get absolute path of hash path
	 * 
	 * @param pathType
	 * @param item
	 * @return absolute path of hash path
	 */
	private static String getHashDirPath(String pathType, MediaItem item) {
		// String.hashCode of the item's file path, printed as eight lowercase hex digits; negative
		// values show their two's-complement bits, so -1 gives ffffffff and 255 gives 000000ff.
		// Two paths can share a hash, and the size/date/time folder below then separates them only
		// if those values differ.
		int hash = item.getFilePath().hashCode();
		String directoryName = String.format("%08x", hash);
		return new File(pathType, directoryName).getPath();
	}

	/**
	 * Returns only the folder <pathType>/<bssid[_cid]>/preview_files/<hash>/<size>_<date>_<time>;
	 * callers append the file name, and no folder is created here.
	 */
	public static String getHashPreviewFilePath(String pathType, MediaItem item) {
		File cacheFolder = new File(pathType, getUniqueCacheFolderName(item.getBssid(), item.getCid()));
		File previewFileFolder = new File(cacheFolder, "preview_files");

		File fileFolder = new File(getHashDirPath(previewFileFolder.getPath(), item), item.getSize() + "_" + item.getStringDate() + "_" + item.getTime());
		return fileFolder.getPath();
	}

	public static String getCachePreviewFullFilePath(MediaItem item) {
		File folder = new File(getHashPreviewFilePath(getCacheDirPath(), item), item.getFileName());
		return folder.getPath();
	}

	public static String getTempFullFilePathForDownload(MediaItem item) {
		File folder = new File(getHashPreviewFilePath(getTempDownloadDirPath(), item), item.getFileName());
		return folder.getPath();
	}

	/**
	 * Get edit file path
	 * 
	 * @param item
	 * @return File path
	 */
	public static String getTempEditFullFilePath(MediaItem item) {
		// Unlike the thumbnail and preview layouts, the edit path has no bssid folder and no
		// size/date/time folder: <private root>/temp/others/share/<hash>/<fileName>.
		File folder = new File(getHashDirPath(getTempEditDirPath(), item), item.getFileName());
		return folder.getPath();
	}

	/**
	 * Looks for the extracted preview as <base name>.ppm in the preview folder and, if that is
	 * absent, returns the <base name>.jpg path without checking that it exists; for a base name
	 * IMG_1 that is IMG_1.ppm, else IMG_1.jpg.
	 */
	private static File getFilePreviewExtractFromRAW(String pathType, MediaItem item) {
		String fileNameWithoutExtension = FileUtils.getFileNameWithoutExtension(item.getFileName());

		String fileName = String.format(Locale.ENGLISH, "%s.%s", fileNameWithoutExtension, "ppm");
		File file = new File(DiskUtility.getHashPreviewFilePath(pathType, item), fileName);
		if (file.exists()) {
			return file;
		} else {
			fileName = String.format(Locale.ENGLISH, "%s.%s", fileNameWithoutExtension, "jpg");
			return new File(DiskUtility.getHashPreviewFilePath(pathType, item), fileName);
		}
	}

	public static File getCacheFilePreviewExtractFromRAW(MediaItem item) {
		return getFilePreviewExtractFromRAW(getCacheDirPath(), item);
	}

	public static File getTemFilePreviewExtractFromRAW(MediaItem item) {
		return getFilePreviewExtractFromRAW(getTempOtherDirPath(), item);
	}

	/**
	 * Prefers the cache copy when its ppm or jpg exists; otherwise it returns the temp-others
	 * candidate, which may not exist either, so callers still have to test exists().
	 */
	public static File getFilePreviewExtractFromRAW(MediaItem item) {
		File cacheFile = getCacheFilePreviewExtractFromRAW(item);
		if (cacheFile.exists()) {
			return cacheFile;
		} else {
			return getTemFilePreviewExtractFromRAW(item);
		}
	}

	public static String getSavedLocation(Context context, MediaItem item) {
		String savedPathToStore;
		int savedType = ApplicationSettingManager.getSavedLocationType(context);
		if (savedType == 0) {
			savedPathToStore = DiskUtility.getDefaultPathToStore(item.getFullFilePath());
		} else {
			savedPathToStore = ApplicationSettingManager.getSavedLocationPath(context);
		}

		String location = savedPathToStore + "/" + item.getFileName();
		// With sorting by SSID enabled and a connected card whose SSID is known, the SSID becomes
		// an extra folder: <base>/<ssid>/<fileName>.
		if (ApplicationSettingManager.getSortByFlashAirSSID(context) && FlashAirInfoManager.INSTANCE.getSSID() != null
				&& FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
			location = savedPathToStore + "/" + FlashAirInfoManager.INSTANCE.getSSID() + "/" + item.getFileName();
		}
		return location;
	}

	/* [ MediaStore ] */
	/**
	 * Get default path to store by file type
	 *
	 * @param infilePath
	 * @return path to store
	 */
	public static String getDefaultPathToStore(String infilePath) {
		// Takes the text after the last dot, lowercased; with no dot, lastIndexOf gives -1 and the
		// whole path is used as the extension, which normally has no MIME type and so falls
		// through to the Downloads folder.
		String extension = infilePath.substring(infilePath.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Unknown types get the Downloads folder path; known types get a MediaStore collection URI
		// string, chosen by the FileUtils image, video and music checks in that order.
		if (mimeType == null) {
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			if (FileUtils.isImage(infilePath)) {
				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
			} else if (FileUtils.isVideo(infilePath)) {
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
			} else if (FileUtils.isMusic(infilePath)) {
				return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
			} else {
				// The Downloads collection exists only from Android Q, so older versions fall back
				// to the plain Downloads folder path for other known types.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					return MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString();
				} else {
					return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				}
			}
		}
	}
	/* [ End MediaStore ] */

	public static boolean deleteFilesInDir(String path) {
		// Deletes everything under path and then path itself, so the folder does not survive; a
		// missing path counts as success. A failed child is recorded but the walk continues, and a
		// plain file path is simply deleted because listFiles returns null for it.
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}

		boolean isSuccess = true;

		File[] childFiles = file.listFiles();
		if (childFiles != null && childFiles.length > 0) {
			for (File childFile : childFiles) {
				if (childFile == null) {
					continue;
				}

				if (childFile.isDirectory()) {
					if (!deleteFilesInDir(childFile.getAbsolutePath())) {
						isSuccess = false;
					}
				} else {
					if (!childFile.delete()) {
						isSuccess = false;
					}
				}
			}
		}

		// If the folder itself cannot be removed, false is returned even when every child was
		// deleted.
		if (!file.delete()) {
			return false;
		}

		return isSuccess;
	}

	public static long getStorageFreeSpace() {
		// Gives 0 unless external storage is mounted, read-only included; otherwise it gives the
		// free bytes on the volume holding the cache root. initAsDefault must have run, because
		// new File with a null String throws NullPointerException.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return 0;
		}
		return new File(mCacheDirectory).getFreeSpace(); // bytes
	}

	/**
	 * Return the available internal memory
	 * 
	 * @return free space on internal storage (in bytes)
	 */
	public static long getAvailableInternalMemorySize() {
		// Free bytes on the data partition are available blocks times block size, for example
		// 1,000 blocks of 4,096 bytes give 4,096,000; both values are long, so large volumes do
		// not overflow int.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	/**
	 * A partly written temp file counts toward the item, so only the remainder must fit: an item
	 * of 10,000,000 bytes with a 4,000,000-byte temp file and 7,000,000 free needs 6,000,000 and
	 * gives true. The size string goes through Long.valueOf, which throws NumberFormatException if
	 * it is not numeric.
	 */
	public static boolean isEnoughStorageFreeSpace(File tempFile, MediaItem item) {
		long freeSpace = getStorageFreeSpace();
		long itemSize = Long.valueOf(item.getSize());

		boolean isEnoughStorage = true;
		if (tempFile != null && tempFile.exists()) {
			long tempFileSize = tempFile.length();
			if (freeSpace < itemSize - tempFileSize) {
				isEnoughStorage = false;
			}
		} else {
			if (freeSpace < itemSize) {
				isEnoughStorage = false;
			}
		}
		return isEnoughStorage;
	}

	public static boolean isEnoughStorageFreeSpace(File tempFile, MediaItem item, int countOfSizeOfFilesDownloaded, long freeSpaceDefault) {
		long freeSpace = getStorageFreeSpace();
		long size = Long.valueOf(item.getSize());

		boolean isEnoughStorage = true;
		// The budget is count times the item size plus the fixed reserve, computed in long: count
		// 3, size 2,000,000 and reserve 1,000,000 give 7,000,000. A non-empty temp file lowers it
		// by one item size, to 5,000,000, whatever the temp file's actual length.
		long tempSizeOfFiles = countOfSizeOfFilesDownloaded * size + freeSpaceDefault;
		if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
			if (freeSpace < (tempSizeOfFiles - size)) {
				isEnoughStorage = false;
			}
		} else {
			if (freeSpace < tempSizeOfFiles) {
				isEnoughStorage = false;
			}
		}
		return isEnoughStorage;
	}

	public static boolean isEnoughStorageFreeSpace(List<MediaItem> selectedItems) {
		// Sums every selected size and compares the total with free space; an empty list needs 0
		// bytes and passes.
		long totalSize = 0;

		for (MediaItem item : selectedItems) {
			totalSize += Long.valueOf(item.getSize());
		}

		long freeSpace = getStorageFreeSpace();
		return freeSpace >= totalSize;
	}

	public static void delete(String path) {
		// Renames the file to <path>_<current millis> and deletes the renamed file, ignoring both
		// results; if the rename fails the renamed path does not exist, the delete does nothing
		// and the original stays.
		File file = new File(path);
		if (file.exists()) {
			File oldFile = new File(file.getAbsolutePath() + "_" + System.currentTimeMillis());
			file.renameTo(oldFile);
			oldFile.delete();
		}
	}

	public static void forceDelete(String path) {
		// Files go through delete; folders are emptied recursively and then removed. If listFiles
		// returns null, the folder and its content are left as they are.
		File dir = new File(path);
		if (dir.exists()) {
			if (dir.isFile()) {
				delete(dir.getAbsolutePath());
			} else if (dir.isDirectory()) { // cache/folderName
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) { // files in folderName
						forceDelete(f.getPath());
					}
					dir.delete();
				}
			}
		}
	}

	private static void checkCancelCopyFile(File outFile) throws CancellationException {
		// On cancel, removes the partial output, resets the flag so the next copy starts clean,
		// and throws to unwind the copy loop.
		if (mIsCancelCopyFile) {
			if (outFile.exists()) {
				outFile.delete();
			}
			mIsCancelCopyFile = false;
			throw new CancellationException();
		}
	}

	public static boolean copyFile(File sourceFile, File outFile) throws IOException {
		// Clears any earlier cancel so that only a request made during this copy stops it.
		mIsCancelCopyFile = false;

		if (sourceFile == null) {
			return false;
		}

		// Creates missing parent folders first; if that fails the copy is not attempted and false
		// comes back.
		if (outFile.getParentFile() != null) { // + /folderName
			if (!outFile.getParentFile().exists()) { // if folderName is not exits
				if (!outFile.getParentFile().mkdirs()) { // create folderName
					return false;
				}
			}
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(outFile);

			// 8192 times 128 gives a 1,048,576-byte buffer, the same size the MediaStore copies
			// use.
			byte[] buffer = new byte[8192 * 128];
			int count = 0;

			while (true) {
				count = in.read(buffer);

				if (count == -1) { // file eof
					break;
				}
				// Cancel is checked after each read and before its write, so a cancelled copy
				// reads at most one more buffer and does not write it.
				checkCancelCopyFile(outFile);

				out.write(buffer, 0, count);
			}
			out.flush();
			return true;
		} catch (CancellationException e) {
			// The partial file is already gone at this point, deleted by checkCancelCopyFile.
			throw new CancellationException("CancellationException: cancel copy file");
		} catch (Exception ex) {
			// Any other failure removes the partial output; a cause carrying errno ENOSPC becomes
			// DeviceException, and everything else is reported as a plain IOException.
			if (outFile.exists()) {
				outFile.delete();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (ex.getCause() != null
						&& ex.getCause() instanceof ErrnoException
						&& ((ErrnoException) ex.getCause()).errno == OsConstants.ENOSPC) {
					throw new DeviceException("DiskUtility - Device exception storage");
				}
			}
			throw new IOException("Write file error");
		} finally {
			// closeStreams swallows close errors, so they cannot replace the result or the
			// exception raised above.
			closeStreams(in, out);
		}
	}

	public static boolean copyFileUriToFileForMediaStore(String fromFileUri, File outFile) throws IOException {
		// Copies a MediaStore image, video or audio URI into a local file; non-media URIs and URIs
		// whose query finds no row give false before any file is touched. Cancel handling and
		// error mapping match copyFile.
		mIsCancelCopyFile = false;

		if (!isMediaStoreUri(fromFileUri)) {
			return false;
		}

		if (!isExistsMediaStoreUri(fromFileUri)) {
			return false;
		}

		if (outFile.getParentFile() != null) { // + /folderName
			if (!outFile.getParentFile().exists()) { // if folderName is not exits
				if (!outFile.getParentFile().mkdirs()) { // create folderName
					return false;
				}
			}
		}

		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		InputStream in = null;
		FileOutputStream out = null;
		try  {
			in = resolver.openInputStream(Uri.parse(fromFileUri));
			out = new FileOutputStream(outFile);

			byte[] buffer = new byte[1024 * 1024];
			int count = 0;

			while (true) {
				count = in.read(buffer);

				if (count == -1) { // file eof
					break;
				}
				checkCancelCopyFile(outFile);
				out.write(buffer, 0, count);
			}
			out.flush();
			return true;
		} catch (CancellationException e) {
			throw new CancellationException("CancellationException: cancel copy file");
		} catch (Exception ex) {
			if (outFile.exists()) {
				outFile.delete();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (ex.getCause() != null
						&& ex.getCause() instanceof ErrnoException
						&& ((ErrnoException) ex.getCause()).errno == OsConstants.ENOSPC) {
					throw new DeviceException("DiskUtility - Device exception storage");
				}
			}
			throw new IOException("Write file error");
		} finally {
			// Unlike in copyFile, close failures here escape as IOException.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public static boolean copyFilePathToDestFileNameForMediaStore(String fromFilePath, String toFileName) throws IOException {
		// Inserts a new MediaStore row named toFileName and streams the source into it. A media
		// URI source keeps its own collection and gets no DATA path; a plain file path picks the
		// collection by its type and a DATA path under /storage/emulated/0/<public folder>. The
		// cancel flag is reset but not polled here.
		mIsCancelCopyFile = false;

		if (fromFilePath == null || toFileName == null) {
			return false;
		}

		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		InputStream isMediaStore = null;
		FileInputStream in = null;
		OutputStream out = null;
		try {
			// The extension and MIME type come from toFileName, not from the source; an extension
			// MimeTypeMap does not know, say xyz, yields a MIME type built from the family, such
			// as image/xyz.
			String extensionOfFileName = toFileName.substring(toFileName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
			String mimeTypeOfFileName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOfFileName);
			String mimeType = null;
			Uri collection = null;
			String targetFilePath = null;
			String fileSize = null;
			// Media URI source: the input stream and the size column come from the resolver, and
			// the collection follows the URI's image, video or audio type.
			if (DiskUtility.isMediaStoreUri(fromFilePath)) {
				isMediaStore = resolver.openInputStream(Uri.parse(fromFilePath));
				if (isMediaStore != null) {
					fileSize = DiskUtility.getFileSizeByMediaStore(fromFilePath);
					if (DiskUtility.isMediaStoreImagesUri(fromFilePath)) {
						// Images
						mimeType = "image/" + extensionOfFileName;
						if (mimeTypeOfFileName != null) {
							mimeType = mimeTypeOfFileName;
						}
						collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						targetFilePath = null;
					} else if (DiskUtility.isMediaStoreVideoUri(fromFilePath)) {
						// Video
						mimeType = "video/" + extensionOfFileName;
						if (mimeTypeOfFileName != null) {
							mimeType = mimeTypeOfFileName;
						}
						collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						targetFilePath = null;
					} else if (DiskUtility.isMediaStoreAudioUri(fromFilePath)) {
						// Audio
						mimeType = "audio/" + extensionOfFileName;
						if (mimeTypeOfFileName != null) {
							mimeType = mimeTypeOfFileName;
						}
						collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						targetFilePath = null;
					}
				}
			} else {
				File fromFile = new File(fromFilePath);
				in = new FileInputStream(fromFile);
				isMediaStore = null;
				fileSize = String.valueOf(fromFile.length());
				if (FileUtils.isImage(fromFilePath)) {
					// Images
					mimeType = "image/" + extensionOfFileName;
					if (mimeTypeOfFileName != null) {
						mimeType = mimeTypeOfFileName;
					}
					collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					targetFilePath = "/storage/emulated/0/" + Environment.DIRECTORY_PICTURES;
				} else if (FileUtils.isVideo(fromFilePath)){
					// Video
					mimeType = "video/" + extensionOfFileName;
					if (mimeTypeOfFileName != null) {
						mimeType = mimeTypeOfFileName;
					}
					collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					targetFilePath = "/storage/emulated/0/" + Environment.DIRECTORY_MOVIES;
				} else if (FileUtils.isMusic(fromFilePath)) {
					// Audio
					mimeType = "audio/" + extensionOfFileName;
					if (mimeTypeOfFileName != null) {
						mimeType = mimeTypeOfFileName;
					}
					collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					targetFilePath = "/storage/emulated/0/" + Environment.DIRECTORY_MUSIC;
				} else{
					// All
					collection = MediaStore.Files.getContentUri("external");
					// Other file types go to the generic external Files collection with the
					// Downloads folder as DATA, and the MIME type may be null here.
					mimeType = mimeTypeOfFileName;
					targetFilePath = "/storage/emulated/0/" + Environment.DIRECTORY_DOWNLOADS;
				}
			}
			ContentValues fileDetails = new ContentValues();
			fileDetails.put(MediaStore.Files.FileColumns.DISPLAY_NAME, toFileName);
			fileDetails.put(MediaStore.Files.FileColumns.TITLE, toFileName);
			// DATA, the absolute path column, is filled only for plain file sources; media URI
			// sources leave it to the provider.
			if (targetFilePath != null) {
				fileDetails.put(MediaStore.Files.FileColumns.DATA, targetFilePath + "/" + toFileName);
			}
			fileDetails.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
			// DATE_MODIFIED is in seconds, so milliseconds are divided by 1000: 5,432 ms becomes
			// 5.
			fileDetails.put(MediaStore.Files.FileColumns.DATE_MODIFIED, Long.toString(new Date().getTime() / 1000));
			fileDetails.put(MediaStore.Files.FileColumns.SIZE, fileSize);
			// The row is inserted before any bytes are written, and openOutputStream on the
			// returned URI receives the data.
			Uri newFileUri = resolver.insert(collection, fileDetails);
			out = resolver.openOutputStream(newFileUri);

			byte[] buffer = new byte[1024 * 1024];
			int count = 0;

			// in is non-null only for plain file sources; otherwise the resolver stream opened
			// above is read.
			if (in != null) {
				while (true) {
					count = in.read(buffer);

					if (count == -1) { // File eof
						break;
					}
					out.write(buffer, 0, count);
				}
				out.flush();
			} else {
				while (true) {
					count = isMediaStore.read(buffer);

					if (count == -1) { // file eof
						break;
					}
					out.write(buffer, 0, count);
				}
				out.flush();
			}
			return true;
		} catch (Exception e) {
			// Every failure, including one from insert or openOutputStream, ends here: no-space
			// causes become DeviceException and the rest IOException.
			Logger.d(TAG, "Error in copyFilePathToDestFileNameForMediaStore(). " + e.getMessage());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (e.getCause() != null
						&& e.getCause() instanceof ErrnoException
						&& ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
					throw new DeviceException("DiskUtility - Device exception storage");
				}
			}
			throw new IOException("Write file error by MediaStore. in copyFilePathToDestFileNameForMediaStore()");
		} finally {
			if (in != null) {
				in.close();
			}
			if (isMediaStore != null) {
				isMediaStore.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	private static void closeStreams(FileInputStream in, FileOutputStream out) {
		// Closes the input before the output and ignores any failure.
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {

		}
	}

	public static boolean checkSavedLocation(Context context) {
		// Only location types 1 and 2 use a configured folder that needs checking; any other type
		// passes at once.
		boolean isCheckType1 = ApplicationSettingManager.getSavedLocationType(context) == 1;
		boolean isCheckType2 = ApplicationSettingManager.getSavedLocationType(context) == 2;
		if (!isCheckType1 && !isCheckType2) {
			return true;
		}

		String path = ApplicationSettingManager.getSavedLocationPath(context);
		boolean isHasSD = true;
		// From KitKat, getExternalFilesDirs lists the primary volume first and secondary volumes
		// after it, so the path must start with the second entry's folder; with no second volume
		// the check fails. Before KitKat this test is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] externalFileDirs = context.getExternalFilesDirs(null);
			if (externalFileDirs == null || externalFileDirs.length < 2
					|| externalFileDirs[1] == null || !path.startsWith(externalFileDirs[1].getAbsolutePath())) {
				isHasSD = false;
			}
		}

		// An existing folder passes if it is writable; a missing one passes only if mkdirs can
		// create it.
		if (isHasSD) {
			File f = new File(path);
			if (f.exists()) {
				return f.canWrite();
			}

			return f.mkdirs();
		}

		return false;
	}

	public static boolean isDataCleared() {
		// True while the cache root is unset, that is, before initAsDefault has succeeded in the
		// current process.
		return mCacheDirectory == null;
	}

	public static void clearTempDirectory() {
		// Removes the temp folder itself along with others, downloads and share beneath it, and
		// logs whether every deletion succeeded.
		boolean isSuccess = deleteFilesInDir(getTempDirPath());
		Logger.d(TAG, String.format(Locale.ENGLISH, "Clear temp directory = %b", isSuccess));
	}

	public static void clearTempOtherDirectory() {
		// Removes temp/others with its share folder, leaving temp/downloads in place.
		boolean isSuccess = deleteFilesInDir(getTempOtherDirPath());
		Logger.d(TAG, String.format(Locale.ENGLISH, "Clear temp other directory = %b", isSuccess));
	}

	public static long deleteWithSize(long size, String folder) {
		// Frees at least size bytes from folder by deleting the oldest files first, and returns
		// the bytes counted. A file's length is added before its delete, whose result is ignored,
		// and the loop stops once the total reaches size, so it can overshoot: asking 5,000,000
		// with oldest-first files of 3,000,000, 4,000,000 and 2,000,000 deletes two and returns
		// 7,000,000. Folders stay, and size 0 deletes nothing.
		List<File> files = new ArrayList<File>();
		files = getFileList(files, folder);
		long total = 0;
		if (files != null) {
			File[] filesArr = new File[files.size()];
			filesArr = files.toArray(filesArr);
			sortByDate(filesArr);
			// Oldest files are deleted first
			for(File file : filesArr) {
				if (total >= size) break;
				total += file.length();
				file.delete();
			}
		}
		return total;
	}

	private static List<File> getFileList(List<File> acc, String inputPath) {
		// Adds each regular file under inputPath to acc, depth first, and returns the same list;
		// folders themselves are not added, and a missing path leaves acc unchanged.
		File inputFile = new File(inputPath);
		// check done exist
		if (!inputFile.exists()) {
			return acc;
		}

		// if it is file
		if (inputFile.isFile()) {
			acc.add(inputFile);
		}

		// get list
		if (inputFile.isDirectory()) {
			File[] listFile = inputFile.listFiles();

			if (listFile != null) {
				for (File node : listFile) {
					getFileList(acc, node.getPath());
				}
			}
		}
		return acc;
	}

	private static void sortByDate(File[] files) {
		if (files == null)
			return;
		// Sorts by ascending lastModified, so the oldest file comes first; Arrays.sort on objects
		// is stable, so equal times keep their listing order.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				if (f1.lastModified() > f2.lastModified())
					return 1;
				else if (f1.lastModified() < f2.lastModified())
					return -1;
				else
					return 0;
			}
		});

	}

	public static int deleteFile(Activity activity, List<MediaItem> selectedItemList) {
		// Deletes each item's full path directly, counting only successful deletes. From KitKat
		// each deleted file gets its own media scanner broadcast asking for a rescan of that path;
		// older versions get one ACTION_MEDIA_MOUNTED broadcast for the external root after the
		// loop.
		int deletedCount = 0;
		for (MediaItem mediaItem : selectedItemList) {
			File deleteFile = new File(mediaItem.getFullFilePath());
			if (deleteFile.delete()) {
				deletedCount++;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mediaItem.getFullFilePath())));
				}
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
		return deletedCount;
	}

	/* [ MediaStore ] */
	public static int deleteFileForMS(Activity activity, MediaItem mediaItem) {
		// Counts 0 or 1 for a single item, passing its full path to deleteFileForMediaStore, which
		// parses it as a URI.
		int deletedCount = 0;
		if (deleteFileForMediaStore(activity, mediaItem.getFullFilePath())) {
			deletedCount++;
		}
		return deletedCount;
	}

	/**
	 * Delete file by the uri type of MediaStore
	 * 
	 * @return true if delete successfully
	 */
	public static boolean deleteFileForMediaStore(Activity activity, String deleteFilePath) {
		// Deletes one MediaStore URI only while mRecoverableSecurityOk is set; otherwise false
		// comes back with nothing attempted.
		ContentResolver mediaStoreDeleteResolver = FlashAirApplication.getAppContext().getContentResolver();
		boolean result = false;
		if (mRecoverableSecurityOk) {
			try {
				// A positive count means the uri was deleted
				if (mediaStoreDeleteResolver.delete(Uri.parse(deleteFilePath), null, null) > 0) {
					mRecoverableSecurityOk = false;
					result = true;
				}
			} catch (SecurityException e) {
				// On Android Q and later the SecurityException is treated as recoverable: the
				// system consent screen is launched with request code 1100, its answer arrives
				// through the activity's result callback, and this call returns false meanwhile.
				// Earlier versions log and rethrow.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Ask the user for permission to delete the item
					RecoverableSecurityException rse = (RecoverableSecurityException) e;
					try {
						activity.startIntentSenderForResult(rse.getUserAction().getActionIntent().getIntentSender(), 1100, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException ex) {
						ex.printStackTrace();
					}
				} else {
					Logger.d(TAG, "SecurityException in deleteFileForMediaStore(). " + e.getMessage());
					throw e;
				}
			}
		}
		return result;
	}

	/**
	 * Reset the MediaStore delete state
	 */
	private static void clearMemberValiablesForMediaStore() {
		// Resets every MediaStore delete flag; the list is emptied in place rather than replaced,
		// so any other holder of the same list sees it empty.
		mCanDeleteNextItem = false;
		mDeleteFileUri = null;
		mDeletedTargetFileUri = false;
		mRecoverableSecurityOk = false;
		mDisplayingRecoverableSecurity = false;
		mBStartDeleteFile = false;
		if (mDeleteMediaItemList != null) {
			mDeleteMediaItemList.clear();
		}
	}

	public static boolean isMediaStoreUri(String fileUri) {
		// Only image, video and audio URIs count, not Downloads. For document URIs each check
		// queries the display name, so one call can run up to three queries.
		return fileUri != null
				&& ( DiskUtility.isMediaStoreImagesUri(fileUri)
					|| DiskUtility.isMediaStoreVideoUri(fileUri)
					|| DiskUtility.isMediaStoreAudioUri(fileUri) );
	}

	public static boolean isMediaStoreImagesUri(String fileUri) {
		if (fileUri != null) {
			if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				return true;
			} else {
				if ( DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri))
						&& FileUtils.isImage(DiskUtility.getDisplayNameByMediaStore(fileUri))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isMediaStoreVideoUri(String fileUri) {
		if (fileUri != null) {
			// Same two-way test as the image check, using the video collection prefix and
			// FileUtils.isVideo.
			if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
				return true;
			} else {
				if (DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri))
						&& FileUtils.isVideo(DiskUtility.getDisplayNameByMediaStore(fileUri))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isMediaStoreAudioUri(String fileUri) {
		if (fileUri != null) {
			// Same two-way test, using the audio collection prefix and FileUtils.isMusic.
			if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
				return true;
			} else {
				if (DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri))
						&& FileUtils.isMusic(DiskUtility.getDisplayNameByMediaStore(fileUri))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isMediaStoreDownloadsUri(String fileUri) {
		if (fileUri != null) {
			// From Android Q the Downloads collection prefix is matched; earlier versions, which
			// lack that collection, match the generic external Files collection prefix.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (fileUri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString())) {
					return true;
				}
			} else {
				if (fileUri.startsWith(MediaStore.Files.getContentUri("external").toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check file is normal image, not contain RAW extension.
	 */
	public static boolean isMediaStoreNormalImage(String fileUri) {
		// Reads the display name of the image row, from OpenableColumns for document URIs and from
		// MediaColumns otherwise; with several rows the last one wins, and a failed query leaves
		// the name null before FileUtils.isNormalImage decides.
		if (!DiskUtility.isMediaStoreImagesUri(fileUri)) return false;

		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					} else {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in isMediaStoreNormalImage(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return FileUtils.isNormalImage(fileName);
	}

	/**
	 * Check file is RAW image. Contain RAW extensions.
	 */
	public static boolean isMediaStoreRawImage(String fileUri) {
		// Same lookup as isMediaStoreNormalImage, with FileUtils.isRawImage judging the name.
		if (!DiskUtility.isMediaStoreImagesUri(fileUri)) return false;

		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					} else {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in isMediaStoreRawImage(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return FileUtils.isRawImage(fileName);
	}

	/**
	 * Check uri is exists.
	 *
	 * @param fileUri
	 * @return true if uri is exists
	 */
	public static boolean isExistsMediaStoreUri(String fileUri) {
		// A media URI exists when its query returns at least one row; an empty result or any
		// exception during the query gives false.
		if (!DiskUtility.isMediaStoreUri(fileUri)) return false;

		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		Cursor cursor = null;
		boolean findFile = false;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					} else {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
					}
					findFile = true;
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in isExistsMediaStoreUri(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return findFile;
	}

	/**
	 * Get date last modified by MediaStore.
	 * 
	 * @param fileUri
	 * @return Date modified
	 */
	public static Date getModifiledDateByMediaStore(String fileUri) {
		// Returns the item's modification time, or null when the query fails, finds no row, or the
		// URI is neither a document nor a media item; a missing column value makes Long.parseLong
		// throw, which is logged and also gives null.
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		Cursor cursor = null;
		Date modifiledDate = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						String lastModifiedStr = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
						// Document last-modified values are already in milliseconds.
						long lastModified = Long.parseLong(lastModifiedStr);
						modifiledDate = new Date(lastModified);
					} else {
						if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							String timeStr = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
							long dateModified1 = Long.parseLong(timeStr);
							// MediaStore DATE_MODIFIED is in seconds, so 1,234 becomes 1,234,000
							// ms.
							Date photoTaken = new Date(dateModified1 * 1000);
							modifiledDate = photoTaken;
						} else if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							String timeStr = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
							long dateModified2 = Long.parseLong(timeStr);
							modifiledDate = new Date(dateModified2 * 1000);
						} else if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							String timeStr = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
							long dateModified3 = Long.parseLong(timeStr);
							modifiledDate = new Date(dateModified3 * 1000);
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getModifiledDateByMediaStore(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return modifiledDate;
	}

	/**
	 * Get display name by MediaStore.
	 * 
	 * @param fileUri
	 * @return file name
	 */
	public static String getDisplayNameByMediaStore(String fileUri) {
		// Takes the display name from OpenableColumns for document URIs and from MediaColumns for
		// image, video or audio item URIs; other URIs and failures give null. The media URI checks
		// call this for document URIs.
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					} else {
						if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						} else if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						} else if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getDisplayNameByMediaStore(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileName;
	}

	/**
	 * Get file size by MediaStore.
	 * 
	 * @param fileUri
	 * @return File size
	 */
	public static String getFileSizeByMediaStore(String fileUri) {
		// Size as text, read the same way as the display name;
		// copyFilePathToDestFileNameForMediaStore stores it as the new row's SIZE.
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		String fileSize = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						fileSize = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
					} else {
						if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							fileSize = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
						} else if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							fileSize = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
						} else if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							fileSize = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getFileSizeByMediaStore(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileSize;
	}

	/**
	 * Get file path by MediaStore.
	 * 
	 * @param fileUri
	 * @return File path
	 */
	public static String getFilePathByMediaStore(String fileUri) {
		// Returns the containing folder, not the file: a DATA value of
		// /storage/emulated/0/Pictures/a.jpg gives /storage/emulated/0/Pictures. Document URIs
		// derive the folder from the document id through getPathDataFromDocUriBySaf.
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		String filePath = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
					if (isDocumentUri) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						filePath = DiskUtility.getPathDataFromDocUriBySaf(fileUri);
					} else {
						if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							// Get DIRECTORY_PICTURES
							filePath = filePath.substring(0,filePath.lastIndexOf("/"));
						} else if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							// Get DIRECTORY_MOVIES
							filePath = filePath.substring(0,filePath.lastIndexOf("/"));
						} else if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
							fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							// Get DIRECTORY_MUSIC
							filePath = filePath.substring(0,filePath.lastIndexOf("/"));
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getFilePathByMediaStore(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return filePath;
	}

	/**
	 * Get media id by MediaStore.
	 * 
	 * @param fileUri
	 * @return media id
	 */
	public static String getMediaIdByMediaStore(String fileUri) {
		// Reads _ID only for image, video and audio item URIs; document URIs and others give null.
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String fileName = null;
		String mediaId = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.parse(fileUri), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				for (int i = 0; !cursor.isAfterLast(); i++) {
					if (fileUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					} else if (fileUri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					} else if (fileUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getFileSizeByMediaStore(). " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaId;
	}

	/**
	 * Get file name for out file when copy file path.
	 * 
	 * @param inFileUri
	 * @param outFileName
	 * @return outFileName
	 */
	public static String getOutputFileNameForMediaStore(String inFileUri, String outFileName) {
		// Finds a name for saving inFileUri, handled here as a plain file name, that does not
		// clash in the type's public folder. The name must contain a dot: with none, substring(0,
		// -1) below throws before the try block.
		if (inFileUri == null) return null;
		ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
		String existsFileName = null;
		String existsFilePath = null;
		
		String filePathToStroe;
		int row;
		final String[] PROJECTION = { MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				MediaStore.Files.FileColumns.TITLE };
		String extensionOfFileName = inFileUri.substring(inFileUri.lastIndexOf(".") + 1);
		String fileNameWithoutExtension = inFileUri.substring(0, inFileUri.lastIndexOf("."));
		Uri collection = null;
		Cursor cursor = null;
		ContentValues fileDetails = new ContentValues();
		// The collection and the expected folder follow the file type; other types use Downloads,
		// through its own collection from Android Q and the generic Files collection before.
		if (FileUtils.isImage(inFileUri)) {
			// Images
			collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			filePathToStroe = "/storage/emulated/0/" + Environment.DIRECTORY_PICTURES;
		} else if (FileUtils.isVideo(inFileUri)) {
			// Video
			collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			filePathToStroe = "/storage/emulated/0/" + Environment.DIRECTORY_MOVIES;
		} else if (FileUtils.isMusic(inFileUri)) {
			// Audio
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			filePathToStroe = "/storage/emulated/0/" + Environment.DIRECTORY_MUSIC;
		} else{
			// All
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			} else {
				collection = MediaStore.Files.getContentUri("external");
			}
			filePathToStroe = "/storage/emulated/0/" + Environment.DIRECTORY_DOWNLOADS;
		}
		try {
			// Matches display names of the form <base>%.<ext>; in LIKE both % and _ are wildcards,
			// so an underscore in the base name matches any character.
			cursor = resolver.query(collection,
					PROJECTION,
					MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?",
					new String[] {fileNameWithoutExtension + "%." + extensionOfFileName},
					null);
			if (cursor != null && cursor.moveToFirst()) {
				row = cursor.getCount();
				boolean existsFile = false;
				int number = 0;
				for (int i = 0; !cursor.isAfterLast(); i++) {
					existsFileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
					existsFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					String filePathWithoutNumber = existsFilePath.substring(0, existsFilePath.lastIndexOf("/"));
					String existsFileNamesWithoutNumber = existsFileName.substring(0, existsFileName.lastIndexOf(".")).toLowerCase();
					String currentFileName = fileNameWithoutExtension.toLowerCase();
					// Only rows whose DATA folder equals the expected public folder count, so
					// same-named files elsewhere do not force a suffix.
					if (filePathWithoutNumber.equals(filePathToStroe)) {
						// A case-insensitive <base>_<n> name raises the highest suffix seen; a
						// non-numeric suffix is logged and ignored.
						if (existsFileNamesWithoutNumber.indexOf(currentFileName + "_") == 0) {
							String numberStr = existsFileNamesWithoutNumber.substring((currentFileName + "_").length());
							try {
								int tempNumber = Integer.parseInt(numberStr);
								if (number < tempNumber) {
									number = tempNumber;
								}
							} catch (NumberFormatException e) {
								Logger.d(TAG, "NumberFormatException in getFilePathByMediaStore(). " + e.getMessage());
							}
						}
						// Any matching row in the folder, with or without a suffix, marks the name
						// as taken.
						existsFile = true;
					}
					cursor.moveToNext();
				}
				if (existsFile) {
					// The next free number is one above the highest: with IMG.jpg and IMG_2.jpg
					// present, IMG.jpg becomes IMG_3.jpg; with only IMG.jpg present it becomes
					// IMG_1.jpg.
					String resultFileName = fileNameWithoutExtension + "_" + String.valueOf(number + 1) + "." + extensionOfFileName;
					return resultFileName;
				} else {
					return inFileUri;
				}
			} else {
				// An empty result keeps the original name; a null cursor or any exception yields
				// null.
				if (cursor != null) {
					return inFileUri;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Error in getFilePathByMediaStore(). " + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Get path data by SAF
	 *
	 * @param fileUri
	 * @return directory path of the document
	 */
	public static String getPathDataFromDocUriBySaf(String fileUri) {
		// Only SAF document URIs are handled; others give null.
		boolean isDocumentUri = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(fileUri));
		if (!isDocumentUri) {
			return null;
		}
		String docId = DocumentsContract.getDocumentId(Uri.parse(fileUri));
		String [] split = docId.split(":");
		// The document id is split at ':' and the part after it is treated as a path relative to
		// /storage/emulated/0; the volume part before the colon is dropped, and an id with no ':'
		// throws here.
		String fileRelativePath = split[1];
		// Keeps only the folder part: the id primary:DCIM/Camera/a.jpg gives
		// /storage/emulated/0/DCIM/Camera, and a bare name gives /storage/emulated/0/.
		String fileAbsolutePath = "/storage/emulated/0/" + (fileRelativePath.lastIndexOf("/") != -1 ? fileRelativePath.substring(0, fileRelativePath.lastIndexOf("/")) : "");
		return fileAbsolutePath;
	}
	/* [ End MediaStore ] */
}
