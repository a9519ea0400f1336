/*
 * Supplies ViewPager pages from two parallel arrays of image and message resource ids, one page
 * per image. Each page is a PlaceholderFragment built from its position and the license-screen
 * flag. setDataAndNotify swaps both arrays. Because getItemPosition returns POSITION_NONE,
 * existing pages are recreated rather than kept. The query helpers single out the last page, page
 * 1, and page 2 when there are exactly four images.
 */
package jp.co.selletor.android.FlashAir.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.selletor.android.FlashAir.fragment.PlaceholderFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter{

    private int[] mImages;
    private int[] mMessages;

    private boolean mIsStartFromLicenseScreen;

    /**
     * Marked unused. It leaves both arrays empty, which gives a pager with zero pages.
     */
    @SuppressWarnings("unused")
    private SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
        mImages = new int[0];
        mMessages = new int[0];
    }

    public SectionsPagerAdapter(FragmentManager fm, boolean isStartFromLicenseScreen, int[] images, int[] messages) {
        super(fm);
        mIsStartFromLicenseScreen = isStartFromLicenseScreen;
        mImages = images;
        mMessages = messages;
    }

    public void setDataAndNotify(int[] images, int[] messages){
        this.mImages = images;
        this.mMessages = messages;

        notifyDataSetChanged();
    }
    //Check if page is the last == connecting page
    public boolean isConnectingPage(int position) {
        // The last index counts as the connecting page: with 4 images, that is position 3.
        return position == (mImages.length - 1);
    }

    public boolean isAnimatedPage(int position) {
        // Fixed at index 1 whatever the array sizes are.
        int mPageForAnimation = 1;
        return position == mPageForAnimation;
    }

    public boolean isNewPage(int position) {
        // True only for position 2 when exactly four images are set.
        if(mImages.length == 4 && position == 2){
            return true;
        }
        return false;
    }

    public int getImageDrawableResource(int position) {
        // Returns -1 for positions outside the array instead of throwing.
        if(position < 0 || position >= mImages.length) return -1;
        return mImages[position];
    }

    public int getMessageStringResource(int position) {
        if(position < 0 || position >= mMessages.length) return -1;
        return mMessages[position];
    }

    @Override
    public int getCount() {
        // Show total pages.
        return mImages.length;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount uses only mImages. Positions beyond the end of mMessages therefore produce null
        // here.
        if(position < 0 || position >= mImages.length
                || position >= mMessages.length) return null;
        return PlaceholderFragment.newInstance(position, mIsStartFromLicenseScreen);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so after setDataAndNotify the pager rebuilds each page from
        // the new arrays.
        return POSITION_NONE;
    }
}
