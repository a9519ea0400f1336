package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FSStretchListView extends ListView {

	public FSStretchListView(Context context){
		super(context);
	}

	public FSStretchListView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public FSStretchListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// An AT_MOST bound this large measures every row. The >>2 keeps the size within the
		// MeasureSpec size bits.
		int newHeightMeasure = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, newHeightMeasure);

		// Needs layout params to be set. The new height takes effect on the
		// next layout pass.
		getLayoutParams().height = this.getMeasuredHeight();
	}
}
