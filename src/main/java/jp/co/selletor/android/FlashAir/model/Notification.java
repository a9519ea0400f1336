/*
 * Holds one notification's id, long timestamp, content and title. There are no setters, and null
 * text is stored as an empty string so that readers never get null.
 */
package jp.co.selletor.android.FlashAir.model;

public class Notification {
    private int mId;
    private long mDate;
    private String mMessageContent;
    private String mMessageTitle;

    public Notification(long date, String messageContent, String messageTitle) {
        // A notification built without an id gets -1.
        this(-1, date, messageContent, messageTitle);
    }

    public Notification(int id, long date, String messageContent, String messageTitle) {
        this.mId = id;
        this.mDate = date;

        mMessageContent = messageContent == null ? "" : messageContent;
        mMessageTitle = messageTitle == null ? "" : messageTitle;
    }



    public long getDate() {
        return mDate;
    }

    public String getMessageContent() {
        return mMessageContent;
    }
    public String getMessageTitle(){return mMessageTitle;}
}
