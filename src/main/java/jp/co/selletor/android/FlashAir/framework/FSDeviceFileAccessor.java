/*
 * Carries out file requests against local paths on a background thread and reports each outcome to
 * registered listeners. sendRequest puts an FSRequestData into a priority queue and submits a
 * RunDeviceRequest to a one-thread pool; the worker drains the queue and dispatches by command
 * group to list a directory, build a thumbnail through FSCacheManager, or check that a file exists
 * for share or preview. Cancelling removes queued requests and still notifies listeners with a
 * null result. copyFileToDirectory and deleteDirectory share mIsCopying and mIsDeleting, so each
 * refuses to start while the other is running.
 */
package jp.co.selletor.android.FlashAir.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.framework.FSFlashAirCommandType.FSCommandGroup;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * Class FSDeviceFileAccessor
 *
 * <p>FlashAirデバイスファイルアクセスクラス</p>
 *
 *
 */
public class FSDeviceFileAccessor {

	// スレッドの最大数を定義する
	protected final static int MAX_THREAD_SIZE = 1;

	// スレッドプール
	protected static ExecutorService es = Executors.newFixedThreadPool( FSDeviceFileAccessor.MAX_THREAD_SIZE );

	// リクエストデータキュー
	protected static BlockingQueue<FSRequestData> mRequestDataQueue = new PriorityBlockingQueue<FSRequestData>();

	// リスナー
	protected static Set<FSDeviceFileManagerListener> mListener = new CopyOnWriteArraySet<FSDeviceFileManagerListener>();

	// コピー中フラグ
	protected static boolean mIsCopying = false;

	// 削除中フラグ
	protected static boolean mIsDeleting = false;

	/**
	 * リスナを設定する。
	 * @param listener リスナ
	 */
	public static void setListener( FSDeviceFileManagerListener listener ) {
		// The copy-on-write set lets listeners be iterated while others register, and a listener
		// that was already added is not added twice.
		FSDeviceFileAccessor.mListener.add( listener );
	}

	/**
	 * リクエストを送信する。
	 * @param requestData リクエストデータ
	 */
	public static synchronized void sendRequest( FSRequestData requestData ) {

		// PriorityBlockingQueue is unbounded, so put does not block, and it orders requests by
		// FSRequestData's natural ordering. Each call also submits a RunDeviceRequest; the
		// one-thread pool runs these in turn, and one that finds the queue already drained just
		// exits.
		try {

			// リクエストデータキューへ同期的にリクエストデータを添加する
			FSDeviceFileAccessor.mRequestDataQueue.put( requestData );

		} catch ( InterruptedException e ) {
			e.printStackTrace();
			return;
		}

		// スレッドプールを実行する
		FSDeviceFileAccessor.es.execute( new RunDeviceRequest() );
	}

	/**
	 * リクエストキャンセル時の処理
	 * @param cancelType コマンドタイプ
	 * @return なし
	 */
	public static void cancelType( FSCommandGroup cancelType ) {
		// The queue's iterator is weakly consistent, so removing entries during this loop does not
		// throw; a null cancelType cancels every queued request.
		for( FSRequestData queueData : FSDeviceFileAccessor.mRequestDataQueue ) {
			if( cancelType == null ) {
				// removeQueue also notifies listeners with a null result, so every cancelled
				// request still gets a completion callback.
				FSDeviceFileAccessor.removeQueue( queueData );
			}
			if( queueData.cmdType.getGroup() == cancelType ) {
				FSDeviceFileAccessor.removeQueue( queueData );
			}
		}
	}

