/*
 * Keeps a size-limited on-disk cache of files and thumbnails under FSFwCommon.getCacheDirPath(),
 * with used and free byte counts in static fields that the static initializer seeds from the
 * directory's current size. moveFile and moveThumbnail copy a source into its hashed cache path
 * and then remove the source, createThumbnail writes a Bitmap as JPEG, and deleteWithSize makes
 * room by evicting files with the oldest modification time first. existThumbnail refreshes a hit's
 * modification time, so recently read thumbnails are evicted last. Thumbnails store the base
 * image's width and length in Exif FocalLength as "width/length", mirrored with orientation in
 * requestData.exifInfo. copyShareFile sets mCopyProcess, which makes deleteAll refuse to run.
 */
package jp.co.selletor.android.FlashAir.framework;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Class FSCacheManager
 *
 * <p>キャッシュ管理クラス</p>
 *
 *
 */
public class FSCacheManager {

	// ベース画像Height拡張タグ名
	protected static final String TAG_BASE_IMAGE_HEIGHT = "BaseImageHeight";

	// ベース画像Width拡張タグ名
	protected static final String TAG_BASE_IMAGE_WIDTH = "BaseImageWith";

	// キャッシュ最大容量(byte)
	protected static long mCacheMaxSpace = 0x40000000L;

	// キャッシュ使用容量(byte)
	protected static long mCacheUsingSpace = 0L;

	// キャッシュ空き容量(byte)
	protected static long mCacheFreeSpace = 0L;

	// キャッシュ・共有フォルダ対象ファイルのコピー中フラグ
	protected static Boolean mCopyProcess = false;

	// キャッシュディレクトリのパス
	protected static String mCacheDirPath = null;

	// 静的イニシャライザ
	static {

		// キャッシュディレクトリのパスを設定
		FSCacheManager.mCacheDirPath = FSFwCommon.getCacheDirPath();

		// キャッシュの使用容量を取得する
		FSCacheManager.mCacheUsingSpace =
				FSCacheManager.getUsingCacheSpace( new File( FSFwCommon.getCacheDirPath() ) );

		// キャッシュの空き容量[byte]
		FSCacheManager.mCacheFreeSpace =
				FSCacheManager.mCacheMaxSpace - FSCacheManager.mCacheUsingSpace;
	}

	/**
	 * キャッシュ最大容量取得
	 *
	 * @param なし
	 * @return キャッシュ最大容量
	 */
	public static long getCacheMaxSpace() {

		// キャッシュ最大容量を返す
		return mCacheMaxSpace;
	}

	/**
	 * キャッシュ最大容量設定
	 *
	 * @param maxSpace キャッシュ最大容量
	 * @return なし
	 */
	public static void setCacheMaxSpace( long maxSpace ) {

		// 引数のキャッシュ最大容量を設定する
		mCacheMaxSpace = maxSpace;

		// キャッシュ[空き]容量をリセットする
		mCacheFreeSpace = mCacheMaxSpace - mCacheUsingSpace;
		// If maxSpace is below the bytes in use, free space is now negative, and the next moveFile
		// or moveThumbnail asks deleteWithSize for that deficit too: max 100 and used 120 give
		// free -20, so a 10-byte file requests 30 bytes.
		return;
	}

	/**
	 * キャッシュディレクトリに要求のファイルが存在するか判断する。
	 * @param requestData リクエストデータ
	 * @return String 対象ファイルが存在する場合、対象ファイルのパス。存在しない場合、null。
	 */
	public static String existFile( FSRequestData requestData ) {
		File cacheFile;
		String resultPath;

		resultPath = null;

		// キャッシュディレクトリのファイルパスを取得する。
		cacheFile = new File( FSFwCommon.getHashDirFilePath( FSFwCommon.getCacheDirPath(), requestData.itemKey, false ) );

		// キャッシュディレクトリに対象のファイルが存在するか確認する。
		if( cacheFile.exists() == true ) {
			// Unlike existThumbnail, a file hit does not refresh the modification time, so reading
			// a cached file does not delay its eviction by deleteWithSize.
			resultPath = cacheFile.getPath();
		}

		return( resultPath );
	}

