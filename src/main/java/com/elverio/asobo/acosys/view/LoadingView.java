/*
 * Shows a fixed-size loading box centred in its parent, with a background, a text image, a
 * rotating icon and an optional horizontal progress bar. initViews builds the children; setLoading
 * shows the box, toggles the bar and starts an endless rotation of the icon; hide stops the
 * rotation and removes the box from layout. Touches on the box are consumed.
 */
package com.elverio.asobo.acosys.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser4.R;

/**
 * 読み込み中の回転表示
 */
public class LoadingView extends RelativeLayout {

	protected Context context;

	//表示用画像
	protected ImageView iconView;

	//プログレスバー
	protected ProgressBar progressBar;

	//アニメーション
	protected ObjectAnimator rotationAnimator;

	/**
	 * コンストラクタ
	 */
	public LoadingView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * 表示開始
	 * @param loading true : プログレスバー表示 / false : プログレスバー非表示
	 */
	public void setLoading(boolean loading) {
		// Progress is reset to 0 only when the bar changes visibility, so repeated calls with the
		// same flag keep the current progress.
		if (loading) {
			if (progressBar.getVisibility() != VISIBLE) {
				progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(0);
			}
		} else if (progressBar.getVisibility() == VISIBLE) {
			progressBar.setVisibility(GONE);
			progressBar.setProgress(0);
		}

		setVisibility(VISIBLE);
		// The animator is created only when none exists, so calling setLoading again while visible
		// does not restart the spin. It makes one full turn per second, linearly, repeating
		// forever after a 200 ms delay.
		if (rotationAnimator == null) {
			rotationAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0f, 360f);
			rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			rotationAnimator.setDuration(1000);
			rotationAnimator.setInterpolator(new LinearInterpolator());
			rotationAnimator.setStartDelay(200);

			rotationAnimator.start();
		}
	}

	/**
	 * 初期化
	 * @param context コンテキスト
	 */
	protected void initViews(Context context) {
		this.context = context;

		float density = getResources().getDisplayMetrics().density;

		//サイズは固定
		int size = (int)(100 * density);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size, size);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		setLayoutParams(rlp);

		ImageView bgView = new ImageView(context);
		bgView.setImageResource(R.drawable.loading_bg);
		addView(bgView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ImageView textView = new ImageView(context);
		textView.setImageResource(R.drawable.loading_txt);
		int w = (int)(65*density), h = (int)(22*density);
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(w, h);
		tlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		//四隅から6のパディングを取る
		int p = (int)(6 * density);
		tlp.setMargins(0, 0, p, 0);
		addView(textView, tlp);


		iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.loading_icon);
		//四隅から6以内に収める
		int ics = (int)(23 * density);
		tlp = new RelativeLayout.LayoutParams(ics, ics);
		tlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		tlp.setMargins(p, 0, 0, 0);
		addView(iconView, tlp);

		progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);

		// The bar spans the box width minus both side paddings and sits 2p above the bottom. At
		// density 2.0 that is 200 - 12 - 12 = 176 px wide, 8 px tall and 24 px up.
		tlp = new RelativeLayout.LayoutParams(size - p - p, (int) (4 * density));
		tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		tlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		tlp.setMargins(0, 0, 0, p + p);
		addView(progressBar, tlp);
		progressBar.setVisibility(GONE);
	}

	/**
	 * 表示終了
	 */
	public void hide() {
		if (rotationAnimator != null) {
			rotationAnimator.cancel();

			// Clearing the reference lets the next setLoading build and start a fresh animator.
			rotationAnimator = null;
		}
		setVisibility(GONE);
	}

	/**
	 * プログレスバーを取得
	 * @return プログレスバー
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, so it does not reach views beneath the loading box.
		return true;
	}
}
