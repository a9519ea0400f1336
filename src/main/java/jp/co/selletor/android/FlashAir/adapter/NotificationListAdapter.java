/*
 * Feeds a RecyclerView with notification rows. Each row inflates one item layout and shows a
 * notification's message, title and date. A tap anywhere on the row is passed to the listener
 * given at construction. The list is kept as passed in, so the caller's later changes show once
 * the adapter is notified.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.model.Notification;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.IViewHolder>{

    /**
     * This is the caller's list, stored as given. It may be null, in which case getItemCount
     * reports zero rows and no bind happens.
     */
    private List<Notification> mNotificationList;

    private Context mContext;

    /**
     * Called with the notification bound to the tapped row.
     */
    public interface NotificationListActionListener {
        void onNotificationItemClicked(Notification notification);
    }

    /**
     * This may be null, in which case taps are ignored.
     */
    private NotificationListActionListener mActionListener;

    public NotificationListAdapter(Context mContext, List<Notification> modelList, NotificationListActionListener actionListener) {
        this.mContext = mContext;
        this.mNotificationList = modelList;
        mActionListener = actionListener;
    }

    @Override
    public IViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false);
        return new IViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final IViewHolder holder, int position) {
        final Notification notification = mNotificationList.get(position);
        // A new listener is set on every bind. A recycled holder therefore reports the
        // notification at its current position, not one it showed earlier.
        holder.mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActionListener != null) {
                    mActionListener.onNotificationItemClicked(notification);
                }
            }
        });
        holder.mMessage.setText(notification.getMessageContent());
        String title = notification.getMessageTitle();
        // An empty title is shown as a single space instead of empty text. The title must not be
        // null, since isEmpty is called on it directly.
        if ( title.isEmpty()) {
            holder.mTitle.setText(" ");
        } else {
            holder.mTitle.setText(title);
        }
        // The date is formatted with the short date format for this context's locale and the
        // user's date settings.
        holder.mDate.setText(DateFormat.getDateFormat(mContext).format(notification.getDate()));
    }

    @Override
    public int getItemCount() {
        return mNotificationList == null ? 0 : mNotificationList.size();
    }

    /**
     * Caches the row's text views so binding skips repeated findViewById calls. The root view
     * itself serves as the click target.
     */
    protected static class IViewHolder extends RecyclerView.ViewHolder{
        View mParentLayout;
        TextView mMessage;
        TextView mDate;
        TextView mTitle;

        private IViewHolder(View view) {
            super(view);
            mMessage = (TextView) view.findViewById(R.id.message_content);
            mDate = (TextView) view.findViewById(R.id.date_value);
            mTitle = (TextView) view.findViewById(R.id.message_title);
            mParentLayout = view;
        }
    }
}
