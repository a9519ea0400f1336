/*
 * Lays a flat list of item keys out as list rows for an Android list, with a set number of cells
 * per row, optionally split into groups that each begin with a header row. The headers list holds
 * the exclusive end index of each group in the item list. getRowInfo maps a list position to a
 * header or to a run of item indexes, and recalculateContentRows caches the row total that
 * getCount returns. getView builds or recycles a header view or a horizontal row of cells, binds
 * each cell to its key and to a download-progress listener, and reports visibility, clicks and
 * long clicks through EventListener. After the lists, column count or mode change,
 * notifyDataSetChanged must run so the cached count is rebuilt before observers hear of it.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selletor.android.FlashAir.FSDownloadManager;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * Acts as the click and long-click listener for every row, cell and header button it creates;
 * onClick and onLongClick tell them apart by the holder type stored in the view's tag.
 */
public class FSBaseViewerAdapter implements ListAdapter, View.OnClickListener, View.OnLongClickListener {

	public class ViewHolder {

		/**
		 * The mode the view was built for; getContentView and getHeaderView reuse a recycled view
		 * only when this equals the current mode.
		 */
		public AppearanceMode appearanceMode;

	}

	public class HeaderViewHolder extends ViewHolder {

		public ImageButton button1;
		public ImageButton button2;
		public Button button3;
		public TextView text1;
		public TextView text2;
		public RowInfo row;

	}

	public class CellViewHolder extends ViewHolder {

		/**
		 * Absolute index into the item list, not the column number, so click and visibility
		 * callbacks can look the item up directly.
		 */
		public int index;
		public FSItemKey key;

		public View progress;
		public int progressValue;
		/**
		 * Created once per cell view and kept across rebinds; it reads the cell's current key at
		 * event time instead of capturing one.
		 */
		public FSDownloadManager.Listener downloadEventListener;

		public TextView text1;
		public TextView text2;
		public ImageView thumbnail;
		public ImageView downloadState;
		public ImageView selectionState;
		public ImageView movieIcon;

	}

	public class ContentViewHolder extends ViewHolder {

		public RowInfo row;
		/**
		 * One cell view per column; its length is compared with the column count before a recycled
		 * row is reused.
		 */
		public View[] contents;

	}

	public static enum AppearanceMode {
		NORMAL_MODE,
		SELECTION_MODE,
	}

	public static enum ThumbnailType {
		SQUARE_TYPE,
		ASPECT_TYPE,
	}

	/**
	 * Built fresh by each getRowInfo call; header rows carry index and count of 0.
	 */
	private static final class RowInfo {
		public int type;		// TYPE_HEADER | TYPE_ITEM
		public int group;		// group index
		public int index;		// start index of contents, valid when type is TYPE_ITEM
		public int count;		// count of valid contents, valid when type is TYPE_ITEM
	}

	/**
	 * TYPE_HEADER and TYPE_ITEM are the only values getItemViewType returns, and TYPE_MAX is their
	 * count, as getViewTypeCount requires.
	 */
	protected final int TYPE_HEADER = 0;
	protected final int TYPE_ITEM = 1;
	protected final int TYPE_MAX = 2;

	protected final long ID_HEADER = 10000000;
	protected final long ID_CONTENT = 0;

	private Context mContext;
	private List<FSItemKey> mItems;
	/**
	 * Ascending exclusive end indexes into mItems: group g covers from the previous entry (or 0)
	 * up to entry g. With [5, 8], group 0 is items 0-4 and group 1 is items 5-7.
	 */
	private List<Integer> mHeaders;
	private int mNumberOfColumns = 1;
	/**
	 * Cached by recalculateContentRows only; stale until notifyDataSetChanged runs after the lists
	 * or column count change.
	 */
	private int mRowsCount = 0;
	private AppearanceMode mCurrentAppearanceMode;
	private ThumbnailType mCurrentThumbnailType;
	/**
	 * Per mode, first is the cell layout resource and second the header layout resource.
	 */
	private Map<AppearanceMode, Pair<Integer, Integer>> mLayouts;
	private Set<DataSetObserver> mObservers = new HashSet<DataSetObserver>();

	private EventListener mEventListener;

	public interface EventListener {

