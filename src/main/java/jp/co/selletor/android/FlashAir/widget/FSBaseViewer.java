package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 写真一覧ビューアの管理を行う共通クラス。
 * 各クリックイベントなどをリスナーにより共通化する。
 * 
 */
public class FSBaseViewer extends ListView implements FSBaseViewerAdapter.EventListener {

	// 選択済みアイテムのキー文字列Set
	private Set<FSItemKey> mSelectedItems = new HashSet<FSItemKey>();

	// イベントリスナー
	private OnContentVisibleListener  mOnContentVisibleListener = null;
	private OnContentClickListener    mOnContentClickListener = null;
	private OnContentLongClickListener  mOnContentLongClickListener = null;
	private OnHeaderVisibleListener   mOnHeaderVisibleListener = null;
	private OnHeaderClickListener     mOnHeaderClickListener = null;
	private OnHeaderLongClickListener   mOnHeaderLongClickListener = null;
	private OnCellVisibleListener  mOnCellVisibleListener = null;
	private OnCellClickListener    mOnCellClickListener = null;
	private OnCellLongClickListener  mOnCellLongClickListener = null;

	public FSBaseViewer(Context context) {
		super(context);
	}

	public FSBaseViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSBaseViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 指定したアイテムの選択状態を設定する
	 * 
	 * @param key アイテムキー
	 * @param selected 選択済みにする場合true、非選択にする場合false
	 */
	public void setItemSelected(FSItemKey key, boolean selected) {
		// Keys are compared with FSItemKey equality, so adding a key twice keeps one entry and
		// removing an absent key does nothing. Selection is kept apart from the adapter and is not
		// cleared by setSelectionMode.
		if (selected) {
			mSelectedItems.add(key);
		} else {
			mSelectedItems.remove(key);
		}
	}

	/**
	 * 指定したアイテムが選択済みかチェックし結果を返す
	 * 
	 * @param key アイテムキー
	 * @return 選択済みであればtrue、未選択であればfalse
	 */
	public boolean isItemSelected(FSItemKey key) {
		return mSelectedItems.contains(key);
	}

	/**
	 * 選択済み状態のアイテム情報一覧を取得
	 * @return 選択済み状態のアイテム情報一覧
	 */
	public ArrayList<FSItemKey> getSelectedItems() {
		// Returns a new list, so changing it does not touch the selection. Order follows HashSet
		// iteration, not display order.
		return new ArrayList<FSItemKey>(mSelectedItems);
	}

	/**
	 * 選択済みアイテムのクリア
	 */
	public void clearItemSelection() {
		mSelectedItems.clear();
	}

