/*
 * TextView subclass that, whichever of its three constructors runs, hands itself and one fixed
 * font file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvedex.my.library.UIUtils;

public class TextViewHelveticaNeueLTComFont extends TextView {

	public TextViewHelveticaNeueLTComFont(Context context) {
		super(context);
		
		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}

	/**
	 * Layout inflation calls this form; its literal must match the other two constructors.
	 */
	public TextViewHelveticaNeueLTComFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}

	public TextViewHelveticaNeueLTComFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}
}
