/*
 * A GridView that, when its layout height is wrap_content, measures itself tall enough for every
 * row rather than taking the incoming height spec.
 */
package com.tormetro.kahani.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class WrapContentGridView extends GridView {

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec;
		if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// MAX_VALUE >> 2 fits in the size bits of a MeasureSpec without touching its two mode
			// bits. AT_MOST lets the grid take what its rows need, up to that limit.
			expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		} else {
			expandSpec = heightMeasureSpec;
		}

		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	public WrapContentGridView(Context context) {
		super(context);
	}

	public WrapContentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
