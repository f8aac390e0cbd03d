/*
 * Variant of LoadingView that spins the icon with a view RotateAnimation instead of the inherited
 * property animator. setLoading handles the progress bar and visibility like the parent, then
 * posts the animation start 200 ms later. hide cancels the animation and removes the box from
 * layout.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.os.Handler;
import android.view.animation.RotateAnimation;

/**
 * 回転型のローディング表示
 */
public class RotatingLoadingView extends LoadingView {

	//アニメーション
	RotateAnimation rotateAnimation;

	/**
	 * コンストラクタ
	 */
	public RotatingLoadingView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * 表示開始
	 * @param loading true : プログレスバー表示 / false : プログレスバー非表示
	 */
	@Override
	public void setLoading(boolean loading) {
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


		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delay lets the icon be laid out, so its width and height give a pivot at its
				// centre. The visibility check skips the start if hide ran in the meantime, and
				// the null check prevents stacking animations.
				if (rotateAnimation == null && getVisibility() == VISIBLE) {
					rotateAnimation = new RotateAnimation(0, 360, iconView.getWidth() / 2 , iconView.getHeight() / 2);
					rotateAnimation.setDuration(1000);
					rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
					
					iconView.startAnimation(rotateAnimation);
				}
			}
		}, 200);
	}

	/**
	 * 表示終了
	 */
	@Override
	public void hide() {
		if (rotateAnimation != null) {
			rotateAnimation.cancel();
			rotateAnimation = null;
		}
		setVisibility(GONE);
	}
}
