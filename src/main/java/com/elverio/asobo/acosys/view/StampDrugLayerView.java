/*
 * Lets the user drag, pinch-resize and rotate a stamp container inside a bounded layer, with
 * square rotate, OK and delete buttons kept at its corners. setup must run first: it takes the
 * container, its size and its bounds, creates the buttons once and wires their taps, so that
 * rotate calls rotateStamp while OK and delete report 1 and 2 to the listener. onLayout records
 * the layer bounds, and onTouchEvent ignores input until they exist. Each event goes to the
 * ScaleGestureDetector before the drag logic, and drags are skipped during a pinch. Pinch frames
 * and drags move views with layout(), while rotation and scale-end write LayoutParams margins. The
 * container's view id stores the rotation index 0 to 3.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.imagecache.BitmapUtils;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

/**
 * スタンプレイヤーView
 */
public class StampDrugLayerView extends RelativeLayout {

    /**
     * Receives 1 when the OK button is tapped and 2 when the delete button is tapped; it must be
     * set before either tap, or the call fails on null.
     */
    public interface StampTapListener {
        void onEvent(int eventId);
    }

    // コンテキスト
    private Context context = null;
    // ピンチイン、アウトイベント取得用Detector
    private ScaleGestureDetector scaleDetector = null;

    /**
     * Container passed to setup, with the stamp image as child 0; its view id is reused to hold
     * the rotation index.
     */
    private RelativeLayout stampLayer = null;
    private ImageView stampImage = null;

    // ピンチイン・アウトフラグ
    private boolean scaling = false;
    // スタンプへのタッチイベントを有効化するかどうか
    private boolean touchEnabled = false;
    // スタンプのサイズ
    private int stampWidth = 0;
    /**
     * Together with stampWidth, this is the committed stamp size: it is swapped by rotation, read
     * back from the container at scale end, and used as the base for every pinch frame.
     */
    private int stampHeight = 0;
    // 直前のズーム後サイズ保持用
    private float savedWidth = 0;
    /**
     * Together with savedWidth, this is the last size applied during a pinch, restored when a
     * frame would shrink the stamp below the 30dp minimum.
     */
    private float savedHeight = 0;

    // ドラッグ移動用変数
    private int lastTouchX;
    /**
     * lastTouchX and this field hold raw screen coordinates from the previous event, so that a
     * drag moves by the difference.
     */
    private int lastTouchY;
    /**
     * pivotX and pivotY hold the stamp centre captured at pinch start; they are shifted when an
     * edge pushes the stamp, so later frames grow around the adjusted centre.
     */
    private int pivotX = 0;
    private int pivotY = 0;

    // プレビュー領域の大きさ
    private int parentWidth = 0;
    /**
     * parentWidth and parentHeight come from getRight/getBottom in onLayout, so they equal the
     * layer size only when it sits at its parent's origin; 0 means layout has not yet happened.
     */
    private int parentHeight = 0;

    // UIボタンの大きさ調節用の画面密度
    private float density = 0;

    // UIボタン
    private ImageView rotateButton = null;
    private ImageView okButton = null;
    /**
     * Latest 90-degree rotated copy of the stamp bitmap, shown by stampImage.
     */
    private Bitmap rotatedBitmap = null;
    private ImageView deleteButton = null;

    // 回転後の判別用ID
    private int rotationIndex = 0;

    // スタンプのボタンタップ時リスナ
    private StampTapListener stampTapListener = null;

    /**
     * Set by onScale when a frame hits the width or height limit; that frame's layout update is
     * skipped, and the flag is reset at the end of every onScale call.
     */
    boolean clamped = false;

    /**
     * Height divided by width from setup, used to keep proportions when a pinch is clamped to the
     * bounds.
     */
    float aspectRatio = 0;

    /**
     * True when the stamp image's id is 0; the delete button is then hidden.
     */
    private boolean isLogo = false;