	/**
	 * リクエストキャンセル時の処理
	 * @param cancelData キャンセル対象データ
	 * @return なし
	 */
	public static void cancelItemKey( FSRequestData cancelData ) {
		// A queued request matches on an equal command group and an equal itemKey; a null
		// cancelData cancels all, and continue skips the match test that would dereference it.
		for( FSRequestData queueData : FSDeviceFileAccessor.mRequestDataQueue ) {
			if( cancelData == null ) {
				FSDeviceFileAccessor.removeQueue( queueData );
				continue;
			}
			if( cancelData.cmdType.getGroup() == queueData.cmdType.getGroup() &&
					cancelData.itemKey.equals( queueData.itemKey ) ) {
				FSDeviceFileAccessor.removeQueue( queueData );
			}
		}
	}

	/**
	 * 指定されたディレクトリに指定したファイルをコピーする。
	 * @param srcPath コピー元のファイルパス
	 * @param dstPath コピー先のディレクトリパス
	 * @return String コピーしたファイルパス(Nullは削除中のためコピーせず。)
	 */
	public static String copyFileToDirectory( String srcPath, String dstPath )
			throws IOException {

		File srcFile;
		File outDir;
		File outFile;
		String returnValue;

		// While deleteDirectory runs, the copy is refused with null rather than an exception.
		if ( FSDeviceFileAccessor.mIsDeleting ) {
			return( null );
		}

		// コピー中フラグON
		FSDeviceFileAccessor.mIsCopying = true;

		// コピー元のファイルの存在をチェックする
		if ( (srcPath == null) || ("".equals( srcPath )) ) {

			// コピー中フラグOFF
			FSDeviceFileAccessor.mIsCopying = false;

			// Each early exit clears mIsCopying before throwing, so later deletes are not blocked.
			throw new FileNotFoundException( "Source path is null." );
		}

		srcFile = new File( srcPath );
		if ( !srcFile.exists() ) {

			// コピー中フラグOFF
			FSDeviceFileAccessor.mIsCopying = false;

			throw new FileNotFoundException( "Source file not found." );
		}

		// コピー元がディレクトリの場合は例外を返す
		if ( srcFile.isDirectory() ) {

			// コピー中フラグOFF
			FSDeviceFileAccessor.mIsCopying = false;

			throw new IOException( "Does not support for copy directory." );
		}

		// コピー先のディレクトリを作成する
		outDir = new File( dstPath );
		// In an existing directory getValidFilePath picks a free name; a freshly created directory
		// is empty, so the source's name is used as is.
		if ( outDir.exists() ) {
			outFile = FSDeviceFileAccessor.getValidFilePath( outDir, srcFile.getName() );
		} else {
			outDir.mkdirs();
			outFile = new File( dstPath, srcFile.getName() );
		}

		// 指定のディレクトリに指定したファイルをコピーする
		try {
			// finally clears mIsCopying even when copyFile throws; the exception then propagates
			// and no path is returned.
			FSFwCommon.copyFile( srcFile, outFile );
		} finally {
			// コピー中フラグOFF
			FSDeviceFileAccessor.mIsCopying = false;
		}

		returnValue = outFile.getPath();

		return( returnValue );
	}

	/**
	 * 指定のディレクトリで使用可能なファイルパスを取得する。
	 * @param outDir 出力先のディレクトリ
	 * @param filename ファイル名
	 * @return 使用可能なファイルパス
	 */
	public static File getValidFilePath( File outDir, String filename ) {

		File   outFile;

		int    index;
		String name;
		String ext;
		int    value;

		value = 1;

		// ファイルの拡張子を取得
		index = filename.lastIndexOf( "." );
		// The extension starts at the last dot: "a.b.jpg" gives name "a.b" and ext ".jpg", a name
		// without a dot gets ext "", and ".nomedia" gives name "" and ext ".nomedia".
		if ( index != -1 ) {
			 name = filename.substring( 0, index );
			 ext  = filename.substring( index, filename.length() );
		} else {
		 	name  = filename;
		 	ext   = "";
		}

		// ファイルの重複をチェックし、使用可能なファイルパスを取得する
		outFile = new File( outDir.getPath(), filename );
		while( outFile.exists() ) {
			// Numbering starts at 1 and counts up to the first unused name: if "photo.jpg" and
			// "photo(1).jpg" exist, the result is "photo(2).jpg".
			outFile = new File( outDir.getPath(), name + "(" + value + ")" + ext );
			value++;
		}

		return( outFile );
	}

