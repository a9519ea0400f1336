/*
 * Lists crop ratio choices. Each row shows a ratio icon and a size label whose color reflects
 * whether that ratio is selected. A tap on a row passes its RatioItem to the listener. Selection
 * is read from each item at bind time and never changed here, so the caller updates the items and
 * notifies the adapter.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.model.RatioItem;

public class SlideRatioCropAdapter extends RecyclerView.Adapter<SlideRatioCropAdapter.RatioViewHolder>{

    /**
     * Stored as given and must not be null, because getItemCount calls size on it directly.
     */
    private List<RatioItem> mRatioItemList;

    private Context mContext;

    public interface SelectItemClickListener {
        void onClick(RatioItem ratioItem);
    }

    /**
     * This may be null, in which case taps are ignored.
     */
    private SelectItemClickListener mSelectItemClickListener;

    public SlideRatioCropAdapter(Context mContext, List<RatioItem> modelList, SelectItemClickListener onSelectItemClickListener) {
        this.mContext = mContext;
        this.mRatioItemList = modelList;
        mSelectItemClickListener = onSelectItemClickListener;
    }

    @Override
    public RatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ratio_android_crop_item, parent, false);
        return new RatioViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RatioViewHolder holder, int position) {
        final RatioItem ratioItem = mRatioItemList.get(position);
        // A new listener is set on each bind, so a recycled holder reports the item now at its
        // position.
        holder.mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectItemClickListener != null) {
                    mSelectItemClickListener.onClick(ratioItem);
                }
            }
        });
        holder.mRatioIcon.setImageResource(ratioItem.getRatioIconID());
        holder.mRatioSize.setText(mContext.getResources().getString(ratioItem.getRationSizeStringID()));
        holder.mRatioSize.setTextColor(getColorForUpdate(ratioItem.isRatioSelected()));
    }

    /**
     * A selected ratio gets disable_tint_color and an unselected one enable_white_tint_color.
     * ContextCompat resolves the color the same way on every API level.
     */
    private int getColorForUpdate(boolean isSelected) {
        return ContextCompat.getColor(mContext, isSelected ? R.color.disable_tint_color : R.color.enable_white_tint_color);
    }

    @Override
    public int getItemCount() {
        return mRatioItemList.size();
    }

    /**
     * Caches the icon and label views. The root view is the click target.
     */
    public static class RatioViewHolder extends RecyclerView.ViewHolder{
        View mParentLayout;
        ImageView mRatioIcon;
        TextView mRatioSize;

        public RatioViewHolder(View view) {
            super(view);
            mRatioIcon = (ImageView) view.findViewById(R.id.ratio_icon);
            mRatioSize = (TextView) view.findViewById(R.id.ratio_size);
            mParentLayout = view;
        }
    }
}