    /**
     * Only builds the scale detector here; the container and the buttons arrive later through
     * setup.
     */
    public StampDrugLayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        // スケール検出器の初期化
        initScaleDetector();
    }

    /**
     * 回転ボタンクリック時処理
     */
    private void rotateStamp(){

        // Each tap turns the stamp a quarter turn, and the index cycles 0, 1, 2, 3, 0, matching
        // four 90-degree bitmap rotations. The centre is kept while width and height are swapped:
        // a 200x100 stamp at left 100, top 50 has centre (200, 100), so it becomes 100x200 at left
        // 150, top 0.
        rotationIndex += 1;

        // インデックスが4になったら最初の0に戻す
        if(rotationIndex == 4){
            rotationIndex = 0;
        }

        // 現在のスタンプIDを格納
        stampLayer.setId(rotationIndex);

        // 回転前の中心X座標を算出
        int centerX = stampLayer.getLeft() + (stampWidth/2);
        // 回転前の中心Y座標を算出
        int centerY = stampLayer.getTop() + (stampHeight/2);

        // Temporary value for swapping width and height.
        int hold = stampWidth;

        // サイズを反転
        stampWidth = stampHeight;
        stampHeight = hold;

        // 回転後の高さ/幅の比
        float ratio = (float)stampHeight / stampWidth;

        // These params are replaced below if the rotated stamp must shrink to fit.
        RelativeLayout.LayoutParams params = createLayoutParams(stampWidth, stampHeight);

        // 回転後の左マージンを算出
        int leftMargin = centerX - (stampWidth / 2);
        // 回転後の上マージンを算出
        int topmargin = centerY - (stampHeight / 2);
        // 回転後位置の右端を算出
        int rightEdge = leftMargin + stampWidth + (okButton.getWidth() / 2);
        // 回転後位置の下端を算出
        int bottomEdge = topmargin + stampHeight;

        // The left and top overflow are clamped to 0, and the right and bottom overflow are
        // shifted back inside.
        if (leftMargin < 0) {
            leftMargin = 0;
            LogWrapper.logDebug("左オーバー" + leftMargin);
        }
        if (topmargin < 0) {
            topmargin = 0;
            LogWrapper.logDebug("上オーバー" + topmargin);
        }
        // The right edge counts half the OK button, so the corner button stays inside: with
        // parentWidth 500, left 420, width 100 and a 60 px button, rightEdge is 550, so left moves
        // back by 50 to 370.
        if (rightEdge > parentWidth) {
            int i = rightEdge - parentWidth;
            leftMargin = leftMargin - i;
            LogWrapper.logDebug(leftMargin + "右オーバ" + i);
        }
        if (bottomEdge > parentHeight) {
            int i = bottomEdge - parentHeight;
            topmargin = topmargin - i;
            LogWrapper.logDebug("下オーバー" + bottomEdge);
        }

        // A rotated stamp wider than the layer is shrunk to the layer width while keeping its
        // ratio: 600x300 with ratio 0.5 in a 400-wide layer becomes 400x200 at left 0.
        if(stampWidth > parentWidth){
            stampWidth = parentWidth;
            stampHeight = (int)((float)stampWidth * ratio);
            params = createLayoutParams(stampWidth, stampHeight);
            leftMargin = 0;
            LogWrapper.logDebug("両サイドオーバー" + bottomEdge);
        }

        // Same as above for height, where width is derived as height divided by ratio.
        if(stampHeight > parentHeight){
            stampHeight = parentHeight;
            stampWidth = (int)((float)stampHeight / ratio);
            params = createLayoutParams(stampWidth, stampHeight);
            topmargin = 0;
            LogWrapper.logDebug("両高さオーバー" + bottomEdge);
        }

        // Rotation is committed through LayoutParams margins, so later layout passes keep the new
        // position.
        params.setMargins(leftMargin, topmargin, 0, 0);
        stampLayer.setLayoutParams(params);

        // okボタンと回転削除ボタンたちのY座標指定
        int yAhead = topmargin;
        int xAhead = leftMargin;

        // The delete button sits at the top-left corner, straddling it by half a button, unless
        // that would cross the left edge.
        int resultDeleteButtonX =0;

        // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
        if(xAhead < okButton.getHeight()/2){
            // レイアウトの左隅にボタンをくっつける
            resultDeleteButtonX = 0;
        }else{
            // レイアウトに左側が収まる場合はボタンの幅の半分がはみ出さないように調整
            resultDeleteButtonX = xAhead - (rotateButton.getWidth() / 2);
        }

        // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
        if(yAhead < okButton.getHeight()/2){
            // レイアウトの上端にボタンをくっつける
            yAhead = 0;
        }else{
            // レイアウトに上側が収まる場合はボタンの高さの半分がはみ出さないように調整
            yAhead = yAhead - (rotateButton.getHeight() / 2);
        }

        // 回転ボタン位置を調整。右下
        int resultX = 0;
        // The rotate button straddles the bottom-right corner, and is pulled fully inside when
        // half of it would pass the right edge.
        if (leftMargin + stampWidth + okButton.getWidth()/2 > parentWidth) {
            resultX = leftMargin + stampWidth - okButton.getWidth();
        }else{
            resultX = leftMargin + stampWidth - okButton.getWidth()/2;
        }

        int resultY = 0;
        // Button width is used for a vertical offset because the buttons are square.
        if (topmargin + stampHeight + okButton.getWidth()/2 > parentHeight) {
            resultY = parentHeight - okButton.getWidth();
        }else{
            resultY = topmargin + stampHeight - okButton.getWidth()/2;
        }

        RelativeLayout.LayoutParams rotateParams = createLayoutParams(
                rotateButton.getWidth(),
                rotateButton.getHeight()
        );
        rotateParams.setMargins(resultX, resultY, 0, 0);
        rotateButton.setLayoutParams(rotateParams);

        // okボタンのセット
        RelativeLayout.LayoutParams okParams = createLayoutParams(
                okButton.getWidth(),
                okButton.getHeight()
        );
        okParams.setMargins(resultX, yAhead, 0, 0);

        okButton.setLayoutParams(okParams);

        RelativeLayout.LayoutParams deleteParams = createLayoutParams(
                deleteButton.getWidth(),
                deleteButton.getHeight()
        );
        deleteParams.setMargins(resultDeleteButtonX, yAhead, 0, 0);
        deleteButton.setLayoutParams(deleteParams);

        // The image's drawable must be a BitmapDrawable, or this cast throws.
        Bitmap stampMap = ((BitmapDrawable) stampImage.getDrawable()).getBitmap();

        BitmapUtils util = new BitmapUtils();
        // The pixels themselves are rotated by 90 degrees, so four taps return the original
        // orientation as the index wraps to 0.
        rotatedBitmap = util.rotate(stampMap, 90);

        // FIT_XY stretches the rotated bitmap to the swapped size, even after a ratio-preserving
        // shrink.
        stampImage.setScaleType(ImageView.ScaleType.FIT_XY);
        stampImage.setImageBitmap(rotatedBitmap);

        // The image gets the same size as the container, filling it from its top-left.
        params = createLayoutParams(stampWidth, stampHeight);

        stampImage.setLayoutParams(params);

    }

    /**
     * Pinch handling: begin records the pivot, each frame lays out the stamp and buttons directly,
     * and end commits the results into LayoutParams.
     */
    private void initScaleDetector() {

        scaleDetector = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    /* ズーム開始時の処理 */
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {

                        // 中心点の取得
                        pivotX = stampLayer.getLeft() + (stampLayer.getWidth() / 2);
                        // Centre of the container in this layer's coordinates.
                        pivotY = stampLayer.getTop() + (stampLayer.getHeight() / 2);

                        // The base begin returns true, so the detector goes on to deliver onScale
                        // calls.
                        return super.onScaleBegin(detector);
                    }

                    // ズーム状態で処理
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // scaling = true
                        scaling = true;

                        // The factor is applied to the size committed at the last gesture end, not
                        // to the previous frame's size.
                        float scaleFactor = detector.getScaleFactor();
                        float scaledWidth = stampWidth * scaleFactor;
                        float scaledHeight = stampHeight * scaleFactor;

                        // 新しいマージンそれぞれ算出。中心位置を基点にした座標でセット
                        int newLeftMargin = (int) (pivotX - (scaledWidth / 2));
                        int newTopMargin = (int) (pivotY - (scaledHeight / 2));

                        // Clamped to the layer width with proportions kept: a 500x250 frame with
                        // aspect 0.5 in a 400-wide layer becomes 400x200 at left 0, and clamped
                        // makes this frame skip the layout.
                        if (scaledWidth > parentWidth) {
                            scaledWidth = parentWidth;
                            scaledHeight = scaledWidth * aspectRatio;
                            newTopMargin = (int) (pivotY - (scaledHeight / 2));
                            newLeftMargin = 0;

                            LogWrapper.logDebug("横マックスtop" + newTopMargin + "left0w" + scaledWidth + "h" + scaledHeight);
                            clamped = true;

                        }

                        // Same clamp for height, with width derived as height divided by
                        // aspectRatio.
                        if (scaledHeight > parentHeight) {
                            scaledHeight = parentHeight;
                            scaledWidth = scaledHeight / aspectRatio;
                            newLeftMargin = (int) (pivotX - (scaledWidth / 2));
                            newTopMargin = 0;

                            LogWrapper.logDebug("縦マックスtop0left" + newLeftMargin + "w" + scaledWidth + "h" + scaledHeight);
                            clamped = true;
                        }

                        // 比較用数値
                        float checkValue = Math.min(scaledWidth, scaledHeight);

                        // Pushing the stamp back inside also moves the pivot: with pivotX 80 and
                        // width 200, left is -20, so it becomes left 0 and pivot 100.
                        if (newLeftMargin < 0) {
                            newLeftMargin = 0;
                            pivotX = (int) (scaledWidth / 2);
                        }
                        if (newLeftMargin + scaledWidth > parentWidth) {
                            newLeftMargin = (int) (parentWidth - scaledWidth);
                            pivotX = (int) (newLeftMargin + (scaledWidth / 2));
                        }

                        if (newTopMargin < 0) {
                            newTopMargin = 0;
                            pivotY = (int) (scaledHeight / 2);
                        }
                        if (newTopMargin + scaledHeight > parentHeight) {
                            newTopMargin = (int) (parentHeight - scaledHeight);
                            pivotY = (int) (newTopMargin + (scaledHeight / 2));
                        }

                        // 縮小率最小管理
                        if (checkValue < 30f * density) {
                            scaledWidth = savedWidth;
                            scaledHeight = savedHeight;
                            newLeftMargin = (int) (pivotX - (scaledWidth / 2));
                            newTopMargin = (int) (pivotY - (scaledHeight / 2));
                        }

                        // layout() moves views without changing their LayoutParams; onScaleEnd
                        // later writes the result back.
                        if (!clamped) {
                            // 最大サイズで制限されていない場合のみレイアウトを更新
                            stampLayer.layout(
                                    newLeftMargin,
                                    newTopMargin,
                                    newLeftMargin + (int) scaledWidth,
                                    newTopMargin + (int) scaledHeight
                            );

                            stampImage.layout(
                                    0,
                                    0,
                                    (int)scaledWidth,
                                    (int)scaledHeight
                            );

                            // Remembered as the fallback for the minimum-size rule.
                            savedWidth = scaledWidth;
                            savedHeight = scaledHeight;

                            // ズーム中にもボタンの位置管理を行う
                            // okボタンと回転削除ボタンたちのY座標指定
                            int yAhead = newTopMargin;
                            // Button positions mirror rotateStamp but use the live frame size; all
                            // three buttons keep their size while zooming.
                            int xAhead = newLeftMargin;

                            int resultDeleteButtonX =0;

                            // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
                            if(xAhead < okButton.getHeight()/2){
                                // レイアウトの左隅にボタンをくっつける
                                resultDeleteButtonX = 0;
                            }else{
                                // レイアウトに左側が収まる場合はボタンの幅の半分がはみ出さないように調整
                                resultDeleteButtonX = xAhead - (rotateButton.getWidth() / 2);
                            }

                            // Same top-edge rule as for the delete button: stick to 0 when within
                            // half a button of the edge.
                            if(yAhead < okButton.getHeight()/2){
                                //レイアウトの上端にボタンをくっつける
                                yAhead = 0;
                            }else{
                                // レイアウトに上側が収まる場合はボタンの高さの半分がはみ出さないように調整
                                yAhead = yAhead - (rotateButton.getHeight() / 2);
                            }

                            int resultXInner =0;
                            int resultYInner =0;

                            // 右端を越える場合は右端に合わせる
                            float scaledRight = newLeftMargin + scaledWidth;
                            // The rotate button sits at the bottom-right corner, flush inside when
                            // it would cross the edge.
                            if(scaledRight + okButton.getWidth()/2 > parentWidth){
                                resultXInner = parentWidth - okButton.getWidth();
                            }else{
                                resultXInner = (int)(scaledRight - okButton.getWidth()/2);
                            }

                            // 下端を越える場合は下端に合わせる
                            float scaledBottom = newTopMargin + scaledHeight;
                            if(scaledBottom + okButton.getWidth()/2 > parentHeight){
                                resultYInner = parentHeight - okButton.getWidth();
                            }else{
                                resultYInner = (int)(scaledBottom - okButton.getWidth()/2);
                            }

                            // 回転ボタン位置を調整。右下
                            rotateButton.layout(
                                    resultXInner,
                                    resultYInner,
                                    resultXInner + rotateButton.getWidth(),
                                    resultYInner + rotateButton.getHeight()
                            );

                            // OK shares the rotate button's x and the top row with delete.
                            okButton.layout(
                                    resultXInner,
                                    yAhead,
                                    resultXInner + okButton.getWidth(),
                                    yAhead+ okButton.getHeight()
                            );

                            deleteButton.layout(
                                    resultDeleteButtonX,
                                    yAhead,
                                    resultDeleteButtonX+ deleteButton.getWidth(),
                                    yAhead+ deleteButton.getHeight()
                            );

                        }

                        // 最大サイズ制限フラグをリセット
                        clamped = false;

                        // The base onScale returns false, so the detector keeps accumulating and
                        // getScaleFactor stays relative to the gesture start, which fits
                        // multiplying the committed size.
                        return super.onScale(detector);
                    }

                    /* ズーム終了時の処理 */
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                        // Ending the pinch lets onTouchEvent resume dragging, but only once touch
                        // is re-enabled after the delay.
                        super.onScaleEnd(detector);
                        // scaling flag to false
                        scaling = false;

                        // スタンプサイズを取得
                        stampWidth = stampLayer.getWidth();
                        // This reads back the size that the last onScale frame applied with
                        // layout().
                        stampHeight = stampLayer.getHeight();

                        // スタンプコンテナのサイズを縮小・拡大に応じて変更
                        LayoutParams stampLayerParams = createLayoutParams(stampWidth, stampHeight);
                        // 変更されたマージンをセット
                        stampLayerParams.setMargins(stampLayer.getLeft(), stampLayer.getTop(), 0, 0);
                        // Writing the current geometry into LayoutParams keeps the pinch result
                        // from being undone by the next layout pass.
                        stampLayer.setLayoutParams(stampLayerParams);

                        // スタンプ画像のサイズを縮小・拡大に応じて変更
                        LayoutParams stampImageParams = createLayoutParams(stampWidth, stampHeight);
                        stampImage.setLayoutParams(stampImageParams);

                        // 回転ボタンのサイズを取得。ズームイン・アウトしてもサイズは変更しない
                        LayoutParams rotateParams = createLayoutParams(
                                rotateButton.getWidth(),
                                rotateButton.getHeight()
                        );

                        // 変更されたマージンをセット
                        rotateParams.setMargins(
                                rotateButton.getLeft(),
                                rotateButton.getTop(),
                                0,
                                0
                        );
                        // Each button's current position is frozen into margins in the same way.
                        rotateButton.setLayoutParams(rotateParams);

                        // okボタンのサイズを取得。ズームイン・アウトしてもサイズは変更しない
                        LayoutParams okParams = createLayoutParams(
                                okButton.getWidth(),
                                okButton.getHeight()
                        );

                        // 変更されたマージンをセット
                        okParams.setMargins(okButton.getLeft(), okButton.getTop(), 0, 0);
                        okButton.setLayoutParams(okParams);

                        // 削除ボタンのサイズを取得。ズームイン・アウトしてもサイズは変更しない
                        LayoutParams deleteParams = createLayoutParams(
                                deleteButton.getWidth(),
                                deleteButton.getHeight()
                        );

                        // 変更されたマージンをセット
                        deleteParams.setMargins(deleteButton.getLeft(), deleteButton.getTop(), 0, 0);
                        deleteButton.setLayoutParams(deleteParams);

                        // スタンプ移動などのタッチイベントをディレイさせる
                        enableTouchDelayed();
                    }
                });

    }

    /**
     * Blocks drag moves for 100 ms; used after a pinch and on each touch down, so that stray
     * finger motion does not move the stamp.
     */
    private void enableTouchDelayed() {

        touchEnabled = false;

        // 100ms遅らせてからtouchをtrueにする
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
            }
        };

        // new Handler() binds to the calling thread's Looper, here the UI thread that delivers
        // touches, so the flag is flipped on that same thread.
        handler.postDelayed(runnable, 100);

    }

    /**
     * パラメーターを生成して返す
     *
     * @param width  幅
     * @param height 高さ
     * @return 生成したパラメーター
     */
    public LayoutParams createLayoutParams(int width, int height) {
        // Width and height are pixel sizes; margins are set by the callers.
        LayoutParams params = new LayoutParams(width, height);

        return params;
    }

    /**
     * ビューをセットアップ
     * @param width  スタンプの幅
     * @param height スタンプの高さ
     */
    public void setup(RelativeLayout stampLayer, int width, int height, int left, int top, int right, int bottom) {

        // left, top, right and bottom give the stamp's position and the limits used for button
        // placement; this may be called again for another container, reusing the same buttons.
        this.stampLayer = stampLayer;

        // aspectRatio
        aspectRatio = (float) height / width;

        // 保持している回転インデックスを取得
        rotationIndex = stampLayer.getId();
        // A container without an id (View.NO_ID) starts at rotation 0; one set up before keeps its
        // stored index.
        if (rotationIndex == View.NO_ID){
            rotationIndex = 0;
        }

        LogWrapper.logDebug("現在の角度" + rotationIndex);
        this.stampLayer.setId(rotationIndex);

        // スタンプの参照
        this.stampImage = (ImageView) this.stampLayer.getChildAt(0);
        // Initial committed size; pinch and rotation both start from these values.
        stampWidth = width;
        stampHeight = height;

        // デバイスサイズ取得オブジェクトを生成する
        DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(getContext());
        // 画面密度を取得
        density = deviceSizeUtil.getDensity();

        // ボタンの大きさ指定
        int imageAndButtonSize = (int) (density * 30);

        // The buttons are created and added only on the first setup; later calls just reposition
        // them and re-register their listeners.
        if(rotateButton == null){
            rotateButton = new ImageView(context);
            this.addView(rotateButton);

            okButton = new ImageView(context);
            this.addView(okButton);

            deleteButton = new ImageView(context);
            this.addView(deleteButton);
        }

        // At density 2 each button is 60 px, so half a button is 30 px.
        int buttonHalf = imageAndButtonSize /2;

        // okボタンと削除ボタンのY座標指定
        int yAhead = top;
        // 削除ボタンX座標指定
        int xAhead = left;

        // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
        if(xAhead < buttonHalf){
            //レイアウトの左隅にボタンをくっつける
            xAhead = 0;
        }else{
            // レイアウトに収まる場合はボタンの幅の半分がはみ出さないように調整
            xAhead = xAhead - buttonHalf;
        }

        // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
        if(yAhead < buttonHalf){
            //レイアウトの上端にぴったりくっつける
            yAhead = 0;
        }else{
            // レイアウトに収まる場合はボタンの高さの半分がはみ出さないように調整
            yAhead = yAhead - buttonHalf;
        }

        int resultX = 0;
        // 右が収まっていない時は右余白を強制的につける
        if(left + stampWidth + buttonHalf > right){
            // Without room on the right, the rotate button goes flush inside the stamp's right
            // edge: left 300 with width 200, bound 520 and half 30 gives 530 > 520, so x is 440.
            resultX = left + stampWidth - imageAndButtonSize;
        }else{
            resultX = (int)((left + stampWidth) - buttonHalf);
        }

        int okY = yAhead;
        int resultY =0;
        // 下が収まっていない時は下端からボタンサイズ分引いた位置にする
        if(top + stampHeight + buttonHalf > bottom){
            // Without room below, the rotate button is placed one button above the bottom bound.
            resultY = bottom - imageAndButtonSize;

            // okボタンが回転ボタンと重なる場合はさらにボタン1個分上にずらす
            if(yAhead > bottom - imageAndButtonSize*2){
                // When the top-row OK position would fall within two buttons of the bottom, OK
                // moves one button above the rotate button so that they do not overlap.
                okY = resultY - imageAndButtonSize;
            }

        }else{
            resultY = (int)((top + stampHeight) - buttonHalf);
            // Keeps the rotate button at least one button below the top, under the OK and delete
            // row.
            if(resultY < imageAndButtonSize){
                resultY = imageAndButtonSize;
            }
        }

        // 回転ボタンのセット
        rotateButton.setImageResource(R.drawable.selector_stamp_rotate);

        // All three buttons are 30dp squares, the same size assumed later when getWidth and
        // getHeight are mixed.
        RelativeLayout.LayoutParams rotateParams = createLayoutParams(
                (int)(30 * density),
                (int)(30 * density)
        );

        // ボタン位置を調整。右下
        rotateParams.setMargins(resultX, resultY, 0, 0);
        rotateButton.setLayoutParams(rotateParams);
        rotateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateStamp();
                    }
                }
        );

        // okボタンのセット
        okButton.setImageResource(R.drawable.selector_stamp_ok);

        RelativeLayout.LayoutParams okParams = createLayoutParams(
                (int)(30 * density),
                (int)(30 * density)
        );

        okParams.setMargins(resultX, okY, 0, 0);
        okButton.setLayoutParams(okParams);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Event 1 means the OK button was tapped.
                        stampTapListener.onEvent(1);
                    }
                }
        );

        // 削除ボタンのセット
        deleteButton.setImageResource(R.drawable.selector_stamp_delete);

        RelativeLayout.LayoutParams deleteParams = createLayoutParams(
                (int)(30 * density),
                (int)(30 * density)
        );

        deleteParams.setMargins(xAhead, yAhead, 0, 0);
        deleteButton.setLayoutParams(deleteParams);
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Event 2 means the delete button was tapped.
                        stampTapListener.onEvent(2);
                    }
                }
        );

        // スタンプ画像のIDが0ならロゴとして削除ボタンを非表示にする
        isLogo= ((ImageView)stampLayer.getChildAt(0)).getId() == 0;
        // INVISIBLE hides the delete button and stops its taps; VISIBLE restores it when the same
        // button is reused for a non-logo stamp.
        LogWrapper.logDebug("ロゴのID" + isLogo);
        if(isLogo){
            deleteButton.setVisibility(INVISIBLE);
        }else{
            deleteButton.setVisibility(VISIBLE);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 対象領域サイズの取得
        super.onLayout(changed, left, top, right, bottom);
        // These are right and bottom edges in the parent's coordinates, recorded after the base
        // class positions the children.
        parentWidth = getRight();
        parentHeight = getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // セットアップが終わっていない場合はスタンプ範囲を設定する前なので無視
        if (parentWidth == 0) {
            // Events are consumed but ignored until the first layout has set the bounds.
            return true;
        }

        // 最初にピンチイン・アウト
        scaleDetector.onTouchEvent(event);
        // ピンチイン・アウト中だったら処理をスキップ
        if (scaling) {
            // While a pinch is active, drag handling is skipped entirely.
            return true;
        }

        // Raw screen coordinates stay steady while the stamp moves under the finger.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // ドラッグ移動
        switch (event.getAction()) {
            // Touch down records the start point and restarts the 100 ms delay before moves take
            // effect.
            case MotionEvent.ACTION_DOWN:

                // 100ms遅らせてからtouchをtrueにする
                enableTouchDelayed();
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                //　タッチ操作の有効化がディレイする前にMOVEが呼ばれてしまった場合は何もしない
                if (!touchEnabled) {
                    // Early moves are dropped, but lastTouch is still updated at the end, so they
                    // do not add up into a jump later.
                    break;
                }

                // 移動量の算出
                int dx = x - lastTouchX;
                int dy = y - lastTouchY;

                // New position = current position + finger delta since the previous event.
                int resultLeft = stampLayer.getLeft() + dx;
                int resultTop = stampLayer.getTop() + dy;

                // The left and top clamps run first; if the stamp were larger than the layer, the
                // right and bottom clamps below would win and push it negative.
                if (resultLeft < 0){
                    resultLeft = 0;
                }

                if (resultTop < 0){
                    resultTop = 0;
                }

                // 右端を越える場合は調整
                if (resultLeft + stampLayer.getWidth() > parentWidth) {
                    resultLeft = parentWidth - stampLayer.getWidth();
                }

                // 下端を越える場合は調整
                if (resultTop + stampLayer.getHeight() > parentHeight) {
                    resultTop = parentHeight - stampLayer.getHeight();
                }

                // 削除ボタンのY座標指定
                int yAhead = resultTop;
                // 削除ボタンのX座標指定
                int xAhead = resultLeft;

                // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
                if(xAhead < okButton.getHeight()/2){
                    //レイアウトの左隅にぴったりくっつける
                    xAhead = 0;
                }else{
                    // レイアウトに収まる場合はボタンの幅の半分がはみ出さないように調整
                    xAhead = xAhead - (rotateButton.getWidth() / 2);
                }

                // 開始位置よりボタンの高さの半分より狭かったら開始位置を0にセット
                if(yAhead < okButton.getHeight()/2){
                    //レイアウトの上端にぴったりくっつける
                    yAhead = 0;
                }else{
                    // レイアウトに収まる場合はボタンの高さの半分がはみ出さないように調整
                    yAhead = yAhead - (rotateButton.getHeight() / 2);
                }

                int resultX = 0;
                // 右が収まっていない時は右余白を強制的につける
                if(resultLeft + stampLayer.getWidth() + okButton.getWidth()/2 > parentWidth){
                    resultX = parentWidth - okButton.getWidth();
                }else{
                    resultX = (int)(resultLeft + stampLayer.getWidth()) - okButton.getWidth()/2;
                }

                int resultY =0;
                // 下が収まっていない時は下端からボタンサイズ分引いた位置にする
                if(resultTop + stampLayer.getHeight() + okButton.getWidth()/2 > parentHeight){
                    resultY = parentHeight - okButton.getWidth();

                }else{
                    resultY = resultTop + stampLayer.getHeight() - okButton.getWidth()/2;
                }

                // okボタンが下端付近の場合はボタン2個分上に配置
                int okY = yAhead;
                // When OK would sit within two buttons of the bottom, it is placed two buttons
                // above the bottom bound.
                if (yAhead + okButton.getHeight() > parentHeight - okButton.getHeight()){
                    okY = parentHeight - (okButton.getHeight() * 2);
                }

                // 回転ボタンのY座標がボタン1個分未満にならないようにする
                if(resultY < okButton.getHeight()){
                    // The rotate button stays at least one button below the top, under the top
                    // row.
                    resultY = okButton.getHeight();
                }

                // okボタンのX座標がボタン1個分未満にならないようにする
                int okX = resultX;
                // OK keeps at least one button's width from the left edge, so it does not cover
                // the delete button.
                if(resultX < deleteButton.getWidth()){
                    okX = deleteButton.getWidth();
                }

                // 削除ボタンが右端付近の場合はボタン2個分左に配置
                if(xAhead + deleteButton.getWidth() > parentWidth - okButton.getWidth()){
                    // Near the right edge, delete moves two buttons left of it, leaving room for
                    // OK.
                    xAhead = parentWidth - (deleteButton.getWidth() * 2);
                }

                // スタンプレイヤーの移動
                stampLayer.layout(
                        resultLeft,
                        resultTop,
                        resultLeft + stampLayer.getWidth(),
                        resultTop + stampLayer.getHeight()
                );

                // 回転ボタンの移動
                rotateButton.layout(
                        resultX,
                        resultY,
                        resultX + rotateButton.getWidth(),
                        resultY + rotateButton.getHeight()
                );

                // OK may differ from the rotate button's x and from delete's y because of the
                // adjustments above.
                okButton.layout(
                        okX,
                        okY,
                        okX + okButton.getWidth(),
                        okY+ okButton.getHeight()
                );

                deleteButton.layout(
                        xAhead,
                        yAhead,
                        xAhead + deleteButton.getWidth(),
                        yAhead+ deleteButton.getHeight()
                );

            // Lifting the finger commits nothing; the dragged position exists only through
            // layout() until the next LayoutParams update.
            case MotionEvent.ACTION_UP:
                // 何もしない
                break;
            default:
                break;
        }

        //　ワンフレーム前のタッチした位置を保存しておく
        lastTouchX = x;
        // Updated for every action, so the next move measures from this event.
        lastTouchY = y;

        // The layer always consumes touches, so events do not reach views beneath it.
        return true;
    }

    /**
     * スタンプタップリスナーを設定
     *
     * @param listener リスナー
     */
    public void setStampTapListener(StampTapListener listener) {
        // Must be called before the OK or delete button is tapped.
        this.stampTapListener = listener;
    }
}
