/*
 * Runs a photo editor screen. It stacks several layers of the same size over a chosen bitmap: the
 * filtered photo, free drawing, placed stamps and their touch targets, a decoration overlay, an
 * optional round cover and a tap-blocking preview cover. It then captures that stack as the final
 * image. initViews inflates the layout and wires the buttons, and setupLayers runs half a second
 * later, once the photo area has a measured size, to fit every layer to the bitmap's aspect ratio.
 * Button clicks set editMode, which updateButtonImages mirrors in the button images. The stamp and
 * filter pickers are filled by LoadBitmapTask and shown in a slide menu that belongs to the parent
 * view. Strokes, placed stamps, filters and decorations are pushed through addHistory into one
 * list that performUndoRedo walks with historyIndex, where -2 means the pointer sits at the end.
 * Preview, stamp editing and the final decide or upload all go through setPhotoEditMode.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.data.HistoryData;
import com.elverio.asobo.acosys.data.SharedPrefUtil;
import com.elverio.asobo.acosys.data.StampParam;
import com.elverio.asobo.acosys.util.BitmapUtil;
import app.imagecache.BitmapUtils;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.acosys.util.FileManager;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.util.ArrayList;

/**
 * 画像の編集画面 ロゴやスタンプや描画を行います。
 * 
 */
public class PhotoEditView extends TitledBaseLayout implements View.OnClickListener {
	
    // 写真エリアに対する表示サイズの比率
    public static double layoutScale = 0.95;
    
    /** UNDO・REDOボタンの遅延時間ミリ秒 */
	private static int UNDO_DELAY;
	
    /** 写真確定後の結果表示画面 */
    private PhotoResultView resultView = null;
    /** 編集画面の選択写真 */
    private Bitmap sourceBitmap = null;
    /** フィルタ表示用ImageView */
    private ImageView filterImageView = null;
    
    /**
     * Static, so these two flags are shared by every instance of this view. They are set from the
     * drawing view's canUndo/canRedo, from addHistory and from performUndoRedo, and
     * updateButtonImages reads them to pick the undo/redo images and enabled states.
     */
    static boolean redoEnabled = false;
    static boolean undoEnabled = false;
    
    // レイヤー
    
    private DrawingView drawView = null;
    // 保存キャプチャ範囲
    private RelativeLayout captureLayer = null;
    // 写真面
    private RelativeLayout photoLayer = null;
    // 描画面
    private RelativeLayout drawLayer = null;
    // 描画キャプチャ面
    private RelativeLayout drawCaptureLayer = null;
    // スタンプ配置面
    private RelativeLayout stampLayer = null;
    // スタンプタッチ面
    private RelativeLayout stampTouchLayer = null;
    // デコレイヤー
    RelativeLayout decoLayer = null;
    // スタンプドラッグレイヤー
    private StampDrugLayerView stampDrugLayer = null;
    // 丸カバーレイヤー
    private RelativeLayout circleCoverLayer = null;
    // プレビューカバーレイヤー
    private RelativeLayout previewCoverLayer = null;
    
    // 編集モード
    int editMode = 1;
    // プレビューから戻す時の編集モード
    private int previousEditMode = 1;
    // タップを受け付けるかどうかのフラグ
    private boolean tapAllowed = true;
    /** 設定 */
    private SharedPrefUtil prefs = null;
    /** 全操作履歴（レイヤ） */
    private ArrayList<HistoryData> history = null;
    /** 履歴のポインタ */
    private int historyIndex = -2;
    // 丸モード時の描画カバー
    private ImageView radiusCoverView = null;
    // 現在選択中のレイヤId
    int selectedLayerId = 0;
    // フィルタタップ許可
    private boolean filterReady = true;
    /** ロゴレイヤー */
    public RelativeLayout logoLayer = null;
    // ファイルマネージャー
    private FileManager fileManager = null;
    /** 現在のスタンプBitmap */
    private Bitmap stampBitmap = null;
    // フィルタ関連
    /** フィルタのファイル名 */
    public String filterFileName = null;
    /** フィルタのディレクトリ名 */
    public String filterDirName = null;
    /** フィルタのID */
    public int filterId = 0;
    /** スクロールオフセット */
    private int scrollX = 0;
    /** 選択ファイルのインデックス */
    private int fileIndex = 0;
    /** 現在表示されているフィルタID */
    private int currentFilterId = 0;
    /** 画面密度 */
	public float density = 0.0f;
	
	/** フィルタのサムネイルBitmap配列 */
	private ArrayList<Bitmap> filterBitmaps = null;
	/** フィルタ適用後Bitmap */
	private Bitmap processedBitmap= null;
	/** サブレイヤー A */
	RelativeLayout subLayerA = null;
	/** サブレイヤー B */
	RelativeLayout subLayerB = null;
	/** ローディング用レイヤー */
	private RelativeLayout loadingLayer = null;
	/** プレビュー画像の高さ */
	private int previewHeight = 0;
	/** プレビュー画像の幅 */
	private int previewWidth = 0;
	/** アンドゥ・リドゥのガードフラグ */
	private boolean undoRedoReady = true;
	
	/** 丸スクリーンフラグ */
	private boolean circleMode = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param bmp BMP
	 * @param circle 円切り抜きフラグ
	 */
	public PhotoEditView(Context context, Bitmap bmp, boolean circle) {
		// The constructor only stores the bitmap and builds helpers; no child view exists yet,
		// because the layout is inflated later in initViews.
		super(context);
		this.sourceBitmap = bmp;
		this.fileManager = new FileManager(context);
		this.prefs = new SharedPrefUtil(context);
		// The history starts empty, and historyIndex starts at -2, which addHistory and
		// performUndoRedo treat as "pointer at the end of the list".
		this.history = new ArrayList<HistoryData>();
		this.density = new DeviceSizeUtil(context).getDensity();
		// circleMode decides whether a round cover image is laid over the drawing and whether the
		// final capture is cut to a rounded bitmap.
		this.circleMode = circle;
	}
	
    /**
     * レイアウトを読み込みます。
     */
    @Override
    public void initViews() {
        // The base layout must exist before inflateEditView adds the edit view into its container.
        super.initViews();
        this.inflateEditView();
        boolean isAcosys = false;
        // uiType 2 selects the alternative title text and breadcrumb 2. uiType 3 hides the title
        // bar. Any other value hides the breadcrumb view and sets breadcrumb 4.
        isAcosys = ((MenuActivity) this.context).uiType == 2 ? true : false;
        // iMT版ではタイトルバーを隠す
        if (!isAcosys && ((MenuActivity) this.context).uiType == 3) {
        	((RelativeLayout) this.findViewById(R.id.title_bar)).setVisibility(View.GONE);
		}
        this.setLeftBtnImage(R.drawable.selector_back);
        this.setRightBtnImage(R.drawable.selector_close);
        
        // ACOSYS用 リソースから引っ張る。
        if (isAcosys) {

            ((TextView) this.findViewById(R.id.title)).setText(this.getResources().getString(
                    R.string.title_acosys));
            this.setBreadCrumb(2);
        } else {
            ((RelativeLayout) this.findViewById(R.id.breadcrumb)).setVisibility(View.GONE);
            this.setBreadCrumb(4);
        }
        // The buttons are wired here, while setupLayers is deferred below; a button tapped in the
        // first half second would reach fields such as drawView that are still null.
        this.setupEditButtons();
        // 0.5秒後にレイヤーをセットアップする
        new Handler().postDelayed(new Runnable() {
            // setupLayers reads the photo area's getWidth/getHeight, which are only valid after a
            // layout pass. It is therefore posted with a 500 ms delay instead of being called
            // directly.
            public void run() {
            	
            	setupLayers();
            }
        }, 500);
    }

	/**
	 * 編集画面のViewを読み込みます。
	 */
	private void inflateEditView() {

		// The layout is inflated with a null root, so its size comes only from the MATCH_PARENT
		// params passed to addView on the next line.
		RelativeLayout editView = (RelativeLayout) inflater.inflate(R.layout.edit_view, null);
		this.container.addView(editView, this.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * エディットボタンのセットアップ
	 */
	private void setupEditButtons() {
		// ボタンセットアップ
		ImageView editWrite = (ImageView) this.findViewById(R.id.edit_write);
		ImageView editEraser = (ImageView) this.findViewById(R.id.edit_erase);
		ImageView editUndo = (ImageView) this.findViewById(R.id.edit_undo);
		ImageView editRedo = (ImageView) this.findViewById(R.id.edit_redo);
		ImageView editAll = (ImageView) this.findViewById(R.id.edit_all);
		ImageView editStamp = (ImageView) this.findViewById(R.id.edit_stamp);
		ImageView editColor = (ImageView) this.findViewById(R.id.edit_color);
		ImageView editFilter = (ImageView) this.findViewById(R.id.edit_filter);
		ImageView editPreview = (ImageView) this.findViewById(R.id.edit_preview);
		ImageView filterDecide = (ImageView) this.findViewById(R.id.filter_dicide);
		editWrite.setOnClickListener(this);
		editEraser.setOnClickListener(this);
		editUndo.setOnClickListener(this);
		editRedo.setOnClickListener(this);
		editAll.setOnClickListener(this);
		editStamp.setOnClickListener(this);
		editColor.setOnClickListener(this);
		editFilter.setOnClickListener(this);
		editPreview.setOnClickListener(this);
		filterDecide.setOnClickListener(this);
		// 初期化（消しゴム・UNDO・REDO・全消しは無効）
		editWrite.setEnabled(true);
		// Eraser, undo, redo and clear-all start disabled because nothing has been drawn.
		// updateButtonImages later enables them from undoEnabled and redoEnabled.
		editEraser.setEnabled(false);
		editUndo.setEnabled(false);
		editRedo.setEnabled(false);
		editAll.setEnabled(false);
		editStamp.setEnabled(true);
		editColor.setEnabled(true);
		editFilter.setEnabled(true);
		editPreview.setEnabled(true);
		
		// A stampMode or filterMode other than 1 on the activity removes that button from the row
		// entirely.
		if(((MenuActivity) this.context).stampMode != 1) editStamp.setVisibility(View.GONE);
		if(((MenuActivity) this.context).filterMode != 1) editFilter.setVisibility(View.GONE);

        // The touch listener only swaps the pressed and released images. It returns false in every
        // branch, so the event continues to the click listener, and performUndoRedo still runs.
        editUndo.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View s, MotionEvent even) {

                if (even.getAction() == MotionEvent.ACTION_DOWN) {

                    ((ImageView) s).setImageResource(R.drawable.edit_btn_undo2);
                } else if (even.getAction() == MotionEvent.ACTION_UP) {

                    ((ImageView) s).setImageResource(R.drawable.edit_btn_undo);
                } else {
                    return false;
                }
                return false;
            }
        });

