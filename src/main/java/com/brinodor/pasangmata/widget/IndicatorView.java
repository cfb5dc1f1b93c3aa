/*
 * Shows a row of inflated dot views, one per item, with the current dot drawn red and the rest
 * grey. setMaxItem must run before setCurrent, because setCurrent casts existing children to
 * ImageView and changes their images.
 */
package com.brinodor.pasangmata.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinodor.pasangmata.R;

public class IndicatorView  extends LinearLayout{
	
	private int numChild = 0;
	private int currChild = 0;
	
	private Context mContext;
	private LayoutInflater inflater;

	public IndicatorView(Context context) {
		super(context);
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setMaxItem (int max) {
		// Zero or a negative count leaves the existing dots and count unchanged.
		if (max > 0) {
			numChild = max;
			removeAllViews();
			for (int i=0; i<max; i++) {
				addView(addDot());
			}
			// The index is reset before setCurrent(0) so that the greying step hits a dot in the
			// new set; an old index of 4 would have no child after shrinking to 3 dots.
			currChild = 0;
			setCurrent(0);
		}
	}
	
	/**
	 * current must be within 0 to count-1, or getChildAt returns null and the cast call throws.
	 */
	public void setCurrent(int current) {
		((ImageView) getChildAt(currChild)).setImageResource(R.drawable.dot_grey);
		currChild = current;
		((ImageView) getChildAt(currChild)).setImageResource(R.drawable.dot_red);
	}
	
	public int getMaxItem() {
		return numChild;
	}
	
	public int getCurrent() {
		return currChild;
	}
	
	private View addDot () {
		return inflater.inflate(R.layout.dot, null);
	}	

}
