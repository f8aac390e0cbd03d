/*
 * Ignores every setPressed call, so this layout never enters the pressed state and its
 * pressed-state drawables never show.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class UnpressableRelativeLayout extends RelativeLayout {

	public UnpressableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
	}
}
