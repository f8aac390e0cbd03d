/*
 * Shows one page of stamps as a column grid with no spacing and no selection highlight, backed by
 * PageGridAdapter. Touches go through a GestureDetector whose only active callback is onFling. A
 * strong horizontal fling becomes a page change on the parent PageFlipper. Other gestures return
 * false, so the grid's normal item clicks keep working. The flipper is looked up at the first
 * layout, and flings before that are ignored.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

// スライドメニューの1ページ分のグリッド
public class PageGridView extends GridView {
        
        private Context context = null;
        private GestureDetector gestureDetector = null;
        /**
         * The grandparent PageFlipper, set at the first layout and null until then.
         */
        private PageFlipper pager = null;
        
        public PageGridView( Context context) {
            super( context);
            init( context);
        }
        
        private void init( Context context) {
            this.context = context;
            // touchListener is a field initialiser, which runs before this constructor body, so it
            // already exists at this point.
            setOnTouchListener( touchListener);

            // このグリッドのフリックイベント
            gestureDetector = new GestureDetector( this.context, new GestureDetector.OnGestureListener() {
                
                @Override
                public boolean onSingleTapUp( MotionEvent motionEvent) {
                    return false;
                }
                
                @Override
                public void onShowPress( MotionEvent motionEvent) {
                }
                
                @Override
                public boolean onScroll( MotionEvent motionEvent1,
                        MotionEvent motionEvent2, float x, float y) {
                    return false;
                }
                
                @Override
                public void onLongPress( MotionEvent motionEvent) {
                }
                
                @Override
                public boolean onFling( MotionEvent motionEvent1,
                        MotionEvent motionEvent2, float x, float y) {
                    if ( pager == null) {
                        return false;
                    }
                    // x and y are the fling velocities in pixels per second. A fling counts only
                    // when the horizontal speed beats the vertical speed and exceeds 150: (-800,
                    // 200) passes, while (120, 10) and (300, 400) do not.
                    int FlipSensitivity = 150;
                    if( Math.abs( x) <= Math.abs( y) || Math.abs( x) <= FlipSensitivity){
                        return false;
                    }else{
                        
                        // Direction comes from the start and end positions, not the velocity sign.
                        // A finger moving right shows the previous page, and one moving left shows
                        // the next.
                        if( motionEvent1.getX() < motionEvent2.getX()) {
                            // 左から右へのフリックで前ページへ
                            pager.previousPage();
                        } else {
                            pager.nextPage();
                        }
                    }
                    
                    // Returning true makes the touch listener consume the event, so the grid does
                    // not also treat it as a tap or scroll.
                    return true;
                    
                }

                @Override
                public boolean onDown( MotionEvent arg0) {
                    return false;
                }
            });
        }

        // グリッドビュー設定
        public void setupGrid( ArrayList<Bitmap> cells, int numCols, int cellWidth, int cellHeight) {
            
            // numCols fixes the number of columns; the row count follows from how many bitmaps the
            // page has.
            setNumColumns( numCols);
            setVerticalSpacing( 0);
            setHorizontalSpacing( 0);
            // A transparent selector draws no selection highlight.
            setSelector( new PaintDrawable( Color.TRANSPARENT));
            
            // セルのスタンプ設定
            PageGridAdapter adapter = new PageGridAdapter( context, 0, cells, cellWidth, cellHeight);
            // The adapter gets resource id 0 because its getView inflates its own cell layout.
            setAdapter( adapter);
        }
        
        // This listener is to make sure touch events are detected
        OnTouchListener touchListener = new OnTouchListener() {
            
            @Override
            public boolean onTouch( View v,  MotionEvent event) {
                // Returns the detector's result, so only a recognised fling consumes the event.
                if( gestureDetector.onTouchEvent( event)) {
                    return true;
                }
                return false;
            }
        };
        
        @Override
        protected void onLayout( boolean changed, int l, int t, int r, int b) {
            super.onLayout( changed, l, t, r, b);
            if ( pager == null) {
                // PageFlipperはグリッドの親のさらに親
                pager = ( PageFlipper) ( this.getParent().getParent());
            }
        }
}
