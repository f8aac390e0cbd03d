/*
 * A horizontal scroll view that snaps to cell boundaries after the user stops scrolling. The first
 * movement starts a 100 ms polling timer, whose ticks are posted through a Handler to the thread
 * that started it. When a tick sees the same position as the previous tick, the timer stops, the
 * listener is told the position, and the view smooth-scrolls to the nearest cell or the end. The
 * cell width, the widths and the listener must all be set before scrolling.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class UIImageScrollView extends HorizontalScrollView {

	public interface ScrollListener {
		void onScrollSettled(int scrollx);
	}

	public ScrollListener listener = null;

	private int cellWidth = 0;

	private boolean scrolling = false;

	private int scrollXPosition = 0;

	private int lastScrollX = 0;

	private Timer scrollTimer = null;

	private Handler handler = null;

	private Runnable snapRunnable = null;

	private int scrollWidth = 0;

	private int screenWidth = 0;

	public UIImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void snapToCell() {
		int maxScrollPosition = scrollWidth - screenWidth;
		int snapToPosition;
		int modulo = scrollXPosition % cellWidth;

		// Positions within half a cell of the end snap to the end. For example, with a cell width
		// of 180, scroll width 1620 and screen width 1080, the maximum is 540: 470 goes to 540,
		// 300 (remainder 120 > 90) goes to 360, and 250 (remainder 70) goes to 180.
		if (scrollXPosition > (maxScrollPosition - cellWidth / 2)) {
			// 最後は最大スクロール幅にセットする
			snapToPosition = maxScrollPosition;
		} else {
			if (modulo > cellWidth / 2) {
				snapToPosition = scrollXPosition + (cellWidth - modulo);
			} else {
				snapToPosition = scrollXPosition - modulo;
			}
		}
		// The smooth scroll raises onScrollChanged again, so another polling cycle runs, and the
		// listener may be notified a second time when it settles.
		this.smoothScrollTo(snapToPosition, 0);
	}

	private void startSnapTimer() {
		handler = new Handler();

		scrollTimer = new Timer(false);
		snapRunnable = new Runnable() {
			@Override
			public void run() {
				if (scrollXPosition == lastScrollX) {
					scrolling = false;
					stopSnapTimer();
					snapToCell();
				} else {
					lastScrollX = scrollXPosition;
				}
			}
		};

		final Handler tickHandler = handler;
		final Runnable tickRunnable = snapRunnable;
		scrollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tickHandler.post(tickRunnable);
			}
		}, 100, 100);
	}

	private void stopSnapTimer() {
		if (scrollTimer == null) {
			return;
		}
		scrollTimer.cancel();
		scrollTimer = null;
		handler.removeCallbacks(snapRunnable);
		handler = null;
		// Reports the position seen at the last tick, before the snap moves the view.
		listener.onScrollSettled(scrollXPosition);
	}

	public int getScrollXPosition() {
		return scrollXPosition;
	}

	@Override
	protected void onScrollChanged(final int scrollX, int scrollY,
			int oldScrollX, int oldScrollY) {
		super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

		if (scrolling != true) {
			scrolling = true;
			lastScrollX = scrollX;
			startSnapTimer();
		}
		scrollXPosition = scrollX;
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScrollWidth(int scrollWidth) {
		this.scrollWidth = scrollWidth;
	}

	public void setScrollXPosition(final int position) {
		// Applies the position 10 ms later through a Handler on the calling thread, not
		// immediately.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setScrollX(position);
			}
		}, 10);
	}

}
