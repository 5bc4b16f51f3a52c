/*
 * Button subclass that, whichever of its three constructors runs, passes itself and one fixed font
 * file name to UIUtils.setFont once the base Button is built.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvedex.my.library.UIUtils;

public class ButtonHelveticaNeueLTComFont extends Button {

	public ButtonHelveticaNeueLTComFont(Context context) {
		super(context);

		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}

	/**
	 * Layout inflation calls this form, so buttons declared in XML get the font as well.
	 */
	public ButtonHelveticaNeueLTComFont(Context context, AttributeSet attrs) {
		super(context, attrs);

		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}

	public ButtonHelveticaNeueLTComFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
	}
}
