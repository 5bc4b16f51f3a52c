/*
 * TextView subclass whose three constructors each finish by passing the view and the FONT_NAME
 * file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvedex.my.library.UIUtils;

public class TextViewRobotoRegularFont extends TextView {

	/**
	 * All three constructors read this constant, so changing it changes the font for every
	 * creation path.
	 */
	private static final String FONT_NAME = "Roboto-Regular.ttf";
	
	public TextViewRobotoRegularFont(Context context) {
		super(context);
		
		UIUtils.setFont(this, FONT_NAME);
	}

	public TextViewRobotoRegularFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UIUtils.setFont(this, FONT_NAME);
	}

	public TextViewRobotoRegularFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		UIUtils.setFont(this, FONT_NAME);
	}
}