	/**
	 * 現在の表示モードを判定
	 * @return トランザクションモードの場合はtrue、通常表示モードの場合はfalse
	 */
	public boolean isSelectionMode() {
		// Without an adapter this always reports normal mode.
		if (getAdapter() != null) {
			FSBaseViewerAdapter adapter = (FSBaseViewerAdapter)getAdapter();
			if (adapter.getCurrentAppearanceMode() == FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * トランザクション切り替え。
	 * @param isSelection true：トランザクションモードへ False：通常モードへ
	 */
	public void setSelectionMode(boolean isSelection) {
		// Without an adapter the request is dropped, not remembered, so call this after
		// setAdapter.
		if (getAdapter() != null) {
			FSBaseViewerAdapter adapter = (FSBaseViewerAdapter)getAdapter();
			if (isSelection) {
				adapter.setCurrentAppearanceMode(FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE);
			} else {
				adapter.setCurrentAppearanceMode(FSBaseViewerAdapter.AppearanceMode.NORMAL_MODE);
			}
		}
	}

	/**
	 * コンテンツ表示イベントの設定
	 * @param listener コンテンツ表示イベントのリスナー
	 */
	public void setOnContentVisibleListener(OnContentVisibleListener listener) {
		mOnContentVisibleListener = listener;
	}

	/**
	 * コンテンツをタッチ(クリック)ダウン時のイベントの設定
	 * @param listener コンテンツタッチ(クリック)ダウン時のリスナー
	 */
	public void setOnContentClickListener(OnContentClickListener listener) {
		mOnContentClickListener = listener;
	}

	/**
	 * コンテンツにロングクリックされたときのイベントの設定
	 * @param listener コンテンツロングクリック時のリスナー
	 */
	public void setOnContentLongClickListener(OnContentLongClickListener listener) {
		mOnContentLongClickListener = listener;
	}

	/**
	 * ヘッダビューの表示イベントの設定
	 * @param listener ヘッダビュー表示時のリスナー
	 */
	public void setOnHeaderVisibleListener(OnHeaderVisibleListener listener) {
		mOnHeaderVisibleListener = listener;
	}

	/**
	 * ヘッダビューのクリックイベントの設定
	 * @param listener ヘッダビュータッチ(クリック)ダウン時のリスナー
	 */
	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	/**
	 * ヘッダにロングクリックされたときのイベントの設定
	 * @param listener ヘッダロングクリック時のリスナー
	 */
	public void setOnHeaderLongClickListener(OnHeaderLongClickListener listener) {
		mOnHeaderLongClickListener = listener;
	}

	/**
	 * セルの表示イベントの設定
	 * @param listener セル表示時のリスナー
	 */
	public void setOnCellVisibleListener(OnCellVisibleListener listener) {
		mOnCellVisibleListener = listener;
	}

	/**
	 * セルのクリックイベントの設定
	 * @param listener セルのタッチ(クリック)ダウン時のリスナー
	 */
	public void setOnCellClickListener(OnCellClickListener listener) {
		mOnCellClickListener = listener;
	}

	/**
	 * セルのロングクリックイベントの設定
	 * @param listener セルのロングクリック時のリスナー
	 */
	public void setOnCellLongClickListener(OnCellLongClickListener listener) {
		mOnCellLongClickListener = listener;
	}

	/**
	 * アダプターの設定をサポートしない
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// This blocks plain ListAdapters so every adapter gets this viewer as its event listener.
		// Overloads are chosen by static type, so a call through a ListAdapter variable lands here
		// and throws even when the object is an FSBaseViewerAdapter.
		throw new UnsupportedOperationException();
	}

	/**
	 * アダプターの設定
	 * @param adapter アダプター
	 */
	public void setAdapter(FSBaseViewerAdapter adapter) {
		// The adapter reports visible, click and long-click events back here, and they are
		// forwarded to the listeners set on this viewer. A null adapter clears the list without
		// registering anything.
		if (adapter != null) {
			adapter.setEventListener(this);
		}
		// Calling through super reaches ListView's setAdapter directly. Going through the
		// ListAdapter overload would throw.
		super.setAdapter(adapter);
	}

	/**
	 * 設定されたアダプターがFSBaseViewerAdapterの場合はそれを返し、そうでない場合はnullを返す
	 * @return FSBaseViewerAdapter
	 */
	public FSBaseViewerAdapter getBaseViewerAdapter() {
		// Returns null both when no adapter is set and when the adapter is of any other type.
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof FSBaseViewerAdapter) {
			adapter = (FSBaseViewerAdapter) adapter;
		} else {
			adapter = null;
		}

		return (FSBaseViewerAdapter) adapter;
	}

	/**
	 * セルやヘッダの数に拘わらず、コンテンツ(リクエストのまとまり)１つの表示が行われたことを通知するイベントリスナーインターフェース。
	 * コンテンツのヘッダが背後に隠れている場合も、コンテンツの先頭が表示された場合で呼び出されるように内部的に調整を行う。
	 */
	public interface OnContentVisibleListener {
		/**
		 * コンテンツのうち、先頭が表示された際に呼び出されるイベント。
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View コンテンツのビュー
		 * @param position int ヘッダの位置
		 * @param id long ヘッダのID
		 */
		public abstract void onContentVisible(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * セルやヘッダの数に拘わらず、コンテンツ(リクエストのまとまり)１つがクリックされたことを通知するイベントリスナーインターフェース。
	 */
	public interface OnContentClickListener {
		/**
		 * コンテンツがクリックされた際に呼び出されるイベント。
		 * @param viewer FSBaseViewer　このグリッドの親ビュー
		 * @param view View コンテンツのビュー
		 * @param position int ヘッダの位置
		 * @param id long ヘッダのID
		 */
		public abstract void onContentClick(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * コンテンツがロングクリックされたことを通知するイベントリスナーインターフェース
	 */
	public interface OnContentLongClickListener {
		/**
		 * コンテンツがロングクリックされた際に呼び出されるイベント。
		 * @param viewer FSBaseViewer　このグリッドの親ビュー
		 * @param view View　コンテンツのビュー
		 * @param position int ヘッダの位置
		 * @param id long ヘッダのID
		 * @return boolean ロングクリックで処理した場合はtrue、そうでない場合はfalseを返す
		 */
		public boolean onContentLongClick(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * コンテンツのヘッダが表示されたことを通知するイベントリスナーインターフェース。
	 */
	public interface OnHeaderVisibleListener {
		/**
		 * コンテンツのヘッダが表示された際に呼び出されるイベント。
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View コンテンツのヘッダのビュー
		 * @param position int ヘッダの位置
		 * @param id long ヘッダのID
		 */
		public abstract void onHeaderVisible(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * コンテンツのヘッダがクリックされたことを通知するイベントリスナーインターフェース。
	 */
	public interface OnHeaderClickListener {
		/**
		 * コンテンツのヘッダがクリックされた際に呼び出されるイベント。
		 * @param viewer FSBaseViewer　このグリッドの親ビュー
		 * @param view View コンテンツのビュー
		 * @param position int ヘッダの位置
		 * @param id long ヘッダのID
		 */
		public abstract void onHeaderClick(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * コンテンツのヘッダがロングクリックされたことを通知するイベントリスナーインターフェース。
	 */
	public interface OnHeaderLongClickListener {
		/**
		 * コンテンツのヘッダがロングクリックされた際に呼び出されるイベント。
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View コンテンツのヘッダのビュー
		 * @param position int ヘッダの位置
		 * @param id long　ヘッダのID
		 * @return boolean ロングクリックで処理した場合はtrue、そうでない場合はfalseを返す
		 */
		public boolean onHeaderLongClick(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * セルの表示を通知するためのイベントリスナーインターフェース
	 */
	public interface OnCellVisibleListener {
		/**
		 * セルの表示の際に呼び出されるイベント。
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View　セルのビュー
		 * @param position int セルの位置
		 * @param id long　セルのID
		 */
		public abstract void onCellVisible(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * セルがクリックされたことを通知するためのイベントリスナーインターフェース
	 */
	public interface OnCellClickListener {
		/**
		 * セルがクリック(追加・解除)された際に呼び出されるイベント
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View セルのビュー
		 * @param position int セルの位置
		 * @param id long セルのID
		 */
		public abstract void onCellClick(FSBaseViewer viewer, View view, int position, long id);
	}

	/**
	 * セルがロングクリックされたことを通知するためのイベントリスナーインターフェース
	 */
	public interface OnCellLongClickListener {
		/**
		 * セルがロングクリックされた際に呼び出されるイベント。
		 * @param viewer FSBaseViewer このグリッドの親ビュー
		 * @param view View セルのビュー
		 * @param position int セルの位置
		 * @param id long セルのID
		 * @return boolean ロングクリックで処理した場合はtrue、そうでない場合はfalseを返す
		 */
		public boolean onCellLongClick(FSBaseViewer viewer, View view, int position, long id);
	}

	// コンテンツ上のイベント

	@Override
	public void onContentVisible(View view, int position, long id) {
		// Each handler adds this viewer as the first argument. An event with no listener set is
		// dropped.
		if (mOnContentVisibleListener != null) {
			mOnContentVisibleListener.onContentVisible(this, view, position, id);
		}
	}

	@Override
	public void onContentClick(View view, int position, long id) {
		if (null != mOnContentClickListener) {
			mOnContentClickListener.onContentClick(this, view, position, id);
		}
	}

	@Override
	public boolean onContentLongClick(View view, int position, long id) {

		if (null != mOnContentLongClickListener) {
			return mOnContentLongClickListener.onContentLongClick(this, view, position, id);
		}

		// With no listener the long click is reported as not handled.
		return false;
	}

	// セル上のイベント

	@Override
	public void onCellVisible(View view, int position, long id) {
		if (null != mOnCellVisibleListener) {
			mOnCellVisibleListener.onCellVisible(this, view, position, id);
		}
	}

	@Override
	public void onCellClick(View view, int position, long id) {
		if (null != mOnCellClickListener) {
			mOnCellClickListener.onCellClick(this, view, position, id);
		}
	}

	@Override
	public boolean onCellLongClick(View view, int position, long id) {
		if (null != mOnCellLongClickListener) {
			return mOnCellLongClickListener.onCellLongClick(this, view, position, id);
		}

		// With no listener the long click is reported as not handled.
		return false;
	}

	// ヘッダ上のイベント

	@Override
	public void onHeaderVisible(View view, int position, long id) {
		if (null != mOnHeaderVisibleListener) {
			mOnHeaderVisibleListener.onHeaderVisible(this, view, position, id);
		}
	}

	@Override
	public void onHeaderClick(View view, int position, long id) {
		if (null != mOnHeaderClickListener) {
			mOnHeaderClickListener.onHeaderClick(this, view, position, id);
		}
	}

	@Override
	public boolean onHeaderLongClick(View view, int position, long id) {
		if (null != mOnHeaderLongClickListener) {
			return mOnHeaderLongClickListener.onHeaderLongClick(this, view, position, id);
		}

		// With no listener the long click is reported as not handled.
		return false;
	}

	// ListViewの位置・選択系メソッドは非推奨とする

	@Override
	@Deprecated
	public int getFirstVisiblePosition() {
		// These overrides only delegate. They mark ListView's position and selection calls as
		// discouraged, since selection here is tracked by key through isItemSelected and
		// getSelectedItems.
		return super.getFirstVisiblePosition();
	}

	@Override
	@Deprecated
	public Object getItemAtPosition(int position) {
		return super.getItemAtPosition(position);
	}

	@Override
	@Deprecated
	public long getItemIdAtPosition(int position) {
		return super.getItemIdAtPosition(position);
	}

	@Override
	@Deprecated
	public int getLastVisiblePosition() {
		return super.getLastVisiblePosition();
	}

	@Override
	@Deprecated
	public int getPositionForView(View view) {
		return super.getPositionForView(view);
	}

	@Override
	@Deprecated
	public Object getSelectedItem() {
		return super.getSelectedItem();
	}

	@Override
	@Deprecated
	public long getSelectedItemId() {
		return super.getSelectedItemId();
	}

	@Override
	@Deprecated
	public int getSelectedItemPosition() {
		return super.getSelectedItemPosition();
	}

	/**
	 * FSBaseViewerのインスタンスを作成し取得するためのビルダークラス。
	 * FSBaseViewerの様々なプロパティを予め設定してからインスタンスを取得する用途で利用する。
	 * 全ての設定項目はオプションとし、省略した際には標準状態で設定する。
	 * ビルダーインスタンスは再利用可能とし、同じ設定内容で複数のインスタンスを作成可能とする。
	 */
	public static class Builder {

		/**
		 * init() does not reset this, so the same adapter instance is handed to every viewer a
		 * reused builder creates. Each new viewer calls setEventListener on it again.
		 */
		private FSBaseViewerAdapter mAdapter;

		private OnContentVisibleListener   mOnContentVisibleListener = null;
		private OnContentClickListener     mOnContentClickListener = null;
		private OnContentLongClickListener   mOnContentLongClickListener = null;
		private OnHeaderVisibleListener    mOnHeaderVisibleListener = null;
		private OnHeaderClickListener      mOnHeaderClickListener = null;
		private OnHeaderLongClickListener    mOnHeaderLongClickListener = null;
		private OnCellVisibleListener   mOnCellVisibleListener = null;
		private OnCellClickListener     mOnCellClickListener = null;
		private OnCellLongClickListener   mOnCellLongClickListener = null;

		/**
		 * Stays 0 unless setId is called.
		 */
		private int mId;   // 作成するビューのID

		/**
		 * ビルダーのコンストラクタ。
		 * 設定内容を初期化する。
		 */
		public Builder() {
			// 設定項目の初期化
			init();
		}

		/**
		 * ビルダーのインスタンスの初期化を行う
		 */
		private void init() {

			// Listeners start null, so any event type that is never set is simply dropped by the
			// created viewer.
			mOnContentVisibleListener = null;
			mOnContentClickListener = null;
			mOnContentLongClickListener = null;
			mOnHeaderVisibleListener = null;
			mOnHeaderClickListener = null;
			mOnHeaderLongClickListener = null;
			mOnCellVisibleListener = null;
			mOnCellClickListener = null;
			mOnCellLongClickListener = null;

			mId = 0;
		}

		/**
		 * BaseViewerAdapterの設定
		 * @param adapter コンテンツ表示に使用するadapter
		 * @return 自身のビルダークラス
		 */
		public Builder setAdapter(FSBaseViewerAdapter adapter) {
			mAdapter = adapter;
			return this;
		}

		/**
		 * セルの表示イベントの設定
		 * @param listener セルがビューに表示された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnCellVisibleListener(OnCellVisibleListener listener) {
			mOnCellVisibleListener = listener;
			return this;
		}

		/**
		 * セルの選択イベントの設定
		 * @param listener セルが選択(選択解除)された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnCellClickListener(OnCellClickListener listener) {
			mOnCellClickListener = listener;
			return this;
		}

		/**
		 * セルのロングクリックイベントの設定
		 * @param listener セルがロングクリックされた際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnCellLongClickListener(OnCellLongClickListener listener) {
			mOnCellLongClickListener = listener;
			return this;
		}

		/**
		 * コンテンツの表示イベントの設定
		 * @param listener コンテンツ(リクエストのまとまり)がビューに表示された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnContentVisibleListener(OnContentVisibleListener listener) {
			mOnContentVisibleListener = listener;
			return this;
		}

		/**
		 * コンテンツのクリックイベントの設定
		 * @param listener コンテンツがクリック(ダウン時)された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnContentClickListener(OnContentClickListener listener) {
			mOnContentClickListener = listener;
			return this;
		}

		/**
		 * コンテンツのロングクリックイベントの設定
		 * @param listener コンテンツがロングクリックされた際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnContentLongClickListener(OnContentLongClickListener listener) {
			mOnContentLongClickListener = listener;
			return this;
		}

		/**
		 * ヘッダの表示イベントの設定
		 * @param listener ヘッダがビューに表示された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnHeaderVisibleListener(OnHeaderVisibleListener listener) {
			mOnHeaderVisibleListener = listener;
			return this;
		}

		/**
		 * ヘッダのクリックイベントの設定
		 * @param listener ヘッダがクリック(ダウン時)された際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnHeaderClickListener(OnHeaderClickListener listener) {
			mOnHeaderClickListener = listener;
			return this;
		}

		/**
		 * ヘッダのロングクリックイベントの設定
		 * @param listener ヘッダがロングクリックされた際に通知されるリスナー
		 * @return 自身のビルダークラス
		 */
		public Builder setOnHeaderLongClickListener(OnHeaderLongClickListener listener) {
			mOnHeaderLongClickListener = listener;
			return this;
		}

		/**
		 * 指定の設定内容に基づくFSBaseViewerのインスタンスを作成する
		 * @param context コンテキスト
		 * @return 指定の設定内容に基づくFSBaseViewerのインスタンス
		 */
		public FSBaseViewer create(Context context) {

			// BaseViewer生成
			FSBaseViewer newInstance = new FSBaseViewer(context);

			// イベントリスナーの保持
			newInstance.setOnCellVisibleListener(mOnCellVisibleListener);
			// Listeners are passed by reference. Setting a different listener on the builder later
			// does not change viewers already created.
			newInstance.setOnCellClickListener(mOnCellClickListener);
			newInstance.setOnCellLongClickListener(mOnCellLongClickListener);
			newInstance.setOnContentVisibleListener(mOnContentVisibleListener);
			newInstance.setOnContentClickListener(mOnContentClickListener);
			newInstance.setOnContentLongClickListener(mOnContentLongClickListener);
			newInstance.setOnHeaderVisibleListener(mOnHeaderVisibleListener);
			newInstance.setOnHeaderClickListener(mOnHeaderClickListener);
			newInstance.setOnHeaderLongClickListener(mOnHeaderLongClickListener);
			// setId runs on every create, so viewers from one builder share the same id.
			newInstance.setId(mId);

			// EmptyView(ないときの表示)を設定
			View emptyView = LayoutInflater.from(context).inflate(R.layout.fragment_no_contents, null);
			// A fresh empty view is inflated for each viewer, so viewers never share one.
			newInstance.setEmptyView(emptyView);

			// アダプタの引き渡し
			if (null != mAdapter) {
				newInstance.setAdapter(mAdapter);
			} else {
				// 一応空のアダプタ設定
				ArrayList<FSItemKey> groupHeaders = new ArrayList<FSItemKey>();
				ArrayList<Integer> groupCounts = new ArrayList<Integer>();
				// A blank adapter with empty header and count lists is made for each create. This
				// gives isSelectionMode and setSelectionMode an adapter to work on and routes its
				// events to this viewer.
				FSBaseViewerAdapter bva = new FSBaseViewerAdapter(context, groupHeaders, groupCounts);
				newInstance.setAdapter(bva);
			}

			return newInstance;
		}

		/**
		 * This id is applied to every viewer this builder creates.
		 */
		public Builder setId(int id) {
			mId = id;
			return this;
		}

	} // end of Builder

} // end of FSBaseViewer
