package com.brinodor.pasangmata.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app font: OpenSans regular, or the bold face when the view is bold
 * (android:textStyle="bold").
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
		setFont(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	private void setFont(Context context) {
		Typeface current = getTypeface();
		String style = (current != null && current.isBold()) ? "semibold" : null;
		FontUtils.setTypeFace(context, this, FontUtils.calculateFont(null, style));
	}
}
