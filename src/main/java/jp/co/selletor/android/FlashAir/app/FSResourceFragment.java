/*
 * Keeps a local list of item keys that follows the shared FSResourceManager list, filtered, sorted
 * and split into groups, and passes it to subclasses through the onItemListUpdate hook. Each
 * update from the manager's list listener goes through updateList as added and removed keys, which
 * are merged into an ordered set and copied into mItemKeys. The set's order is built from the
 * sorter, and grouping is recomputed after each change. onResume clears the list, registers the
 * listener and schedules a one-time load of the manager's full list; onPause undoes both. The
 * filter, sorter and grouper are saved with the instance state and restored from it, or from the
 * arguments, in onActivityCreated.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import jp.co.selletor.android.FlashAir.FSBaseResourceActivity;
import jp.co.selletor.android.FlashAir.FSResourceManager;
import jp.co.selletor.android.FlashAir.FSResourceManagerInterface;
import jp.co.selletor.android.FlashAir.utility.FSArrayUtility;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.comparator.FSCompositeComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSDateAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSHashComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSNameAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFixedAnswerFilter;

public class FSResourceFragment extends Fragment {

	/**
	 * Default filter, sorter and grouper, used until onActivityCreated or a setter replaces them.
	 */
	private FSItemKeyFilter mFilter = new FSItemKeyFixedAnswerFilter(true);    // filter
	private Comparator<FSItemKey> mSorter = new FSNameAscendingComparator(); // sorter
	private Comparator<FSItemKey> mGrouper = new FSDateAscendingComparator(); // grouper
	/**
	 * Ordered set holding the current keys; its comparator puts the sorter first and a hash
	 * comparator second, and keys that compare as 0 count as duplicates.
	 */
	private TreeSet<FSItemKey> mItemKeySet = new TreeSet<FSItemKey>();
	/**
	 * Filled by FSArrayUtility.extractGroups from mItemKeys and the grouper after each change.
	 */
	private ArrayList<Integer> mHeaders = new ArrayList<Integer>();           // group headers
	private ArrayList<FSItemKey> mItemKeys = new ArrayList<FSItemKey>();      // item keys
	
	/**
	 * The getters return the fragment's own lists, which are refilled in place on each update.
	 */
	public FSItemKeyFilter getFilter(){ return mFilter; }
	public Comparator<FSItemKey> getGrouper(){ return mGrouper; }
	public ArrayList<Integer> getGroupHeaders(){ return mHeaders; }
	public ArrayList<FSItemKey> getItemKeys(){ return mItemKeys; }
	public Comparator<FSItemKey> getSorter(){ return mSorter; }
	
	/**
	 * The new filter applies only to later updates; keys already in the list stay.
	 */
	public void setFilter(FSItemKeyFilter filter){ 
		mFilter = filter; 
	}
	
	public void setGrouper(Comparator<FSItemKey> grouper){ 
		mGrouper = grouper;
	}
	
	/**
	 * Rebuilds the ordered set with the new sorter, reorders the current keys, regroups them and
	 * notifies the subclass, without refiltering.
	 */
	public void setSorter(Comparator<FSItemKey> sorter){ 
		mSorter = sorter;
        mItemKeySet = new TreeSet<FSItemKey>(new FSCompositeComparator(mSorter, new FSHashComparator()));
        mItemKeySet.addAll(mItemKeys);
        mItemKeys.clear();
        mItemKeys.addAll(mItemKeySet);
        
        // extract divisions
        FSArrayUtility.extractGroups(mItemKeys, getGrouper(), mHeaders);

        // update list view
        onItemListUpdate(mItemKeys, mHeaders);
	}
	
	
    /**
     * Saved state wins over the arguments, because the restored values are the most recent ones.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Bundle args = savedInstanceState;
        if(args==null){
           args = getArguments();
        }

        // restore state
        if(args != null){
           if(args.containsKey("grouper")){
              mGrouper = (Comparator<FSItemKey>)args.getSerializable("grouper");
           }
           if(args.containsKey("sorter")){
              mSorter = (Comparator<FSItemKey>)args.getSerializable("sorter");
           }
           if(args.containsKey("filter")){
              mFilter =(FSItemKeyFilter)args.getSerializable("filter");
           }
        }        
          
        if(mGrouper == null){
           mGrouper = null;                             // grouper
        }
        // A missing sorter or filter falls back to the defaults.
        if(mSorter == null){
           mSorter = new FSNameAscendingComparator(); // sorter
        }
        if(mFilter == null){
           mFilter = new FSItemKeyFixedAnswerFilter(true); // filter 
        }
        // The set is rebuilt so that its order follows the restored sorter.
        mItemKeySet = new TreeSet<FSItemKey>(new FSCompositeComparator(mSorter, new FSHashComparator()));
    }
    
    /**
     * The sorter and grouper are cast to Serializable, so any comparator set here must be
     * serializable or saving throws.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);

       // save state
       outState.putSerializable("filter", mFilter);
       outState.putSerializable("sorter", (Serializable)mSorter);
       outState.putSerializable("grouper", (Serializable)mGrouper);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof FSBaseResourceActivity){
           FSBaseResourceActivity baseActivity = (FSBaseResourceActivity)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(getActivity() instanceof FSBaseResourceActivity){
           FSBaseResourceActivity baseActivity = (FSBaseResourceActivity)getActivity();
        }
    }

    /**
     * 再開する
     */
    @Override
    public void onResume() {
       // Starts from an empty list so that the full load below is merged into a fresh set.
       super.onResume();

       // local list
       mItemKeys.clear();
       mItemKeySet = new TreeSet<FSItemKey>(new FSCompositeComparator(mSorter, new FSHashComparator()));

       // on list listener
       FSResourceManager.getInstance().addOnListListener(mOnListListener);     

       // timer task to get item list
       TimerTask timerTask = new TimerTask()
       {
          public void run()
          {
             getActivity().runOnUiThread(new Runnable()
             {
                public void run()
                {
                   // update list
                   updateList(FSResourceManager.getInstance().copyFileList(), new ArrayList<FSItemKey>());
                }
             });
          }
       };

       // timer
       timer = new Timer();
       // The task runs once, right away, on the timer thread; it posts to the UI thread so the
       // list is only changed there, passing the full copy as added keys with none removed.
       timer.schedule(timerTask, 0);
    }
    Timer timer;
    
    @Override
    public void onPause() {
       // Stops listening and cancels the timer so that no updates arrive while paused.
       super.onPause();

       // on file list listener
       FSResourceManager.getInstance().removeOnListListener(mOnListListener);     
       
       // release timer
       timer.cancel();
    }
    
    
    /**
     * リスト受信クラス
     */
    private FSResourceManagerInterface.OnListListener
    mOnListListener = new FSResourceManagerInterface.SimpleOnListListener()
    {
       // When the manager starts a new listing, the subclass is told to refresh.
       public void onListStart()
       {
          super.onListStart();
          onItemListRefresh();
       }
       
       // Each manager update is applied as a delta of added and removed keys.
       public void onListUpdate(List<FSItemKey> increaseKeys,
                                List<FSItemKey> decreaseKeys)
       {
          super.onListUpdate(increaseKeys, decreaseKeys);
          updateList(increaseKeys, decreaseKeys);

       }
    };

    // item list view
    protected void onItemListRefresh(){};
    /**
     * Empty hooks for subclasses; onItemListUpdate receives the fragment's live lists after each
     * change.
     */
    protected void onItemListUpdate(ArrayList<FSItemKey> itemKeys, ArrayList<Integer> headers){};

    /**
     * リストの更新
     */
    private void updateList(List<FSItemKey> increaseKeys, List<FSItemKey> decreaseKeys)
    {
       // update set
       long t0 = System.currentTimeMillis();
       // Both deltas are filtered and put into sets with the same order as the main set, so
       // duplicates inside a delta collapse.
       TreeSet<FSItemKey> iKeys = new TreeSet<FSItemKey>(new FSCompositeComparator(mSorter, new FSHashComparator()));
       TreeSet<FSItemKey> dKeys = new TreeSet<FSItemKey>(new FSCompositeComparator(mSorter, new FSHashComparator()));
       iKeys.addAll(FSArrayUtility.filter(increaseKeys, getFilter()));
       dKeys.addAll(FSArrayUtility.filter(decreaseKeys, getFilter()));
       t0 = System.currentTimeMillis() - t0;
       // If nothing passes the filter, it returns without notifying the subclass.
       if(iKeys.isEmpty() && dKeys.isEmpty()){
          return;
       }

       long t1 = System.currentTimeMillis();
       // Additions go in before removals, so a key present in both deltas ends up removed.
       mItemKeySet.addAll(iKeys);
       // When the removals cover the whole set, it is cleared at once instead of removing keys one
       // by one.
       if(mItemKeySet.equals(dKeys)){
          mItemKeySet.clear(); 
       }else{
          mItemKeySet.removeAll(dKeys);
       }
       t1 = System.currentTimeMillis() - t1;
        
       long t2 = System.currentTimeMillis();
       // The array copy keeps the set's order.
       mItemKeys.clear();
       mItemKeys.addAll(mItemKeySet);
       t2 = System.currentTimeMillis() - t2;
       
       long t3 = System.currentTimeMillis();
       // Groups are recomputed over the whole list, because added or removed keys can shift every
       // boundary.
       FSArrayUtility.extractGroups(mItemKeys, getGrouper(), mHeaders);
       t3 = System.currentTimeMillis() - t3;

       // Logs the time in milliseconds spent on each phase and the sizes involved.
       FSLog.d("[ListUpdate] "
               +"Time[ms]:(filter,merge,sort,group)=("+t0+","+t1+","+t2+","+t3+"), "
               +"Size:(orig,inc,dec,group)=("+(mItemKeys.size()-iKeys.size()-dKeys.size())+","+iKeys.size()+","+dKeys.size()+","+mHeaders.size()+")");
       
       // update list view
       onItemListUpdate(mItemKeys, mHeaders);
    }


}
