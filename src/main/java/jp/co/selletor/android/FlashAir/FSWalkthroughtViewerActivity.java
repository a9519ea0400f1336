/*
 * Runs a three-page onboarding walkthrough. The activity hides the action bar, fills a ViewPager
 * with one fragment per page index, and keeps a title label and a row of dot indicators in step
 * with the current page. Each page fragment picks its layout, image and message from the static
 * arrays by its page number. Page 1 instead shows a frame animation, which starts and stops as the
 * page's visibility hint changes. The adapter's page count sizes the dot array.
 */
package jp.co.selletor.android.FlashAir;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.selletor.android.FlashAir.utility.FSLog;

public class FSWalkthroughtViewerActivity extends ActionBarActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    //Titles/Images/Messages page1-3
	private static int[] mTitles = {
        R.string.walkthrough_title_welcome,
	    R.string.walkthrough_title_use,
        R.string.walkthrough_title_connect_now
	};

	/**
	 * Indexed by page position in onCreateView, like the title and message arrays. Each needs at
	 * least getCount() entries, or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] mImages = {
        R.drawable.walkthrough_welcome, 
        R.drawable.walkthrough_frame1, 
        R.drawable.walkthrough_poweron
    };

    private static int[] mMessages = {
        R.string.walkthrough_title_welcome,
        R.string.walkthrough_msg_take, 
        R.string.walkthrough_msg_connect_now
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_walkthrough);
        
        //Remove the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
        // Read once here, so the dot array and every later indicator redraw use the same count of
        // 3.
        final int pageCount = mSectionsPagerAdapter.getCount();
        
        final LinearLayout dotsLayout = ( LinearLayout )findViewById( R.id.page_count );
        final ImageView[] dotsImage = new ImageView[pageCount];
        final TextView textView = (TextView) findViewById(R.id.section_label);
        
        // Set directly because the page-change listener only fires after a scroll, so nothing else
        // would fill the title for the first page.
        textView.setText(mTitles[0]);
        
        mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener(){
        
            @Override
            public void onPageScrollStateChanged( int state )
            {
                // Reacting while settling updates the title and dots as soon as a swipe is
                // released, and getCurrentItem already reports the page being moved to. A drag
                // released back onto the same page also settles, which redraws the same state.
                if ( state == ViewPager.SCROLL_STATE_SETTLING ){
                    FSLog.d("SCROLL_STATE_SETTLING");
                    
                    int page = mViewPager.getCurrentItem();
                    textView.setText(mTitles[page]);
                    
                    // Required because setPageIndicator appends new dots on each call. Without
                    // clearing, three swipes would leave 3, 6, 9, then 12 dots.
                    dotsLayout.removeAllViews();
                    setPageIndicator( pageCount, page, dotsImage, dotsLayout );
                }
            }
            
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) { }
            
            @Override
            public void onPageSelected( int position ) {
                FSLog.d( "onPageSelected - " + position );
            }
            
        });
        
        //Set a page indicator
        setPageIndicator( pageCount, 0, dotsImage, dotsLayout );
    }

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter only asks for a fragment when none is kept for that position, so
		 * each page is normally built once and reused.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a static inner class below).
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;

		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no title
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		private AnimationDrawable mFrameAnimation = null;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The arguments come from newInstance. A fragment built with the bare constructor has
			// no arguments, and this line would then throw a NullPointerException.
			int section = getArguments().getInt(ARG_SECTION_NUMBER);
			View rootView;
			switch (section) {
			case 0: {
				// Welcome page: image only, no message
				rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
				imageView.setImageResource(mImages[section]);
				((TextView) rootView.findViewById(R.id.section_msg)).setText("");
				break;
			}
			case 1: {
				// Frame animation; started when the page becomes visible
				rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
				imageView.setImageResource(R.drawable.walkthrough_animation);
				// The cast needs walkthrough_animation to be an animation-list drawable. Stopping
				// it here means it runs only after setUserVisibleHint reports the page as visible.
				mFrameAnimation = (AnimationDrawable) imageView.getDrawable();
				if (mFrameAnimation != null) {
					mFrameAnimation.stop();
				}
				TextView msgTextView = (TextView) rootView.findViewById(R.id.section_msg);
				msgTextView.setText(mMessages[section]);
				break;
			}
			case 2: {
				// Connect page: hide the waiting progress
				rootView = inflater.inflate(R.layout.walkthrough_connect, container, false);
				((ProgressBar) rootView.findViewById(R.id.progressbar_horizontal)).setVisibility(View.GONE);
				((TextView) rootView.findViewById(R.id.msg_waiting)).setVisibility(View.GONE);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
				imageView.setImageResource(mImages[section]);
				TextView msgTextView = (TextView) rootView.findViewById(R.id.section_msg);
				msgTextView.setText(mMessages[section]);
				break;
			}
			default: {
				rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
				imageView.setImageResource(mImages[section]);
				TextView msgTextView = (TextView) rootView.findViewById(R.id.section_msg);
				msgTextView.setText(mMessages[section]);
				break;
			}
			}
			
			return rootView;
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
		    super.setUserVisibleHint(isVisibleToUser);
		    
		    // Does nothing until the fragment is added and its view is shown, so a hint that
		    // arrives before onCreateView is ignored. On pages 0 and 2 mFrameAnimation stays null,
		    // so only page 1 reacts.
		    if (isVisible()) {
				if (isVisibleToUser) {
					if (mFrameAnimation != null) {
						mFrameAnimation.start();
					}
				} else {
					if (mFrameAnimation != null) {
						mFrameAnimation.stop();
					}
				}
			}
		}
	}

    //function for page indicator
    private void setPageIndicator( int maxPage, int currentPage,
        ImageView[] dotsImage, LinearLayout dotsLayout ) {
       
        // Builds new ImageViews on every call, replacing the array entries, so the caller must
        // clear dotsLayout first. For example, maxPage 3 and currentPage 1 give circle,
        // circle_blue, circle, each followed by 20 pixels of right padding.
        for ( int i = 0; i < maxPage; i++ ){
           
            dotsImage[i] = new ImageView( this );
            dotsImage[i].setPadding( 0, 0, 20, 0 );
       
            if ( i == currentPage ) {
                dotsImage[i].setImageResource( R.drawable.circle_blue );
            } else {
                dotsImage[i].setImageResource( R.drawable.circle );
            }
       
            // If the layout is null, the dots are still created but never shown.
            if ( dotsLayout != null ) {
                dotsLayout.addView( dotsImage[i] );
            }
        }
    }


}