	/**
	 * ディレクトリを削除する。
	 * @param dirPath フォルダパス
	 * @return 削除を実施した場合true、コピー中または対象が存在しない場合false
	 */
	public static boolean deleteDirectory( String dirPath ) {

		File    localDir;
		File[ ] files;
		boolean result;

		result = false;

		// Refused with false while a copy is in progress.
		if ( FSDeviceFileAccessor.mIsCopying ) {
			return( result );
		}

		// 削除中フラグON
		FSDeviceFileAccessor.mIsDeleting = true;

		// 対象ファイルが存在するかチェック
		localDir = new File( dirPath );
		if ( localDir.exists() ) {

			// A plain file at dirPath is itself deleted; for a directory only its contents are
			// removed and the directory itself stays.
			if ( localDir.isFile() ) {

				// ファイル削除
				localDir.delete();
			} else {

				// 対象ディレクトリのファイルリスト取得
				files = localDir.listFiles();

				if ( files != null ) {
					for ( File localFile : files ) {

						// ディレクトリの場合は、再帰的に削除を行う
						if ( localFile.isDirectory() ) {
							FSFwCommon.forceDelete( localFile.getPath() );
						} else {

							// ファイルのみ削除する
							localFile.delete();
						}
					}
				}
			}
		} else {

			// 削除中フラグOFF
			FSDeviceFileAccessor.mIsDeleting = false;

			// 対象ファイルが存在しないため処理を中断
			return ( result );
		}

		// 削除中フラグOFF
		FSDeviceFileAccessor.mIsDeleting = false;

		// true whenever the path existed, regardless of whether each individual delete succeeded.
		result = true;

		return( result );
	}

	/**
	 * 指定したコマンドタイプのリクエストキューを削除する。
	 * @param requestData 対象のリクエストデータ
	 * @return なし
	 */
	protected static void removeQueue( FSRequestData requestData ) {

		// Listeners are told even if remove found nothing, for example when the worker polled the
		// request first, so that request may be reported both here and by the worker.
		FSDeviceFileAccessor.mRequestDataQueue.remove( requestData );

		switch( requestData.cmdType.getGroup() ) {
		case GET_FILE_LIST:

			// ファイルリスト取得完了
			for( FSDeviceFileManagerListener listener : mListener ) {
				// A null list marks a cancelled list request, matching what the worker sends on
				// CancellationException.
				listener.onGetListComplete( requestData, null );
			}
			break;

		case GET_THUMBNAIL:

		case GET_SHARE_FILE:

		case GET_PREVIEW_FILE:

			for( FSDeviceFileManagerListener listener : mListener ) {
				listener.onComplete( requestData, null );
			}
			break;

		default:
			// This throw comes after the request has already left the queue.
			throw new FSFwException( requestData.cmdType.getGroup().toString() );
		}

		return;
	}

	/**
	 * Class RunDeviceRequest
	 *
	 * <p>
	 * デバイスリクエストの実行クラス
	 * </p>
	 *
	 */
	public static class RunDeviceRequest implements Runnable {