		public abstract void onContentVisible(View v, int index, long id);
		public abstract void onContentClick(View v, int index, long id);
		public abstract boolean onContentLongClick(View v, int index, long id);

		public abstract void onCellVisible(View v, int index, long id);
		public abstract void onCellClick(View v, int index, long id);
		public abstract boolean onCellLongClick(View v, int index, long id);

		public abstract void onHeaderVisible(View v, int index, long id);
		public abstract void onHeaderClick(View v, int index, long id);
		public abstract boolean onHeaderLongClick(View v, int index, long id);

	}

	/**
	 * The lists are stored by reference, so later edits to them show only after
	 * notifyDataSetChanged; both modes start with simple_list_item_1 until setAppearance replaces
	 * them.
	 */
	public FSBaseViewerAdapter(Context context, List<FSItemKey> items, List<Integer> headers) {

		super();

		mContext = context;
		mItems = items;
		mHeaders = headers;
		mCurrentAppearanceMode = AppearanceMode.NORMAL_MODE;
		mCurrentThumbnailType = ThumbnailType.SQUARE_TYPE;
		mLayouts = new HashMap<AppearanceMode, Pair<Integer, Integer>>();

		setAppearance(AppearanceMode.NORMAL_MODE, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1);
		setAppearance(AppearanceMode.SELECTION_MODE, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1);

		init(context);

	}

	private void init(Context context) {

		recalculateContentRows();

		return;

	}

	protected Context getContext() {

		return mContext;

	}

	protected int getContentRowResourceId(AppearanceMode mode) {

		return mLayouts.get(mode).first;

	}

