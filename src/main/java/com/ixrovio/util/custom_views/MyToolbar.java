/*
 * A Toolbar that, whether built in code or inflated from XML, paints its background toolbarGray
 * after the parent constructor, replacing any background the XML sets.
 */
package com.ixrovio.util.custom_views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.ixrovio.R;

public class MyToolbar extends Toolbar {
	
	public MyToolbar(Context context) {
		super(context);
		addStyle(context);
	}
	
	public MyToolbar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		addStyle(context);
	}
	
	private void addStyle(Context context){
		setBackgroundColor(context.getResources().getColor(R.color.toolbarGray));
	}
}