	/**
	 * キャッシュディレクトリに要求のサムネイルが存在するか判断し、存在するなら最終アクセス日時を更新する。
	 * @param requestData リクエストデータ
	 * @return String 対象サムネイルが存在する場合、対象ファイルのパス。存在しない場合、null。
	 */
	public static String existThumbnail( FSRequestData requestData ) {
		File             cacheThumbnail;
		ExifInterface    ei;
		String           resultPath;
		int              imgOrientation;
		int              imgLength;
		int              imgWidth;
		String         [ ] sizes;
		String           focalLength;

		resultPath  = null;
		sizes       = null;

		// キャッシュディレクトリのサムネイルパスを取得する。
		String thumbPath = FSFwCommon.getHashDirThumbnailPath( FSFwCommon.getCacheDirPath(), requestData.itemKey, false );
		// Video thumbnails live under the JPEG name from changeJpegFileName, the same name that
		// moveThumbnail and createThumbnail write, so lookups for videos must apply it too.
		if ( FSFwCommon.isVideo( requestData.itemKey ) == true ) {
			thumbPath = FSFwCommon.changeJpegFileName( thumbPath );
		}
		cacheThumbnail = new File( thumbPath );

		// キャッシュディレクトリに対象のファイルが存在するか確認する。
		if( cacheThumbnail.exists() == true ) {

			// 対象サムネイルファイルのExif情報を取得する。
			try {
				// サムネイルファイルがExif情報を取得するクラスを生成する。
				ei = new ExifInterface( cacheThumbnail.getPath() );

				// 基底画像の高さと幅の有無を確認する。
				focalLength = ei.getAttribute("FocalLength");
				// FocalLength holds the base image size as "width/length", as written by
				// moveThumbnail and createThumbnail; for example "4000/3000" yields width 4000 and
				// length 3000.
				if ( focalLength != null ) {

					// 基底画像の高さと幅を抽出する。
					// focalLengthは幅/高さの形で文字列が生成されている。
					sizes = focalLength.split("/");

					// String.split never returns null, so only a value with no slash, which gives
					// one element, lands here, and both sizes become -1.
					if( sizes == null || sizes.length < 2 ) {

						// 基底画像の高さ・幅が取得できないので、-1を設定する。
						imgLength        = -1;
						imgWidth         = -1;
					}
					else {
						// 基底画像の高さ・幅拡張タグより取得した高さ・幅を設定する。
						imgWidth  = Integer.parseInt( sizes[ 0 ] );
						// A part that is not a decimal integer throws NumberFormatException, which
						// the IOException handler below does not catch, so it leaves this method.
						imgLength = Integer.parseInt( sizes[ 1 ] );
					}
				}
				else {
					// 基底画像の高さ・幅拡張タグが付与されていないので、
					// デフォルトの画像サイズ(120*160)に設定する。
					imgLength        = 120;
					// A thumbnail without the tag, such as one saved by createThumbnail while
					// exifInfo was null, gets the fallback width 160 and length 120.
					imgWidth         = 160;
				}
				imgOrientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );

				requestData.exifInfo =
						new String[ ]{
						String.format( "%d", imgWidth ),
						String.format( "%d", imgLength ),
						String.format( "%d", imgOrientation ) };
			} catch (IOException e) {
				// An unreadable Exif block still counts as a hit: exifInfo keeps its earlier
				// value, but the modification time is refreshed and the path is returned.
				e.printStackTrace();
			}

			// ファイルの更新日時を現在時間に更新する。
			cacheThumbnail.setLastModified( System.currentTimeMillis() );

			// キャッシュディレクトリに存在するサムネイルファイルのパスを返す。
			resultPath = cacheThumbnail.getPath();
		}

