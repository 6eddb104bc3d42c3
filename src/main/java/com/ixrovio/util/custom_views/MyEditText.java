/*
 * An AppCompatEditText that, from either constructor, tints its background with editTextTint,
 * draws its text white and shows hints in editTextHintColor.
 */
package com.ixrovio.util.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.ixrovio.R;

public class MyEditText extends AppCompatEditText {
	
	public MyEditText(Context context) {
		super(context);
		addStyle(context);
	}
	
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addStyle(context);
	}

	
	/**
	 * Runs after the parent constructor, so these colors replace any that XML attributes set.
	 */
	private void addStyle(Context context) {
		ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(
				context.getResources().getColor(R.color.editTextTint)));
		setTextColor(Color.WHITE);
		setHintTextColor(context.getResources().getColor(R.color.editTextHintColor));
	}

}
