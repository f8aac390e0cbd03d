/*
 * A translucent overlay with a loading indicator that stays visible while any request key is
 * pending. addRequest records a key and shows the overlay when the list was empty. removeRequest
 * drops a key, or all keys when given null, and hides the overlay once none remain. Keys are
 * stored as the hash codes of their strings, so two strings with the same hash count as one
 * request.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * プログレス表示オーバレイ.<br>
 *
 */
public class ProgressOverlay extends RelativeLayout {

	
	/** ローディングビュー */
	protected LoadingView indicator;
	/** 処理中リスト */
	protected ArrayList<Integer> pendingKeys;
	/** コンテキスト */
	protected Context context;
	
	/**
	 * コンストラクタ.
	 * @see RelativeLayout#RelativeLayout(Context)
	 */
	public ProgressOverlay(Context context) {
		super(context);
		
		init(context);
	}		
	
	/**
	 * 処理リクエストを追加する.
	 * @param key 処理キー文字列
	 * @param mode 処理モード
	 * @return 処理リクエスト追加の場合はtrue、それ以外はfalseを戻す
	 */
	public boolean addRequest(String key, int mode) {
		
		boolean result = false;
		
		// The size is read before adding, so the result is true only for the first pending
		// request. A repeated key adds nothing but still updates the indicator mode.
		int count = this.pendingKeys.size();
		
		Integer hash = new Integer(key.hashCode());				
		
		if ( !this.pendingKeys.contains(hash) ) {
			// キーを追加.
			this.pendingKeys.add(hash);
		}
				
		// Any mode other than 2 sets the indicator's loading state, true only for mode 1. Mode 2
		// hides the indicator while the overlay stays up.
		if (mode != 2) {
			this.indicator.setLoading(mode == 1);
		} else {
			this.indicator.hide();
		}
		
		if (count == 0) {
			// まだ処理中のリクエストがない場合は、処理中オーバレイによるプログレス表示を開始する.
			this.setVisibility(View.VISIBLE);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 処理リクエストを消去する.
	 * @param key 処理キー文字列
	 * @return 処理リクエスト消去する場合はtrue、それ以外はfalseを戻す
	 */
	public boolean removeRequest(String key) {
		
		boolean result = false;
		
		if (key != null) {
			Integer hash = new Integer(key.hashCode());
			
			if ( !this.pendingKeys.contains(hash) ) {
				// 該当するリクエストなし.
				return result;
			}
			
			// Passing an Integer selects remove(Object), so the hash value is removed, not the
			// element at that index.
			this.pendingKeys.remove(hash);
			
			if (this.pendingKeys.size() > 0) {
				// まだ処理中のリクエストがある場合は、プログレス表示を継続する.
				return result;
			}			
		} else {
			// A null key drops every pending request and then hides the overlay.
			this.pendingKeys.clear();
		}
		
		// 全ての処理リクエストが消去された場合は、処理中オーバレイによるプログレス表示を停止する.

		this.indicator.hide();
		this.setVisibility(View.GONE);
		result = true;
		
		return result;
	}

	protected void init(Context context) {

		this.context = context;
		
		this.pendingKeys = new ArrayList<Integer>();
		
		// NOTE: 半透明背景.
		this.setBackgroundColor(0x80000000);
		
		LoadingView indicator;
		
		// Platforms older than Honeycomb get the RotatingLoadingView variant.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			indicator = new RotatingLoadingView(this.context);
		} else {
			indicator = new LoadingView(this.context);
		}
		
		this.indicator = indicator;
		
		this.addView(indicator);
	}
	
	/*
	 * プログレスバーを戻します。このメソッドでは、値の設定は行いません。
	 */
	public ProgressBar getProgressBar() {
		return indicator.getProgressBar();
	}
	
	/*
	 * 半透明の背景をタッチできないようにします。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps taps from reaching the views beneath the overlay.
		return true;
	}
}
