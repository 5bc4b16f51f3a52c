/*
 * Button subclass where every constructor builds the base Button, then passes itself and the
 * FONT_NAME file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvedex.my.library.UIUtils;

public class ButtonRobotoRegularFont extends Button {

	private static final String FONT_NAME = "Roboto-Regular.ttf";
	
	public ButtonRobotoRegularFont(Context context) {
		super(context);
		UIUtils.setFont(this, FONT_NAME);
	}

	/**
	 * Layout inflation calls this form, so buttons declared in XML also get the font.
	 */
	public ButtonRobotoRegularFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		UIUtils.setFont(this, FONT_NAME);
	}

	public ButtonRobotoRegularFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setFont(this, FONT_NAME);
	}
}
