/*
 * Builds a checkbox from an image and a text label inside a RelativeLayout, with the image pinned
 * left and the label placed just right of it. A click anywhere on the view flips the checked
 * state, redraws the image through updateImage and then tells an optional listener. Three resource
 * ids set by setImageResources supply the image, and the enabled and checked flags choose among
 * them.
 */
package com.elverio.asobo.acosys.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.util.CommonEvents;

public class CustomCheckBox extends RelativeLayout {
	/**
	 * Called only from a click, after the state flips; setStatus by itself never calls it.
	 */
	protected CommonEvents.TapEventListener tapListener;

	protected TextView label;
	protected ImageView checkImage;
	protected boolean status;
	/**
	 * Own copy of the enabled state, starting true, so setEnabled can skip redrawing when the
	 * value is unchanged.
	 */
	protected boolean enabled;
	protected int disabledImageRes;
	protected int normalImageRes;
	protected int checkedImageRes;
	
	protected Context context;
	
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildViews(context);
	}
	
	protected void buildViews(Context context) {
		this.context = context;
		enabled = true;
		checkImage = new ImageView(this.context);
		status = false;
		checkImage.setImageResource(normalImageRes);
		label = new TextView(this.context);
		
		float density = this.context.getResources().getDisplayMetrics().density;

		// The image is a 21dp square; at density 2.0 that is 42 px.
		int size = (int) (21 * density);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(checkImage, params);
		
		params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// The left margin is 3dp plus the image width, so the label clears the image; at density
		// 2.0 that is 6 + 42 = 48 px.
		params.setMargins((int) (density * 3) + size, 0, 0, 0);
		addView(label, params);
		
		// Click Events ---------------------------------------------------------
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is flipped before the listener runs, so the listener sees the new
				// state: 1 when now checked, 0 when now cleared.
				setStatus(!status);
				if (tapListener != null) {
					tapListener.onTapEvent(CustomCheckBox.this, status ? 1 : 0);
				}
			}
		});
	}
	
	public void setImageResources(int disabledResId, int normalResId, int checkedResId) {
		disabledImageRes = disabledResId;
		normalImageRes = normalResId;
		checkedImageRes = checkedResId;
		updateImage();
	}
	
	/**
	 * While disabled, the disabled image is shown whatever the status; status only picks between
	 * the checked and normal images while enabled.
	 */
	public void updateImage() {
		if (!enabled) {
			checkImage.setImageResource(disabledImageRes);
		} else {
			if (status) {
				checkImage.setImageResource(checkedImageRes);
			} else {
				checkImage.setImageResource(normalImageRes);
			}
		}
	}
	
	public void setTextShadow(float radius, float dx, float dy, int color) {
		if (label != null) {
			label.setShadowLayer(radius, dx, dy, color);
		}
	}
	
	public boolean getStatus() {
		return status;
	}
	
	/* (非 Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The View flag is always passed up, but the image is redrawn only when the local flag
		// actually changes.
		super.setEnabled(enabled);
		if (this.enabled != enabled) {
			this.enabled = enabled;
			updateImage();
		}
	}

	public void setStateChangeListener(CommonEvents.TapEventListener listener) {
		this.tapListener = listener;
	}
	
	public void setStatus(boolean status) {
		// A call with the current value does nothing, and no listener is told in either case.
		if (this.status != status) {
			this.status = status;
			updateImage();
		}
	}
	
	public void setText(String text) {
		if (label != null) {
			label.setText(text);
		}
	}

	public void setTextColor(int color) {
		if (label != null) {
			label.setTextColor(color);
		}
	}

	public void setTextSize(float size) {
		if (label != null) {
			label.setTextSize(size);
		}
	}
	public void setTextSize(int size) {
		if (label != null) {
			label.setTextSize(size);
		}
	}
}
