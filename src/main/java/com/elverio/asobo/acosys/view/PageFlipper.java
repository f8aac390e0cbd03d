/*
 * Holds one page per child, each a LinearLayout wrapping a PageGridView, and flips between pages
 * with slide animations while tracking a 1-based page number. setupPages splits a flat bitmap list
 * into pages. Flings in PageGridView call nextPage and previousPage, and item taps map back to an
 * index in the flat list. The grandparent HorizontalSlideMenu, found at the first layout, receives
 * the tapped stamp and keeps its page dots in step. Until it is found, taps and dot updates are
 * skipped.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elverio.asobo.browser4.R;

import java.util.ArrayList;

// 複数ページのスタンプグリッドを切り替えるViewFlipper
public class PageFlipper extends ViewFlipper implements AdapterView.OnItemClickListener {
    
    private Context context = null;
    private HorizontalSlideMenu slideMenu = null;
    /**
     * Set by setupPages; paging assumes the pages have already been added.
     */
    private int pageCount = 0;
    private int itemsPerPage = 0;
    private int currentPage = 1;    // ページ番号は1オリジンで見る
    private ArrayList<Bitmap> pages = null;
    /**
     * Created on first need and reused, so repeated taps show the same toast again.
     */
    private Toast toast = null;

    // コンストラクタ
    public PageFlipper( Context context) {
        super( context);
        setContext( context);
    }

    private void setContext( Context context) {
        this.context = context;
    }
    
    // 指定ページのスタンプフレームを非表示にする
    private void hidePageFrames( int page) {
        // ページのLinearLayoutに含まれるPageGridView
        LinearLayout linear = ( LinearLayout) getChildAt( page - 1);
        // Page n is at child index n-1, and its grid is that layout's first child.
        PageGridView grid = ( PageGridView) linear.getChildAt( 0);
        hideFrames( grid);
    }
    // 再帰的に走査してフレームを非表示にする
    private void hideFrames( View view) {
        // Matches by id at any depth, so every frame view in the tree is hidden, not just the
        // first.
        if ( view.getId() == R.id.frame) {
            view.setVisibility( View.INVISIBLE);
        }
        if ( view instanceof ViewGroup) {
            ViewGroup vg = ( ViewGroup) view;
            int nchild = vg.getChildCount();
            for ( int i = 0; i < nchild; ++i) {
                hideFrames( vg.getChildAt( i));
            }
        }
    }
    
    // ページ位置補正
    private void normalizePage() {
        // Wraps the counter the same way ViewFlipper wraps its children. With 3 pages, next from
        // page 3 gives 4, which becomes 1; previous from page 1 gives 0, which becomes 3.
        if( currentPage > pageCount) {
            currentPage = 1;
        }
        if ( currentPage == 0) {
            currentPage = pageCount;
        }
        if( slideMenu == null) {
            return;
        }
        slideMenu.selectPageDot( currentPage);
    }

    
    // 前ページ、次ページ表示
    public void nextPage() {
        if( pageCount == 1) {
            return; // 一枚しかなければスキップ
        }
        
        // The frame on the page being left is hidden so it is gone when that page comes back.
        hidePageFrames( currentPage);
        
        Animation in = AnimationUtils.loadAnimation( context, R.anim.in_from_right);
        Animation out = AnimationUtils.loadAnimation( context, R.anim.out_to_left);
        setInAnimation( in);
        setOutAnimation( out);
        // The flipper and currentPage both move by one, so the shown child and the page number
        // stay in step.
        showNext();
        ++currentPage;
        normalizePage();
    }
    
    public void previousPage() {
        if( pageCount == 1) {
            return; // 一枚しかなければスキップ
        }
        
        hidePageFrames( currentPage);
        
        Animation in = AnimationUtils.loadAnimation( context, R.anim.in_from_left);
        Animation out = AnimationUtils.loadAnimation( context, R.anim.out_to_right);
        setInAnimation( in);
        setOutAnimation( out);
        showPrevious();
        --currentPage;
        normalizePage();
    }
    
    // ページ作成
    public void setupPages( ArrayList<Bitmap> cells, int numCols, int numPages, int pageItems, int lastPageItems, int cellWidth, int cellHeight) {
        pageCount = numPages;
        itemsPerPage = pageItems;
        pages = cells;
        
        // Page i takes cells from i*pageItems up to i*pageItems+limit. For example, 10 cells at 4
        // per page over 3 pages with lastPageItems 2 give indices 0-3, 4-7 and 8-9.
        for( int i = 0; i < pageCount; ++i) {
            LinearLayout pageLayout = new LinearLayout( context);
            addView( pageLayout);
            // Bitmapリストからページ用サブリストを引数を元に作成
            int limit = pageItems;
            if( i == ( pageCount - 1)) {
                limit = lastPageItems;
            }
            ArrayList<Bitmap> subBitmaps = new ArrayList<Bitmap>();
            for( int j = 0; j < limit; ++j) {
                Bitmap bitmap = cells.get( i * pageItems + j);
                subBitmaps.add( bitmap);
            }
            // ページ分の作成
            PageGridView gridView = new PageGridView( context);
            gridView.setupGrid( subBitmaps, numCols, cellWidth, cellHeight);
            gridView.setOnItemClickListener( this);
            pageLayout.addView( gridView);
        }
    }

    // スタンプ選択
    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long id) {
        // Maps the tap back to the flat list: page 2, position 1 at 4 per page gives 4*1+1 = 5.
        int itemNumber = itemsPerPage * ( currentPage - 1) + position; // スタンプ番号は0オリジン
        Bitmap bitmap = pages.get( itemNumber);
        if( slideMenu == null) {
            return;
        }
        
        // フレーム表示されているときはトーストで説明を出す
        RelativeLayout cellLayout = ( RelativeLayout) view;
        View gridView = ( View) cellLayout.getParent();
        
        // Every frame in the tapped grid is hidden before the tapped cell's second child is made
        // visible when redFrame is set.
        hideFrames( gridView);
        
        ImageView stampView = ( ImageView) cellLayout.getChildAt( 1);
        if( slideMenu.redFrame) {
            stampView.setVisibility( View.VISIBLE);
            if( toast == null) {
                toast = Toast.makeText( context, getResources().getString( R.string.toast_tap_stamp), Toast.LENGTH_SHORT);
            }
            toast.show();
        }
        // Reports the bitmap together with its 1-based page and its position on that page.
        slideMenu.dispatchTap( bitmap, currentPage, position);  // スタンプのページ位置
    }
    
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b) {
        super.onLayout( changed, l, t, r, b);
        if( slideMenu == null) {
            // Assumes the flipper's grandparent is the HorizontalSlideMenu; it is looked up once,
            // at the first layout pass.
            slideMenu = ( HorizontalSlideMenu) ( this.getParent().getParent());
        }
    }

}