        // This is the same pressed-image swap for redo, and it also returns false so the click
        // still reaches onClick.
        editRedo.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View s, MotionEvent even) {

                if (even.getAction() == MotionEvent.ACTION_DOWN) {

                    ((ImageView) s).setImageResource(R.drawable.edit_btn_redo2);
                } else if (even.getAction() == MotionEvent.ACTION_UP) {

                    ((ImageView) s).setImageResource(R.drawable.edit_btn_redo);
                } else {
                    return false;
                }
                return false;
            }
        });
	}

	/**
	 * 線の色幅などを保存し描画に反映します。
	 * @param color 線の色
	 * @param width 線の幅
	 * @param colorPoint 色選択位置
	 */
    private void applyLineSettings(int color, float width, PointF colorPoint) {

        // A color of 0 (transparent) is how the eraser is expressed. The saved pen color is
        // therefore left alone, so switching back to the pen restores the last real color.
        // Thickness and the picker position are saved in either case.
        if (color != 0) { // 色が透明でないとき。
            prefs.setDataByString("linecolor", String.valueOf(color));
        }
        // 現在の変数に書き込み。
        prefs.setDataByString("thickness", String.valueOf(width));
        // シークポイント
        prefs.setDataByString("colorx", String.valueOf(colorPoint.x));
        // Values are stored as strings; getLineThickness and getColorPoint parse them back with
        // Float.parseFloat.
        prefs.setDataByString("colory", String.valueOf(colorPoint.y));

        // 現在の状態を描画に反映
        drawView.setPaintStyle(color, width, colorPoint);
    }
	
    /**
     * レイヤーをセットアップします。
     */
	private void setupLayers(){
		
        // 写真取得エリアを作成
        final RelativeLayout photoArea = (RelativeLayout) this.findViewById(R.id.photo_area);

        // キャプチャレイヤー
		captureLayer = (RelativeLayout) findViewById(R.id.capture_layer);
        // captureLayer is the view later passed to captureView, so every layer that should appear
        // in the saved image has to sit inside it.
        photoLayer = (RelativeLayout) findViewById(R.id.photo_layer);

        // 描画面
        drawLayer = (RelativeLayout) findViewById(R.id.draw_layer);
        // 描画キャプチャ面
        drawCaptureLayer = (RelativeLayout) this.findViewById(R.id.draw_capture_layer);
        // The drawing snapshot layer stays hidden until setPhotoEditMode enlarges the view and
        // fills it with a bitmap of the drawing.
        drawCaptureLayer.setVisibility(View.GONE);

        // スタンプ配置面
        stampLayer = (RelativeLayout) this.findViewById(R.id.stamp_layer);
		// デコ
		this.decoLayer = (RelativeLayout) this.findViewById(R.id.deco_layer);
		// The deco layer's tag holds the HistoryData of the last confirmed decoration. The
		// filter-decide handler compares against it and stores it as the undo target; a fresh
		// HistoryData stands for "no decoration yet".
		new HistoryData().setFilterId(0);
		this.decoLayer.setTag(new HistoryData());

        // スタンプタッチ面
		this.stampTouchLayer = (RelativeLayout) this.findViewById(R.id.stamp_touch_layer);
		// Listeners go on the stamp touch layer before it is hidden; loadStampFiles and
		// showStampDirs make it visible when a stamp can be placed.
		this.setupStampTouch();
		this.stampTouchLayer.setVisibility(View.GONE);
        // スタンプドラッグ面
        this.stampDrugLayer = (StampDrugLayerView) this.findViewById(R.id.stamp_drug_layer);
        this.stampDrugLayer.setVisibility(View.GONE);

		// 丸カバーレイヤー
		this.circleCoverLayer = (RelativeLayout) this.findViewById(R.id.circle_cover_layer);
	    // プレビューカバーレイヤー
        this.previewCoverLayer = (RelativeLayout) this.findViewById(R.id.preview_cover_layer);
        // The preview cover is clickable so that, while it is visible, taps stop there instead of
        // reaching the stamp and drawing layers underneath.
        previewCoverLayer.setClickable(true);
		this.previewCoverLayer.setVisibility(View.GONE);

        // The photo area is scaled by layoutScale (0.95), and the bitmap is fitted inside it. For
        // example, a 1000x1400 area becomes 950x1330, with an aspect of 1.4.
        int photoAreaWidth = photoArea.getWidth();
        int photoAreaHeight = photoArea.getHeight();
        // 表示比率を掛ける
        double asoboScale = layoutScale;
        int convertedWidth = (int) (photoAreaWidth * asoboScale);
        int convertedHeight = (int) (photoAreaHeight * asoboScale);

        // Bitmap表示エリア
        int bmpWidth = this.sourceBitmap.getWidth();
        int bmpHeight = this.sourceBitmap.getHeight();
        // アスペクト比のリアルな値を比較する
        float writableAspect = (float) convertedHeight / (float) convertedWidth;
        float actualAspect = (float) bmpHeight / (float) bmpWidth;
        LogWrapper.logDebug("写真エリア" + convertedWidth + "w" + convertedHeight + "h" + writableAspect
                + "a選択エリア" + bmpWidth + "w" + bmpHeight + "h" + actualAspect + "a");
        // A bitmap taller than the area's aspect is fitted to the height, otherwise to the width.
        // For example, 1200x1600 (aspect 1.33 < 1.4) keeps width 950 and gets height 1600*950/1200
        // = 1266, and 1000x2000 (aspect 2.0) keeps height 1330 and gets width 1000*1330/2000 =
        // 665.
        if (actualAspect >= writableAspect) {
            // 描画レイヤーの縦幅に合わせて幅をスケーリング
            convertedWidth = bmpWidth * convertedHeight / bmpHeight;
        } else {
            // 描画レイヤーの横に合わせて縦幅スケーリング
            convertedHeight = bmpHeight * convertedWidth / bmpWidth;
        }
        // 写真表示エリア
        this.previewWidth = convertedWidth;
        this.previewHeight = convertedHeight;

        this.filterImageView = new ImageView(context);
        this.filterImageView.setImageBitmap(this.sourceBitmap);
        this.filterImageView.setAdjustViewBounds(true);
        this.filterImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The tag holds the filter id that is currently committed, as an Integer. The
        // filter-decide handler compares against it, and undo, redo and clearAllEdits rewrite it.
        this.filterImageView.setTag(0);

        // One LayoutParams object is handed to all the overlay layers, so they start at exactly
        // the same fitted size as the photo.
        RelativeLayout.LayoutParams ivLayoutParams = this.createLayoutParams(convertedWidth, convertedHeight);

        this.photoLayer.addView(this.filterImageView, ivLayoutParams);

        this.drawLayer.setLayoutParams(ivLayoutParams);
        this.drawCaptureLayer.setLayoutParams(ivLayoutParams);

        this.stampLayer.setLayoutParams(ivLayoutParams);
        this.decoLayer.setLayoutParams(ivLayoutParams);
        this.stampTouchLayer.setLayoutParams(ivLayoutParams);
        this.stampDrugLayer.setLayoutParams(ivLayoutParams);
        this.circleCoverLayer.setLayoutParams(ivLayoutParams);
        this.previewCoverLayer.setLayoutParams(ivLayoutParams);

        // The drawing view is created at the fitted size, so its coordinates match the photo and
        // stamp layers one to one.
        this.setupDrawView(convertedWidth, convertedHeight);

        
        // ローディング
    	this.loadingLayer = new RelativeLayout(context);
    	this.loadingLayer.setBackgroundColor(Color.argb(125, 0, 0, 0));
    	RelativeLayout.LayoutParams lLayoutParams = this.createLayoutParams(convertedWidth, convertedHeight);
    	this.photoLayer.addView(loadingLayer, lLayoutParams);
    	
    	ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
    	RelativeLayout.LayoutParams pLayoutParams = this.createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	pLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	this.loadingLayer.addView(progressBar, pLayoutParams);
    	
        loadingLayer.setVisibility(View.GONE);
        
        // ロゴ
		if (((MenuActivity) this.context).logoMode == 1) {
			this.addLogoStamp();
		}
	}

    private void setupDrawView(int writableWidth, int writableHeight) {

        // The DrawingView gets a fixed pixel size. Zooming therefore never resizes it;
        // setPhotoEditMode shows a stretched snapshot of it instead.
        this.drawView = new DrawingView(context, writableWidth, writableHeight);
        this.drawLayer.addView(drawView, this.createLayoutParams(writableWidth, writableHeight));
        
        // 丸の場合の描画遮断用
        if (circleMode) {
            radiusCoverView = new ImageView(context);
            radiusCoverView.setImageResource(R.drawable.radiuscover_white);
            radiusCoverView.setScaleType(ImageView.ScaleType.FIT_XY);
            radiusCoverView.setAdjustViewBounds(true);
            circleCoverLayer.addView(radiusCoverView, this.createLayoutParams(writableWidth, writableHeight));
        }

        // The drawing view reports every path change here. The handler keeps the undo/redo flags,
        // the history list and the pen or eraser mode in step with the drawing view's own stroke
        // stack.
        this.drawView.setOnTouchDrawListener(new DrawingView.DrawListener() {

            @Override
            public void onPathChanged(final DrawingView vi, int action, int color, float size, PointF colorPoint) {

                // The flags are copied from the drawing view first, so they reflect its stroke
                // stack before the branches below decide what to record.
                undoEnabled = vi.canUndo();
                redoEnabled = vi.canRedo();
                final LinearLayout editButtons = (LinearLayout) findViewById(R.id.edits);
                // With nothing left to undo, the mode falls back to the pen, and the saved pen
                // style is applied again.
                if (!undoEnabled) {
                    // 一つも操作しないうちは筆モードになる
                    editMode = 1;
                    drawView.setPaintStyle(getLineColor(), getLineThickness(), getColorPoint());
                } else if (undoEnabled) {
                    // 操作結果を履歴に格納
                    final int myHistoryId = color == 0 ? 2 : 1;
                    // Any action other than 2 is treated as a new stroke. It clears redo and
                    // appends a history entry, which addHistory uses to drop any undone tail.
                    // Action 2 records nothing and only re-syncs the pen settings.
                    if (action != 2) {
                        // 通常の場合はREDOはできない
                    	redoEnabled = false;
                    	HistoryData hData = new HistoryData();
                    	hData.setHistoryId(myHistoryId);
                        addHistory(hData);
                    } else if (action == 2) {
                        int unReDoId = -1;
                        // The current entry is only looked up when historyIndex > 0. At -2 (end of
                        // list) or 0, unReDoId stays -1, which passes the check below.
                        if (historyIndex > 0) unReDoId = history.get(historyIndex).getHistoryId();
                        LogWrapper.logDebug("UNREDOの場合の現在のID" + unReDoId + "ポインタ" + historyIndex);
                        // 描画・線消し以外の履歴の場合は何もしない
                        if (unReDoId != 1 && unReDoId != 2 && unReDoId >= 0) {
                            return;
                        }
                        if (!undoEnabled) {
                            editMode = 1;
                            color = getLineColor();
                            size = getLineThickness();
                            colorPoint = getColorPoint();
                        } else if (color != 0) {
                            // 通常描画に戻す
                            editMode = 1;
                        } else {
                            // 消しゴムに戻す
                            LogWrapper.logDebug("透明" + color);
                            editMode = 2;
                            colorPoint = getColorPoint();
                        }
                        // Persisting the reported color and width makes the preferences match the
                        // stroke now on top of the drawing stack.
                        applyLineSettings(color, size, colorPoint);
                    }
                }
                // Runs after every branch that does not return early, so the undo/redo images
                // follow the flags set above.
                updateButtonImages(editButtons, editMode);
            }
        });
        
        // 描画エリアのセットアップ
        drawView.setPaintStyle(this.getLineColor(), this.getLineThickness(), this.getColorPoint());
    }
    
	/**
	 * ロゴスタンプを配置します。
	 * 
	 */
	private void addLogoStamp() {

		// The logo container is 109x30 dp, centred horizontally and set 5 dp above the bottom of
		// the preview. For example, at density 2 on a 950x1266 preview it is 218x60 at left
		// 475-109 = 366 and top 1266-60-10 = 1196.
		this.logoLayer = new RelativeLayout(this.context);
		// 位置調整
		int logoWidth = (int) (109 * density);
		int logoHeight = (int) (30 * density);
		int leftMargin = this.previewWidth / 2 - logoWidth / 2;
		int topMargin = this.previewHeight - logoHeight - (int) (5 * density);
		RelativeLayout.LayoutParams lLayoutParams = this.createLayoutParams(logoWidth, logoHeight);
		lLayoutParams.setMargins(leftMargin, topMargin, 0, 0);
		// ロゴスタンプ配置
		this.stampLayer.addView(this.logoLayer, lLayoutParams);
		// The logo, like each placed stamp, is a pair of views that reference each other through
		// their tags: a layer in stampLayer and an invisible touch target in stampTouchLayer.
		// scaleStampLayers and removeStamp depend on this pairing.
		final RelativeLayout logoTouch = new RelativeLayout(this.context);
		this.logoLayer.setTag(logoTouch);
		logoTouch.setTag(logoLayer);
		this.stampTouchLayer.addView(logoTouch, lLayoutParams);

		ImageView logoView = new ImageView(this.context);
		logoView.setId(0);
		logoView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.asobo_logo));
		logoView.setAdjustViewBounds(true);
		logoView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.logoLayer.addView(logoView);

		// A long press on the logo opens zoomed stamp-edit mode for the logo layer, with no picker
		// directory to return to.
		logoTouch.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View vi) {
				setPhotoEditMode(true, false, false, PhotoEditView.this.logoLayer, null, 0, 0);

				return true;
			}
		});
	}

    /**
     * スタンプタッチ面をセットアップ
     */
    private void setupStampTouch() {

        // スタンプ配置タッチ面
        stampTouchLayer.setOnClickListener(new View.OnClickListener() {

            // The click uses the point the touch listener stored in the view's tag; touch events
            // arrive before the click, so the tag holds this tap's position.
            public void onClick(final View vi) {

                PointF touchPoint = (PointF) vi.getTag();
                if (touchPoint == null) return;
                int x = (int) touchPoint.x;
                int y = (int) touchPoint.y;
                placeStamp(x, y);
            }
        });
        stampTouchLayer.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(final View vi, MotionEvent event) {

                // With no stamp selected, no point is stored; placeStamp would return anyway
                // because stampBitmap is null.
                if (stampBitmap == null) {
                    return false;
                }
                vi.setTag(new PointF(event.getX(), event.getY()));
                // Returning false leaves the event to the view, so the click listener above still
                // fires.
                return false;
            }
        });
    }
    
    /**
     * プレビューかスタンプ編集のサイズ調整などを行います。
     * 
     * @param flag true: 拡大表示 / false: 通常表示
     * @param fromMenu プレビューボタンからの呼び出し
     * @param preview 選択レイヤーの状態を保存値に戻すかどうか
     * @param layer レイヤ
     * @param dir ディレクトリ
     * @param index インデクス
     * @param scrollX スクロールX
     */
	final void setPhotoEditMode(final boolean flag, final boolean fromMenu, final boolean preview, final RelativeLayout layer, final String dir, final int index, final int scrollX) {

		// The pinch-out hint toast appears only when entering stamp edit; preview mode skips it.
		if (flag && !fromMenu) {
        	// フィードバック
			Toast tst = Toast.makeText(this.context, this.getResources().getString(R.string.toast_pinch_out), Toast.LENGTH_SHORT);
			tst.setGravity(Gravity.CENTER, 0, 0);
			tst.show();
		}
		
        // Zooming (flag true) hides the title, the slide menu and the edit buttons, and shows the
        // bottom bar; returning does the reverse.
        final int visible = flag ? View.GONE : View.VISIBLE;
        // タイトルの表示切替
        this.setTitleVisibility(visible, fromMenu);

        // スライドメニュー
        final LinearLayout slideMenu = this.getSlideMenu();
        slideMenu.setVisibility(visible);
        // スタンプとフィルタのモードではスライドメニューを消さない
        if (!flag && (editMode != 4 && editMode != 5)) slideMenu.setVisibility(View.GONE);

        // ボタンレイヤー
        this.findViewById(R.id.editbtns).setVisibility(visible);

        final int vis = flag ? View.VISIBLE : View.GONE;
        final RelativeLayout bottomLayout = (RelativeLayout) this.findViewById(R.id.edit_bottom);
        bottomLayout.setVisibility(vis);

        // UI全体の領域
        int maxSize = this.container.getHeight();
        int defaultBottomLayout = (int) (density * 44);
        int linearLayoutmaxSize = maxSize - defaultBottomLayout;
        int defaultEditButtonSize = (int) (density * 64);
        int photoAreaBottomMargin = (int) (density * 110);
        if (!fromMenu) {
            linearLayoutmaxSize += defaultEditButtonSize;
        } else {
        	// プレビューモード
            if (((MenuActivity) this.context).uiType != 3) {
                linearLayoutmaxSize += defaultBottomLayout;
            }
        }
        int writableWidth = this.container.getWidth();
        int writableHeight = linearLayoutmaxSize;
        final RelativeLayout photoArea = (RelativeLayout) this.findViewById(R.id.photo_area);
        // The photo area takes the full container width and that height, and the filter view's
        // current size is then fitted inside it in the same way as in setupLayers.
        photoArea.setLayoutParams(this.createLayoutParams(writableWidth, writableHeight));
        // 選択Bitmapアスペクト比
        int selectedBitmapWidth = this.filterImageView.getWidth();
        int selectedBitmapHeight = this.filterImageView.getHeight();
        // アスペクト比のリアルな値を比較
        float writableAspect = (float) writableHeight / (float) writableWidth;
        float actualAspect = (float) selectedBitmapHeight / (float) selectedBitmapWidth;
        LogWrapper.logDebug("写真エリア" + writableWidth + "w" + writableHeight + "h" + writableAspect
                + "a選択エリア" + selectedBitmapWidth + "w" + selectedBitmapHeight + "h" + actualAspect + "a");
        if (actualAspect >= writableAspect) {
            // 描画レイヤーの縦幅に合わせて横幅スケーリング
            writableWidth = selectedBitmapWidth * writableHeight / selectedBitmapHeight;
        } else {
            // 描画レイヤーの横幅に合わせて縦幅スケーリング
            writableHeight = selectedBitmapHeight * writableWidth / selectedBitmapWidth;
        }

        RelativeLayout.LayoutParams ivLayoutParams;
        // Zooming uses the newly fitted size; returning uses the preview size saved by
        // setupLayers.
        if (flag) {
            ivLayoutParams = this.createLayoutParams(writableWidth, writableHeight);
        } else {
        	
            ivLayoutParams = this.createLayoutParams(this.previewWidth, this.previewHeight);
        }
        this.stampLayer.setLayoutParams(ivLayoutParams);

        // デコ
        this.decoLayer.setLayoutParams(ivLayoutParams);

        this.stampTouchLayer.setLayoutParams(ivLayoutParams);
        this.stampDrugLayer.setLayoutParams(ivLayoutParams);
        this.circleCoverLayer.setLayoutParams(ivLayoutParams);
        this.previewCoverLayer.setLayoutParams(ivLayoutParams);

        this.filterImageView.setLayoutParams(ivLayoutParams);
        // scale is the ratio from the current on-screen size to the target. For example, enlarging
        // a 950-wide view to 1200 gives 1.263, and going back gives 950/1200 = 0.79.
        // scaleStampLayers multiplies stamp positions and sizes by it.
        float scale = 0.0f;
        if (flag) {

            scale = (float) writableWidth / (float) selectedBitmapWidth;

            if (circleMode) {
        		// 丸モードの場合 
                this.circleCoverLayer.setLayoutParams(ivLayoutParams);
                radiusCoverView.setScaleType(ImageView.ScaleType.FIT_XY);
                radiusCoverView.setAdjustViewBounds(true);
                radiusCoverView.setLayoutParams(ivLayoutParams);
            }
            // １．描画エリアをキャプチャ化
            this.drawCaptureLayer.setLayoutParams(ivLayoutParams);
            this.drawCaptureLayer.setVisibility(View.VISIBLE);
            // 描画レイヤーは透明にする
            this.drawLayer.setVisibility(View.INVISIBLE);

            // ２．描画レイヤーのビットマップ取得
            BitmapUtils bitmapUtil = new BitmapUtils(this.context);
            Bitmap bmp = bitmapUtil.captureView(this.drawLayer);

            // ３．ビットマップをViewとして配置
            ImageView drawImage = new ImageView(this.context);
            drawImage.setImageBitmap(bmp);
            drawImage.setScaleType(ImageView.ScaleType.FIT_XY);
            drawImage.setAdjustViewBounds(true);
            drawImage.setLayoutParams(ivLayoutParams);
            this.drawCaptureLayer.addView(drawImage);

        } else {

            scale = (float) this.previewWidth / (float) selectedBitmapWidth;

            // 描画エリアのキャプチャを消す
            this.drawCaptureLayer.removeAllViews();
            this.drawCaptureLayer.setVisibility(View.GONE);

            this.drawLayer.setVisibility(View.VISIBLE);
            // ドラッグレイヤー消去
            this.stampDrugLayer.setVisibility(View.GONE);

            // The photo area goes back to MATCH_PARENT with a 110 dp bottom margin, which leaves
            // room for the edit buttons.
            RelativeLayout.LayoutParams lp = this.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, photoAreaBottomMargin);
            photoArea.setLayoutParams(lp);
        }

        // スタンプスケール
        this.scaleStampLayers(flag, scale, preview, layer, writableWidth, writableHeight);
        final ImageView leftBtn = (ImageView) this.findViewById(R.id.edit_leftbtn);
        final ImageView rightBtn = (ImageView) this.findViewById(R.id.edit_rightbtn);
        // A stamp layer's id stores its rotation state (see rotateStampLayer), so selectedLayerId
        // holds the rotation of the layer being edited.
        if (layer != null) this.selectedLayerId = layer.getId();

        // 編集/プレビューボタンの設定
        if (fromMenu) {

        	// In preview, the right button means upload for uiType 3 and decide otherwise, and the
        	// left button returns to editing.
        	final MenuActivity activity = ((MenuActivity) this.context);
        	leftBtn.setVisibility(View.VISIBLE);
        	leftBtn.setImageResource(R.drawable.selector_back);
            rightBtn.setImageResource(activity.uiType == 3 ? R.drawable.selector_upload : R.drawable.selector_decide);
            // プレビュー用タップ無効カバーレイヤーをつける
            if (flag) previewCoverLayer.setVisibility(View.VISIBLE);
            
        	rightBtn.setOnClickListener(new View.OnClickListener() {
        		
				public void onClick(View view) {

					// For uiType 3, both buttons are disabled so the upload cannot be started
					// twice, and the capture layer is captured at its current preview size and
					// handed to the activity.
					if (activity.uiType == 3) {
						// iMTの場合はボタンを無効化してアップロード
						rightBtn.setEnabled(false);
						leftBtn.setEnabled(false);
						BitmapUtils butil = new BitmapUtils(context);
						Bitmap uploadBitmap = butil.captureView(captureLayer);
						activity.uploadBitmap(uploadBitmap);
						return;
					}
                    // 編集モードに戻す
                    previewCoverLayer.setVisibility(View.GONE);
        			editMode = previousEditMode;
        			// Setting the capture layer id to -1 makes setTitleVisibility skip its
        			// breadcrumb update while the preview closes; showCaptureMode sets it back to
        			// 0 after the capture.
        			captureLayer.setId(-1);
        			setPreviewMode(false);

        			LinearLayout editButtons = (LinearLayout) findViewById(R.id.edits);
        			updateButtonImages(editButtons, editMode);
        			// 0.1秒後にキャプチャ処理を実行する
        			new Handler().postDelayed(new Runnable() {
        				public void run() {

        					captureAndShowResult();
        				}
        			}, 100);

        		}
        	});
            leftBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // プレビュー用タップ無効カバーレイヤーを消す
                    previewCoverLayer.setVisibility(View.GONE);
                    // 編集モードに戻す
                    editMode = previousEditMode;
                    // Leaving preview through the back button sets the id to 0, so the breadcrumb
                    // is updated as the title reappears.
                    captureLayer.setId(0);
                    setPreviewMode(false);

                    LinearLayout editButtons = (LinearLayout) findViewById(R.id.edits);
                    updateButtonImages(editButtons, editMode);
                }
            });
        } else if (!fromMenu) {
            // 編集時の閉じるボタン（✕）
			leftBtn.setVisibility(View.GONE);
            rightBtn.setImageResource(R.drawable.selector_close);
            // 選択レイヤーの配置座標とサイズ
            final int bmpLeft = layer.getLeft();
            final int bmpTop = layer.getTop();
            final int bmpWidth = layer.getWidth();
            final int bmpHeight = layer.getHeight();
            
            // 編集モードに戻す
            rightBtn.setOnClickListener(new EditFinishClickListener(this, layer, dir, index, scrollX));
            
            // スタンプ用タップリスナーのセット
            stampDrugLayer.setStampTapListener(new StampActionHandler(this, layer, dir, index, scrollX, scale, bmpWidth, bmpHeight, bmpLeft, bmpTop));
        }
    }

	/**
	 * フィルタ選択メニューを表示します。
	 */
	private void showFilterMenu() {
		// The spinner is shown, and the edit buttons are swapped for the filter-decide button
		// before the thumbnails are built.
		this.setSlideMenuProgressVisibility(View.VISIBLE);
			this.setFilterDecideVisible(true);
			// フィルタ適用済みのサムネイルを作成
            ArrayList<Bitmap> filterBitMaps = this.buildFilterBitmaps(this.sourceBitmap);

            // 表示の切り替え
            this.hideSlideMenu();
            // Opening the menu also makes the deco layer clickable.
            this.decoLayer.setClickable(true);
            HorizontalSlideMenu slideMenu = this.getSlideMenu();
            slideMenu.setVisibility(View.VISIBLE);
            // The "filter" tag tells handleBackPress that the built-in filter list is open, which
            // makes the back key do nothing.
            slideMenu.setTag("filter");

            slideMenu.setColumnNum(4);
            slideMenu.setRowNum(1);
            ArrayList<String> texts = new ArrayList<String>();
            final Resources res = this.getResources();
            // The four labels follow the order of buildFilterBitmaps: unfiltered, then filter
            // types 1 to 3.
            String[] textArray = new String[] {res.getString(R.string.cam_normal),
                    res.getString(R.string.cam_sepia), res.getString(R.string.cam_mono),
                    res.getString(R.string.cam_nega),};

            for (int i = 0; i < textArray.length; i++) texts.add(textArray[i]);

            // 枠を表示しない
            slideMenu.setCellFrame(false);
            slideMenu.loadItems(filterBitMaps, texts);
            slideMenu.setRedFrame(false);
            // 現在の選択状況の表示
            slideMenu.scrollToFile(0, currentFilterId);

            slideMenu.setTapListener(new HorizontalSlideMenu.TapListener() {

                // Taps are ignored while a filter is still applying. Clearing filterFileName marks
                // the pending choice as a filter rather than a decoration, which makes the decide
                // handler record history id 6.
                public void onTap(Bitmap bitmap, int dir, int id) {

                    if (!filterReady) return;
                    stampBitmap = bitmap;
                    filterFileName = null;
                    filterDirName = null;
                    filterId = id;
                    applyFilter(id);
                }
            });
	}

	/**
	 * 連打防止のため一定時間タップを無効にします。
	 */
	public void blockTapTemporarily() {
		
		// tapAllowed is false for one second after a guarded tap; the clear-all button checks it
		// to ignore repeated taps.
		tapAllowed = false;
		new Handler().postDelayed(new Runnable() {

			public void run() {
				tapAllowed = true;
			}
		}, 1000);
	}

	/**
	 * フィルタのカテゴリタブを表示します。
	 */
	private void loadFilterDirs() {
		// iMTの場合は直接フィルタ選択画面に
		if (((MenuActivity) PhotoEditView.this.context).uiType == 3) {
			// uiType 3 has no category tabs and opens the built-in filter list directly.
			showFilterMenu();
			return;
		}
		// スタンプ初期化
		this.stampBitmap = null;
		this.setSlideMenuProgressVisibility(View.VISIBLE);
			// ディレクトリ読み込み
			final ArrayList<String> dirArray = this.fileManager.getStampDirs("filter_");
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			final int dirCount = dirArray.size();

			// タブ画像を非同期で読み込み、すべて揃ったら表示する
			for (int i = 0; i < dirCount; i++) {

				LoadBitmapTask task = new LoadBitmapTask(new BitmapCallback() {

                    public void onBitmapReady(Bitmap bitmap) {

						// ビットマップロード完了イベント
						bitmaps.add(bitmap);

						if (bitmaps.size() == dirCount) {
							// 表示の切り替え
							hideSlideMenu();
							PhotoEditView.this.decoLayer.setClickable(true);
							HorizontalSlideMenu slideMenu = PhotoEditView.this.getSlideMenu();
							slideMenu.setVisibility(View.VISIBLE);
							slideMenu.setTag("filter_parent");

							// 2つ横並び
							slideMenu.setColumnNum(2);
							slideMenu.setRowNum(1);
							slideMenu.setCellFrame(true);
							slideMenu.loadItems(bitmaps, null);
							slideMenu.setRedFrame(false);

							slideMenu.setTapListener(new HorizontalSlideMenu.TapListener() {

                                public void onTap(Bitmap bitmap, int dir, int position) {

									LogWrapper.logDebug("position" + position);
									String selectedDirName = dirArray.get(position);
									LogWrapper.logDebug("position" + position + "dir" + selectedDirName);
									// Tab 0 opens the built-in filters, tab 1 loads decoration
									// files from the tapped directory at the remembered scroll
									// position and file index, and any other tab does nothing.
									if (position == 0) {
										showFilterMenu();
									} else if (position == 1) {
                                        loadFilterStamps(selectedDirName, scrollX, fileIndex);

                                    }
								}
							});
						}
					}
				});
				// The task receives its parameters in the order file name, directory, header, as
				// read by LoadBitmapTask.doInBackground.
				task.execute(new String[]{"tab.png.txt", dirArray.get(i), "filter_"});
			}
	}
	/**
	 * フィルタースタンプの一覧を読み込みます。
	 * @param dir サブディレクトリ
	 * @param scrollX スクロールオフセット
	 * @param fileIndex ファイルインデックス
	 */
	private void loadFilterStamps(final String dir, final int scrollX, final int fileIndex) {

		// Decorations also end with the filter-decide button, so it is shown before loading
		// starts.
		this.setSlideMenuProgressVisibility(View.VISIBLE);
		this.setFilterDecideVisible(true);
			// ファイル名リスト取得
			final ArrayList<String> files = this.fileManager.getStampFiles(dir, "app_filter_");
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			final int fileCount = files.size();
			for (int i = 0; i < fileCount; i++) {
				// FilterMenuLoader receives the shared list, the expected count, the file list and
				// the position to restore, and builds the menu once all files have arrived.
				LoadBitmapTask task = new LoadBitmapTask(new FilterMenuLoader(this, bitmaps, fileCount, dir, scrollX, fileIndex, files));
                task.execute(new String[]{files.get(i), dir, "filter_"});
			}
	}

	/**
	 * スタンプの一覧を表示します。
	 * @param dir サブディレクトリ
	 * @param scrollX スクロールオフセット
	 * @param fileIndex ファイルインデックス
	 */
	private void loadStampFiles(final String dir, final int scrollX, final int fileIndex) {

		// Making the touch layer visible here is what lets a tap on the photo place the stamp
		// selected in the list.
		this.setStampTouchVisibility(View.VISIBLE);
		this.setSlideMenuProgressVisibility(View.VISIBLE);
			// ファイル名リスト取得
			final ArrayList<String> files = this.fileManager.getStampFiles(dir, "app_stamp_");
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			final int fileCount = files.size();
			for (int i = 0; i < fileCount; i++) {
				// スタンプ画像取得
				LoadBitmapTask task = new LoadBitmapTask(new BitmapCallback() {

					public void onBitmapReady(Bitmap bitmap) {

						bitmaps.add(bitmap);
						// すべて読み込んだら表示する
						if (bitmaps.size() == fileCount) {
							hideSlideMenu();

							HorizontalSlideMenu slideMenu = PhotoEditView.this.getSlideMenu();
							slideMenu.setVisibility(View.VISIBLE);
							slideMenu.setTag("stamp");
							// Stamp lists use a red selection frame and restore the given scroll
							// offset and file index. Redo passes the values saved with the stamp,
							// so the picker reopens where that stamp was chosen.
							slideMenu.setColumnNum(0);
							slideMenu.setRowNum(1);
							slideMenu.setCellFrame(true);
							slideMenu.loadItems(bitmaps, null);
							slideMenu.setRedFrame(true);
							slideMenu.setDirName(dir);
							slideMenu.scrollOffset(scrollX, fileIndex);
							slideMenu.setTapListener(new HorizontalSlideMenu.TapListener() {

								public void onTap(Bitmap bitmap, int dir, int position) {

									// スタンプ選択
									stampBitmap = bitmap;

									LogWrapper.logDebug("mStamp" + String.valueOf(stampBitmap));
								}
							});
						}
					}
				});
				task.execute(new String[] {files.get(i), dir, "stamp_"});
			}
	}

	/**
	 * スタンプのカテゴリタブを表示します。
	 */
	private void showStampDirs() {
		// The stamp selection is cleared so that taps on the photo place nothing until a stamp is
		// picked in the new category.
		this.stampBitmap = null;

		this.setStampTouchVisibility(View.VISIBLE);
		this.setSlideMenuProgressVisibility(View.VISIBLE);
			// ディレクトリ読み込み
			final ArrayList<String> dirArray = this.fileManager.getStampDirs("stamp_");
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			final int dirCount = dirArray.size();

			// タブ画像を非同期で読み込み、すべて揃ったら表示する
			for (int i = 0; i < dirCount; i++) {

				LoadBitmapTask task = new LoadBitmapTask(new BitmapCallback() {

					public void onBitmapReady(Bitmap bitmap) {

						// ビットマップロード完了イベント
						bitmaps.add(bitmap);
						if (bitmaps.size() == dirCount) {
							// 表示の切り替え
							hideSlideMenu();
							HorizontalSlideMenu slideMenu = PhotoEditView.this.getSlideMenu();
							slideMenu.setVisibility(View.VISIBLE);
							slideMenu.setTag("stamp_parent");
							slideMenu.setColumnNum(3);
							slideMenu.setRowNum(1);
							slideMenu.setCellFrame(true);
							slideMenu.loadItems(bitmaps, null);
							slideMenu.setRedFrame(false);

							slideMenu.setTapListener(new HorizontalSlideMenu.TapListener() {

								public void onTap(Bitmap bitmap, int dir, int position) {

									// タブでカテゴリを選択
									String dirName = dirArray.get(position);
									// A category tap opens its files at scroll 0 with file index
									// -1.
									loadStampFiles(dirName, 0, -1);
								}
							});
						}
					}
				});
				task.execute(new String[] {"tab.png.txt", dirArray.get(i), "stamp_"});
			}
	}
	
	/**
	 * 描画モードのボタン表示に戻します。
	 * @param restore true の場合、前回のモード
	 */
	private void restoreEditMode(boolean restore) {

        final View editRootView = this.findViewById(R.id.editbtns);

		// restore true returns to the pen or eraser mode saved before stamp, filter or preview;
		// otherwise the current mode is kept and only the buttons are refreshed.
		if (restore) this.editMode = this.previousEditMode;

		LogWrapper.logDebug("描画モードに戻る" + previousEditMode + restore);
		this.updateButtonImages(editRootView, this.editMode);
	
	}

	/**
	 * プレビュー表示を切り替えます。
	 * @param flag true: プレビュー表示 / false: 編集表示
	 */
	private void setPreviewMode(final boolean flag) {
		// Preview always goes through the menu path of setPhotoEditMode with no selected layer, so
		// no stamp is highlighted and no drag layer is set up.
		this.setPhotoEditMode(flag, true, false, null, null, -1, -1);
	}

    /**
     * スライドメニューの状態を設定します。
     * 
     * @param visibility 設定値
     */
    private void setSlideMenuProgressVisibility(int visibility) {
        this.getSlideMenu().setProgressVisibility(visibility);
    }

	/**
	 * スタンプタッチ面の表示/非表示を設定します。
	 * @param visibility Viewの表示/非表示
	 */
	private void setStampTouchVisibility(int visibility) {
		this.stampTouchLayer.setVisibility(visibility);
	}

	/**
	 * スタンプレイヤーを回転させ、幅と高さを入れ替えます。
	 * @param layer スタンプレイヤー
	 * @param targetRotate 回転後の回転情報
	 * @param currentRotate 現在の回転情報
	 */
	private void rotateStampLayer(RelativeLayout layer, int targetRotate, int currentRotate) {
		// Rotation states are quarter-turn indices stored as the layer's id. The difference picks
		// the angle: one step forward (0 to 1) gives 90°, one step back (1 to 0) gives 270°, two
		// steps give 180°, the wrap from 3 to 0 gives 90°, from 0 to 3 gives 270°, and any other
		// difference gives 0.
		if (targetRotate == currentRotate) {
			return;
		}
		int diff = currentRotate - targetRotate;
		boolean positive = diff > 0;
		if (!positive) {
			diff = -diff;
		}
		int degrees = 270;
		if (diff != 1) {
			if (diff == 2) {
				degrees = 180;
			} else if (diff != 3) {
				degrees = 0;
			} else if (positive) {
				degrees = 90;
			}
		} else if (!positive) {
			degrees = 90;
		}
		layer.setId(targetRotate);
		ImageView stampView = (ImageView) layer.getChildAt(0);
		int width = stampView.getWidth();
		int height = stampView.getHeight();
		int left = layer.getLeft();
		int halfWidth = width / 2;
		int top = layer.getTop();
		int halfHeight = height / 2;
		// 中心を保ったまま幅と高さを入れ替える
		RelativeLayout.LayoutParams params = this.createLayoutParams(height, width);
		params.setMargins(left + halfWidth - halfHeight, top + halfHeight - halfWidth, 0, 0);
		layer.setLayoutParams(params);
		// The stamp image is assumed to be a BitmapDrawable; the rotated bitmap replaces it, and
		// the image view gets the swapped size.
		Bitmap bitmap = ((BitmapDrawable) stampView.getDrawable()).getBitmap();
		Bitmap rotated = new BitmapUtils().rotate(bitmap, degrees);
		stampView.setScaleType(ImageView.ScaleType.FIT_XY);
		stampView.setImageBitmap(rotated);
		stampView.setLayoutParams(this.createLayoutParams(height, width));
	}

	/**
	 * すべてのスタンプを同じスケールにします。
	 * @param flag true: 拡大表示 / false: 通常表示
	 * @param scaleSize スケールサイズ
	 * @param preview 選択レイヤーの状態を保存値に戻すかどうか
	 * @param selectLayer レイヤ
	 * @param layerWidth レイヤ幅
	 * @param layerHeight レイヤー高さ
	 */
    private void scaleStampLayers(final boolean flag, final float scaleSize, final boolean preview,
            final RelativeLayout selectLayer, int layerWidth, int layerHeight) {
    	
		// The loop covers every child of the stamp layer, the logo included, because the logo is
		// added to the same layer.
		LogWrapper.logDebug("スケール" + scaleSize + flag);
		final int stampCount = stampLayer.getChildCount();
		final int tVisible = flag ? View.GONE : View.VISIBLE;
		// On zoom, the touch targets are hidden and the selected stamp gets a dashed background;
		// on return, both are reversed.
		final int tBackground = flag ? R.drawable.dash_bg : 0;
		// ドラッグ面で使う座標と幅
		int newLeft = 0;
		int newTop = 0;
		int newWidth = 0;
		int newHeight = 0;
		for (int i = 0; i < stampCount; i++) {

			final RelativeLayout bmpLayer = (RelativeLayout) stampLayer.getChildAt(i);
            int preLeft = bmpLayer.getLeft();
            int preTop = bmpLayer.getTop();
            int preWidth = bmpLayer.getWidth();
            int preHeight = bmpLayer.getHeight();

            int tmpLeft;
            int tmpTop;
            int tmpWidth;
            int tmpHeight;

			RelativeLayout.LayoutParams newParams;

			// Before zooming, each layer's geometry and rotation are saved under tag key -100.
			// This is the state that returning or cancelling restores.
			if (flag) {
                StampParam stampParam = new StampParam();
                stampParam.setStampLeft(preLeft);
                stampParam.setStampTop(preTop);
                stampParam.setStampWidth(preWidth);
                stampParam.setStampHeight(preHeight);
                int stampRotate = bmpLayer.getId();
                // 拡大前の状態を保存
                stampParam.setStampRotate(stampRotate);
                bmpLayer.setTag(-100, stampParam);
                LogWrapper.logDebug("拡大時保存回転" + stampRotate);
            }
            // Positions and sizes are multiplied by the scale and truncated. For example, left
            // 100, top 200 and 80x80 at scale 1.25 become 125, 250 and 100x100.
            tmpTop = (int) (preTop * scaleSize);
            tmpWidth = (int) (preWidth * scaleSize);
            tmpLeft = (int) (preLeft * scaleSize);
            tmpHeight = (int) (preHeight * scaleSize);
            // 以下は拡大前のサイズに戻す処理
                if (!flag) {
                    if (preview || bmpLayer != selectLayer) {
                        StampParam oldStampParam = (StampParam) bmpLayer.getTag(-100);
                        tmpLeft = oldStampParam.getStampLeft();
                        tmpTop = oldStampParam.getStampTop();
                        tmpWidth = oldStampParam.getStampWidth();
                        tmpHeight = oldStampParam.getStampHeight();
                    }
                    // With preview true, the selected layer's rotation is also turned back to the
                    // state saved at zoom time.
                    if (bmpLayer == selectLayer && preview) {
                        // 選択レイヤーの回転を保存時の状態に戻す
                        StampParam preStampParam = (StampParam) bmpLayer.getTag(-100);
                        int preRotate = preStampParam.getStampRotate();
                        int rotate = bmpLayer.getId();
                        LogWrapper.logDebug(preRotate + "ターゲットで閉じる" + rotate);
                        this.rotateStampLayer(bmpLayer, preRotate, rotate);
                    }
                }
			LogWrapper.logDebug(i + "拡大前のサイズleft" + preLeft + "top" + preTop + preWidth + "w" + preHeight + "h");
			LogWrapper.logDebug(i + "拡大後のサイズleft" + tmpLeft + "top" + tmpTop + tmpWidth + "w" + tmpHeight + "h");

            // The same params are applied to the stamp layer and its paired touch target, so taps
            // keep matching the visible stamp.
            newParams = this.createLayoutParams(tmpWidth, tmpHeight);
            newParams.setMargins(tmpLeft, tmpTop, 0, 0);
            bmpLayer.setLayoutParams(newParams);
            
            if (bmpLayer == selectLayer) {
				LogWrapper.logDebug(i + "コンテナ" + bmpLayer + "ターゲット" + selectLayer + "選択コンテナの場合" + tmpWidth + "w"
						+ tmpHeight + "h");
				bmpLayer.setBackgroundResource(tBackground);
                newLeft = tmpLeft;
                newTop = tmpTop;
                // The selected layer's size, for updateStampDrugLayer.
                newWidth = tmpWidth;
                newHeight = tmpHeight;
			}
			RelativeLayout stampTouch = (RelativeLayout) bmpLayer.getTag();
            stampTouch.setLayoutParams(newParams);
            stampTouch.setVisibility(tVisible);
            // 削除されたスタンプのタッチ面は消す
			if (bmpLayer.getVisibility() == View.INVISIBLE) {
				stampTouch.setVisibility(View.GONE);
			}
			// 画像もレイヤーに合わせてサイズ変更
			ImageView bmpImageView = (ImageView) bmpLayer.getChildAt(0);
			// The image view gets its own params at the same size, so the bitmap fills the resized
			// layer.
			newParams = this.createLayoutParams(tmpWidth, tmpHeight);

            bmpImageView.setLayoutParams(newParams);
		}

		if (selectLayer != null) {

            // On zoom, the selected layer and its touch target are brought to the front, so the
            // edited stamp draws and receives touches above the others.
            if (flag) {
                // 選択レイヤーとタッチ面を手前に持ってくる
				selectLayer.bringToFront();
                RelativeLayout touchLayer = (RelativeLayout) selectLayer.getTag();
				touchLayer.bringToFront();
			}
			// The drag layer is set up with the selected layer's new geometry and the zoomed
			// area's size.
			this.updateStampDrugLayer(flag, selectLayer, newWidth, newHeight, newLeft, newTop, layerWidth, layerHeight);
		}

		// ロゴを手前に持ってくる
		if (this.logoLayer != null) {
			this.logoLayer.bringToFront();
		}
	}
	
    /**
     * スタンプドラッグレイヤーの表示・非表示を切り替えます。
     * 
     * @param flag
     *            true: ドラッグレイヤーを表示 / false: ドラッグレイヤーを非表示
     * @param layer 選択レイヤー
     * @param width 幅
     * @param height 高さ
     * @param left 左座標
     * @param top 上座標
     * @param updateDrawWidth 写真範囲の横幅
     * @param updateDrawHeight 写真範囲の縦幅
     */
	private void updateStampDrugLayer(boolean flag, RelativeLayout layer, int width, int height, int left, int top, int updateDrawWidth, int updateDrawHeight) {
        // The drag layer is only set up when shown; hiding it leaves its previous setup in place.
        LogWrapper.logDebug("ドラグレイヤー可視" + width + "w" + height + "h");
        int visibility = flag ? View.VISIBLE : View.GONE;
        if (flag) {
            this.stampDrugLayer.setup(layer, width, height, left, top, updateDrawWidth, updateDrawHeight);
        }
        this.stampDrugLayer.setVisibility(visibility);
	}

	/**
	 * 編集画面のスライドメニューを消します。
	 */
	final void hideSlideMenu() {

        // Clearing the tag makes handleBackPress treat the menu as closed, and refresh plus
        // removeAllViews drop the loaded thumbnails.
        final HorizontalSlideMenu slideMenu = this.getSlideMenu();
        // スライドメニューを破棄
		slideMenu.setTag("");
		slideMenu.refresh();
		slideMenu.removeAllViews();
		// 可視オフ
        slideMenu.setVisibility(View.GONE);
        // iMTのフィルタモードではデコレイヤーのクリックを残す
        if (((MenuActivity) this.context).uiType == 3 && editMode == 5){
			return;
		}
		this.decoLayer.setClickable(false);
	}
	/**
	 * スライドメニューを取得します。
	 * @return スライドメニュー
	 */
	final HorizontalSlideMenu getSlideMenu() {
		
		// The slide menu is looked up in the parent view, so this view must already be attached to
		// a RelativeLayout parent when any menu method runs.
		return (HorizontalSlideMenu) ((RelativeLayout) this.getParent()).findViewById(R.id.hsm_con);
	}
	
	/**
	 * 編集・プレビューのタイトルバーを表示・非表示にします。
	 * @param visibility Viewのvisibility
	 * @param preview プレビューかどうか
	 */
	private void setTitleVisibility(final int visibility, final boolean preview) {

		ViewGroup titleBar = (ViewGroup) this.findViewById(R.id.title_bar);
		// uiType 3 never shows the title bar again, because initViews hid it.
		if (((MenuActivity) this.context).uiType != 3) {
			titleBar.setVisibility(visibility);
		}
        
        RelativeLayout breadcrumb = (RelativeLayout) this.findViewById(R.id.breadcrumb);
        if (!preview) {
            breadcrumb.setVisibility(visibility);
        } else {
            // Breadcrumb in preview: shown with uiType 2 gives 2; hidden with uiType 2, or shown
            // otherwise, gives 4; hidden otherwise gives 6.
            boolean isAcosys = ((MenuActivity) this.context).uiType == 2;
            int breadCrumbType = 0;
            if (visibility == View.VISIBLE && isAcosys) {
            	breadCrumbType = 2;
            } else if (visibility == View.GONE && isAcosys || visibility == View.VISIBLE && !isAcosys) {
            	breadCrumbType = 4;
            } else if (visibility == View.GONE && !isAcosys) {
            	breadCrumbType = 6;
            }
            LogWrapper.logDebug("アイチ" + captureLayer.getId());
            // An id of -1, set by the decide button, skips the update, so the breadcrumb is not
            // changed while the preview closes before the capture.
            if (captureLayer.getId() != -1) {
                LogWrapper.logDebug(visibility + "a" + isAcosys + "パンくずが一瞬DECOに戻るチラつき防止（プレビュー決定）" + breadCrumbType);
                setBreadCrumb(breadCrumbType);
            }
        }
	}
    
    @Override
    public void onLeftClick() {
        super.onLeftClick();

        // With a slide menu open, the back button steps back inside the menu instead of leaving
        // the editor.
        if (this.isSlideMenuVisible()) {
            this.handleBackPress();
            return;
        }

        MenuActivity menuActivity;
        boolean isAcosys = false;
        menuActivity = (MenuActivity) this.context;
        isAcosys = ((MenuActivity) this.context).uiType == 2;
        // uiType 2 returns to the menu view; other types show the decoration dialog.
        if (isAcosys) {
            menuActivity.showMenuView();
		} else {
			menuActivity.showDecoDialog();
		}
    }

	@Override
	public void onRightClick() {

        super.onRightClick();
		MenuActivity menuActivity = (MenuActivity) this.context;
		// The right title button always hands off to the activity's finish dialog.
		menuActivity.showFinishDialog();
	}

	@Override
    public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        // A new params object is created on each call, so the views that receive it do not share
        // the instance unless the caller passes the same one to each of them, as setupLayers does.
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * 編集ボタンの画像と有効状態を現在の編集モードに合わせて再帰的に更新します。
     */
    public void updateButtonImages(View root, int mode) {
        // Walks the tree from root and updates each known button by id, so any ancestor of the
        // buttons can be passed. Modes are 1 pen, 2 eraser, 3 clear-all, 4 stamp, 5 filter and 6
        // preview.
        int tmpId = root.getId();
        // Each button shows its "2" image when its mode is active.
        int writeImageId = mode == 1 ? R.drawable.edit_btn_write2 : R.drawable.edit_btn_write;
        int eraseImageId = mode == 2 ? R.drawable.edit_btn_erase2 : R.drawable.edit_btn_erase;
        int allImageId = mode == 3 ? R.drawable.edit_btn_all2 : R.drawable.edit_btn_all;
        int stampImageId = mode == 4 ? R.drawable.edit_btn_stamp2 : R.drawable.edit_btn_stamp;
        int filterImageId = mode == 5 ? R.drawable.icon_filter_b2x : R.drawable.icon_filter2x;
        int previewImageId = mode == 6 ? R.drawable.icon_confirmation_b2x : R.drawable.icon_confirmation2x;
        
        // The deco layer is clickable only in filter mode.
        if (mode == 5) {
        	decoLayer.setClickable(true);
        } else {
        	decoLayer.setClickable(false);
        }
        // The "3" images stand for the disabled state of undo and redo.
        int undoImageId = undoEnabled ? R.drawable.edit_btn_undo : R.drawable.edit_btn_undo3;
        int redoImageId = redoEnabled ? R.drawable.edit_btn_redo : R.drawable.edit_btn_redo3;
        // 操作がない場合は描画ボタンを選択状態にする
        if (!undoEnabled && mode != 4 && mode != 5 && mode != 6) {
            writeImageId = R.drawable.edit_btn_write2;
        }
        if (!undoEnabled) {
            eraseImageId = R.drawable.edit_btn_erase3;
        }
        if(!undoEnabled){
            allImageId = R.drawable.edit_btn_all3;
        }
        switch (tmpId) {
            // edit_all is updated through its edit_all_dummy ancestor, which looks it up by id.
            // Clear-all changes state only when the walk passes that wrapper.
            case R.id.edit_all_dummy:
                ImageView preEditAll = (ImageView) this.findViewById(R.id.edit_all);
                preEditAll.setImageResource(allImageId);
                preEditAll.setEnabled(undoEnabled);
                break;
            case R.id.edit_erase:
                ImageView preEditErase = (ImageView) root;
                preEditErase.setImageResource(eraseImageId);
                root.setEnabled(undoEnabled);
                // Eraser mode shows only the width panel, pen mode only the color panel, and
                // stamp, filter and preview modes hide both.
                if (mode == 2) {
                	this.setColorPanelVisibility(false, true);
                }
                break;
            case R.id.edit_filter:
                ImageView preEditFilter = (ImageView) root;
                preEditFilter.setImageResource(filterImageId);
                if (mode == 5) {
                	this.setColorPanelVisibility(false, false);
                }
                break;
            case R.id.edit_preview:
                ImageView preEditPreview = (ImageView) root;
                preEditPreview.setImageResource(previewImageId);
                if (mode == 6) {
                	this.setColorPanelVisibility(false, false);
                }
                break;
            case R.id.edit_redo:
                ImageView preEditRedo = (ImageView) root;
                preEditRedo.setImageResource(redoImageId);
                root.setEnabled(redoEnabled);
                break;
			case R.id.edit_stamp:
				ImageView preEditStamp = (ImageView) root;
				preEditStamp.setImageResource(stampImageId);
				if(mode == 4) {
					this.setColorPanelVisibility(false, false);
				}
				break;
            case R.id.edit_undo:
                ImageView preEditUndo = (ImageView) root;
                preEditUndo.setImageResource(undoImageId);
                root.setEnabled(undoEnabled);
                break;
            case R.id.edit_write:
                ImageView preEditWrite = (ImageView) root;
                preEditWrite.setImageResource(writeImageId);
                if(mode == 1){
                    this.setColorPanelVisibility(true, false);
                }
                break;
            default:
                break;
        }
        // 子Viewにも再帰的に反映する
        if (root instanceof ViewGroup) {
            int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tmpChildAt = ((ViewGroup) root).getChildAt(i);
                updateButtonImages(tmpChildAt, mode);
            }
        }
    }

	/**
	 * 色パネルと線幅パネルの表示非表示を更新します。
	 * @param visibleColor 色フラグ
	 * @param visibleWidth 幅フラグ
	 */
	private void setColorPanelVisibility(boolean visibleColor, boolean visibleWidth) {

	    RelativeLayout colorPanel = (RelativeLayout) findViewById(R.id.color_con);
        RelativeLayout pointPanel = (RelativeLayout) findViewById(R.id.all_con);
        
        // The color panel and the width panel are switched independently, so the eraser can show
        // width without color.
        int widthVisiblity = visibleWidth ? View.VISIBLE : View.GONE;
        int vis = visibleColor ? View.VISIBLE : View.GONE;
        
        colorPanel.setVisibility(vis);
        pointPanel.setVisibility(widthVisiblity);
	}
	
	/**
	 * 編集画面のクリックイベント
	 * @param view Clicked View
	 */
    @Override
    public void onClick(final View view) {
        // Most cases refresh the clicked button's parent row, so only its buttons are re-imaged.
        int clickId = view.getId();
        final ViewGroup clickedParent = (ViewGroup) view.getParent();
        switch (clickId) {
            case R.id.edit_write:
                this.editMode = 1;
                this.closeSlideMenu(false);
                this.resetEditButtons(false);
                this.updateButtonImages(clickedParent, editMode);
                this.drawView.setPaintStyle(this.getLineColor(), this.getLineThickness(), this.getColorPoint());
                break;
            case R.id.edit_erase:
                this.editMode = 2;
                this.closeSlideMenu(false);
                this.resetEditButtons(false);
                this.updateButtonImages(clickedParent, editMode);
                // The eraser is the pen with color 0 and the saved thickness.
                this.drawView.setPaintStyle(0, this.getLineThickness(), this.getColorPoint());
                break;
			case R.id.edit_stamp:
				// previousEditMode only remembers pen or eraser, so leaving stamp or filter mode
				// always lands on a drawing mode.
				if (this.editMode == 1 || this.editMode == 2) {
                    this.previousEditMode = this.editMode;
                }
                this.editMode = 4;
				// スライドメニュー展開時のみ閉じる
				if (this.isSlideMenuVisible()) {
					this.closeSlideMenu(false);
				}
                this.updateButtonImages(clickedParent, editMode);
                this.showStampDirs();
				break;
            case R.id.edit_filter:
                if (this.editMode == 1 || this.editMode == 2) {
                    this.previousEditMode = this.editMode;
                }
                this.editMode = 5;
                if (this.isSlideMenuVisible()) {
                    this.closeSlideMenu(false);
                }
                this.updateButtonImages(clickedParent, this.editMode);
                this.loadFilterDirs();
                break;
            case R.id.edit_all:
                // The one-second tap guard stops a second tap from opening another confirmation
                // dialog.
                if (!this.tapAllowed) return;
                this.blockTapTemporarily();
                this.editMode = 3;
                // The button bar is found by climbing three parents from the button, so this
                // lookup depends on the nesting of the layout.
                final View editRootView = ((RelativeLayout) view.getParent().getParent().getParent()).findViewById(R.id.editbtns);
                this.updateButtonImages(editRootView, this.editMode);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(this.getResources().getString(R.string.dlg_title_confirm));
                builder.setMessage(this.getResources().getString(R.string.dlg_body_allclear));
                builder.setCancelable(false);
                // OK
				builder.setNegativeButton(this.getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

						clearAllEdits();
					}
				});
                // キャンセル
				builder.setPositiveButton(this.getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

						// キャンセルの場合は消しゴムモードに戻す
						editMode = 2;
                        updateButtonImages(editRootView, editMode);
					}
                });
                builder.show();
            	this.updateButtonImages(clickedParent, editMode);
                break;
            case R.id.edit_undo:
                this.performUndoRedo(true);
                break;
            case R.id.edit_redo:
                this.performUndoRedo(false);
                break;
            case R.id.edit_preview:
            	this.previousEditMode = this.editMode;
            	this.editMode = 6;
                this.updateButtonImages(clickedParent, 6);
            	this.setPreviewMode(true);
            	break;
            case R.id.edit_color:
            	// カラーオープン
                this.openColorPicker(this.getLineColor(), this.getLineThickness(), this.getColorPoint());
            	break;
            // フィルタ・デコの決定
            case R.id.filter_dicide:

				// Hiding the decide button also closes the slide menu and, except for uiType 3,
				// reopens the filter tabs.
				PhotoEditView.this.setFilterDecideVisible(false);
				// A non-null filterFileName means a decoration file is pending and is recorded as
				// history id 7. A built-in filter tap sets it to null and is recorded as id 6.
				if (filterFileName != null) {
					// デコの場合は選択中のディレクトリ・ファイル名・インデックスを履歴に保存
				    HistoryData hData = new HistoryData();
					hData.setHistoryId(7);
					HorizontalSlideMenu slideMenu = PhotoEditView.this.getSlideMenu();
					String dir = slideMenu.getDirName();
					int index = slideMenu.getFileIndex();
					int curScrollX = slideMenu.getCurScrollX();
					hData.setDirName(dir);
					hData.setFileName(filterFileName);
					hData.setFileIndex(index);
					hData.setCurScrollX(curScrollX);
					hData.setFilterId(filterId);
					HistoryData preData = (HistoryData) PhotoEditView.this.decoLayer.getTag();
					hData.setPreHistoryData(preData);
					int preIndex = preData.getFileIndex();
					
					LogWrapper.logDebug("ディレクトリ" + dir + "index" + index  + "スクロール位置" + curScrollX + "名前" + filterFileName + "ID" + filterId + "fileIndex" + index + "preIndex" + preIndex);
					// 以前のデータのインデックスと比較
					if (index != preIndex) {
						PhotoEditView.this.addHistory(hData);
						PhotoEditView.this.fileIndex = index;
						PhotoEditView.this.scrollX = curScrollX;
						PhotoEditView.this.decoLayer.setTag(hData);
					}
				} else {
					// フィルタをタップした場合
					HistoryData hData = new HistoryData();
					hData.setHistoryId(6);
					hData.setFilterId(filterId);
					int preId = (Integer) PhotoEditView.this.filterImageView.getTag();
					hData.setPreFilterId(preId);
					// The filter is recorded only when it differs from the committed one held in
					// filterImageView's tag; the tag and currentFilterId then move to the new id.
					if (filterId != preId) {
						PhotoEditView.this.addHistory(hData);
						PhotoEditView.this.filterImageView.setTag(filterId);
						PhotoEditView.this.currentFilterId = filterId;
						LogWrapper.logDebug(filterId + "フィルタのプレID" + preId);
					}

				}

                break;
			default:
				break;
		}
	}
	/**
	 * スライドメニューが表示されているかどうかを判定します。
	 * @return 表示されている場合 true
	 */
	public boolean isSlideMenuVisible() {
		// Visibility is the only test of whether the menu is open; the tag strings describe which
		// list is shown.
		return this.getSlideMenu().getVisibility() == View.VISIBLE;
	}

	/**
	 * スライドメニューのステータスを取得します。
	 * @return スライドメニューのタグ文字列
	 */
	private String getSlideMenuStatus() {
		
		LinearLayout slideMenu = this.getSlideMenu();
		
		// A null tag is turned into "", so callers can compare the result with equals without a
		// null check.
		if (slideMenu.getTag() == null) {
			slideMenu.setTag("");
		}
		
		return slideMenu.getTag().toString();
	}


	/**
	 * 戻るキーを押したときの挙動
	 */
	public void handleBackPress() {
        // スライドメニューのtagで戻り先を決める
        String statusText = this.getSlideMenuStatus();
        LogWrapper.logDebug("バック" + statusText);
        // A category list (stamp_parent or filter_parent) closes and restores the previous drawing
        // mode, a stamp file list returns to its categories, and the built-in filter list or an
        // empty tag does nothing.
        if (statusText.equals("stamp_parent")) {
            this.closeSlideMenu(true);
        }
        if (statusText.equals("filter_parent")) {
			this.closeSlideMenu(true);
		} else if (statusText.equals("stamp")) {
			// スタンプ一覧からカテゴリ選択に戻る
            this.showStampDirs();
		} else if (statusText.equals("filter")) {
			// フィルタ選択中は何もしない
		}
	}
	
	/**
	 * 描画の色・幅を選択する画面を開きます。
	 * @param color 色
	 * @param width 幅
	 * @param colorPoint 色選択位置
	 */
    public void openColorPicker(int color, float width, PointF colorPoint) {

        // The color picker is added as an overlay on the parent. Its callback switches to the pen,
        // refreshes the buttons and persists the chosen color, width and picker position.
        StampEditLayer surfaceLayer = new StampEditLayer(this.context, color, width, colorPoint,
                new StampEditLayer.ColorSelectListener() {

                    public void onColorSelected(int newColor, float newLineWidth, PointF colorSeek) {

                        editMode = 1;
                        LinearLayout editButtons = (LinearLayout) findViewById(R.id.edits);
                        updateButtonImages(editButtons, editMode);
                        applyLineSettings(newColor, newLineWidth, colorSeek);
                    }
                });
		((RelativeLayout) this.getParent()).addView(surfaceLayer);
	}

	/**
	 * スタンプを貼り付けます。
	 * @param x x座標
	 * @param y y座標
	 */
	private void placeStamp(final int x, final int y) {

		if (this.stampBitmap == null) {
			return;
		}
		HorizontalSlideMenu slideMenu = this.getSlideMenu();

		// Each placed stamp gets its own mutable copy, because removeStamp and releaseStamps
		// recycle the bitmap held by a stamp's image view. The selected bitmap stays the source
		// for the next placement.
		final Bitmap placedBitmap = this.stampBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// The stamp keeps its source pixel size, centred on the tap, so half the bitmap size sets
		// both the allowed range and the offset.
		final int halfStampWidth = stampBitmap.getWidth() / 2;
		final int halfStampHeight = stampBitmap.getHeight() / 2;
		// タッチ座標がスタンプレイヤーの範囲を超えていたら配置しない
        boolean outOfRange = x < halfStampWidth || x > this.stampTouchLayer.getWidth() - halfStampWidth
                || y < halfStampHeight || y > this.stampTouchLayer.getHeight() - halfStampHeight;
		if (outOfRange) {
            slideMenu.pageGridView2.showToast(this.getResources().getString(R.string.toast_tap_frame_out), true);
            return;
		}
        final int bmpWidth = stampBitmap.getWidth();
        final int bmpHeight = stampBitmap.getHeight();
		// タッチされた座標を中心にスタンプを配置する
		final int bmpLeft = x - halfStampWidth;
		final int bmpTop = y - halfStampHeight;
		final RelativeLayout stampCon = new RelativeLayout(this.context);

        RelativeLayout.LayoutParams sLayParams = this.createLayoutParams(bmpWidth, bmpHeight);
		sLayParams.setMargins(bmpLeft, bmpTop, 0, 0);
		this.stampLayer.addView(stampCon, sLayParams);
		final RelativeLayout stampTouch = new RelativeLayout(this.context);
		// The stamp layer and its touch target hold each other in their tags; removeStamp,
		// scaleStampLayers and performUndoRedo move between them through these tags.
		stampCon.setTag(stampTouch);
        stampTouch.setTag(stampCon);
        this.stampTouchLayer.addView(stampTouch, sLayParams);
        // ヒストリーデータ
        HistoryData hData = new HistoryData();
        hData.setStampCon(stampCon);
        hData.setStampWidth(bmpWidth);
        hData.setStampHeight(bmpHeight);
        hData.setStampLeft(bmpLeft);
        hData.setStampTop(bmpTop);
        hData.setStampRotate(0);
        stampCon.setId(0);
        hData.setHistoryId(3);

		// The picker's directory, file index and scroll position are saved so that redo, or a long
		// press, can reopen the picker where this stamp was chosen.
		final String fDirName = slideMenu.getDirName();
		final int fIndex = slideMenu.getFileIndex();
		final int fScrollX = slideMenu.getCurScrollX();
		LogWrapper.logDebug("ディレクトリ" + fDirName + "index" + fIndex + "スクロール位置" + fScrollX);
        hData.setDirName(fDirName);
        hData.setFileIndex(fIndex);
        hData.setCurScrollX(fScrollX);
        slideMenu.pageGridView2.showToast(this.getResources().getString(R.string.toast_tap_edit), true);
        LogWrapper.logDebug("スタンプ貼り付け" + bmpWidth + "w" + bmpHeight + "h" + bmpLeft + "x" + bmpTop + "y");
        // The entry is added before the image view, so a placement that truncates an undone tail
        // first removes the stamps from that tail.
        this.addHistory(hData);
		ImageView iv = new ImageView(this.context);
		iv.setImageBitmap(placedBitmap);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		stampCon.addView(iv);
		// 長押しでスタンプ編集
        stampTouch.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View vi) {

				setPhotoEditMode(true, false, false, stampCon, fDirName, fIndex, fScrollX);
				return true;
			}
		});
		// スタンプ上をタップした場合もその位置にスタンプを貼り付ける
        stampTouch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View vi) {

				PointF touchPoint = (PointF) vi.getTag();
				if (touchPoint == null) return;
				final int x = (int) touchPoint.x;
				final int y = (int) touchPoint.y;
                final int stampTouchX = vi.getLeft() + x;
                final int stampTouchY = vi.getTop() + y;
                LogWrapper.logDebug("タップ" + x + "x" + y + "y" + vi.getLeft() + "x" + vi.getTop() + "y" + stampTouchX
                        + "newx" + stampTouchY + "newy");
                placeStamp(stampTouchX, stampTouchY);
			}
		});
		stampTouch.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(final View vi, MotionEvent event) {

                LogWrapper.logDebug("スタンプタップ" + event.getX() + "x" + event.getY());
                // The stored point is read by the click listener above; returning false lets the
                // long-press and click detection continue.
                vi.setTag(new PointF(event.getX(), event.getY()));
				return false;
			}
		});
	}

	/**
	 * 履歴に追加します。
	 * @param histData 履歴データ
	 */
    final void addHistory(HistoryData histData) {

        // 現在地が履歴の最後でない場合（UNDOからの場合）
        int srcIndex = history.size() - 1;
        LogWrapper.logDebug("履歴追加" + histData.getHistoryId() + "現在のインデックス" + historyIndex + "全履歴の最後のインデックス"
                + srcIndex);
        final LinearLayout editButtons = (LinearLayout) this.findViewById(R.id.edits);
        // When the pointer is not at the end (after an undo), entries after it are dropped before
        // the new one is added, newest first, and any stamps they placed are removed with them.
        // For example, with 5 entries and historyIndex 2, indices 4 and 3 go, and 0 to 2 stay.
        if (srcIndex != historyIndex && historyIndex != -2) {
            LogWrapper.logDebug("新たに表示するページ（インデックス）以降のデータを消去してから追加");
            // The loop counts down from the size, so each remove never shifts an index still to be
            // visited. With historyIndex -1 (everything undone), the whole list is cleared.
            for (int i = srcIndex + 1; i > 0; i--) {
                int index = i - 1;
                if (i > historyIndex + 1) {
                    LogWrapper.logDebug("削除するインデックス" + index);
                    final HistoryData data = history.get(index);
                    if (data.getHistoryId() == 3) {
                        this.removeStamp(data);
                    }
                    history.remove(index);
                } else {
                    LogWrapper.logDebug("削除しないインデックス" + index);
                }
            }
        } else {
            LogWrapper.logDebug("最後尾に追加");
        }
        // ポインタを末尾に
        historyIndex = -2;
        history.add(histData);

        // 新たに履歴を追加した時点でUNDOだけできるようになる
        redoEnabled = false;
        undoEnabled = true;
        this.updateButtonImages(editButtons, editMode);
    }

	/**
	 * スタンプを削除します。
	 * @param data 履歴データ
	 */
	private void removeStamp(HistoryData data) {

        // The container and its touch target are both detached. The placed bitmap is this stamp's
        // own copy, so it is recycled here.
        RelativeLayout stampCon = data.getStampCon();
        RelativeLayout stampTouch = (RelativeLayout) stampCon.getTag();
        ((RelativeLayout) stampCon.getParent()).removeView(stampCon);
		ImageView iv = (ImageView) stampCon.getChildAt(0);
        Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        LogWrapper.logDebug("スタンプを削除" + bmp);
		bmp.recycle();

        this.stampTouchLayer.removeView(stampTouch);
	}

    /**
     * フィルタを実行します。
     * 
     * @param filter フィルター種別 (0:ノーマル / 1:セピア / 2:モノクロ / 3:ネガ)
     */
	private void applyFilter(int filter) {

		// filterReady blocks a second filter for 500 ms and is mirrored into the slide menu, which
		// ignores taps meanwhile; undo and redo check it too.
		if (!this.filterReady) return;
		this.filterReady = false;
		getSlideMenu().setFilterReady(this.filterReady);
        FilterTask task = new FilterTask(filter, new FilterResultCallback() {

            public void onBitmapReady(Bitmap bitmap) {
				
				// The image is set to null first, then to the result, and FilterTask recycles the
				// previous result after this callback; the sequence is meant to keep a recycled
				// bitmap out of the view.
				filterImageView.setImageBitmap(null);
				filterImageView.setImageBitmap(bitmap);
				loadingLayer.setVisibility(View.GONE);
			}
		});
		LogWrapper.logDebug("フィルター表示" + filter);
		// The filter list's ImageViews are disabled while the filter is applied.
		final View slideMenu = this.findViewById(R.id.filter_ll_con);
		// フィルタースライドメニューのタップ無効化
        this.setViewEnabledRecursive((LinearLayout) slideMenu, false);
        // 0.5秒後にフィルタのタップを許可する
        new Handler().postDelayed(new Runnable() {

            public void run() {

				PhotoEditView.this.filterReady = true;
				getSlideMenu().setFilterReady(PhotoEditView.this.filterReady);
			}
		}, 500);
		// The loading overlay stays visible until the callback, so the photo cannot be seen
		// half-updated.
		loadingLayer.setVisibility(View.VISIBLE);
		// 非同期でフィルタ処理
        task.execute(new String[] {});
	}

	/**
	 * View配下のすべてのImageViewの有効・無効化
	 */
	public void setViewEnabledRecursive(View vi, boolean flag) {
		// Only ImageViews change state; containers are just walked.
		if (vi instanceof ImageView) {
            vi.setEnabled(flag);
		}
		if (vi instanceof ViewGroup) {
			int childCount = ((ViewGroup) vi).getChildCount();
			for (int i = 0; i < childCount; i++) {
				View tmpChildAt = ((ViewGroup) vi).getChildAt(i);
                this.setViewEnabledRecursive(tmpChildAt, flag);
			}
		}
	}
	
	/**
	 * アンドゥ・リドゥを実行します。
	 * @param undoOn アンドゥならtrue
	 */
	private void performUndoRedo(boolean undoOn) {
    	// Undo and redo are throttled by undoRedoReady, which is re-armed after UNDO_DELAY, and
    	// are refused while a filter is being applied.
    	if (!undoRedoReady) return;
    	if (!filterReady) return;
    	undoRedoReady = false;
    	new Handler().postDelayed(new Runnable() {

    		public void run() {

    			PhotoEditView.this.undoRedoReady = true;

    		}
		}, UNDO_DELAY);
        LogWrapper.logDebug("UNREDOが押された" + undoOn);
        final LinearLayout editButtons = (LinearLayout) this.findViewById(R.id.edits);
        int recordCount = history.size();
        // The "at end" marker -2 is turned into the last index here, so every later step works
        // with a real position.
        if (historyIndex == -2) {
            // ポインタを履歴の最後に合わせる
            historyIndex = recordCount - 1;
        }
        if (undoOn) {
            // 現在地の履歴を取り消す
            final HistoryData hData = history.get(historyIndex);
            final int historyId = hData.getHistoryId();
            RelativeLayout stampCon = hData.getStampCon();
            final RelativeLayout stampTouch = stampCon != null ? (RelativeLayout) stampCon.getTag() : null;
            LogWrapper.logDebug("タップされた時点で表示されているID" + historyId + "とポインタ" + historyIndex);
        	historyIndex--;
            switch (historyId) {
                case 1:
                case 2:
                    // Stroke entries restore the matching pen or eraser mode and let the drawing
                    // view pop its own stroke; its path callback then skips recording because it
                    // reports action 2.
                    editMode = historyId == 1 ? 1 : 2;
                    closeSlideMenu(false);
                    resetEditButtons(false);
                    drawView.undo();
            	
                    break;
                case 3:
                    // 貼り付けたスタンプを隠す
                    stampCon.setVisibility(View.INVISIBLE);
                    stampTouch.setVisibility(View.GONE);
                    closeSlideMenu(false);
                    break;
                case 4:
                    // 消したスタンプを戻す
                    LogWrapper.logDebug("UNDOスタンプ削除");
                    stampCon.setVisibility(View.VISIBLE);
                    stampTouch.setVisibility(View.VISIBLE);
                    break;
                // A move or resize entry restores the size, position and rotation from before the
                // change (the Pre values) on both the stamp and its touch target.
                case 5: {
                    // スタンプ移動前の状態に戻す
                    LogWrapper.logDebug("UNDOスタンプ移動");
                    stampCon.setVisibility(View.VISIBLE);
                    stampTouch.setVisibility(View.VISIBLE);
                    int bmpWidth = hData.getStampPreWidth();
                    int bmpHeight = hData.getStampPreHeight();
                    int leftMargin = hData.getStampPreLeft();
                    int topMargin = hData.getStampPreTop();
                    int preRotate = hData.getStampPreRotate();
                    int stampRotate = hData.getStampRotate();
                    LogWrapper.logDebug("スタンプ移動前の位置" + bmpWidth + "w" + bmpHeight + "h" + leftMargin + "x"
                            + topMargin + "y" + "回転" + stampRotate + "Pre回転" + preRotate);
                    this.rotateStampLayer(stampCon, preRotate, stampRotate);

                    ImageView stampView = (ImageView) stampCon.getChildAt(0);
                    stampView.setLayoutParams(this.createLayoutParams(bmpWidth, bmpHeight));

                    RelativeLayout.LayoutParams parentParams = this.createLayoutParams(bmpWidth, bmpHeight);
                    parentParams.setMargins(leftMargin, topMargin, 0, 0);
                    stampCon.setLayoutParams(parentParams);
                    stampTouch.setLayoutParams(parentParams);
                    break;
                }
                // Undoing a filter re-applies the previous filter id and rewrites the committed
                // id, so the next decide compares against it.
                case 6: {
                    int preId = hData.getPreFilterId();
                    closeSlideMenu(false);
                    this.applyFilter(preId);
                    currentFilterId = preId;
                    if (filterImageView != null) {
                        filterImageView.setTag(preId);
                    }
                    LogWrapper.logDebug("フィルタを元に戻す" + preId);
                    break;
                }
                // Undoing a decoration clears the deco layer and shows the previous decoration
                // from the saved HistoryData.
                case 7: {
                    decoLayer.removeAllViews();
                    closeSlideMenu(false);
                    HistoryData previousData = hData.getPreHistoryData();
                    String previousDirName = previousData.getDirName();
                    String previousFileName = previousData.getFileName();
                    int previousIndex = previousData.getFilterId();
                    fileIndex = previousIndex;
                    scrollX = previousData.getCurScrollX();
                    this.addDecoration(previousDirName, previousFileName, previousIndex);
                    LogWrapper.logDebug("UNDOデコ表示" + previousDirName + "file" + previousFileName + "index" + previousIndex
                            + "scrollX" + scrollX);
                    break;
                }
                default:
                    break;
            }
        } else {
            LogWrapper.logDebug("REDOタップ時の現在のポインタ" + historyIndex);
            // Redo only advances the pointer; the switch below then applies the entry it lands on.
            historyIndex++;
        }
    	// 新しい現在地の履歴を表示
        if (0 <= historyIndex && historyIndex <= recordCount - 1) {
        	HistoryData hData = history.get(historyIndex);
            int historyId = hData.getHistoryId();
            RelativeLayout stampCon = hData.getStampCon();
            RelativeLayout stampTouch = stampCon != null ? (RelativeLayout) stampCon.getTag() : null;
            LogWrapper.logDebug(historyId + "新たなViewを表示" + historyIndex);
            switch (historyId) {
                case 1:
                case 2:
                    editMode = historyId == 1 ? 1 : 2;
                    LogWrapper.logDebug("書く・消す" + editMode);
                    closeSlideMenu(false);
                    resetEditButtons(false);
                    // The drawing view's redo is called only for redo; after an undo, the earlier
                    // stroke is already on screen and only the mode is restored.
                    if (!undoOn) {
                        drawView.redo();
                    }
                    this.updateButtonImages(editButtons, editMode);
                    break;
                case 3:
                // Placing and moving a stamp both replay the size, position and rotation recorded
                // after the change; the rotation is stepped from the layer's current id to the
                // saved one.
                case 5: {
                    editMode = 4;
                    resetEditButtons(false);
                    stampCon.setVisibility(View.VISIBLE);
                    stampTouch.setVisibility(View.VISIBLE);
                    int bmpWidth = hData.getStampWidth();
                    int bmpHeight = hData.getStampHeight();
                    int leftMargin = hData.getStampLeft();
                    int topMargin = hData.getStampTop();
                    int stampRotate = hData.getStampRotate();
                    int currentRotate = stampCon.getId();
                    LogWrapper.logDebug("スタンプ表示" + bmpWidth + "w" + bmpHeight + "h" + leftMargin + "x" + topMargin + "y"
                            + "保存回転" + stampRotate + "現在の回転情報" + currentRotate);
                    this.rotateStampLayer(stampCon, stampRotate, currentRotate);

                    ImageView ivStamp = (ImageView) stampCon.getChildAt(0);
                    ivStamp.setLayoutParams(this.createLayoutParams(bmpWidth, bmpHeight));

                    RelativeLayout.LayoutParams parentParams = this.createLayoutParams(bmpWidth, bmpHeight);
                    parentParams.setMargins(leftMargin, topMargin, 0, 0);
                    stampCon.setLayoutParams(parentParams);
                    stampTouch.setLayoutParams(parentParams);
                    // An image view with id 0 sends the user to the stamp categories; otherwise
                    // the picker reopens at the saved directory, scroll position and file index.
                    if (ivStamp.getId() == 0) {
                        this.showStampDirs();
                        break;
                    }
                    loadStampFiles(hData.getDirName(), hData.getCurScrollX(), hData.getFileIndex());
                    break;
                }
                // Redoing a deletion hides the stamp again and reopens its picker.
                case 4:
                    // 消したスタンプを再度消す
                    LogWrapper.logDebug("消されたスタンプを再表示");
                    editMode = 4;
                    resetEditButtons(false);
                    stampCon.setVisibility(View.INVISIBLE);
                    stampTouch.setVisibility(View.GONE);
                    loadStampFiles(hData.getDirName(), hData.getCurScrollX(), hData.getFileIndex());
                    break;
                case 6:
                    editMode = 5;
                    closeSlideMenu(false);
                    // The filter is re-applied only for redo; after an undo, the first switch has
                    // already shown the previous filter.
                    if (!undoOn) {
                        int filter = hData.getFilterId();
                        this.applyFilter(filter);
                        LogWrapper.logDebug("REDOでフィルタを表示" + filter);
                        currentFilterId = filter;
                        if (filterImageView != null) {
                            filterImageView.setTag(filter);
                        }
                    }
                    if (((MenuActivity) this.context).uiType != 3) {
                        this.loadFilterDirs();
                    }
                    break;
                // Redo shows the recorded decoration and reopens the filter tabs with the saved
                // file index and scroll position.
                case 7: {
                    LogWrapper.logDebug("デコ表示");
                    editMode = 5;
                    resetEditButtons(false);
                    String dir = hData.getDirName();
                    String fName = hData.getFileName();
                    fileIndex = hData.getFileIndex();
                    scrollX = hData.getCurScrollX();
                    LogWrapper.logDebug("デコ表示" + dir + "index" + fileIndex + "スクロール" + scrollX);
                    this.loadFilterDirs();
                    this.addDecoration(dir, fName, fileIndex);
                    break;
                }
                default:
                    break;
            }
    	} else {
    		// 履歴の範囲外
            this.setStampTouchVisibility(View.GONE);
            this.hideSlideMenu();
            LogWrapper.logDebug("UNDO・REDO終了" + historyIndex);
    	}
        
    	// UNDO・REDOの有効フラグ
        if (undoOn) {
            redoEnabled = true;
    		if(historyIndex == -1){
    			undoEnabled = false;
    			editMode = 1;
    		} else {
    			undoEnabled = true;
    		}
		 } else{
            undoEnabled = true;
	    	if(historyIndex == recordCount - 1){
    			redoEnabled = false;
	    	} else {
                redoEnabled = true;
	    	}
    	}
        LogWrapper.logDebug("mIsUndoEnabled" + undoEnabled + "mIsRedoEnabled" + redoEnabled);
        // アンドゥ・リドゥボタンの更新
        this.updateButtonImages(editButtons, editMode);
    }

	/**
	 * フィルタ決定ボタンと編集ボタンの表示を切り替えます。
	 * @param flg true: 決定ボタンを表示
	 */
	private void setFilterDecideVisible(boolean flg) {
		 
		// The two button rows share a slot: while the decide button is shown, the edit buttons are
		// only INVISIBLE, so the layout keeps its space.
		View editBtns = findViewById(R.id.editbtns);
		View decideBtns = findViewById(R.id.filter_decide_con);
		
		if (flg) {
            editBtns.setVisibility(View.INVISIBLE);
            decideBtns.setVisibility(View.VISIBLE);
        } else {
            editBtns.setVisibility(View.VISIBLE);
            decideBtns.setVisibility(View.GONE);
            // スライドメニューも一緒に閉じる
            this.closeSlideMenu(true);
            if(((MenuActivity) this.context).uiType != 3){
                this.loadFilterDirs();
			}
		}
	}
	
	/**
	 * 編集モードのボタン表示を初期化します。
	 * @param defaultStatus 前回のモードに戻すかどうか
	 */
	private void resetEditButtons(boolean defaultStatus) {
		// サブレイヤー初期化
		if (subLayerA != null) {
			subLayerA.setVisibility(View.GONE);
		}
		if (subLayerB != null) {
			subLayerB.setVisibility(View.GONE);
		}
		// In stamp or filter mode, the mode changes only when defaultStatus is true; in other
		// modes, the buttons are refreshed either way, and defaultStatus decides whether the saved
		// mode is restored.
		if (this.editMode == 4 || this.editMode == 5) {
            if (defaultStatus) {
                this.restoreEditMode(true);
            }
		} else {
            this.restoreEditMode(defaultStatus);
		}
	}

	/**
	 * スライドメニューを閉じます。
	 * @param defaultStatus true の場合は前回のモードに戻る
	 */
	private void closeSlideMenu(boolean defaultStatus) {

		LogWrapper.logDebug("スライドメニュー終了" + defaultStatus + editMode);
		// When the menu is already hidden, nothing runs, so the stamp touch layer and the mode are
		// left unchanged.
		if (!this.isSlideMenuVisible()) {
			return;
		}
		this.hideSlideMenu();

        // Closing the menu also stops taps on the photo from placing stamps.
        this.stampTouchLayer.setVisibility(View.GONE);
        if (this.editMode == 4 || this.editMode == 5) {
            if (defaultStatus) {
                this.restoreEditMode(true);
            }
		} else {
            this.restoreEditMode(defaultStatus);
		}
	}

	/**
	 * 線描きの色を取得します。
	 * @return 線描きの色
	 */
    private int getLineColor() {
        // An unset or empty preference is first saved as Color.BLUE, so every later read returns
        // the same default.
        String lColor = prefs.getDataByString("linecolor");
        if (lColor == null || lColor.equals("")) {
        	// 未保存の場合は青を保存する
        	prefs.setDataByString("linecolor", String.valueOf(Color.BLUE));
        	lColor = prefs.getDataByString("linecolor");
        }

        return Integer.parseInt(lColor);
    }

	/**
	 * 線描きの幅を取得します。
	 * @return 線描きの幅
	 */
    private float getLineThickness() {
        String lThickness = prefs.getDataByString("thickness");
    	if (lThickness == null || lThickness.equals("")) {
    		// The default thickness is 16 times the display density, for example 32.0 at density
    		// 2, and it is saved on first read.
    		float initThickness = new DeviceSizeUtil(this.context).getDensity() * 16.0f;
            prefs.setDataByString("thickness", String.valueOf(initThickness));
            lThickness = prefs.getDataByString("thickness");
    	}
        return Float.parseFloat(lThickness);
    }
    
    /**
     * シークポイントを取得します。
     * 
     * @return シークポイント
     */
    private PointF getColorPoint() {

    	PointF colorPoint = new PointF();
        float colorX;
        float colorY;
        String colorXStr = prefs.getDataByString("colorx");
        String colorYStr = prefs.getDataByString("colory");
        // An unset picker position is saved as (-1, -1); only colorx is checked for emptiness
        // before both values are written.
        if (colorXStr == null || colorXStr.equals("")) {
            prefs.setDataByString("colorx", String.valueOf(-1.0f));
            prefs.setDataByString("colory", String.valueOf(-1.0f));
            colorXStr = prefs.getDataByString("colorx");
            colorYStr = prefs.getDataByString("colory");
            colorX = Float.parseFloat(colorXStr);
            colorY = Float.parseFloat(colorYStr);
        } else {
            colorX = Float.parseFloat(colorXStr);
            colorY = Float.parseFloat(colorYStr);
        }
        colorPoint.set(colorX, colorY);
        return colorPoint;
	}
	
	/**
	 * 非同期処理によるBitmap読み込み終了後に実行するコールバックのインターフェースです。
	 */
	public interface BitmapCallback {
		/**
		 * The callback is called on the main thread from onPostExecute, so implementations can
		 * update views directly.
		 */
		public void onBitmapReady(Bitmap bitmap);
	}

	/**
	 * Bitmap読み込みを行います。
	 */
	private class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Each task serves one file, and its callback receives the decoded bitmap, or whatever
		 * loadBase64File returns.
		 */
		BitmapCallback callback = null;

		public LoadBitmapTask(BitmapCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

            String name = params[0];
            String dir = params[1];
            String header = params[2];
            LogWrapper.logDebug("ロードタスク" + name + "ディレクトリ" + dir + "キー" + header);
            // Decoding runs on the background thread through the shared FileManager, with the file
            // name, directory and header key taken from params in that order.
            return PhotoEditView.this.fileManager.loadBase64File(dir, name, header);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			super.onPostExecute(bitmap);
			// onPostExecute runs on the main thread, so the menu-building callbacks can touch
			// views.
			this.callback.onBitmapReady(bitmap);
		}
	}
	/**
	 * フィルタ処理に関するリスナ
	 */
	public interface FilterResultCallback {
		
		/**
		 * It receives the filtered bitmap on the main thread once FilterTask finishes.
		 */
		public void onBitmapReady(Bitmap bitmap);
	}
	
	/**
	 * フィルタ処理を行います。
	 */
	private class FilterTask extends AsyncTask<String, Integer, Bitmap> {
		
		FilterResultCallback callback = null;
		/**
		 * filter 0 is unfiltered; 1 to 3 are passed to photoProcess.
		 */
		int filter = 0;
		/** 表示中の前回のフィルタ結果 */
		Bitmap previousBitmap = null;
		
		public FilterTask(int filter, FilterResultCallback callback) {
			this.callback = callback;
			this.filter = filter;
		}

		@Override
		protected Bitmap doInBackground(String... args) {

            // Filter 0 returns sourceBitmap itself, with no copy, so the filter view then shows
            // the original bitmap.
            if (this.filter == 0) return sourceBitmap;
            BitmapUtil bitmapUtil = new BitmapUtil();
            // 前回のフィルタ結果を解放
            if (processedBitmap != null) {
                previousBitmap = processedBitmap;
                processedBitmap = null;
            }
            // photoProcess works on a mutable ARGB_8888 copy, so sourceBitmap stays unfiltered for
            // later filters and thumbnails.
            processedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmapUtil.photoProcess(processedBitmap, this.filter);

            return processedBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			super.onPostExecute(bitmap);
			this.callback.onBitmapReady(bitmap);
			// The old result is recycled only after the callback has replaced it in the view.
			if (previousBitmap != null) previousBitmap.recycle();
		}
	}
	
	/**
	 * デコレーションを追加します。
	 * @param dir ディレクトリ
	 * @param fileName ファイル名
	 * @param index インデクス
	 */
	final void addDecoration(String dir, String fileName, int index) {

        LogWrapper.logDebug("setDeco" + dir + fileName + index);
		// Index 0 produces an ImageView with no bitmap, which effectively clears the decoration.
		Bitmap decoImage = index == 0 ? null : loadDecoBitmap(dir, fileName);
		ImageView decoView = new ImageView(this.context);
		decoView.setImageBitmap(decoImage);
		decoView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams imageLayoutParams = this.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// 既存のデコを解放してから置き換え
        this.removeDecorations();
		this.decoLayer.addView(decoView, imageLayoutParams);
	}
	/**
	 * デコを読み込みます。
	 * @param dir ディレクトリ
	 * @param fileName ファイル名
	 * @return デコ
	 */
	private Bitmap loadDecoBitmap(String dir, String fileName) {
        LogWrapper.logDebug("ディレクトリ" + dir + "ファイル" + fileName);
        // Decorations are read from the same Base64 store as the filter tabs, with the "filter_"
        // header.
        return fileManager.loadBase64File(dir, fileName, "filter_");
	}

	/**
	 * スクロール位置とインデックスをリセットします。
	 */
	private void resetCounters() {
		
		// These reset the remembered picker position and the highlighted filter, so the next menu
		// opens at the start.
		this.scrollX = 0;
		this.fileIndex = 0;
		this.currentFilterId = 0;
	}
	
	/**
	 * 全消し（描画・スタンプ・デコ・フィルタを初期化）
	 */
	private void clearAllEdits() {
		// Clearing empties the drawing, then removes history newest first, together with every
		// placed stamp recorded there. The deco layer's views are removed, and the unfiltered
		// photo is re-applied.
		this.drawView.clearAll();
		int recordCount = history.size();
		int lastMaxIndex = recordCount - 1;
		for (int i = lastMaxIndex + 1; i > 0; i--) {
			int index = i - 1;
			LogWrapper.logDebug("削除するインデックス" + index);
			final HistoryData data = history.get(index);
			if (data.getHistoryId() == 3) this.removeStamp(data);
			history.remove(index);
		}
		this.decoLayer.removeAllViews();
		this.applyFilter(0);
		// The pointer returns to the "at end" marker and the committed filter to 0, so the next
		// filter decide compares against no filter.
		this.historyIndex = -2;
		if (filterImageView != null) {
            this.filterImageView.setTag(0);
		}
		this.filterId = 0;
		this.resetCounters();
	}
	
	/**
	 * キャプチャし、編集画面の表示結果を表示します。
	 */
    private void captureAndShowResult() {

        // The capture layer is captured, rounded in circle mode, saved in the background and shown
        // in a PhotoResultView added over the parent.
        BitmapUtils bitmapUtil = new BitmapUtils(this.context);
        Bitmap captureBitmap = bitmapUtil.captureView(captureLayer);
        if (this.circleMode) {
            captureBitmap = bitmapUtil.toRoundedBitmap(captureBitmap, 1);
        }
        // The same bitmap goes to the save task and to the result view; the result view is told
        // through onBase64Saved when the save has finished.
        new SaveCaptureTask(captureBitmap).execute();

        resultView = new PhotoResultView(this.context, captureBitmap);

        ((RelativeLayout) this.getParent()).addView(resultView, createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        resultView.setClickable(true);
		this.showCaptureMode();
    }

	/**
	 * キャプチャをBase64で保存します。
	 */
	private class SaveCaptureTask extends AsyncTask<String, Void, Void> {
		/** 保存するBitmap */
		Bitmap bitmap = null;
		/**
		 * コンストラクタ
		 * @param b 保存するBitmap
		 */
        public SaveCaptureTask(Bitmap b) {
            // The task keeps the bitmap to encode in the background.
            this.bitmap = b;
        }

		@Override
        protected Void doInBackground(String... params) {

			BitmapUtil bitmapUtil = new BitmapUtil(context);
            // The capture is stored as a Base64 string under "base64", and "circle" is set to
            // "true" or "nodata".
            final String base64Data = bitmapUtil.getBase64StringFromBitmap(this.bitmap);
            SharedPrefUtil asSharedPref = new SharedPrefUtil(context);
            asSharedPref.setDataByString("base64", base64Data);
            asSharedPref.setDataByString("circle", circleMode ? "true" : "nodata");

			return null;
		}

		@Override
        protected void onPostExecute(Void v) {

			super.onPostExecute(v);
			// onBase64Saved runs only if captureAndShowResult has already created the result view.
			if (resultView == null) return;
            resultView.onBase64Saved();
		}

	}

	/**
	 * キャプチャ後のパンくずを設定します。
	 */
	private void showCaptureMode() {
        // The breadcrumb matches initViews (2 for uiType 2, otherwise 4), and the capture-layer id
        // goes back to 0, so setTitleVisibility updates breadcrumbs again.
        boolean isAcosys = false;
        isAcosys = ((MenuActivity) this.context).uiType == 2;
		if (isAcosys) {
            this.setBreadCrumb(2);
		} else {
            this.setBreadCrumb(4);
		}
        this.captureLayer.setId(0);
	}
	
	/**
	 * フィルタ表示中のBitmapを解放します。
	 */
    public void recycleFilterPreview() {

        // Whatever the filter view shows is recycled, whether a filter result or the source bitmap
        // itself (filter 0), and then detached from the view.
        if (filterImageView == null) return;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) filterImageView.getDrawable();
        if (bitmapDrawable == null) return;
        Bitmap recycBmp = bitmapDrawable.getBitmap();
        LogWrapper.logDebug("Filter解放ビットマップ" + recycBmp);
        if(recycBmp != null) recycBmp.recycle();
            
        filterImageView.setImageBitmap(null);
    }

    /**
     * Works from the last child down, so removeViewAt never shifts a position still to be visited;
     * each decoration bitmap is recycled before its view is removed.
     */
    public void removeDecorations() {

        if (decoLayer == null) return;

        int decoCount = decoLayer.getChildCount();
        for (int i = decoCount; i > 0; i--) {

            ImageView decoView = (ImageView) decoLayer.getChildAt(i - 1);

            BitmapDrawable decoDrawable = (BitmapDrawable) decoView.getDrawable();
            Bitmap recycBmp = decoDrawable != null ? decoDrawable.getBitmap() : null;
            LogWrapper.logDebug("DECO解放ビットマップ" + recycBmp);
            if(recycBmp != null) recycBmp.recycle();
            decoLayer.removeViewAt(i - 1);
        }
    }

    /**
     * レイヤー上のスタンプやロゴを解放します。
     */
    public void releaseStamps() {

        // Stamps are freed from the last child down. Each layer's bitmap is recycled and its view
        // removed, and stampLayer is then set to null, so a second call returns at once.
        if (stampLayer == null) return;
        int stampCount = stampLayer.getChildCount();
        for (int i = stampCount; i > 0; i--) {

            ImageView iv = (ImageView) ((RelativeLayout) stampLayer.getChildAt(i - 1)).getChildAt(0);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) iv.getDrawable();
            if (bitmapDrawable != null) bitmapDrawable.getBitmap().recycle();

            // 最後のスタンプから削除
            stampLayer.removeViewAt(i - 1);
        }

        this.stampLayer = null;
        // ロゴを解放
        if (this.logoLayer == null) return;
        ImageView iv = (ImageView) this.logoLayer.getChildAt(0);
        BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
        if (drawable != null) drawable.getBitmap().recycle();

        this.logoLayer.removeView(iv);
        this.logoLayer = null;
    }
	
	/**
	 * すべてのレイヤを解放します。
	 */
	public void releaseResources() {
		// スライドメニューの中身を初期化
		this.hideSlideMenu();
		this.getSlideMenu().refresh();
        // The view tree is walked first, which clears the images and click listeners of every
        // ImageView still attached, before the layers are emptied one by one.
        this.releaseViewTree(this);
        this.recycleFilterPreview();
        this.photoLayer.removeAllViews();
        // 描画面
        this.drawLayer.removeAllViews();
        this.drawCaptureLayer.removeAllViews();
        this.releaseStamps();
        this.removeDecorations();
		// タッチも無効化
        this.stampTouchLayer.setOnTouchListener(null);
        this.stampTouchLayer.setOnTouchListener(null);
        this.stampTouchLayer.removeAllViews();
        this.stampDrugLayer.setStampTapListener(null);
        this.stampDrugLayer.removeAllViews();

		this.circleCoverLayer.removeAllViews();
		this.previewCoverLayer.removeAllViews();

        this.drawView.setOnTouchDrawListener(null);
		// The source bitmap is recycled after every layer that could show it has been cleared, and
		// the reference is dropped.
		sourceBitmap.recycle();
		sourceBitmap = null;
		((RelativeLayout) this.getParent()).removeView(this);

        // History entries are removed newest first; unlike clearAllEdits, no stamp is removed
        // here, because releaseStamps has already freed them.
        if(history != null){
			int historyCount = history.size();
			int lastMaxIndex = historyCount - 1;
			for (int i = lastMaxIndex + 1; i > 0; i--) {
				int index = i - 1;
				history.remove(index);
			}
		}
        recycleFilterBitmaps();

	}
	
	/**
	 * フィルタ選択用のサムネイルBitmapを作成します。
	 * @param bitmap 元データ
	 * @return フィルタに対応した加工後のBitmap
	 */
	private ArrayList<Bitmap> buildFilterBitmaps(Bitmap bitmap) {

        // The previous thumbnails are recycled first, so repeated openings of the filter menu do
        // not pile up bitmaps.
        this.recycleFilterBitmaps();
        final BitmapUtil bu = new BitmapUtil();
        // Thumbnails are 100 dp squares, for example 200x200 px at density 2. The photo is scaled
        // to fit and rounded once, and the other thumbnails are copied from that result.
        int bwSize = (int) (100f * density);
        
        bitmap = new BitmapUtils().toRoundedBitmap(new BitmapUtils().scaleToFit(bitmap, bwSize, bwSize), 2);
        this.filterBitmaps = new ArrayList<Bitmap>();
        this.filterBitmaps.add(bitmap);
		
        // Copies 1 to 3 get filter types 1 to 3, so list position and filter id are the same
        // number, which is what showFilterMenu's tap handler passes to applyFilter.
        for (int i = 0; i < 3; i++) {
        	Bitmap filtered = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bu.photoProcess(filtered, i + 1);
			filterBitmaps.add(filtered);
		}
		
        return filterBitmaps;
    }

	/**
	 * 既存のフィルタBitmapをリサイクルします。
	 */
    private void recycleFilterBitmaps() {

        // Works from the end so each remove leaves the remaining indices unchanged; the empty list
        // stays assigned for buildFilterBitmaps to replace.
        if (this.filterBitmaps == null) return;
        int fBCount = this.filterBitmaps.size();
        for (int i = fBCount; i > 0; i--) {
            int index = i - 1;
            Bitmap bmp = this.filterBitmaps.get(index);
            LogWrapper.logDebug("mBmpArr解放" + index);
            bmp.recycle();
            this.filterBitmaps.remove(index);
        }
    }

	/**
	 * View配下のImageViewの画像とクリックリスナを再帰的に解除します。
	 */
    public void releaseViewTree(View vi) {
		// setImageResource(0) clears the image, and the click listener is removed; containers are
		// only walked.
		if (vi instanceof ImageView) {
            LogWrapper.logDebug("イメージビューリリース" + vi);
            ((ImageView) vi).setImageResource(0);
            vi.setOnClickListener(null);
		}

		if (vi instanceof ViewGroup) {
			int childCount = ((ViewGroup) vi).getChildCount();
			for (int i = 0; i < childCount; i++) {
				View tmpChildAt = ((ViewGroup) vi).getChildAt(i);
                this.releaseViewTree(tmpChildAt);
			}
		}
	}

}
