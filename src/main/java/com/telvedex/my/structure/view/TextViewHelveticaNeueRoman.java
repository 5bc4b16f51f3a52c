/*
 * TextView subclass whose three constructors each build the base view, then pass it and one fixed
 * font file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvedex.my.library.UIUtils;

public class TextViewHelveticaNeueRoman extends TextView {

	public TextViewHelveticaNeueRoman(Context context) {
		super(context);
		
		UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
	}

	/**
	 * Layout inflation calls this form; the literal is repeated, so edit all three together.
	 */
	public TextViewHelveticaNeueRoman(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
	}

	public TextViewHelveticaNeueRoman(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
	}
}
