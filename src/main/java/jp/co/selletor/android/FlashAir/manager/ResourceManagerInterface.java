/*
 * Declares the three callback contracts that ResourceManager delivers to screens: per-item
 * thumbnail results, listing progress and download progress.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.File;
import java.util.List;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition.RequestType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public interface ResourceManagerInterface {

	public static interface OnThumbnailListener {
		/**
		 * hPadding receives the marginToLeftRightSide value reported with the thumbnail.
		 */
		void onThumbnailComplete(MediaItem mediaItem, File fileGet, int width, int height, int hPadding, boolean isCancel);
		void onThumbnailError(MediaItem mediaItem);
	}

	public static interface OnListListener {
		void onListStart(SwitchMode switchMode);
		/**
		 * From ResourceManager, the first list is a snapshot of the whole merged cache and the
		 * second holds the newly received or removed items.
		 */
		void onListUpdate(List<MediaItem> oldMediaItemList, List<MediaItem> newMediaItemList);
		void onListEnd(MediaItem baseMediaItem);
		void onListError();
	}

	public static interface OnDownloadListener {
		void onDownloadProgressUpdate(RequestType requestType, MediaItem downloadingMediaItem, long downloadedSize, long totalSize);
		void onDownloadComplete(RequestType requestType, MediaItem downloadingMediaItem, File fileGet);
		void onDownloadCancel(RequestType requestType, MediaItem downloadingMediaItem);
		void onDownloadError(RequestType requestType, MediaItem downloadingMediaItem, RequestError err);
	}
}
