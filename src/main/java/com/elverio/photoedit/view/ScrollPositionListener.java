/*
 * Handles main-menu taps. It first copies the scroll view's current x offset into the editor's
 * scrollPosition, so the menu that setMainScroll rebuilds reopens at the same place. It then hands
 * the tap to handleMenuAction through a DelayedScrollRunnable posted 20 ms later.
 */
package com.elverio.photoedit.view;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

class ScrollPositionListener implements MenuLayout.ItemClickListener{
    final PhotoEditLayout outer;
    final UIImageScrollView scrollView;
    final RelativeLayout layout;
    final EffectMenuView menu;
    ScrollPositionListener(final PhotoEditLayout outer, final UIImageScrollView scrollView, final RelativeLayout layout, final EffectMenuView menu) {
        this.outer = outer;
        this.scrollView = scrollView;
        this.layout = layout;
        this.menu = menu;
    }
    @Override
    public void onItemClick(final int position, final View view) {
        outer.scrollPosition = scrollView.getScrollXPosition();
        new Handler().postDelayed(new DelayedScrollRunnable(this, position), 20);
    }
}
