/*
 * Keeps the app's cache, private-file and external-storage directories in static fields, and finds
 * removable storage by reading the mount configuration and the live mount table. initAsDefault or
 * init must run before the getters, which otherwise return null. init sets only the cache and
 * private directories, so getExternalDirectory stays null unless initAsDefault has run.
 * getRemovableStorageDirs combines getMountableStoragePaths, which lists candidate mount points,
 * with isMounted, which checks each candidate against the current mounts.
 */
package jp.co.selletor.android.FlashAir.utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

// --------------------------------------------------------------------------------------------
// ディスク関連ユーティリティ
// --------------------------------------------------------------------------------------------
public enum FSDiskUtility {
	INSTANCE;

	// --------------------------------------------------------------
	// プライベート変数
	// --------------------------------------------------------------
	private static File mCacheDirectory = null;
	private static File mPrivateDirectory = null;
	private static File mExternalDirectory = null;

	
	// --------------------------------------------------------------
	/// デフォルトの初期化
	// --------------------------------------------------------------
	public static void initAsDefault(Context context) {
		// When external storage is mounted, the app-specific external directories are used;
		// otherwise the internal cache and files directories are. The external storage root is
		// recorded in both cases.
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			FSLog.d("getExternalCacheDir() and getExternalFilesDir() are available.");
			mCacheDirectory = context.getExternalCacheDir();
			mPrivateDirectory = context.getExternalFilesDir(null);
		} else {
			FSLog.d("getCacheDir() and getFilesDir() are available.");
			mCacheDirectory = context.getCacheDir();
			mPrivateDirectory = context.getFilesDir();
		}

		mExternalDirectory = Environment.getExternalStorageDirectory();
	}

	
	// --------------------------------------------------------------
	/// 初期化
	// --------------------------------------------------------------
	public static void init(String cacheDirectory, String privateDirectory) {
		// ※キャッシュディレクトリ、プライベートディレクトリはパスを外部から与える。
		//   外部ストレージのディレクトリはここでは設定しない。

		mCacheDirectory = new File(cacheDirectory);
		mPrivateDirectory = new File(privateDirectory);
	}

	
	// --------------------------------------------------------------
	/// 外部ストレージのディレクトリ取得
	// --------------------------------------------------------------
	public static File getExternalDirectory() {
		return mExternalDirectory;
	}

	
	// --------------------------------------------------------------
	/// アプリケーションのファイルデータ領域のディレクトリ取得
	// --------------------------------------------------------------
	public static File getPrivateDirectory() {
		return mPrivateDirectory;
	}

	
	// --------------------------------------------------------------
	/// アプリケーションのキャッシュ用ファイルデータ領域のディレクトリ取得
	// --------------------------------------------------------------
	public static File getCacheDirectory() {
		return mCacheDirectory;
	}

	
	// --------------------------------------------------------------
	/// 種類を指定して外部ストレージの公共領域のディレクトリ取得
	/*
	 [種類]
		DIRECTORY_MUSIC       ：音楽ファイル共有
		DIRECTORY_PODCASTS    ：Podcast共有
		DIRECTORY_RINGTONES   ：着信音ファイル共有
		DIRECTORY_ALARMS      ：アラームファイル共有
		DIRECTORY_NOTIFICATIONS：通知用ファイル共有
		DIRECTORY_PICTURES    ：画像ファイル共有
		DIRECTORY_MOVIES      ：動画ファイル共有
		DIRECTORY_DOWNLOADS   ：ダウンロードファイル共有
		DIRECTORY_DCIM        ：カメラで撮影した写真など共有
	*/
	// --------------------------------------------------------------
	public static File getPublicSpecialDirectory(String category) {
		// category goes straight to Environment, so it should be one of the Environment DIRECTORY_
		// constants.
		return Environment.getExternalStoragePublicDirectory(category);
	}

	
	// --------------------------------------------------------------
	/// マウントされているリムーバブルストレージのディレクトリを取得
	// --------------------------------------------------------------
	public static File[] getRemovableStorageDirs() {
		List<File> resultList = new ArrayList<File>();
		List<String> mountedPathList = FSDiskUtility.getMountableStoragePaths();
		// isExternalStorageRemovable exists only from API level 9, so the exclusion is guarded; on
		// older levels the primary storage path stays in the candidate list.
		if (Build.VERSION.SDK_INT >= 9 &&
				Environment.isExternalStorageRemovable() == false) {
			// 非リムーバブルの外部ストレージは除外する
			mountedPathList.remove(Environment.getExternalStorageDirectory().getPath());
		}

		// A path is kept only if some line of /proc/mounts contains it and it exists as a
		// directory; the result may be an empty array.
		for (String path : mountedPathList) {
			if (FSDiskUtility.isMounted(path)) {
				File dir = new File(path);
				if (dir != null && dir.isDirectory()) {
					resultList.add(dir);
				}
			}
		}
		return resultList.toArray(new File[resultList.size()]);
	}

	
	// --------------------------------------------------------------
	/// マウント可能なストレージのパス群を取得
	// --------------------------------------------------------------
	public static List<String> getMountableStoragePaths() {
		// An absent /system/etc/vold.fstab gives an empty list, since FileNotFoundException is
		// swallowed.
		List<String> mountedDirs = new ArrayList<String>();
		Scanner sc = null;

		try {
			sc = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));

			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// Tabs become spaces and runs of spaces are split on, so for a line like dev_mount
				// sdcard /mnt/sdcard auto, fields[2] is /mnt/sdcard. A mount point listed twice is
				// kept once.
				if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
					line = line.replaceAll("\t", " ");
					String[] fields = line.split(" +");
					String path = fields[2];
					if (mountedDirs.contains(path) == false) {
						mountedDirs.add(path);
					}
				}
			}
		} catch (FileNotFoundException e) { }
		finally {
			if (sc != null) {
				sc.close();
			}
		}

		return mountedDirs;
	}

	
	// --------------------------------------------------------------
	/// 指定のパスがマウントされているか否か
	// --------------------------------------------------------------
	private static boolean isMounted(String path) {
		// Matching is by substring, so a path counts as mounted if it appears anywhere in a
		// /proc/mounts line; a missing file yields false.
		boolean result = false;
		Scanner sc = null;

		try {
			sc = new Scanner(new FileInputStream(new File("/proc/mounts")));

			while(sc.hasNextLine()) {
				String line = sc.nextLine();
				if (line.contains(path)) {
					result = true;
					break;
				}
			}
		} catch (FileNotFoundException e) { }
		finally {
			if (sc != null) {
				sc.close();
			}
		}

		return result;
	}
}
