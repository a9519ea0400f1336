/*
 * Holds one selectable ratio option as three ints, an id, an icon id and a size value, plus a
 * selected flag that can be toggled. All fields except the id can be given at construction and
 * changed through setters.
 */
package jp.co.selletor.android.FlashAir.model;

public class RatioItem {
    private int mRatioID;
    private int mRatioIcon;
    private int mRationSize;
    private boolean mIsSelected = false ;

    public int getRatioID() {
        return mRatioID;
    }

    public void setRatioID(int ratioID) {
        this.mRatioID = ratioID;
    }

    /**
     * This constructor leaves the id at 0 and the item unselected, so the id must be set
     * afterwards with setRatioID if it is needed.
     */
    public RatioItem(int ratioIcon, int ratioIDOfSize)
    {
        mRatioIcon = ratioIcon;
        mRationSize = ratioIDOfSize;
    }

    public RatioItem(int ratioID ,int ratioIcon, int ratioIDOfSize, boolean isSelected) {
        mRatioID = ratioID ;
        mRatioIcon = ratioIcon;
        mRationSize = ratioIDOfSize;
        mIsSelected = isSelected ;
    }

    public int getRatioIconID() {
        return mRatioIcon;
    }

    public boolean isRatioSelected() {
        return mIsSelected;
    }

    public void setRatioItemSelected(boolean ratioItemSelected) {
        this.mIsSelected = ratioItemSelected;
    }

    public void setRatioIcon(int ratioIcon) {
        this.mRatioIcon = ratioIcon;
    }

    /**
     * Returns the value passed as ratioIDOfSize or the last value given to setRationSize.
     */
    public int getRationSizeStringID() {
        return mRationSize;
    }

    public void setRationSize(int rationSize) {
        this.mRationSize = rationSize;
    }
}