	protected View getContentView(int position, View convertView, ViewGroup parent) {

		View wrapper;
		ContentViewHolder viewHolder;

		int numColumns = getNumberOfColumns();

		wrapper = null;

		viewHolder = null;
		// A recycled row is kept only if it was built for the current mode and has exactly as many
		// cells as there are columns now; otherwise a new row is built.
		if (null != convertView) {

			viewHolder = (ContentViewHolder)convertView.getTag();
			if (viewHolder.appearanceMode == getCurrentAppearanceMode() &&
					viewHolder.contents.length == numColumns) {

				wrapper = convertView;

			}

		}

		if (null == wrapper) {

			AbsListView.LayoutParams layoutForGrid = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(layoutForGrid);
			layout.setOnClickListener(this);
			layout.setOnLongClickListener(this);

			viewHolder = new ContentViewHolder();
			viewHolder.contents = new View[numColumns];
			viewHolder.appearanceMode = getCurrentAppearanceMode();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			for (int i = 0; i < numColumns; i++) {

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Equal weights split the row width evenly among the cells.
				layoutParams.weight = 1.0f;

				CellViewHolder c = new CellViewHolder();

				// Inflated without attaching so the weighted params can be applied by addView on
				// the next line.
				View view = inflater.inflate(getContentRowResourceId(getCurrentAppearanceMode()), layout, false);
				layout.addView(view, layoutParams);

				viewHolder.contents[i] = view;

				// Each lookup gives null when the cell layout lacks that id, so these holder
				// fields may be null.
				c.progress = view.findViewById(R.id.content_cell_loading);

				c.text1 = (TextView)view.findViewById(android.R.id.text1);
				c.text2 = (TextView)view.findViewById(android.R.id.text2);
				c.thumbnail = (ImageView)view.findViewById(R.id.content_cell_thumbnail);
				c.downloadState = (ImageView)view.findViewById(R.id.content_cell_download_state);
				c.selectionState = (ImageView)view.findViewById(R.id.content_cell_selection_state);
				c.movieIcon = (ImageView)view.findViewById(R.id.content_cell_movie_icon);
				c.appearanceMode = getCurrentAppearanceMode();

				view.setOnClickListener(this);
				view.setOnLongClickListener(this);
				view.setTag(c);

			}

			layout.setTag(viewHolder);
			wrapper = layout;

		}

		// Binding runs for new and recycled rows alike, since the same row view can be handed a
		// different position.
		viewHolder.row = getRowInfo(position);
		for (int i = 0; i < numColumns; i++) {

			final View content = viewHolder.contents[i];
			FSItemKey key = getItemKey(viewHolder.row.index + i);
			// Both checks hide cells past the row's run. With 5 items in one group and 3 columns,
			// row 1 has index 3 and count 2, so column 2 (index 5) is hidden.
			if (null != key && i < viewHolder.row.count) {

				content.setVisibility(View.VISIBLE);

				CellViewHolder c = (CellViewHolder)content.getTag();
				c.index = viewHolder.row.index + i;
				c.key = key;
				c.progressValue = FSDownloadManager.INSTANCE.getProgress(key);
				// A download listener is registered once per cell and follows whatever key the cell
				// is bound to.
				if (null == c.downloadEventListener) {
				c.downloadEventListener = new FSDownloadManager.SimpleListener() {

					private void updateCell(FSItemKey key, int progress) {

						// The tag is read at event time because the cell may have been rebound;
						// reference equality with its current key drops events for keys it no
						// longer shows.
						CellViewHolder c = (CellViewHolder)content.getTag();
						if (c.key == key) {

							c.progressValue = progress;
							notifyCellVisible(content, c.index, content.getId());

						}

						return;

					}

					@Override
					public void onComplete(FSItemKey key, int count) {

						// Completion records a fixed value instead of asking the manager for
						// progress.
						updateCell(key, 10000);

						return;

					}

					@Override
					public void onCancel(FSItemKey key, int count) {

						CellViewHolder c = (CellViewHolder)content.getTag();
						if (c.key == key) {

							updateCell(key, FSDownloadManager.INSTANCE.getProgress(key));

						}

						return;

					}

					@Override
					public void onProgressUpdate(FSItemKey key, int progress) {

						updateCell(key, progress);

						return;

					}

					@Override
					public void onStart(FSItemKey key, int count) {

						updateCell(key, 0);

						return;

					}

					@Override
					public void onError(final FSError error) {

						// The error carries no key, so the cell's current key is refreshed with
						// the manager's stored progress.
						CellViewHolder cellViewHolder = (CellViewHolder)content.getTag();

						updateCell(cellViewHolder.key, FSDownloadManager.INSTANCE.getProgress(cellViewHolder.key));

						return;

					}

				};
				FSDownloadManager.INSTANCE.addListener(c.downloadEventListener);
				}

			} else {

				// INVISIBLE keeps the cell's share of the width, so a short last row stays aligned
				// with the columns above.
				content.setVisibility(View.INVISIBLE);

			}

		}

		notifyContentVisible(wrapper, viewHolder.row.group, wrapper.getId());
		// Only the first count cells are reported, matching the cells left visible above.
		for (int i = 0; i < viewHolder.row.count; i++) {

			View view = viewHolder.contents[i];
			notifyCellVisible(view, ((CellViewHolder)view.getTag()).index, view.getId());

		}

		return wrapper;

	}

	protected int getHeaderRowResourceId(AppearanceMode mode) {

		return mLayouts.get(mode).second;

	}

	protected List<Integer> getHeaders() {

		return mHeaders;

	}

	protected View getHeaderView(int position, View convertView, ViewGroup parent) {

		View wrapper;
		HeaderViewHolder viewHolder;

		wrapper = null;

		viewHolder = null;
		if (null != convertView) {

			// getViewTypeCount lets the list recycle header views only into header positions,
			// which is why this cast and the one in getContentView match the tag type.
			viewHolder = (HeaderViewHolder)convertView.getTag();
			if (viewHolder.appearanceMode == getCurrentAppearanceMode()) {

				wrapper = convertView;

			}

		}

		if (null == wrapper) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			wrapper = inflater.inflate(getHeaderRowResourceId(getCurrentAppearanceMode()), parent, false);
			wrapper.setOnClickListener(this);
			wrapper.setOnLongClickListener(this);

			viewHolder = new HeaderViewHolder();

			viewHolder.text1 = (TextView)wrapper.findViewById(android.R.id.text1);
			viewHolder.text2 = (TextView)wrapper.findViewById(android.R.id.text2);

			viewHolder.button1 = (ImageButton)wrapper.findViewById(android.R.id.button1);
			viewHolder.button2 = (ImageButton)wrapper.findViewById(android.R.id.button2);
			viewHolder.button3 = (Button)wrapper.findViewById(android.R.id.button3);
			viewHolder.appearanceMode = getCurrentAppearanceMode();

			// Each optional control shares the header's holder as its tag, so its click reports
			// the header's group; listeners can tell the controls apart by the view id passed
			// along.
			if (null != viewHolder.button1) {

				viewHolder.button1.setOnClickListener(this);
				viewHolder.button1.setOnLongClickListener(this);
				viewHolder.button1.setTag(viewHolder);

			}

			if (null != viewHolder.button2) {

				viewHolder.button2.setOnClickListener(this);
				viewHolder.button2.setOnLongClickListener(this);
				viewHolder.button2.setTag(viewHolder);

			}

			if (null != viewHolder.button3) {

				viewHolder.button3.setOnClickListener(this);
				viewHolder.button3.setOnLongClickListener(this);
				viewHolder.button3.setTag(viewHolder);

			}

			if (null != viewHolder.text2) {

				viewHolder.text2.setOnClickListener(this);
				viewHolder.text2.setOnLongClickListener(this);
				viewHolder.text2.setTag(viewHolder);

			}

			wrapper.setTag(viewHolder);

		}

