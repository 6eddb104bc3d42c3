/*
 * Wraps TextInputLayout for both code and XML inflation, calling addStyle after the parent
 * constructor in each case.
 */
package com.ixrovio.util.custom_views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

public class MyTextInputLayout extends TextInputLayout {

	public MyTextInputLayout(Context context) {
		super(context);
		addStyle(context);
	}

	public MyTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addStyle(context);
	}
	
	private void addStyle(Context context){
	}
}
