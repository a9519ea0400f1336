/*
 * Feeds a navigation drawer list: getCount and getView read the caller's list of
 * NavigationMenuItem rows, and each row shows that item's title and icon. A second list of
 * disabled items is shared by getView, which greys the title, and by isEnabled, which makes the
 * row unclickable. setDisabledItems adds to that list and removeDisabledItems empties it.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.selletor.android.FlashAir.R;

/**
 * Items in mDisabledItems are greyed out and reported as not enabled.
 */
public class NavigationMenuAdapter extends BaseAdapter {

	/**
	 * One drawer row: its id (a category, or a screen it opens), title and icon.
	 */
	public static class NavigationMenuItem {
		private final int mId;
		private final int mTitle;
		private final int mIcon;

		/**
		 * Title and icon are resource ids, because getView passes them to setText and
		 * setImageResource.
		 */
		public NavigationMenuItem(int id, int title, int icon) {
			mId = id;
			mTitle = title;
			mIcon = icon;
		}

		public int getId() {
			return mId;
		}

		public int getTitle() {
			return mTitle;
		}

		public int getIcon() {
			return mIcon;
		}
	}

	private Context mContext;
	/**
	 * The caller's list is kept, not copied, so getCount and getView follow any later change to
	 * it.
	 */
	private ArrayList<NavigationMenuItem> mNavItems;
	/**
	 * Starts empty, so every row is enabled until setDisabledItems is called.
	 */
	private ArrayList<NavigationMenuItem> mDisabledItems = new ArrayList<NavigationMenuItem>();
	private LayoutInflater mInflater;
	private int mSelectedPosition;
	private boolean isEnabled;

	public NavigationMenuAdapter(Context context, ArrayList<NavigationMenuItem> navDrawerItems, int selectedPotision){
		mContext = context;
		mNavItems = navDrawerItems;
		mInflater = LayoutInflater.from(mContext);
		mSelectedPosition = selectedPotision;
	}

	@Override
	public int getCount() {
		return mNavItems.size();
	}

	/**
	 * getItem returns null and every id is 0, so callers must work by position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_fsmain_view, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The views are looked up again on every call, so the holder keeps nothing between calls.
		holder.titleView = (TextView)convertView.findViewById(R.id.navmenuitem_text);
		holder.iconView = (ImageView)convertView.findViewById(R.id.navmenuitem_icon);
		// The position indexes the caller's list directly, so a position past its end throws.
		holder.titleView.setText(mNavItems.get(position).getTitle());
		holder.iconView.setImageResource(mNavItems.get(position).getIcon());
		
		
		// Only the title is greyed here. Whether the row can be clicked is decided by isEnabled.
		holder.titleView.setEnabled(!mDisabledItems.contains(mNavItems.get(position)));

		return convertView;
	}

	/**
	 * リスト上の項目を押下可能にするかを判断する。
	 * @param position 位置情報を渡す
	 * @return Enabled:true / Disabled:false
	 */
	@Override
	public boolean isEnabled(int position) {
		// contains uses equals, which NavigationMenuItem does not override, so only the same
		// instance held in the menu list disables a row. An equal but separately built item does
		// nothing.
		if (mDisabledItems.contains(mNavItems.get(position))) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Items are appended to the existing ones, and duplicates are kept. Call removeDisabledItems
	 * first to replace the set.
	 */
	public void setDisabledItems(ArrayList<NavigationMenuItem> items){
		// Items are added in list order. A null list throws before anything is added.
		int size = items.size();
		for(int i=0;i<size;i++){
			mDisabledItems.add(items.get(i));
		}
	}
	
	public void removeDisabledItems(){
		mDisabledItems.clear();
	}

	private class ViewHolder {
		TextView titleView;
		ImageView iconView;
	}
}
