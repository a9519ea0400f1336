/*
 * Mutable holder for one file category's settings, filled through the constructor and changed
 * through plain getters and setters; getExtensionsList is the only member that derives a value.
 */
package jp.co.selletor.android.FlashAir;

/**
 * Category Item class
 */
public class FSCategoryItem {
    private int mId;
    private String mName;
    private String mExtensions;
    private int mDisplayOrder;
    private int mIconID;
    private int mDefaultCategory;
    private int mviewStyle;
    private int mviewLevel;
    private int mCcreateDatetime;
    private int mUpdateDatetime;
    private int mResourceId;

    /**
     * Copies each argument into its field unchanged and checks none of them, so a null extensions
     * string is accepted here but later makes getExtensionsList throw.
     */
    public FSCategoryItem(int CategoryId, String CategoryName, String extensions,
                          int displayOrder, int iconId, int defaultCategory, int viewStyle, int viewLevel,
                          int createDatetime, int updateDatetime, int resourceId)
    {

        this.mId = CategoryId;
        this.mName = CategoryName;
        this.mExtensions = extensions;
        this.mDisplayOrder = displayOrder;
        this.mIconID = iconId;
        // The default-category value is kept as an int rather than a boolean, and any value is
        // stored as given.
        this.mDefaultCategory = defaultCategory;
        this.mviewStyle = viewStyle;
        this.mviewLevel = viewLevel;
        this.mCcreateDatetime = createDatetime;
        this.mUpdateDatetime = updateDatetime;
        this.mResourceId = resourceId;

    }

    public int getId()
    {
        return mId;
    }

    public void setId(int categoryId)
    {
        this.mId = categoryId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String categoryName)
    {
        this.mName = categoryName;
    }

    /**
     * Returns the raw comma-separated string exactly as stored.
     */
    public String getExtensions()
    {
        return mExtensions;
    }

    /**
     * Extensions
     * @return the comma separated extensions as an array
     */
    public String[] getExtensionsList()
    {
        // Splits on every comma with no trimming: "jpg,png" gives ["jpg", "png"], "jpg, png" gives
        // ["jpg", " png"], and trailing commas are dropped, so "jpg,," gives ["jpg"]. A null
        // mExtensions throws NullPointerException.
        String[] listExtensions = mExtensions.split(",");

        return listExtensions;
    }

    public void setExtensions(String extension)
    {
        this.mExtensions = extension;
    }

    public int getDisplayOrder()
    {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder)
    {
        this.mDisplayOrder = displayOrder;
    }

    public int getIconID() {
        return mIconID;
    }

    public void setIconID(int iconID) {
        this.mIconID = iconID;
    }

    public int getDefaultCategory()
    {
        return mDefaultCategory;
    }

    public void setDefaultCategory(int defaultCategory)
    {
        this.mDefaultCategory = defaultCategory;
    }

    public int getViewStyle()
    {
        return mviewStyle;
    }

    public void setViewStyle(int viewStyle)
    {
        this.mviewStyle = viewStyle;
    }

    public int getViewLevel()
    {
        return mviewLevel;
    }

    public void setViewLevel(int viewLevel)
    {
        this.mviewLevel = viewLevel;
    }

    public int getCreateDatetime()
    {
        return mCcreateDatetime;
    }

    public void setCreateDatetime(int createDatetime)
    {
        this.mCcreateDatetime = createDatetime;
    }

    public int getUpdateDatetime()
    {
        return mUpdateDatetime;
    }

    public void setUpdateDatetime(int updateDatetime)
    {
        this.mUpdateDatetime = updateDatetime;
    }

    public int getResourceId()
    {
        return mResourceId;
    }

    public void setResourceId(int resourceId)
    {
        this.mResourceId = resourceId;
    }

}
