/*
 * Runs a main-menu tap later by calling handleMenuAction with the tapped position, the menu's
 * parent layout and the menu.
 */
package com.elverio.photoedit.view;

class DelayedScrollRunnable implements Runnable{
    final ScrollPositionListener owner;
    final int position;
    DelayedScrollRunnable(final ScrollPositionListener owner, final int position) {
        this.owner = owner;
        this.position = position;
    }
    @Override
    public void run() {
        owner.outer.handleMenuAction(position, owner.layout, owner.menu);
    }
}
