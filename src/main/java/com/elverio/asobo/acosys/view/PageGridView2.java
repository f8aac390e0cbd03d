/*
 * Shows a horizontally scrolling strip of bitmap cells and reports cell taps to the enclosing
 * HorizontalSlideMenu. populate builds one LinearLayout row with one inflated cell per bitmap, and
 * each cell's tag holds its index. A tap clears the frame and caption highlight on every cell,
 * highlights the tapped one, and forwards the bitmap, scroll offset and index. Any scroll starts a
 * 100 ms polling timer, and once the position stops changing between ticks the strip snaps to the
 * nearest cell edge. recycleAll releases the bitmaps and strips images and listeners from the
 * views.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PageGridView2 extends HorizontalScrollView implements View.OnClickListener {
    
	private Context context = null;
    /**
     * Filled in by onLayout from the grandparent view, so it is null until the first layout pass;
     * taps are ignored until then.
     */
    private HorizontalSlideMenu slideMenu = null;
    /**
     * The list populate receives is stored without copying, and indexes match the cell tags;
     * recycleAll empties this same list and then drops it.
     */
    private ArrayList<Bitmap> bitmaps = null;
	private Toast toast = null;
    private RelativeLayout.LayoutParams cellParams = null;
    private int cellWidth = 0;
    /**
     * True from the first scroll change until the settle check sees no movement; while true,
     * further scroll changes only update scrollPos.
     */
    private boolean scrollTracking = false;
    private int scrollPos = 0;
    /**
     * Scroll position seen at the previous timer tick; equality with scrollPos means the strip did
     * not move for one full tick.
     */
    private int lastScrollPos = 0;
    /**
     * The timer, the handler and the posted task are created together in startSettleTimer and
     * released together in stopSettleTimer.
     */
    private Timer settleTimer = null;
	private Handler handler = null;
    private Runnable settleTask = null;

    public PageGridView2(Context listContext) {
    	super(listContext);
        this.attachContext(listContext);
    }
    
    private void attachContext(Context listContext) {
    	this.context = listContext;
    }

    private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
       
    	return new RelativeLayout.LayoutParams(width, height);
    }
    
    /**
     * Walks the whole subtree, hiding every frame view and restoring the normal caption
     * background, so a single call on the row clears the highlight from all cells.
     */
    private void resetCellViews(View view) {
    	
    	int viewId = view.getId();
    	if (viewId == R.id.frame) {
    		view.setVisibility(View.INVISIBLE);
    	}
    	if (viewId == R.id.sub_text_con) {
    		view.setBackgroundResource(R.drawable.grid_text_bg);
    	}
    	if (view instanceof ViewGroup) {
    		int subId = 0;
    		ViewGroup viewGroup = (ViewGroup)view;
    		int subChildCount = viewGroup.getChildCount();
    		for (subId = 0;subId < subChildCount;subId++) {
    			View subView = viewGroup.getChildAt(subId);
    			resetCellViews(subView);
    		}
    	}
    }
    
    /**
     * Rounds scrollPos to the nearest multiple of cellWidth; for example, width 200 and position
     * 530 give remainder 130, which is above 100, so the target is 600, while position 450 gives
     * remainder 50 and a target of 400. cellWidth must be positive, which populate ensures,
     * because the modulo by zero would throw.
     */
    private void snapToCell() {
    	
    	int mid = this.cellWidth / 2;
    	
    	int temp = this.scrollPos % this.cellWidth;
    	if (temp > mid) {
    		temp = this.scrollPos + (this.cellWidth - temp);     	
    	}
    	else {
    		temp = this.scrollPos - temp;
    	}
    	this.smoothScrollTo(temp, 0);
    }
    
    /**
     * Cancels the timer, removes any copies of the settle task already queued on the handler, and
     * clears both, so a later scroll can start a fresh timer.
     */
    private void stopSettleTimer() {
    	
        if (this.settleTimer == null) return;
        this.settleTimer.cancel();
        this.settleTimer = null;
        this.handler.removeCallbacks(this.settleTask); 
        this.handler = null;
    }

    /**
     * The Timer ticks on its own thread every 100 ms, after a first 100 ms delay, and each tick
     * only posts settleTask to a Handler made on the calling thread, so the scroll fields and view
     * calls are touched on that thread.
     */
    private void startSettleTimer() {
 
        final Handler postHandler = new Handler();
        this.handler = postHandler;
        this.settleTimer = new Timer(false);
        this.settleTask = new Runnable() {
            public void run() {
                // No movement since the last tick means scrolling has ended: tracking is stopped
                // before snapping, so the scroll caused by the snap begins a new settle cycle.
                if (PageGridView2.this.scrollPos == PageGridView2.this.lastScrollPos) {
                    PageGridView2.this.scrollTracking = false;
                    PageGridView2.this.stopSettleTimer();
                    PageGridView2.this.snapToCell();
                }
                else {
                	PageGridView2.this.lastScrollPos = PageGridView2.this.scrollPos;
                }
            }
        };
        final Runnable postTask = this.settleTask;
        this.settleTimer.schedule(new TimerTask() {
            public void run() {
                postHandler.post(postTask);
            }
        }, 100, 100);
    }
    
    /**
     * Shows the frame on the cell at index without first clearing the other cells, then forwards a
     * tap for that cell when both the menu and the bitmaps are present.
     */
    private void setRedFrame(int index) {

        LinearLayout linearLayout = (LinearLayout) this.getChildAt(0);
        int count = linearLayout.getChildCount();
        RelativeLayout cell = (RelativeLayout) linearLayout.getChildAt(index);
        // Child 1 of the inflated cell is taken as the frame ImageView, which ties this code to
        // the child order in pagegrid_cell.
        ImageView frame = (ImageView) cell.getChildAt(1);
        frame.setVisibility(View.VISIBLE);
		LogWrapper.logDebug("レッドフレームでタップイベント" + this.bitmaps);

		if ((this.slideMenu != null) && (this.bitmaps != null)) {
            slideMenu.dispatchTap(this.bitmaps.get(index),this.getScrollX(),index);
        }
    }

    private void setSubText(int index) {
        
    	LinearLayout linearLayout = (LinearLayout) this.getChildAt(0);
        int count = linearLayout.getChildCount();
        RelativeLayout cell = (RelativeLayout) linearLayout.getChildAt(index);
        LogWrapper.logDebug(count + "cell" + cell);
        RelativeLayout frame = (RelativeLayout) cell.findViewById(R.id.sub_text_con);
		frame.setBackgroundResource(R.drawable.grid_text_bg_selected);
    }
    
    /**
     * Recursively detaches click listeners from cell containers and clears every ImageView's
     * image, so no view still draws a bitmap that recycleAll has recycled.
     */
    public void recycleViews(View view) {
    	
        if (((view instanceof RelativeLayout) == true) && (view.getId() == R.id.cell_con)) {
        	view.setOnClickListener(null);
        }
    	if (view instanceof ImageView) {
    		((ImageView)view).setImageResource(0);
    	}
    	if (view instanceof ViewGroup) {
    		int subId = 0;
    		ViewGroup viewGroup = (ViewGroup)view;
    		int subChildCount = viewGroup.getChildCount();
    		for (subId = 0;subId < subChildCount;subId++) {
    			View subView = viewGroup.getChildAt(subId);
    			this.recycleViews(subView);
    		}
    	}
    }
    
    public void recycleAll() {
    	
    	int index = 0;
        if (this.bitmaps != null) {
        	int last = this.bitmaps.size() - 1;
        	// Walking from the last index down lets each remove take the tail of the list, so the
        	// indexes still to visit do not shift.
        	for (index = last;index >= 0;index--) {
        		Bitmap bitmap = this.bitmaps.get(index);
        		LogWrapper.logDebug("スタンプBitamap解放" + index);
        		bitmap.recycle();
        		bitmaps.remove(index);
        	}        	
        	bitmaps = null;
        }
    	recycleViews(this);
    }    
    
    /**
     * The tag is the cell index set in populate. Taps do nothing until the slide menu is found and
     * reports that its filter is ready.
     */
    public void onClick(View view) {

        int position = (Integer) view.getTag();
        Bitmap bitmap = this.bitmaps.get(position);
        if (slideMenu == null) return;
        if (slideMenu.getFilterReady() == false) return;
        View parent = (View)view.getParent();
        // The parent is the row, so every cell's frame and caption are reset before the tapped
        // cell is highlighted.
        resetCellViews(parent);       
        RelativeLayout cell = (RelativeLayout) view;
        ImageView frame = (ImageView) cell.getChildAt(1);
        // The frame and the toast appear only when the menu's redFrame flag is set, but the
        // caption highlight and the tap dispatch happen in either case.
        if (this.slideMenu.redFrame) {
        	frame.setVisibility(View.VISIBLE);
            showToast(getResources().getString(R.string.toast_tap_stamp), false);
        }
		RelativeLayout text = (RelativeLayout) cell.findViewById(R.id.sub_text_con);
		text.setBackgroundResource(R.drawable.grid_text_bg_selected);
        this.slideMenu.dispatchTap(bitmap,this.getScrollX(),position);
    }
    
    /**
     * The cast requires this view to sit exactly two levels inside a HorizontalSlideMenu; the
     * lookup runs only while the field is still null.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
        if (slideMenu == null) slideMenu = (HorizontalSlideMenu)this.getParent().getParent();
    }

    /**
     * The first change of a scroll run records its position as the baseline and starts the timer;
     * every change updates scrollPos.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        
    	super.onScrollChanged(l, t, oldl, oldt);
        if (scrollTracking == false) {
            scrollTracking = true;
            lastScrollPos = l;
            startSettleTimer();
        }
        scrollPos = l;
    }
    
    /**
     * Scrolls to scrollX, then 500 ms later scrolls by scrollX again, relative to wherever the
     * view stands, and highlights the caption of cell index. A negative index does nothing.
     */
    public void scrollToSubText(final int scrollX,final int index) {

        LogWrapper.logDebug("スクロール位置移動" + scrollX + "index" + index);
        if (index < 0) return;
        this.smoothScrollTo(scrollX, 0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                smoothScrollBy(scrollX, 0);
                setSubText(index);
            }
        }, 500);
    }
    
    /**
     * Same sequence as scrollToSubText with a 200 ms delay, ending in setRedFrame, which also
     * dispatches the tap to the menu.
     */
    public void scrollToRedFrame(final int scrollX,final int index) {

        LogWrapper.logDebug("スクロール位置移動" + scrollX + "index" + index);
        if (index < 0) return;
        this.smoothScrollTo(scrollX, 0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                smoothScrollBy(scrollX, 0);
                setRedFrame(index);
            }
        }, 200);
    }
    
    /**
     * When justsize is false, the three line views in each cell are set to GONE instead of
     * VISIBLE. cellW is kept for snapping.
     */
    public void populate(ArrayList<Bitmap> bitmaps,ArrayList<String> subText,
    		int cellW,int cellH,boolean justsize) {
    	
    	int cellVisibility = View.VISIBLE;
    	if (justsize == false) cellVisibility = View.GONE;
    	this.setScrollbarFadingEnabled(false);
        this.bitmaps = bitmaps;
		this.cellWidth = cellW;
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.cellParams = this.createLayoutParams(LayoutParams.WRAP_CONTENT, cellH);
        linearLayout.setGravity(Gravity.CENTER);
        // HorizontalScrollView accepts a single direct child, so populate can run only once on a
        // given instance.
        this.addView(linearLayout, this.cellParams);
		RelativeLayout rel = null;

        int count = bitmaps.size();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int index = 0;index < count;index++) {
        	
            rel = (RelativeLayout) inflater.inflate(R.layout.pagegrid_cell, null);
            rel.setTag(index);
            rel.setOnClickListener(this);
            this.cellParams = this.createLayoutParams(cellW, cellH);
            linearLayout.addView(rel, this.cellParams);
            ImageView bitmapView = (ImageView) rel.findViewById(R.id.stamp);
            bitmapView.setImageBitmap(bitmaps.get(index));
            bitmapView.setScaleType(ImageView.ScaleType.FIT_XY);
            bitmapView.setAdjustViewBounds(true);
            RelativeLayout subTextRel = (RelativeLayout) rel.findViewById(R.id.sub_text_con);
            // A null caption list hides every caption. A shorter list leaves the remaining cells
            // with empty text.
            if (subText == null) {
            	subTextRel.setVisibility(View.GONE);
            }
            else {
            	subTextRel.setVisibility(View.VISIBLE);
                TextView subTextView = (TextView) rel.findViewById(R.id.sub_text);
                if (index < subText.size()) subTextView.setText(subText.get(index));
                else subTextView.setText("");
            }
            
            RelativeLayout vtlLine = (RelativeLayout) rel.findViewById(R.id.vtl_line);
            RelativeLayout hlzLine = (RelativeLayout) rel.findViewById(R.id.hlz_line);
            RelativeLayout hlzLineTop = (RelativeLayout) rel.findViewById(R.id.hlz_line_top);            
            vtlLine.setVisibility(cellVisibility);
            hlzLine.setVisibility(cellVisibility);
            hlzLineTop.setVisibility(cellVisibility);
        }
    }
    
    /**
     * Cancels any earlier toast so that only the newest message is shown; centerToast places it in
     * the middle of the screen.
     */
    public void showToast(String message,boolean centerToast) {
        
    	if (this.toast != null) {
    		this.toast.cancel();
    		this.toast = null;
    	}
        this.toast = Toast.makeText(this.context, message, Toast.LENGTH_SHORT);
        if (centerToast) {
        	this.toast.setGravity(Gravity.CENTER, 0, 0);
        }
        this.toast.show();
    }
}