		@Override
		public void run() {

			FSRequestData requestData;

			// The loop ends as soon as poll finds the queue empty, so one task may serve many
			// requests, while tasks submitted later find nothing and exit at once.
			while ( true ) {

				// リクエストキューよりデータを取得する。
				requestData = FSDeviceFileAccessor.mRequestDataQueue.poll();

				// リクエストデータがない場合は、ワーカースレッドを終了する。
				if ( requestData == null ) {
					break;
				}

				try {

					// リクエストを実行
					this.runRequest( requestData );

				} catch ( CancellationException ce ) {

					FSLog.w( ce );

					// キャンセルされたリクエストの完了を通知する。
					switch( requestData.cmdType.getGroup() ) {

					case GET_FILE_LIST:
						// ファイルリスト取得完了
						this.diskListComplete( requestData, null );
						break;

					case GET_THUMBNAIL:

					case GET_SHARE_FILE:

					case GET_PREVIEW_FILE:
						this.complete( requestData, null );
						break;

					default:
						// An unknown group here escapes run and ends this task; requests still
						// queued wait for the next task that sendRequest submits.
						throw new FSFwException( requestData.cmdType.getGroup().toString() );
					}

					continue;
				} catch ( Throwable e ) {

					FSLog.e( e );

					// Any other failure, including an FSFwException from runRequest, reaches
					// listeners as an ERROR-level FSError, and the loop moves on to the next
					// request.
					this.error( requestData,
							new FSError( "", FSError.ErrorLevel.ERROR, e ) );
					continue;
				}
			}
		}

		/**
		 * デバイスリクエストを実行する
		 * @param requestData リクエストデータ
		 * @return なし
		 */
		protected void runRequest( FSRequestData requestData ) {

			switch( requestData.cmdType.getGroup() ) {

			case GET_FILE_LIST:
				this.getDeviceFileList( requestData );
				break;

			case GET_THUMBNAIL:
				this.getDeviceFileThumbnail( requestData );
				break;

			case GET_SHARE_FILE:
				this.getDeviceFileShare( requestData );
				break;

			case GET_PREVIEW_FILE:
				this.getDeviceFilePreview( requestData );
				break;

			default:
				throw new FSFwException( requestData.cmdType.getGroup().toString() );
			}

			return;
		}

		/**
		 * デバイスよりファイルリストを取得する。
		 * @param requestData リクエストデータ
		 * @return なし
		 */
		protected void getDeviceFileList( FSRequestData requestData ) {

			String fullPath;
			List<String> list;

			fullPath = requestData.itemKey.getFullPath();

			list = this.getListFile( fullPath );

			// Completion is always reported with a list; a null list is sent only for cancelled
			// requests.
			this.diskListComplete( requestData, list );

			return;
		}

		/**
		 * デバイスよりサムネイルファイルを取得する。
		 * @param requestData リクエストデータ
		 * @return なし
		 */
		protected void getDeviceFileThumbnail( FSRequestData requestData ) {
			String result;

			// 対象のサムネイルがキャッシュディレクトリに存在するかチェックする。
			result = FSCacheManager.existThumbnail( requestData );
			if ( result == null ) {

				// 「JPEG画像ファイル」の場合、サムネイルを取得する。
				if ( FSFwCommon.isJpegImage( requestData.itemKey ) ) {
					try {
						// サムネイルを取得し、Exif情報を更新する。
						result = this.getDevicePhotoThumbnail( requestData );
					} catch ( IOException e ) {
						FSLog.d( "getDeviceFileThumbnail: " + e.getMessage() );
						result = null;
					}
				} else if ( FSFwCommon.isVideo( requestData.itemKey ) ) {
					try {
						// サムネイルを作成する。
						result = this.getDeviceMovieThumbnail( requestData );
					} catch ( IOException e ) {
						FSLog.d( "getDeviceFileThumbnail: " + e.getMessage() );
						result = null;
					}

				}
			}

			// サムネイル情報が取得できなかった場合、サムネイルなしを示すExif情報を設定する。
			if ( result == null ) {
				// Any miss ends here with {"-1","-1","-1"}: no cached thumbnail and an item that
				// is neither JPEG nor video, no embedded Exif thumbnail, or a failed save. A video
				// with no extractable frame instead gets "" from getDeviceMovieThumbnail, so it
				// keeps its exifInfo and listeners get an empty path.
				requestData.exifInfo =
						new String[ ]{
						"-1",
						"-1",
						"-1" };
			}

			this.complete( requestData, result );

			return;
		}