		// Updating row on the shared holder keeps the buttons reporting the group currently bound.
		viewHolder.row = getRowInfo(position);

		notifyHeaderVisible(wrapper, viewHolder.row.group, wrapper.getId());

		return wrapper;

	}

	protected List<FSItemKey> getItems() {

		return mItems;

	}

	/**
	 * Walks the groups, each taking one header row plus ceil(size / columns) item rows. With
	 * headers [5, 8] and 3 columns, group 0 spans positions 0-2 and group 1 positions 3-4;
	 * position 2 is items 3-4 (count 2), and position 3 is group 1's header.
	 */
	protected RowInfo getRowInfo(int position) {

		RowInfo info = new RowInfo();

		if (null == mHeaders || mHeaders.isEmpty()) {

			info.type = TYPE_ITEM;
			info.group = 0;
			info.index = getNumberOfColumns() * position;
			// The last row's count is the remainder, e.g. 7 items in 3 columns gives row 2 index 6
			// and count 1.
			info.count = Math.min(getNumberOfColumns(), mItems.size() - info.index);

		} else {

			int numColumns = getNumberOfColumns();
			int g, f_cur, f_new, p_cur, p_new;

			g = f_cur = f_new = 0;
			p_cur = p_new = 0;

			for (g = 0; g < mHeaders.size(); g++) {

				f_cur = f_new;
				f_new = mHeaders.get(g);
				p_cur = p_new;
				// Integer ceiling division plus one for the header row; an empty group gets only
				// its header.
				p_new += ((f_new - f_cur) + numColumns - 1) / numColumns + 1;
				if (position >= p_cur && position < p_new) {

					break;

				}

			}

			// The first row of each group is its header.
			if (position == p_cur) {

				info.type = TYPE_HEADER;
				info.group = g;
				info.index = 0;
				info.count = 0;

			} else {

				info.type = TYPE_ITEM;
				info.group = g;
				// Skips the header row, then steps a full row of columns per row from the group's
				// first item.
				info.index = (position - p_cur - 1) * numColumns + f_cur;
				info.count = Math.min(numColumns, f_new - info.index);

			}

		}

		return info;

	}

	/**
	 * Must agree with getRowInfo's row layout. With headers [5, 8] and 3 columns: 2 + 1 item rows
	 * plus 2 headers gives 5; with no headers, 7 items in 3 columns give 3 rows.
	 */
	protected void recalculateContentRows() {

		System.nanoTime();

		int numColumns = getNumberOfColumns();

		// mHeaders must be non-null here, unlike in getRowInfo, which also accepts null.
		if (mHeaders.size() > 0) {

			int rowsCount = 0;

			int f_cur, f_new, p_new;
			f_cur = f_new = 0;
			p_new = 0;

			for (int i = 0; i < mHeaders.size(); i++) {

				f_cur = f_new;
				f_new = mHeaders.get(i);
				p_new = (f_new - f_cur + numColumns - 1) / numColumns;
				rowsCount += p_new;

			}

			rowsCount = rowsCount + mHeaders.size();

			mRowsCount = rowsCount;

		} else {

			mRowsCount = (mItems.size() + numColumns - 1) / numColumns;

		}

		System.nanoTime();

		return;

	}

	/**
	 * Every notify helper does nothing without a listener; the long-click ones then return false,
	 * leaving the event unconsumed.
	 */
	protected final void notifyContentVisible(View view, int group, long id) {

		if (null != mEventListener) {

			mEventListener.onContentVisible(view, group, id);

		}

		return;

	}

	protected final void notifyContentClick(View view, int group, long id) {

		if (null != mEventListener) {

			mEventListener.onContentClick(view, group, id);

		}

		return;

	}

	protected final boolean notifyContentLongClick(View view, int group, long id) {

		return null != mEventListener ? mEventListener.onContentLongClick(view, group, id) : false;

	}

	protected final void notifyCellVisible(View view, int index, long id) {

		if (null != mEventListener) {

			mEventListener.onCellVisible(view, index, id);

		}

		return;

	}

	protected final void notifyCellClick(View view, int index, long id) {

		if (null != mEventListener) {

			mEventListener.onCellClick(view, index, id);

		}

		return;

	}

	protected final boolean notifyCellLongClick(View view, int index, long id) {

		return null != mEventListener ? mEventListener.onCellLongClick(view, index, id) : false;

	}

	protected final void notifyHeaderVisible(View view, int group, long id) {

		if (null != mEventListener) {

			mEventListener.onHeaderVisible(view, group, id);

		}

		return;

	}

	protected final void notifyHeaderClick(View view, int group, long id) {

		if (null != mEventListener) {

			mEventListener.onHeaderClick(view, group, id);

		}

		return;

	}

	protected final boolean notifyHeaderLongClick(View view, int group, long id) {

		return null != mEventListener ? mEventListener.onHeaderLongClick(view, group, id) : false;

	}

	/**
	 * Calculate the number of columns from millimeters.
	 *
	 * @param activity Activity instance.
	 * @param millimeters millimeters as one column. the value should be over 0.
	 * @return positive integer if succeed, 0 otherwise.
	 */
	public static int calculateNumberOfColumnsFromMillimeters(Activity activity, float millimeters) {

		int numColumns;

		numColumns = 0;

		if (millimeters > 0) {

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// NOTE: 160 scaled pixels make about one inch (25.4 mm).
			final float SCALED_PX_PER_INCH = 160.0f;

		    // Column width in pixels is scaledDensity * 160 / 25.4 * millimeters. With 1080
		    // pixels, scaledDensity 3 and 20 mm, a column is about 378 pixels and 1080 / 378 =
		    // 2.86 rounds up to 3, so columns may end up narrower than asked.
		    numColumns = (int)Math.ceil(metrics.widthPixels / (metrics.scaledDensity * SCALED_PX_PER_INCH / 25.4 * millimeters));

		}

		return numColumns;

	}

	public CellViewHolder getCellViewHolder(View view) {

		Object obj = view.getTag();

		// Returns null for any view whose tag is not a cell holder, such as a row or header view.
		return (CellViewHolder)((obj instanceof CellViewHolder) ? obj : null);

	}

	public AppearanceMode getCurrentAppearanceMode() {

		return mCurrentAppearanceMode;

	}

	public ThumbnailType getCurrentThumbnailType() {

		return mCurrentThumbnailType;

	}

	public int getGroupFirstIndex(int group) {

		// Returns -1 without headers; with [5, 8], group 1 starts at item 5.
		int index = -1;

		if (null != mHeaders) {

			index = group == 0 ? 0 : mHeaders.get(group - 1);

		}

		return index;

	}

	public HeaderViewHolder getHeaderViewHolder(View view) {

		Object obj = view.getTag();

		return (HeaderViewHolder)((obj instanceof HeaderViewHolder) ? obj : null);

	}

	public FSItemKey getItemKey(int index) {

		// Returns null when there is no list or the index is at or past its end.
		return null != mItems && mItems.size() > index && index <= mItems.size() ? mItems.get(index) : null;

	}

	public int getNumberOfColumns() {

		return mNumberOfColumns;

	}

	/**
	 * Notifies that the data structure of the adapter has been changed.
	 */
	public void notifyDataSetChanged() {

		// The row count is rebuilt before observers are called, so getCount is already current
		// when they query it.
		recalculateContentRows();

		for (DataSetObserver observer : mObservers) {

			observer.onChanged();

		}

		return;

	}

	public void setAppearance(AppearanceMode mode, int cellLayoutResourceId, int headerLayoutResourceId) {

		mLayouts.put(mode, new Pair<Integer, Integer>(cellLayoutResourceId, headerLayoutResourceId));

		return;

	}

	/**
	 * Sets a number of columns on the content.
	 *
	 * @param numColumns number of columns in the grid.
	 */
	public void setNumberOfColumns(int numColumns) {

		// Callers must pass at least 1, since the value is a divisor in recalculateContentRows and
		// getRowInfo.
		mNumberOfColumns = numColumns;
		notifyDataSetChanged();

		return;

	}

	/**
	 * Sets a number of columns on the content with scaling from millimeters.
	 *
	 * @param activity Activity instance.
	 * @param millimeters millimeters as one column.
	 */
	public void setNumberOfColumnsFromMillimeters(Activity activity, float millimeters) {

		// The floor of 1 covers the 0 returned for non-positive millimeters.
		mNumberOfColumns = Math.max(1, calculateNumberOfColumnsFromMillimeters(activity, millimeters));
		notifyDataSetChanged();

		return;

	}

	public void setEventListener(EventListener listener) {

		mEventListener = listener;

		return;

	}

	public void setCurrentAppearanceMode(AppearanceMode apparanceMode) {

		mCurrentAppearanceMode = apparanceMode;

		// Recycled views built for the old mode fail the mode check in getView and are rebuilt.
		notifyDataSetChanged();

		return;

	}

	public void setCurrentThumbnailScaleType(ThumbnailType type) {

		mCurrentThumbnailType = type;

		notifyDataSetChanged();

		return;

	}

	@Override
	public int getCount() {

		return mRowsCount;

	}

	@Override
	public Object getItem(int position) {

		return null;

	}

	@Override
	public int getItemViewType(int position) {

		// Recomputes the row walk on every call rather than caching per position.
		return getRowInfo(position).type;

	}

	@Override
	public long getItemId(int position) {

		return 0;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return getItemViewType(position) == TYPE_HEADER ? getHeaderView(position, convertView, parent) : getContentView(position, convertView, parent);

	}

	@Override
	public int getViewTypeCount() {

		return TYPE_MAX;

	}

	@Override
	public boolean isEmpty() {

		// True only when there are neither items nor headers.
		return mItems.isEmpty() && mHeaders.isEmpty();

	}

	@Override
	public boolean hasStableIds() {

		// Every row reports id 0, so ids are not stable.
		return false;

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

		mObservers.add(observer);

		return;

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		mObservers.remove(observer);

		return;

	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;

	}

	@Override
	public boolean isEnabled(int position) {

		// Rows report disabled so the list does not handle them as its own items; clicks reach the
		// adapter through listeners set on the row, cell and header views.
		return false;

	}

	@Override
	public boolean onLongClick(View v) {

		boolean ret;

		ret = false;

		Object obj = v.getTag();

		// Cells report their item index; rows and headers report their group.
		if (obj instanceof CellViewHolder) {

			CellViewHolder c = (CellViewHolder)obj;
			ret = notifyCellLongClick(v, c.index, v.getId());

		} else if (obj instanceof ContentViewHolder) {

			ContentViewHolder c = (ContentViewHolder)obj;
			ret = notifyContentLongClick(v, c.row.group, v.getId());

		} else if (obj instanceof HeaderViewHolder) {

			HeaderViewHolder h = (HeaderViewHolder)obj;
			ret = notifyHeaderLongClick(v, h.row.group, v.getId());

		}

		return ret;

	}

	@Override
	public void onClick(View v) {

		Object obj = v.getTag();

		// Same dispatch as onLongClick; the view's id is passed so listeners can tell which
		// control was hit.
		if (obj instanceof CellViewHolder) {

			CellViewHolder c = (CellViewHolder)obj;
			notifyCellClick(v, c.index, v.getId());

		} else if (obj instanceof ContentViewHolder) {

			ContentViewHolder c = (ContentViewHolder)obj;
			notifyContentClick(v, c.row.group, v.getId());

		} else if (obj instanceof HeaderViewHolder) {

			HeaderViewHolder h = (HeaderViewHolder)obj;
			notifyHeaderClick(v, h.row.group, v.getId());

		}

		return;

	}

	/**
	 * Collects settings and applies them in create; the constructor starts from initAsBase.
	 */
	public static class Builder {

		private int _numColumns;
		private Map<AppearanceMode, Pair<Integer, Integer>> _layoutResource = new HashMap<AppearanceMode, Pair<Integer, Integer>>();

		private List<FSItemKey> _items = null;
		private List<Integer> _headers = null;
		private ThumbnailType _thumbnailType = ThumbnailType.SQUARE_TYPE;

		public Builder() {

			initAsBase();

		}

		public Builder addLayoutResource(AppearanceMode mode, int cellLayoutResourceId, int headerLayoutResourceId) {

			_layoutResource.put(mode, new Pair<Integer, Integer>(cellLayoutResourceId, headerLayoutResourceId));

			return this;

		}

		/**
		 * Resets layouts, content, column count and thumbnail type, not just the layouts.
		 */
		public Builder initAsBase() {

			_layoutResource.put(AppearanceMode.NORMAL_MODE,
					new Pair<Integer, Integer>(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1));
			_layoutResource.put(AppearanceMode.SELECTION_MODE,
					new Pair<Integer, Integer>(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1));

			_items = null;
			_headers = null;
			_numColumns = 1;
			_thumbnailType = ThumbnailType.SQUARE_TYPE;

			return this;

		}

		public Builder setContent(List<FSItemKey> items, List<Integer> headers) {

			_items = items;
			_headers = headers;

			return this;

		}

		public Builder setNumColumns(int numColumns) {

			// Non-positive values are ignored, keeping the previous count.
			if (numColumns > 0) {

				_numColumns = numColumns;

			}

			return this;

		}

		public Builder setNumColumnsFromMillimeters(Activity activity, float millimeters) {

			// Non-positive millimeters are ignored; otherwise at least one column is kept.
			if (millimeters > 0.0f) {

				_numColumns = Math.max(1, calculateNumberOfColumnsFromMillimeters(activity, millimeters));

			}

			return this;

		}

		public Builder setNormalAppearance(int cellLayoutResource, int headerLayoutResource) {

			_layoutResource.put(AppearanceMode.NORMAL_MODE, new Pair<Integer, Integer>(cellLayoutResource, headerLayoutResource));

			return this;

		}

		public Builder setSelectionAppearance(int cellLayoutResource, int headerLayoutResource) {

			_layoutResource.put(AppearanceMode.SELECTION_MODE, new Pair<Integer, Integer>(cellLayoutResource, headerLayoutResource));

			return this;

		}

		public Builder setThumbnailType(boolean inListView) {

			// true gives SQUARE_TYPE, false gives ASPECT_TYPE.
			if (inListView) {

				_thumbnailType = ThumbnailType.SQUARE_TYPE;

			} else {

				_thumbnailType = ThumbnailType.ASPECT_TYPE;

			}

			return this;

		}

		public FSBaseViewerAdapter create(Context context) {

			// setContent must have supplied lists first, since the constructor computes the row
			// count from them; each setter below calls notifyDataSetChanged, though no observer is
			// registered yet.
			FSBaseViewerAdapter adapter = new FSBaseViewerAdapter(context, _items, _headers);
			adapter.setNumberOfColumns(_numColumns);
			adapter.setAppearance(AppearanceMode.NORMAL_MODE, _layoutResource.get(AppearanceMode.NORMAL_MODE).first, _layoutResource.get(AppearanceMode.NORMAL_MODE).second);
			adapter.setAppearance(AppearanceMode.SELECTION_MODE, _layoutResource.get(AppearanceMode.SELECTION_MODE).first, _layoutResource.get(AppearanceMode.SELECTION_MODE).second);
			adapter.setCurrentThumbnailScaleType(_thumbnailType);

			return adapter;

		}

	}

}
