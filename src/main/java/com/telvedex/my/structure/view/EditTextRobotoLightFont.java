/*
 * EditText subclass whose three constructors each build the field, then pass it and the FONT_NAME
 * file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telvedex.my.library.UIUtils;

public class EditTextRobotoLightFont extends EditText {

	private static final String FONT_NAME = "Roboto-Light.ttf";
	
	public EditTextRobotoLightFont(Context context) {
		super(context);
		
		UIUtils.setFont(this, FONT_NAME);
	}

	/**
	 * Layout inflation calls this form, so edit fields declared in XML also get the font.
	 */
	public EditTextRobotoLightFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UIUtils.setFont(this, FONT_NAME);
	}

	public EditTextRobotoLightFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		UIUtils.setFont(this, FONT_NAME);
	}
}