		/**
		 * デバイスよりシェア用ファイルを取得する。
		 * @param requestData リクエストデータ
		 * @return なし
		 */
		protected void getDeviceFileShare( FSRequestData requestData ) {
			// The result is the device path itself, not a copy, or null when the path is missing
			// or a directory; nothing goes through FSCacheManager here.
			String filePath = this.getDeviceFile(
					requestData.itemKey.getFullPath(), FSCommandGroup.GET_SHARE_FILE );

			this.complete( requestData, filePath );
		}

		/**
		 * デバイスよりプレビュー用ファイルを取得する。
		 * @param requestData リクエストデータ
		 * @return なし
		 */
		protected void getDeviceFilePreview( FSRequestData requestData ) {

			// プログレス0%設定
			this.progress( requestData, 0 );

			// デバイスのファイルパスを取得する
			String filePath =
					this.getDeviceFile(
							requestData.itemKey.getFullPath(), FSCommandGroup.GET_PREVIEW_FILE );

			// プログレス100%設定
			this.progress( requestData, requestData.itemKey.getSize() );

			// Progress is reported as 0 and then as the full itemKey size with nothing between,
			// because getDeviceFile only checks the file and reads no data; the full size is sent
			// even when filePath is null.
			this.complete( requestData, filePath );
		}

		/**
		 * Local ディレクトリ配下のファイルリストを取得する。
		 * @param path ディレクトリパス
		 * @return 対象ディレクトリ配下のファイルリスト
		 */
		protected List<String> getListFile( String path ) {

			File[] files;
			ArrayList<String> list;

			FSLog.d( "Get list file of " + path );

			list = new ArrayList<String>();

			File parentDir = new File( path );

			files = parentDir.listFiles();

			// Only direct children are listed, as full paths; a missing, unreadable or
			// non-directory path gives an empty list.
			if ( (files != null) && (files.length > 0) ) {
				for ( File file : files ) {
					list.add( file.getPath() );
				}
			}

			return( list );
		}

		/**
		 * プレビュー、シェア対象のファイルがデバイスに存在するか確認し、
		 * ファイルパスを取得する。
		 * @param filePath ファイルパス
		 * @param cmdGroup 取得コマンドグループ
		 * @return ファイルパス(Nullはファイルが存在しない場合。)
		 */
		protected String getDeviceFile( String filePath, FSCommandGroup cmdGroup ) {

			boolean isExist;

			isExist = false;

			File file = new File( filePath );

			// デバイスにファイルが存在するかチェックする
			if( file.exists() == true ) {

				// 取得対象ファイルが存在する場合、そのファイルがディレクトリか確認を行う。
				switch( cmdGroup ) {
				case GET_SHARE_FILE:

					// 取得対象がファイルの場合、パスを返す
					if ( file.isFile() ) {
						isExist = true;
					}
					break;

				case GET_PREVIEW_FILE:

					// 取得対象がフォルダの場合、nullを返す
					if ( file.isFile() ) {
						isExist = true;
					}
					break;

				default:

					// Other groups throw only if the file exists; a missing path returns null for
					// any group.
					throw new FSFwException( cmdGroup.toString() );
				}
			}

			if( isExist == true ) {
				return( filePath );
			} else {
				return( null );
			}
		}

