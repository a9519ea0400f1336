/*
 * Grid view that measures itself tall enough for all of its content instead of limiting its height
 * to the parent's spec.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FSStretchGridView extends GridView {

	public FSStretchGridView(Context context){
		super(context);
	}

	public FSStretchGridView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public FSStretchGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// AT_MOST with a huge size lets GridView report its full content height; the shift keeps
		// the size within the bits MeasureSpec leaves beside the mode.
		int newHeightMeasure = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, newHeightMeasure);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}
}
