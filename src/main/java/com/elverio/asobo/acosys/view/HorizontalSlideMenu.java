/*
 * Builds a menu of bitmap cells and a page-dot strip beneath them. loadItems reads the configured
 * columns, rows, cell height, view type and cell frame, so the setters must run before it. It adds
 * a content container holding a PageGridView2 (type 2) or a PageFlipper (type 1), a hidden dimmed
 * overlay with a spinner, and dots when there is more than one page. Taps arrive through
 * dispatchTap and go to the TapListener; outside grid mode, repeat taps are blocked for 500 ms
 * through tapReady.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;

import java.util.ArrayList;

public class HorizontalSlideMenu extends LinearLayout {

	public boolean	redFrame	= false;					// タップした際に赤枠をつけるか否か
	public boolean	cellFrame	= true;					// 各マスに黒枠をつけるか否か
	/**
	 * Cleared by suppressTapBriefly and set back 500 ms later; only dispatchTap's non-grid branch
	 * checks it.
	 */
	public boolean	tapReady	= true;

	private Context			context	= null;
	private DeviceSizeUtil	deviceSizeUtil	= null;

	private boolean	filterReady = true;						// フィルター適用するか否か

	private float		density	= 0;
	private int			screenWidth		= 0,			// 画面幅
						columnNum	= 0,				// 列数
						stampMenuHeight	= 60,			// 各マスの高さ 表示時には密度倍される
						rowNum			= 2,			// 行数
						pageCount	= 0;

	private LinearLayout	dotContainer = null;		// フリッパービュー用の下部にあるページ番号ドットを格納する

	private RelativeLayout  loadingOverlay		= null;

	private RelativeLayout.LayoutParams layoutParams = null;

	public TapListener	tapListener	= null;

	/**
	 * loadItems builds a view only for 2 or 1; any other value gets just the overlay and dots,
	 * while dispatchTap treats every non-2 value like type 1.
	 */
	private int		viewType	= 2;						// 表示タイプ (2:グリッド 1:ページ切り替え)

	private String	dirName		= null;						// ターゲットのディレクトリ名

	/**
	 * Both stay -1 until a grid-mode tap or scrollToFile stores real values, which getFileIndex
	 * and getCurScrollX then return.
	 */
	private int		filenameIndex	= -1,					// ターゲットのファイル名インデックス
					horizontalScroll	= -1;				// 横スクロール座標

	/**
	 * Set only by loadItems with view type 2; scrollOffset and scrollToFile need it set.
	 */
	public PageGridView2	pageGridView2 = null;			// グリッドビュー全体がスクロールのやつ

	public interface TapListener {
		public void onTap(Bitmap bitmap, int scrollX, int fileIndex);
	}

	public HorizontalSlideMenu(Context c, AttributeSet attr) {
		super(c, attr);
		init(c);
	}

	// デバイス情報や親コンテキストを初期化
	private void init(Context c) {

		this.context	= c;

		// デバイスからデバイスサイズ情報などを取得
		this.deviceSizeUtil	= new DeviceSizeUtil(context);
		this.density		= deviceSizeUtil.getDensity();
		this.screenWidth	= deviceSizeUtil.getScreenWidth();

		// デフォルト背景色 白
		setBackgroundColor(Color.WHITE);
	}

	// プログレスバーの表示状態セット
	public void setProgressVisibility(int visibility) {
		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(visibility);
		}
	}

	// 選択状態のページ番号に応じてドットの明暗を切り替え
	public void selectPageDot(int pageNum) {

		android.widget.RelativeLayout ll;
		android.widget.ImageView dot;

		for (int i=0; i < pageCount; i++) {
			// Assumes the layout built by addPageDots (a RelativeLayout box whose first child is
			// the dot). dotContainer exists only when pageCount > 1. pageNum is 1-based, so
			// pageNum 2 lights index 1.
			ll = (android.widget.RelativeLayout)dotContainer.getChildAt(i);
			dot = (android.widget.ImageView)ll.getChildAt(0);
			dot.setImageResource(i == pageNum-1 ? R.drawable.page_on : R.drawable.page_off);
		}
	}

	// タップイベント処理
	public void dispatchTap(Bitmap bitmap, int scrollX, int fileIndex) {

		// Grid mode records the tapped index and scroll so callers can read them back, and has no
		// debounce. tapListener must be set before any tap arrives.
		if (viewType == 2) {

			this.filenameIndex	= fileIndex;
			this.horizontalScroll = scrollX;

			// タップ処理を外部へ返す
			tapListener.onTap(bitmap, scrollX, fileIndex);

		} else {

			// グリッド以外の方式はタップしてもOKな状態である場合のみ処理(2回連続タップ防ぐ)
			if (tapReady == true) {
				suppressTapBriefly();

				// 外部でタップ実装処理
				tapListener.onTap(bitmap, scrollX, fileIndex);
			}
		}
	}

	// ごく短時間のタップ抑制
	private void suppressTapBriefly() {

		// タップを無視
		tapReady = false;

		// A no-argument Handler binds to the calling thread's Looper, so the reset runs on the
		// thread that took the tap.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	        public void run() {
	        	tapReady = true;
	        }
	    }, 500L);	// 500ms止める
	}

	// コンテンツ全体リフレッシュ
	public void refresh() {

		if (pageGridView2 != null) {
			// Does nothing when no grid has been built.
			pageGridView2.recycleAll();
		}
	}

	// グリッドビューをスクロール
	public void scrollOffset(int scrollX, int fileIndex) {
		pageGridView2.scrollToRedFrame(scrollX, fileIndex);
	}

	// 横スクロール座標を返す
	public int getCurScrollX() {
		return horizontalScroll;
	}

	// ターゲットのディレクトリ名取得
	public String getDirName() {
		return this.dirName;
	}

	// ターゲットのファイルインデックス取得
	public int getFileIndex() {
		return this.filenameIndex;
	}

	// フィルター適用OKか否か取得
	public boolean getFilterReady() {
		return filterReady;
	}

	// 下部のドットラベル部分の高さを加えたメニュー全体の高さを取得
	public int getSlideMenuHeight() {
		// Example: height 60, density 2.5, 2 rows gives 150*2 = 300; with several pages 37 is
		// added for the dot strip, giving 337.
		int height = (int)(stampMenuHeight*density)*rowNum;

		// ドットラベルの分の高さを加算
		if (pageCount > 1) {
			// Same 15*density as numberBlockSize in loadItems, so this matches the strip actually
			// added.
			height += (int)(15*density);
		}
		return height;
	}

	// 指定ディレクトリ内のファイルに対応する場所へスクロールさせる
	public void scrollToFile(int scrollOffset, int fileIndex) {

		this.filenameIndex = fileIndex;
		this.horizontalScroll = scrollOffset;

		pageGridView2.scrollToSubText(scrollOffset, fileIndex);
	}

	// 表示タイプ設定
	public void setViewType(int value) {
		this.viewType = value;
	}

	// 各マスの枠を付けるか否かを設定 (true:つける false:つけない)
	public void setCellFrame(boolean value) {
		this.cellFrame = value;
	}

	// 列数を設定
	public void setColumnNum(int num) {
		this.columnNum = num;
	}

	// 行数を設定 デフォルトは2
	public void setRowNum(int num) {
		this.rowNum = num;
	}

	// タップした際に赤枠をつけるか否かを設定
	public void setRedFrame(boolean value) {
		this.redFrame = value;
	}

	// ターゲットのディレクトリ名をセット
	public void setDirName(String dirName) {
		this.dirName	= dirName;
	}

	// フィルター適用OKか否
	public void setFilterReady(boolean value) {
		this.filterReady = value;
	}

	// メニュー背景色セット
	public void setSlideBackground(int color) {
		setBackgroundColor(color);
	}

	// 各マスの高さ指定 (表示時にはこの値 x 密度にされる)
	public void setStampMenuHeight(int value) {
		this.stampMenuHeight = value;
	}

	// タップリスナーセット
	public void setTapListener(TapListener listener) {
		this.tapListener = listener;
	}

	// ビットマップアレイとそのファイル名を受け取り配置する
	public void loadItems(ArrayList<Bitmap> bitmaps, ArrayList<String> filenames) {

		// 列数が未指定の場合
		if (columnNum == 0) {
			// 画面幅をもとに列数を算出 表示タイプ2つ共通
			columnNum = (int)Math.ceil(screenWidth / (90*density) );
		}

		// 一画面あたりの表示数
		int itemLimit = columnNum*rowNum;

		// ページ数を算出
		int itemNum	= bitmaps.size();
		// columnNum, if left at 0, is ceil(screenWidth / 90dp); for 1080 px at density 3 this is
		// ceil(1080/270) = 4. With 4 columns and 2 rows, itemLimit is 8, so 10 items give 1 full
		// page here.
		pageCount	= itemNum/itemLimit;

		int	remainItemNum	= 0;	// ページ切り替え方式で末尾のページのマス数を保持
		// For 10 items the remainder 2 adds a second page holding 2 cells. For 16 items there is
		// no remainder and the last page is full (8). With 0 items pageCount stays 0 and no dots
		// are added.
		if (itemNum%itemLimit != 0) {
			pageCount = pageCount + 1;	// 端数アリの場合1ページ追加
			remainItemNum = itemNum%itemLimit;	// 末尾のページのマス数を保持
		} else {
			// ちょうど割り切れる場合
			remainItemNum = itemLimit;
		}

		// 各マスの高さ
		int cellHeight = (int)(stampMenuHeight*density);
		// 幅は画面幅に対し均等割
		int cellWidth = screenWidth / columnNum;

		// 1ページあたりの合計高さ
		int pageHeight	= cellHeight * rowNum;

		// Height of the dot strip, added to the layout only when pageCount > 1.
		int numberBlockSize = (int)(15*density);		// ページ番号部分のサイズ

		// メインの表示ビューを設定
		layoutParams = createLayoutParams(LayoutParams.MATCH_PARENT, pageHeight);

		// コンテンツ要素全体
		RelativeLayout contentContainer = new RelativeLayout(context);
		// Each call appends a new container and does not remove earlier children.
		addView(contentContainer, layoutParams);

		if (viewType == 2) {
			// 表示タイプごとに処理分岐
			pageGridView2 = new PageGridView2(context);
			pageGridView2.populate(
				bitmaps,
				filenames,
				cellWidth,
				cellHeight,
				cellFrame
			);
			// The layoutParams field is reused and reassigned before each later addView, including
			// inside addPageDots.
			contentContainer.addView(pageGridView2, layoutParams);
		} else if (viewType == 1) {

			// 横向き・縦向きビュー系が縦方向に並ぶためVerticalにセット
			this.setOrientation(LinearLayout.VERTICAL);

			// PageViewの本体をここに入れ込む
			PageFlipper pageFlipper = new PageFlipper(context);
			// The flipper receives the page split computed above, so it can size every page and
			// the shorter last page.
			pageFlipper.setupPages(
					bitmaps,
					columnNum, pageCount, itemLimit, remainItemNum, cellWidth, cellHeight);
			contentContainer.addView(pageFlipper, layoutParams);
		}

		// プログレスバー全体オーバーレイ処理
		this.loadingOverlay = new RelativeLayout(context);
		// Alpha 125 of 255 gives a roughly half-transparent black that dims the cells while
		// loading.
		this.loadingOverlay.setBackgroundColor(Color.argb(125, 0, 0, 0));
		// Hidden until setProgressVisibility shows it; it is added after the menu view, so it
		// draws above it.
		this.loadingOverlay.setVisibility(View.GONE);
		contentContainer.addView(this.loadingOverlay, layoutParams);

		ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		layoutParams = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.loadingOverlay.addView(pb, layoutParams);

		// With a single page, no strip is added and dotContainer stays null.
		if (pageCount > 1) {
			// ページ番号コンテナ
			RelativeLayout pageNumContainer = new RelativeLayout(context);
			layoutParams = createLayoutParams(LayoutParams.MATCH_PARENT, numberBlockSize);
			pageNumContainer.setBackgroundColor(Color.BLACK);

			addView(pageNumContainer, layoutParams);

			dotContainer = new LinearLayout(context);
			dotContainer.setOrientation(LinearLayout.HORIZONTAL);
			layoutParams = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			pageNumContainer.addView(dotContainer, layoutParams);

			// ページ番号ドットを追加
			addPageDots();
		}
	}

	private void addPageDots() {

		ImageView pageDot = null;
		RelativeLayout dotBox = null;

		for (int i=0; i < pageCount; i++) {

			pageDot = new ImageView(context);
			dotBox = new RelativeLayout(context);
			// Each dot sits in a box 15*density wide, so the strip's width grows with pageCount
			// and stays centred by the rule above.
			layoutParams = createLayoutParams((int)(15*density), LayoutParams.WRAP_CONTENT);
			dotContainer.addView(dotBox, layoutParams);

			// The first page starts lit, matching selectPageDot(1).
			if (i == 0) {
				pageDot.setImageResource(R.drawable.page_on);
			} else {
				pageDot.setImageResource(R.drawable.page_off);
			}

			layoutParams = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			dotBox.addView(pageDot, layoutParams);
		}
	}

	// RelativeLayoutのLayoutParamsを生成して返却
	private RelativeLayout.LayoutParams createLayoutParams(int layoutWidth, int layoutHeight) {
		// RelativeLayout params are used even for the children of this LinearLayout.
		return new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
	}
}