		/**
		 * SDカードより「JPEG画像ファイル」のサムネイル作成する。
		 * @param requestData リクエストデータ
		 * @return String サムネイル保存先のパス(Nullの場合は、作成に失敗。)
		 */
		protected String getDevicePhotoThumbnail( FSRequestData requestData )
				throws IOException {
			ExifInterface ei;
			int           imgLength;
			int           imgWidth;
			int           imgOrientation;

			byte[] thumbnailData;
			Bitmap bmp;

			String resultPath;

			// JPEGファイルからEXIFデータを読み出す。
			ei = new ExifInterface( requestData.itemKey.getFullPath() );

			// EXIFデータからサムネイルデータを取得する。
			thumbnailData = ei.getThumbnail();

			// Only a thumbnail embedded in the JPEG's Exif data is used; without one, null makes
			// the caller mark exifInfo with -1.
			if( thumbnailData == null ) {
				// サムネイルデータなし。現在は未サポートとする。
				return( null );
			}

			bmp = BitmapFactory.decodeByteArray( thumbnailData, 0, thumbnailData.length );

			// The full image's size tags default to 0 when absent, and exifInfo stores width
			// first: ImageWidth 4000 and ImageLength 3000 with normal orientation give
			// {"4000","3000","1"}, which createThumbnail writes as FocalLength "4000/3000".
			imgLength      = ei.getAttributeInt( ExifInterface.TAG_IMAGE_LENGTH, 0 );
			imgWidth       = ei.getAttributeInt( ExifInterface.TAG_IMAGE_WIDTH, 0 );
			imgOrientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );

			requestData.exifInfo =
					new String[ ]{
					String.format( "%d", imgWidth ),
					String.format( "%d", imgLength ),
					String.format( "%d", imgOrientation ) };

			resultPath = FSCacheManager.createThumbnail( requestData, bmp );

			return( resultPath );
		}

		/**
		 * SDカードより「動画ファイル」のサムネイル作成する。
		 * @param requestData リクエストデータ
		 * @return String サムネイル保存先のパス(Nullの場合は、保存に失敗。)
		 */
		protected String getDeviceMovieThumbnail( FSRequestData requestData )
				throws IOException {
			Bitmap bmp;
			FileOutputStream fos = null;
			String fullPath;
			String resultPath;

			fullPath = requestData.itemKey.getFullPath();

			try {
				// MINI_KIND asks the platform for a reduced-size frame; null means none could be
				// extracted, and the method then returns "" instead of null.
				bmp = ThumbnailUtils.createVideoThumbnail( fullPath, MediaStore.Video.Thumbnails.MINI_KIND );
				if ( bmp == null ) {
					return( "" );
				}

				resultPath = FSCacheManager.createThumbnail( requestData, bmp );
			} finally {
				if ( fos != null ) {
					fos.close();
				}
			}

			return( resultPath );
		}

		/**
		 * 進捗状況を設定する。
		 * @param requestData リクエストデータ
		 * @param currentSize 現在の進捗サイズ
		 * @return なし
		 */
		protected void progress( FSRequestData requestData, long currentSize ) {

			for( FSDeviceFileManagerListener listener : mListener ) {
				listener.onProgress( requestData, currentSize );
			}

			return;
		}

		/**
		 * ファイルリストを取得完了した場合、リスナのリスト完了メソッドをコールする。
		 * @param requestData リクエストデータ
		 * @param list ファイルリスト
		 * @return なし
		 */
		protected void diskListComplete( FSRequestData requestData, List<String> list ) {

			for( FSDeviceFileManagerListener listener : mListener ) {
				listener.onGetListComplete( requestData, list );
			}

			return;
		}

		/**
		 * ファイルの取得完了した場合、リスナの完了メソッドをコールする。
		 * @param requestData リクエストデータ
		 * @param filePath ファイルパス
		 * @return なし
		 */
		protected void complete( FSRequestData requestData, String filePath ) {

			// These callbacks run on the pool's worker thread, so a slow listener delays the next
			// queued request; removeQueue instead notifies listeners on the cancelling thread.
			for( FSDeviceFileManagerListener listener : mListener ) {
				listener.onComplete( requestData, filePath );
			}

			return;
		}

		/**
		 * 例外が発生した場合、リスナの例外発生メソッドをコールする。
		 * @param requestData リクエストデータ
		 * @param error エラー情報
		 * @return なし
		 */
		protected void error( FSRequestData requestData, FSError error ) {

			for( FSDeviceFileManagerListener listener : mListener ) {
				listener.onError( requestData, error );
			}

			return;
		}
	} // end of inner class {RunDeviceRequest}
}