		return( resultPath );
	}

	/**
	 * 指定ファイルを単位でキャッシュフォルダにコピーする。
	 *
	 * @param requestData リクエストデータ、srcFilePathコピーするファイルパス
	 * @return コピーしたファイルパス
	 */
	public static String moveFile( FSRequestData requestData, String srcFilePath ) {
		long   fileSize;
		File   baseFile;
		File   cacheTargetFile;
		String resultPath;
		String parentDirPath;

	    resultPath = null;

		// 変数初期化。
		baseFile         = new File( srcFilePath );

		// ファイルサイズを取得する。
		fileSize = baseFile.length();

		// コピー先のファイルパスを取得する。
		cacheTargetFile = new File( FSFwCommon.getHashDirFilePath( FSFwCommon.getCacheDirPath(), requestData.itemKey, true ) );

		// コピー先のファイルが既に存在するかチェックする。
		if( cacheTargetFile.exists() == true ) {

			// すでにコピー先ファイルが存在していれば、コピーせずそのまま返す。
			resultPath = cacheTargetFile.getPath();
		}
		else {
			// キャッシュ最大容量より大きい場合はnullを返す。
			if( mCacheMaxSpace < baseFile.length() ) {
				// A file larger than the whole cache is rejected with null before any eviction;
				// nothing is copied and the source is left in place.
				return( resultPath );
			}

			// キャッシュディレクトリにファイルのサイズ分の空き容量があるかをチェックする。
			if ( mCacheFreeSpace < baseFile.length() ) {

				// キャッシュディレクトリに登録のファイルを削除し、ファイルサイズ分の空き容量を確保する。
				FSCacheManager.deleteWithSize( baseFile.length() - mCacheFreeSpace );
			}

			// キャッシュディレクトリにファイルコピーする。
			if ( FSFwCommon.copy( baseFile, cacheTargetFile ) == false ) {
				// A failed copy throws before the counters change or the source is removed, though
				// any files evicted just above stay deleted.
				throw new FSFwException( "moveFile: IOException" );
			}

			// ファイルコピー後、キャッシュの使用容量を更新する。
			mCacheUsingSpace += fileSize;
			// fileSize was read before the copy because the source is deleted below. Example: max
			// 1000, used 900, file 150 gives deleteWithSize(50), which removes oldest files until
			// at least 50 bytes go, say 60, leaving used 840; after this step used is 990 and free
			// is 10.
			mCacheFreeSpace = mCacheMaxSpace - mCacheUsingSpace;

			// コピー元ファイルが存在するディレクトリパスを取得する。
			parentDirPath = baseFile.getParent();

			// コピー元ファイルを削除する。
			FSFwCommon.delete( srcFilePath );

			// ファイルコピー後、不要となったコピー元ファイル・ディレクトリを削除する。
			FSFwCommon.forceDelete( parentDirPath );

			// キャッシュディレクトリにコピーしたファイルパスを返す。
			resultPath = cacheTargetFile.getPath();
		}

		return( resultPath );
	}

	/**
	 * 指定ファイルを単位でキャッシュフォルダにコピーする。
	 *
	 * @param requestData リクエストデータ、srcFilePathコピーするファイルパス
	 * @return コピーしたファイルパス
	 */
	public static String moveThumbnail( FSRequestData requestData, String srcFilePath ) {
		long   fileSize;
		File   baseFile;
		File   cacheTargetFile;
		String resultPath;
		String parentDirPath;
		ExifInterface    ei;
		FSFwException    anExc;
		String           focalLength;

		resultPath = null;
		anExc      = null;

		// 変数初期化。
		baseFile = new File( srcFilePath );

		// A missing source yields an empty string, while null is kept for a source larger than the
		// cache maximum, so the two results differ.
		if ( !baseFile.exists() ) {
			resultPath = "";
		} else {

			// コピー先のファイルパスを取得する。
			String thumbPath = FSFwCommon.getHashDirThumbnailPath( FSFwCommon.getCacheDirPath(), requestData.itemKey, true );
			if ( FSFwCommon.isVideo( requestData.itemKey ) == true ) {
				thumbPath = FSFwCommon.changeJpegFileName( thumbPath );
			}
			cacheTargetFile = new File( thumbPath );

			// コピー先のファイルが既に存在するかチェックする。
			if( cacheTargetFile.exists() == true ) {

				// すでにコピー先ファイルが存在していれば、コピーせずそのまま返す。
				resultPath = cacheTargetFile.getPath();
			}
			else {

				// 変数初期化。
				anExc = null;

				// キャッシュ最大容量より大きい場合はnullを返す。
				if( mCacheMaxSpace < baseFile.length() ) {
					return( resultPath );
				}

				// コピー元ファイルの削除前にファイルサイズを取得する。
				fileSize = baseFile.length();

				// キャッシュディレクトリにファイルのサイズ分の空き容量があるかをチェックする。
				if ( mCacheFreeSpace < baseFile.length() ) {

					// キャッシュディレクトリに登録のファイルを削除し、ファイルサイズ分の空き容量を確保する。
					FSCacheManager.deleteWithSize( baseFile.length() - mCacheFreeSpace );
				}

				if ( FSFwCommon.copy( baseFile, cacheTargetFile ) == true ) {
					// Exif tags are written and the source and its directory removed only when
					// exifInfo is present; without it the copy is still counted but the source
					// stays.
					if( requestData.exifInfo != null ) {
						try {
							// サムネイルファイルがExif情報を取得するクラスを生成する。
							ei = new ExifInterface( cacheTargetFile.getPath() );

							// 基底画像の高さ・幅をサムネイルのExif情報に設定する。
							focalLength = requestData.exifInfo[ 0 ] + "/" + requestData.exifInfo[ 1 ];
							// Indices 0 and 1 are joined as "width/length", the format
							// existThumbnail splits on "/"; for example {"640","480","6"} writes
							// "640/480" and orientation "6".
							ei.setAttribute( ExifInterface.TAG_FOCAL_LENGTH, focalLength );

							// 基底画像の回転タグをサムネイルのExif情報に設定する。
							ei.setAttribute( ExifInterface.TAG_ORIENTATION, requestData.exifInfo[ 2 ] );

							// サムネイルのExif情報をファイルへ書き込む。
							ei.saveAttributes();
						} catch ( IOException e ) {
							// The Exif failure is held in anExc so that the source cleanup and the
							// counter update below still run before it is thrown.
							anExc = new FSFwException( "moveThumbnail: IOException. Failed to save EXIF info." );
						}
						parentDirPath = baseFile.getParent();
						FSFwCommon.delete( srcFilePath );
						FSFwCommon.forceDelete( parentDirPath );
					}
					mCacheUsingSpace += fileSize;
					mCacheFreeSpace = mCacheMaxSpace - mCacheUsingSpace;
				} else {
					anExc = new FSFwException( "moveThumbnail: IOException. Failed to renameTo." );
				}

				if( anExc != null ) {
					// When only the Exif save failed, the thumbnail stays cached and counted, yet
					// the caller gets the exception instead of its path.
					throw anExc;
				}

				resultPath = cacheTargetFile.getPath();
			}
		}
		return( resultPath );
	}

	/**
	 * 指定ファイルを単位でシェアフォルダにコピーする。
	 *
	 * @param requestData リクエストデータ、srcFilePathコピーするファイルパス
	 * @return コピーしたファイルパス
	 */
	public static String copyShareFile( FSRequestData requestData, String srcFilePath ) {
		File baseFile;
		File shareTargetFile;
		String resultPath;

		// mCopyProcess stays set during the copy so that deleteAll will not remove the cache
		// meanwhile; every normal return below clears it again.
		resultPath = null;

		// コピー処理中フラグをON。
		mCopyProcess = true;

		// 変数初期化。
		baseFile = new File( srcFilePath );

		// コピー元のファイルが既存在かチェックする。
		if( baseFile.exists() == true ) {

			//コピー先のファイル存在チェック
			resultPath = FSFwCommon.getHashDirFilePath( FSFwCommon.getShareDirPath(), requestData.itemKey, true );

			shareTargetFile = new File( resultPath );

			if( shareTargetFile.exists() == true ) {

				// コピーフラグをOFF。
				mCopyProcess = false;

				resultPath = shareTargetFile.getPath();

			} else {
				// ファイルコピー
				FSFwCommon.copyFile( baseFile, shareTargetFile );

				// コピーフラグをOFF。
				mCopyProcess = false;
			}
		} else {
			// コピー元ファイルが存在しない場合はnullを返す。
			// コピーフラグをOFF。
			mCopyProcess = false;

			return( resultPath );
		}

		return( resultPath );
	}

	/**
	 * キャッシュディレクトリ配下を削除する。
	 *
	 * @param なし
	 * @return 削除を実施した場合true、コピー中の場合false
	 */
	public static Boolean deleteAll() {

		Boolean boolResult;
		String cacheFilePath;

		boolResult = false;

		// キャッシュ・共有フォルダ対象ファイルのコピー中でなければ、
		// 本処理を実施する。
		if ( mCopyProcess != true ) {

			// キャッシュディレクトリのパスを取得する。
			cacheFilePath = FSFwCommon.getCacheDirPath();

			// キャッシュディレクトリを削除する。
			FSFwCommon.forceDelete( cacheFilePath );

			// Usage is reset to zero without rescanning, relying on forceDelete having removed the
			// whole cache directory.
			mCacheUsingSpace = 0;
			mCacheFreeSpace = mCacheMaxSpace - mCacheUsingSpace;

			boolResult = true;
		}

		return( boolResult );
	}

	/**
	 * キャッシュディレクトリにBitmapから作成したサムネイルを保存する。
	 *
	 * @param requestData リクエストデータ
	 * @param bmp デコード済みJPEGデータ
	 * @return String サムネイル保存先のパス(Nullの場合は、保存に失敗。)
	 */
	public static String createThumbnail( FSRequestData requestData, Bitmap bmp )
			throws IOException {

		File    file;
		long    fileSize;
		boolean isSuccess;
		Bitmap.CompressFormat format;
		FileOutputStream      fos;
		String  fileName;
		ExifInterface ei;
		String        focalLength;

		fos = null;

		// サムネイル保存先のパスを作成する
		fileName = FSFwCommon.getHashDirThumbnailPath( FSFwCommon.getCacheDirPath(), requestData.itemKey, true );
		if ( FSFwCommon.isVideo( requestData.itemKey ) == true ) {
			fileName = FSFwCommon.changeJpegFileName( fileName );
		}
		// If a file already sits at this path, the block below is skipped and its path is
		// returned, with counters unchanged and no Exif written.
		file = new File( fileName );

		// ファイルがない場合は作成する
		if ( !file.exists() ) {
			fos     = new FileOutputStream( fileName );
			format  = Bitmap.CompressFormat.JPEG;

			// 画質は100に固定(最高)にする
			isSuccess = bmp.compress( format, 100, fos );

			fos.close();

			// エラーの場合は保存しない
			if( isSuccess == true ) {
				// ファイルの存在チェック
				file = new File( fileName );
				fileSize = file.length();

				// サムネイルの容量上限値確認
				if( mCacheUsingSpace + fileSize > mCacheMaxSpace ) {
					// サムネイル作成失敗(サムネイルの容量上限値のオーバー)
					file.delete();
					// No eviction is tried here, unlike the move methods: max 1000, used 990 and a
					// 20-byte thumbnail give 1010 > 1000, so the new file is deleted and null
					// returned.
					return( null );
				}

				mCacheUsingSpace += fileSize;
				mCacheFreeSpace  -= fileSize;

				// サムネイルファイルがExif情報を取得するクラスを生成する。
				ei = new ExifInterface( fileName );

				// 基底画像の高さ・幅拡張情報がデバイスより取得済みかチェックする。
				if ( requestData.exifInfo != null ) {
					// 基底画像の高さ・幅をサムネイルのExif情報に設定する。
					focalLength = requestData.exifInfo[ 0 ] + "/" + requestData.exifInfo[ 1 ];
					// Same "width/length" FocalLength layout and orientation tag as moveThumbnail;
					// without exifInfo the thumbnail gets neither, and existThumbnail later
					// reports 160 by 120.
					ei.setAttribute( ExifInterface.TAG_FOCAL_LENGTH, focalLength);

					// 基底画像の回転タグをサムネイルのExif情報に設定する。
					ei.setAttribute( ExifInterface.TAG_ORIENTATION, requestData.exifInfo[ 2 ] );

					// サムネイルのExif情報をファイルへ書き込む。
					ei.saveAttributes();
				}
			}

			// 保存に失敗した場合はnullを返す
			if ( isSuccess == false) {
				file.delete();
				fileName = null;
			}
		}

		// サムネイル保存先のパスを戻り値として返す
		return( fileName );
	}

	/**
	 * 指定サイズ分を対象のフォルダサイズが削除する。
	 *
	 * @param size サイズ(Byte単位)
	 * @return 削除を実施した場合true、指定サイズがキャッシュ最大容量を超える場合false
	 */
	protected static Boolean deleteWithSize( long size ) {
		List<File>  targetList;
		List<File>  tempList;
		File        currentFile;
		String      cacheFilePath;
		long    currentFileSize;
		long    deletedSize;
		Boolean     result;

		result      = false;

		// A size above the cache maximum returns false with nothing deleted; any other size
		// returns true, even when the files found total less than size.
		if( size <= mCacheMaxSpace ) {

			cacheFilePath = FSFwCommon.getCacheDirPath();

			targetList = new ArrayList<File>();
			tempList   = new ArrayList<File>();

			// 対象ファイルのリストを取得する。
			targetList = FSCacheManager.getFileList( tempList, cacheFilePath );

			if ( targetList != null ) {

				// 対象ファイルのリストを最終アクセス日時の昇順にソートする。
				File[ ] sortedFiles = targetList.toArray( new File[ targetList.size() ] );
				// Ascending lastModified puts the oldest first; since existThumbnail refreshes
				// that time on each hit, thumbnails are evicted least recently used first.
				FSCacheManager.sortByDate( sortedFiles );

				// 削除済みのサイズを0に初期化する。
				deletedSize = 0;

				for ( File file : sortedFiles ) {

					// 指定のサイズを削除した場合は、ループを抜ける。
					if ( deletedSize >= size ) {
						// The check comes before each deletion, so eviction can overshoot by up to
						// one file: size 50 with oldest files of 30 and 40 bytes deletes both,
						// freeing 70.
						break;
					}

					currentFile     = file;
					currentFileSize = currentFile.length();

					mCacheUsingSpace -= currentFileSize;

					deletedSize += currentFileSize;

					currentFile.delete();
				}
			}

			// キャッシュ[空き]容量をリセットする
			mCacheFreeSpace = mCacheMaxSpace - mCacheUsingSpace;

			result = true;
		}

		return( result );
	}

	/**
	 * ファイルリストをソートする。
	 *
	 * @param files ファイルリスト
	 * @return なし
	 */
	protected static void sortByDate( File[ ] files ) {

		if ( files != null ) {

			Arrays.sort( files, new Comparator<File>() {

				@Override
				public int compare( File lhs, File rhs ) {

					// Equal times return 0, and Arrays.sort on objects is stable, so such files
					// keep the order in which getFileList found them.
					return( ( lhs.lastModified() > rhs.lastModified() ) ? 1 :
							( ( lhs.lastModified() < rhs.lastModified() ) ? -1 : 0 ) );
				}
			} );
		}
		return;
	}

	/**
	 * 指定フォルダ配下のファイルリストを取得する。
	 *
	 * @param fileList ファイルリスト
	 * @param path フォルダパス
	 * @return 指定フォルダ配下のファイルリスト
	 */
	protected static List<File> getFileList( List<File> fileList, String path ) {

		File    file;
		File[ ] files;

	    file = new File( path );

		if ( file.exists() ) {
			// 対象がファイルの場合、ファイルリストに追加
			if ( file.isFile() == true ) {
				fileList.add( file );
			}

			// 対象がディレクトリ先の場合、再帰的に実施
			if ( file.isDirectory() == true ) {

				files = file.listFiles();

				if ( files != null ) {
					for ( int i = 0; i < files.length; i++ ) {
						// Each call appends to the same fileList, so files are collected depth
						// first in listFiles order.
						FSCacheManager.getFileList( fileList, files[ i ].getPath() );
					}
				}
			}
		}
		return( fileList );
	}

	/**
	 * 指定フォルダの容量を取得する。
	 * @param file フォルダ
	 * @return long フォルダ容量
	 */
	protected static long getUsingCacheSpace( File file ) {
		long size;

		size        = 0L;

		// Sums the lengths of all files below file by recursion; a missing path gives 0 and a
		// plain file gives its own length.
		if( file.exists() == true ) {
			if( file.isFile() == true ) {
				size += file.length();
			} else {
				File[] files = file.listFiles();
				if( files != null ) {
					for( File fileTmp : files ) {
						if( fileTmp.isFile() == true ) {
							size += fileTmp.length();
						} else {
							size += FSCacheManager.getUsingCacheSpace( fileTmp );
						}
					}
				}
			}
		}
		return( size );
	}

	/**
	 * Class FSCacheFileInfo
	 *
	 * <p>キャッシュファイル情報格納クラス</p>
	 *
	 */
	protected class FSCacheFileInfo {

		// ファイルパス
		protected String mPath = null;

		// 最終アクセス日時(ミリ秒)
		protected long mDate = 0L;

		// ファイルサイズ(byte)
		protected long mSize = 0L;

		/**
		 * As a non-static inner class, an instance needs an enclosing FSCacheManager. java.io.File
		 * reports 0 for the lastModified and length of a missing path, so both fields stay 0 for
		 * one.
		 */
		FSCacheFileInfo( String filePath ) throws IOException {
			this.mPath = filePath;

			File file = new File( this.mPath );

			this.mDate  = file.lastModified();

			this.mSize  = file.length();
		}
	}
}
