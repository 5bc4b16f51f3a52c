/*
 * Button subclass whose three constructors each build the base Button, then hand it and the
 * FONT_NAME file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvedex.my.library.UIUtils;

public class ButtonRobotoBoldFont extends Button {

	/**
	 * All three constructors read this one constant, so switching the font takes a single edit.
	 */
	private static final String FONT_NAME = "Roboto-Bold.ttf";
	
	public ButtonRobotoBoldFont(Context context) {
		super(context);
		UIUtils.setFont(this, FONT_NAME);
	}

	public ButtonRobotoBoldFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		UIUtils.setFont(this, FONT_NAME);
	}

	public ButtonRobotoBoldFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setFont(this, FONT_NAME);
	}
}
