/*
 * Presents a color picker as a sliding, dimmed full-screen layer whose container holds an OK
 * button and the picker. init builds the views but leaves the container hidden, and onSlideInStart
 * schedules animateIn, which adds the picker and sizes the container to it. The OK button reports
 * the chosen color, line and point to the listener and slides the layer out. onSlideOutEnd then
 * removes the layer from its parent.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;

/**
 * 色選択画面のレイヤ
 *
 */
public class StampEditLayer extends SlidePanel {
	
	private ColorPickerView colorView = null;			//色選択画面

	private RelativeLayout container = null;

	private ImageView okButton = null;					//OKボタン

	/**
	 * Factor by which the container is made larger than the picker's measured size.
	 */
	private float zoomScale = 1.2f;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param initialColor 色
	 * @param initialValue 線の種類
	 * @param initialPoint カラー配色点
	 * @param listener 色選択リスナ
	 */
	public StampEditLayer(Context context, int initialColor, float initialValue, PointF initialPoint,
						  ColorSelectListener listener) {
		super(context);
		new DeviceSizeUtil(context).getDensity();

		init(initialColor, initialValue, initialPoint, listener);
	}

	/**
	 *	スライドでの表示完了
	 */
	@Override
	public void onSlideOutEnd() {
		// The layer removes itself after sliding out, so its parent must be a RelativeLayout, and
		// a new layer is needed to show the picker again.
		super.onSlideOutEnd();

		//レイヤを除去する
		((RelativeLayout) getParent()).removeView(this);
	}

	/**
	 * スライドでの表示開始
	 */
	@Override
	public void onSlideInStart() {
		super.onSlideInStart();

		new Handler().postDelayed(
			new Runnable() {

				@Override
				public void run() {
					animateIn();
				}
			}, 500L
		);
	}

	/**
	 * レイアウトパラメータの生成
	 * @param width
	 * @param height
	 */
	@Override
	public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * 初期化処理
	 *
	 * @param initialColor
	 * @param initialValue
	 * @param listener
	 */
	public void init(int initialColor, float initialValue, PointF initialPoint,
					 final ColorSelectListener listener) {
		setLayoutParams(createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Alpha 125 of 255 gives a roughly half-transparent black backdrop, and being clickable
		// keeps taps from passing through to views underneath.
		setBackgroundColor(Color.argb(125, 0, 0, 0));
		setClickable(true);

		container = new RelativeLayout(context);
		container.setBackgroundResource(R.drawable.edit_bg);
		container.setVisibility(View.INVISIBLE);
		addView(container);

		//OKボタン
		okButton = new ImageView(context);
		okButton.setImageResource(R.drawable.selector_stamp_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button first stops a second tap from reporting the color again
				// while the layer slides out.
				okButton.setEnabled(false);

				listener.onColorSelected(colorView.getColor(), colorView.getLine(), colorView.getColorPoint());

				slideOut();
			}
		});

		int bsize = (int) (50 * new DeviceSizeUtil(context).getDensity());
		RelativeLayout.LayoutParams blp = createLayoutParams(bsize, bsize);
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		okButton.setLayoutParams(blp);
		container.addView(okButton);

		// The picker is created here but attached only in animateIn, so the OK handler can read it
		// even before it is shown.
		colorView = new ColorPickerView(context, initialColor, initialValue, initialPoint);
	}

	/**
	 * レイヤのアニメーション
	 */
	private void animateIn() {

		//一度大きめのサイズで表示
		RelativeLayout.LayoutParams layoutParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(colorView, layoutParams);

		// The second delay gives the picker a layout pass so its width and height are measured. At
		// zoomScale 1.2, a 400 by 300 picker gets a 480 by 360 container, which only then becomes
		// visible.
		new Handler().postDelayed(
			new Runnable() {

				@Override
				public void run() {
					int width = (int) (colorView.getWidth() * zoomScale);
					int height = (int) (colorView.getHeight() * zoomScale);
					RelativeLayout.LayoutParams nLayoutParams = createLayoutParams(width, height);
					nLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					container.setLayoutParams(nLayoutParams);

					colorView.setVisibility(View.VISIBLE);
					container.setVisibility(View.VISIBLE);
				}
			}, 100L
		);
	}

	/**
	 * 色選択リスナ
	 */
	public interface ColorSelectListener {
		public void onColorSelected(int color, float line, PointF colorPoint);
	}
}
