/*
 * TextView subclass whose three constructors each build the base view, then pass it and one fixed
 * font file name to UIUtils.setFont.
 */
package com.telvedex.my.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvedex.my.library.UIUtils;

public class TextViewHelveticaNeueBdCn extends TextView {

	public TextViewHelveticaNeueBdCn(Context context) {
		super(context);
		
		// The file name is written out in each constructor, so all three must change together.
		UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
	}

	public TextViewHelveticaNeueBdCn(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
	}

	public TextViewHelveticaNeueBdCn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
	}
}
