/*
 * Shows a movable, resizable crop frame over an image and cuts the matching region out of a
 * bitmap. setObject() builds a fresh frame for the chosen shape, centres it, and 200 ms later adds
 * four corner handles around it. onTouchEvent() decides on ACTION_DOWN whether a handle or the
 * frame body was pressed. It then moves the frame or resizes it on ACTION_MOVE, keeping the
 * opposite corner fixed through the fixed* fields, and calls layoutHandles() to re-place the
 * handles. cropBitmap() scales the frame's view coordinates into source-bitmap pixels, optionally
 * rounds the result, and removes the frame, so setObject() must run again before the next crop.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import app.imagecache.BitmapUtils;
import app.imagecache.ScreenMetrics;

/**
 * 画像トリミングフレーム
 *
 */
public class ImageCropView extends RelativeLayout {

    // コンテキスト
    public Context context = null;

    // 固定枠にスケールを合わせる値
    private float density = 0f;

    // 現在の形状タイプ 2:四角 3:円 4:正方形
    private int mode = -1;

    // トリミング枠
    private RelativeLayout cropFrame = null;

    // トリミング枠操作カーソル
    // 左上
    private ImageView handleTopLeft = null;
    // 右上
    private ImageView handleTopRight = null;
    // 左下
    private ImageView handleBottomLeft = null;
    // 右下
    private ImageView handleBottomRight = null;

    // 枠を動かすタッチの対象
    // 0:無し 1:枠 2:左上 3:右上 4:左下 5:右下
    private int dragTarget = 0;

    // 固定点座標
    int fixedRight = 0;
    /**
     * Frame edges captured on each ACTION_DOWN; during a resize drag the corner opposite the
     * grabbed handle is pinned to these values, so the frame grows or shrinks from that corner
     * rather than drifting.
     */
    int fixedBottom = 0;
    int fixedLeft = 0;
    int fixedTop = 0;

    // 現在のタッチ座標
    private int touchX;
    /**
     * Last processed touch position; ACTION_MOVE measures its delta from here, and it is only
     * updated when the event is not rejected by an early return.
     */
    private int touchY;

    /**
     * コンストラクタ
     */
    public ImageCropView(Context context) {
        // The view is built only in code; init() must run before any sizing because every handle
        // dimension is derived from density.
        super(context);
        init(context);
    }

    /**
     * 初期処理
     */
    private void init(Context context) {
        this.context = context;
        // スケール計算用の値を取得
        ScreenMetrics info = new ScreenMetrics(getContext());
        // density turns the 30-unit handle size into pixels, e.g. density 2.0 gives 60 px handles
        // with a 30 px half-size used for centring.
        density = info.getDensity();
    }

    /**
     * カーソル押下チェック
     */
    private boolean hitHandle(int x, int y) {
        boolean hit = false;
        // Resetting first means a miss leaves dragTarget at 0, so a later ACTION_MOVE changes
        // nothing.
        dragTarget = 0;

        // カーソルと接触チェック
        if (x >= handleTopLeft.getLeft() && x <= handleTopLeft.getRight() && y >= handleTopLeft.getTop() && y <= handleTopLeft.getBottom()) {
            // Handles are tested top-left, bottom-left, top-right, bottom-right, and the first
            // match wins, which decides the target when a small frame makes handles overlap.
            // Coordinates are in this view's space because the handles are its direct children.
            dragTarget = 2;
            hit = true;
        } else if (x >= handleBottomLeft.getLeft() && x <= handleBottomLeft.getRight() && y >= handleBottomLeft.getTop()
                && y <= handleBottomLeft.getBottom()) {
            dragTarget = 4;
            hit = true;
        } else if (x >= handleTopRight.getLeft() && x <= handleTopRight.getRight() && y >= handleTopRight.getTop()
                && y <= handleTopRight.getBottom()) {
            dragTarget = 3;
            hit = true;
        } else if (x >= handleBottomRight.getLeft() && x <= handleBottomRight.getRight() && y >= handleBottomRight.getTop()
                && y <= handleBottomRight.getBottom()) {
            dragTarget = 5;
            hit = true;
        }
        return hit;
    }

    /**
     * 枠押下チェック
     */
    private boolean hitFrame(int x, int y) {
        boolean hit = false;
        // onTouchEvent only reaches this when hitHandle() missed, so the reset cannot undo a
        // handle hit.
        dragTarget = 0;
        // 枠と接触チェック
        if (x >= cropFrame.getLeft() && x <= cropFrame.getRight() && y >= cropFrame.getTop() && y <= cropFrame.getBottom()) {
            dragTarget = 1;
            hit = true;
        }
        return hit;
    }

    /**
     * カーソル設置
     */
    private void layoutHandles(int left, int top) {

        // 枠の幅と位置取得 px
        int size = (int) (30 * density);
        // Frame size is read from the last layout pass, so it reflects the size before any
        // LayoutParams just set in the same event are applied.
        int height = cropFrame.getHeight();
        int width = cropFrame.getWidth();

        // カーソル設置不足位置調整
        int difLeft = 0;
        // Each dif value records how far the frame's left/top was pushed inward (or its
        // right/bottom pulled back) so that a handle's half-size fits inside this view; handles on
        // the other side use it to stay on their true edge.
        int difTop = 0;
        int difBottom = 0;
        int difRight = 0;

        // 辺にいる場合の補正
        if (left < size / 2) {
            difLeft = size / 2 - left;
            left = size / 2;
        }
        if (top < size / 2) {
            difTop = size / 2 - top;
            top = size / 2;
        }
        // With 60 px handles, view width 500 and frame width 200, a left of 290 gives 290+200+30 =
        // 520 > 500, so difRight = 20 and left becomes 270.
        if (left + width + size / 2 > getWidth()) {
            difRight = left + width + size / 2 - getWidth();
            left = getWidth() - width - size / 2;
        }
        if (top + height + size / 2 > getHeight()) {
            difBottom = top + height + size / 2 - getHeight();
            top = getHeight() - height - size / 2;
        }

        // 左右両方はみ出す場合は左側の補正を行わない
        if (difLeft != 0 && difRight != 0) {
            // When a frame is too wide to fit with both half-handles, only the right-side clamp is
            // kept, so the right handles are placed from the right-clamped left.
            difLeft = 0;
        }

        // 配置
        // カーソル左上
        RelativeLayout.LayoutParams param = createLayoutParams((int) (30 * density), (int) (30 * density));
        // Adding difRight back undoes the right-side clamp for the left handles. Example: left 10
        // → difLeft 20, left 30, giving a top-left margin of 0 and a top-right margin of
        // 30+200-30-20 = 180, whose centre 210 is still the frame's real right edge.
        param.setMargins(left - size / 2 + difRight, top - size / 2 + difBottom, 0, 0);
        handleTopLeft.setLayoutParams(param);

        // カーソル左下
        param = ((RelativeLayout.LayoutParams) handleBottomLeft.getLayoutParams());
        // The bottom-left and right-side handles reuse the LayoutParams that addHandles()
        // installed, so addHandles() must have run before any drag reaches here.
        param.setMargins(left - size / 2 + difRight, top + height - size / 2 - difTop, 0, 0);
        handleBottomLeft.setLayoutParams(param);

        // カーソル右上
        param = ((RelativeLayout.LayoutParams) handleTopRight.getLayoutParams());
        param.setMargins(left + width - size / 2 - difLeft, top - size / 2 + difBottom, 0, 0);
        handleTopRight.setLayoutParams(param);

        // カーソル右下
        param = ((RelativeLayout.LayoutParams) handleBottomRight.getLayoutParams());
        param.setMargins(left + width - size / 2 - difLeft, top + height - size / 2 - difTop, 0, 0);
        handleBottomRight.setLayoutParams(param);
    }

    /**
     * カーソル追加
     */
    private void addHandles() {
        // カーソル配置座標
        int left = cropFrame.getLeft() - (int) (30 * density) / 2;
        // Each margin is a frame corner minus half the handle size, so every handle is centred on
        // its corner. The frame's getLeft()/getWidth() are only valid once it has been laid out,
        // which is why setObject() delays this call by 200 ms.
        int top = cropFrame.getTop() - (int) (30 * density) / 2;
        int bottom = cropFrame.getTop() - (int) (30 * density) / 2 + cropFrame.getHeight();
        int right = cropFrame.getLeft() - (int) (30 * density) / 2 + cropFrame.getWidth();

        // カーソル配置
        // カーソル左上
        RelativeLayout.LayoutParams param = createLayoutParams((int) (30 * density), (int) (30 * density));
        // Only the first addView puts a handle in this view; layoutHandles() later changes just
        // its margins.
        param.setMargins(left, top, 0, 0);
        addView(handleTopLeft, param);

        // カーソル左下
        param = createLayoutParams((int) (30 * density), (int) (30 * density));
        param.setMargins(left, bottom, 0, 0);
        addView(handleBottomLeft, param);

        // カーソル右上
        param = createLayoutParams((int) (30 * density), (int) (30 * density));
        param.setMargins(right, top, 0, 0);
        addView(handleTopRight, param);

        // カーソル右下
        param = createLayoutParams((int) (30 * density), (int) (30 * density));
        param.setMargins(right, bottom, 0, 0);
        addView(handleBottomRight, param);
    }

    /**
     * トリミングした画像を返す
     */
    public Bitmap cropBitmap(Bitmap src, float scale) {
        // トリミング画像切り出し用
        int trimLeft = (int) (cropFrame.getLeft() * scale);
        // scale converts view pixels to source-bitmap pixels, e.g. frame left 100 and width 300
        // with scale 2.5 give trimLeft 250 and trimWidth 750. Each value is truncated by the int
        // cast.
        int trimTop = (int) (cropFrame.getTop() * scale);
        int trimWidth = (int) (cropFrame.getWidth() * scale);
        int trimHeight = (int) (cropFrame.getHeight() * scale);

        // 切抜範囲のログ出力
        LogWrapper.logDebug(cropFrame.getLeft() + "," + cropFrame.getTop() + "," + cropFrame.getWidth() + "," + cropFrame.getHeight() + "mTrim:"
                + trimLeft + "," + trimTop + "," + trimWidth + "," + trimHeight);
        // Logs the source size and scale alongside the frame and trim values above.
        LogWrapper.logDebug("トリミング画像生成:" + src.getWidth() + "," + src.getHeight() + "," + scale);
        // 正方形に切り出し
        if (mode == 4) {
            // For the square shape, height is forced to the width so rounding differences cannot
            // produce a non-square result.
            trimHeight = trimWidth;
        }
        // Bitmap.createBitmap rejects a zero width or height and a region that reaches past the
        // source, so isEmptyCrop() with the same scale can be used first to catch the zero-size
        // case.
        Bitmap cored = Bitmap.createBitmap(src, trimLeft, trimTop, trimWidth, trimHeight, null, true);

        // 丸の場合は画像を丸くする
        if(mode == 3) {
            // For the circle shape the square cut is passed to toRoundedBitmap, and its return
            // value replaces the rectangular bitmap.
            BitmapUtils p = new BitmapUtils();
            cored = p.toRoundedBitmap(cored, 1);
        }

        // トリミングフレームを削除
        this.removeAllViews();
        return cored;
    }

    /**
     * 枠が無効な場合はtrue
     */
    public boolean isEmptyCrop(float scale) {
        // Uses the same truncation as cropBitmap(), so e.g. a 1 px wide frame at scale 0.5 gives
        // (int) 0.5 = 0 and is reported empty.
        int trimWidth = (int) (cropFrame.getWidth() * scale);
        int trimHeight = (int) (cropFrame.getHeight() * scale);
        // いずれかが0なら無効
        if (trimWidth == 0 || trimHeight == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 現在の形状タイプ返す
     */
    public int getMode() {
        // Returns whatever setObject() or setMode() last stored, or -1 before either has run.
        return mode;
    }

    /**
     * レイアウトオブジェクト生成
     */
    public RelativeLayout.LayoutParams createLayoutParams(int x, int y) {
        // Every LayoutParams in this class is built through this method, each with exact pixel
        // width and height.
        return new RelativeLayout.LayoutParams(x, y);
    }

    /**
     * 表示・非表示を切り替える
     */
    public void setHandlesVisibility(int val) {
        // Needs the frame and handles created by setObject(); val is one of the View visibility
        // constants and is applied to all five views alike.
        cropFrame.setVisibility(val);
        handleTopLeft.setVisibility(val);
        handleBottomLeft.setVisibility(val);
        handleTopRight.setVisibility(val);
        handleBottomRight.setVisibility(val);
    }

    // 有効フラグ
    private boolean enabled = true;

    /**
     * Every path returns true, so this view consumes the whole gesture and keeps receiving
     * ACTION_MOVE after an accepted or ignored ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 動作停止中は何もしない
        if (!enabled) {
            // enabled is cleared by setObject() for 500 ms, so touches landing while a new frame
            // is being built are dropped.
            return true;
        }

        // トリミング枠未生成の場合は何もしない
        if (cropFrame == null) {
            // Before the first setObject() there is nothing to hit-test or move.
            return true;
        }

        // 座標取得
        int x = (int) event.getX();
        int y = (int) event.getY();

        // 画面からはみ出して押された場合は無効
        if (x > getWidth() || y > getHeight() || x < 0 || y < 0) {
            // An out-of-range point returns before touchX/touchY are updated, so the next accepted
            // move measures its delta from the last in-range point.
            return true;
        }

        // イベント取得
        int event_num = event.getAction();

        // イベント処理
        switch (event_num) {
            // 押下
            case MotionEvent.ACTION_DOWN:
                // 各固定点位置取得
                fixedRight = cropFrame.getRight();
                // The frame's edges at press time become the anchor for the whole drag, so later
                // moves resize relative to where the gesture began, not to the previous move.
                fixedBottom = cropFrame.getBottom();
                fixedLeft = cropFrame.getLeft();
                fixedTop = cropFrame.getTop();
                // 操作対象チェック
                if (!hitHandle(x, y) && !hitFrame(x, y)) {
                    // Short-circuit order matters: handles are checked before the frame body, so
                    // pressing a handle that lies over the frame resizes instead of moving it.
                    return true;
                }
                // タッチ座標を保持
                touchX = x;
                // Needed so the first ACTION_MOVE measures a delta from the press point.
                touchY = y;
                break;
            // 押しっぱなし
            case MotionEvent.ACTION_MOVE:
                // 相対移動位置
                int difX = x - touchX;
                int difY = y - touchY;
                // The proposed position is the current frame edge plus the finger's delta, so the
                // frame moves by the same amount as the finger rather than jumping under it.
                int toLeft = cropFrame.getLeft() + difX;
                int toTop = cropFrame.getTop() + difY;
                // 移動位置補正
                if (toLeft < 0) {
                    // Only the negative side is clamped here; the right and bottom limits depend
                    // on the target and are applied inside each case.
                    toLeft = 0;
                }
                if (toTop < 0) {
                    toTop = 0;
                }
                // カーソルサイズ
                int size = (int) (30 * density);
                // 移動対象に応じた処理
                RelativeLayout.LayoutParams lparam = null;
                // val holds the side length of a square or circle frame during a corner resize.
                int val = 0;
                switch (dragTarget) {
                    // 枠
                    case 1:
                        // 枠の移動処理（画面域をはみ出さない）
                        RelativeLayout.LayoutParams params = null;
                        // Example: view width 500, frame width 200, left 280 plus a 50 px move
                        // gives 330; 330+200 > 500, so toLeft becomes 300 and the frame rests
                        // against the right edge.
                        if (toLeft + cropFrame.getWidth() > getWidth()) {
                            toLeft = getWidth() - cropFrame.getWidth();
                        }
                        if (toTop + cropFrame.getHeight() > getHeight()) {
                            toTop = getHeight() - cropFrame.getHeight();
                        }
                        // レイアウト設定
                        params = createLayoutParams(cropFrame.getWidth(), cropFrame.getHeight());
                        // A plain top/left margin places the moved frame without any alignment
                        // rules.
                        params.setMargins(toLeft, toTop, 0, 0);
                        cropFrame.setLayoutParams(params);
                        // カーソル再設置
                        layoutHandles(toLeft, toTop);
                        break;
                    // カーソル左上
                    case 2:
                        // 枠サイズチェック
                        if (fixedRight - x < size || fixedBottom - y < size) {
                            // Refusing the move when the frame would become narrower or shorter
                            // than one handle keeps all four handles separable; touchX/touchY are
                            // not updated, so the next move is measured from the older point.
                            return true;
                        }
                        // 通常
                        if (mode == 2) {
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(fixedRight - toLeft, fixedBottom - toTop);
                            // Aligning to the parent's right and bottom with margins equal to the
                            // distance from fixedRight/fixedBottom to the view's edges pins the
                            // bottom-right corner while the width and height change.
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lparam.setMargins(0, 0, getWidth() - fixedRight, getHeight() - fixedBottom);
                            cropFrame.setLayoutParams(lparam);
                            layoutHandles(toLeft, toTop);
                            // 正方形・円
                        } else if (mode == 4 || mode == 3) {
                            // どっちに合わせるか
                            val = Math.max(fixedRight - x, fixedBottom - y);
                            // 画面からはみ出す場合は変更
                            if (val > fixedBottom) {
                                // The side is capped at the fixed corner's distance to the top and
                                // left edges, so the square's top-left corner cannot move above or
                                // left of this view.
                                val = fixedBottom;
                            }
                            if (val > fixedRight) {
                                val = fixedRight;
                            }
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(val, val);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            LogWrapper.logDebug(x + ",0サイズ" + val + "," + fixedRight);
                            lparam.setMargins(0, 0, getWidth() - fixedRight, getHeight() - fixedBottom);
                            cropFrame.setLayoutParams(lparam);
                            // The handles take the square's own top-left, here (400-250, 300-250)
                            // = (150, 50), not the finger position.
                            layoutHandles(fixedRight - val, fixedBottom - val);
                        }
                        break;
                    // カーソル右上
                    case 3:
                        // 枠サイズチェック
                        if (x - fixedLeft < size || fixedBottom - toTop < size) {
                            // Same minimum-size guard as the top-left case, mirrored for a right
                            // handle; width is measured from the pinned left edge.
                            return true;
                        }
                        // 通常
                        if (mode == 2) {
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(x - fixedLeft, fixedBottom - toTop);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lparam.setMargins(fixedLeft, 0, 0, getHeight() - fixedBottom);
                            cropFrame.setLayoutParams(lparam);
                            layoutHandles(fixedLeft, toTop);
                            // 正方形・円
                        } else if (mode == 4 || mode == 3) {
                            // どっちに合わせるか
                            val = Math.max(x - fixedLeft, fixedBottom - y);
                            // 画面からはみ出す場合は変更
                            if (val > getWidth() - fixedLeft) {
                                // The square must not pass the right edge of this view or extend
                                // above its top, so its side is capped by both room-to-right and
                                // fixedBottom.
                                val = getWidth() - fixedLeft;
                            }
                            if (val > fixedBottom) {
                                val = fixedBottom;
                            }
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(val, val);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lparam.setMargins(fixedLeft, 0, 0, getHeight() - fixedBottom);
                            cropFrame.setLayoutParams(lparam);
                            // The square keeps its left edge and grows upward, so its top is
                            // fixedBottom - val.
                            layoutHandles(fixedLeft, fixedBottom - val);
                        }
                        break;
                    // カーソル左下
                    case 4:
                        // 枠サイズチェック
                        if (cropFrame.getRight() - toLeft < size || y - cropFrame.getTop() < size) {
                            // Guard against a frame smaller than one handle; this case measures
                            // from the frame's current right and top edges.
                            return true;
                        }
                        // 通常
                        if (mode == 2) {
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(fixedRight - x, y - fixedTop);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(0, fixedTop, getWidth() - fixedRight, 0);
                            cropFrame.setLayoutParams(lparam);
                            // The handles start at the finger's x and the unchanged top.
                            layoutHandles(x, fixedTop);
                            // 正方形・円
                        } else if (mode == 4 || mode == 3) {
                            // どっちに合わせるか
                            val = Math.max(fixedRight - x, y - fixedTop);
                            // 画面からはみ出す場合は変更
                            if (val > getHeight() - fixedTop) {
                                // The side is capped by the room below fixedTop and by fixedRight,
                                // so the square stays inside the view downward and to the left.
                                val = getHeight() - fixedTop;
                            }
                            if (val > fixedRight) {
                                val = fixedRight;
                            }
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(val, val);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(0, fixedTop, getWidth() - fixedRight, 0);
                            cropFrame.setLayoutParams(lparam);
                            // The square's left edge is fixedRight - val; its top does not move.
                            layoutHandles(fixedRight - val, fixedTop);
                        }
                        break;
                    // カーソル右下
                    case 5:
                        // 枠サイズチェック
                        if (x - cropFrame.getLeft() < size || y - cropFrame.getTop() < size) {
                            // Minimum-size guard measured from the frame's current left and top,
                            // which do not move during this drag.
                            return true;
                        }
                        // 通常
                        if (mode == 2) {
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(x - fixedLeft, y - fixedTop);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(fixedLeft, fixedTop, 0, 0);
                            cropFrame.setLayoutParams(lparam);
                            // Both left and top are unchanged, so the handles are laid out from
                            // the fixed corner.
                            layoutHandles(fixedLeft, fixedTop);
                            // 正方形・円
                        } else if (mode == 4 || mode == 3) {
                            // どっちに合わせるか
                            val = Math.max(x - fixedLeft, y - fixedTop);
                            // 画面からはみ出す場合は変更
                            if (val > getWidth() - fixedLeft) {
                                val = getWidth() - fixedLeft;
                            }
                            if (val > getHeight() - fixedTop) {
                                val = getHeight() - fixedTop;
                            }
                            // 枠サイズ変更/カーソル再設置
                            lparam = createLayoutParams(val, val);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(fixedLeft, fixedTop, 0, 0);
                            cropFrame.setLayoutParams(lparam);
                            // The square grows right and down from the pinned top-left corner.
                            layoutHandles(fixedLeft, fixedTop);
                        }
                        break;
                }
                // Other actions, such as ACTION_UP, skip the switch and only update the stored
                // touch position below.
                break;
        }

        // タッチ座標を保持
        touchX = x;
        touchY = y;

        return true;
    }

    /**
     * モード設定
     */
    public void setMode(int mode) {
        // Unlike setObject(), this changes only the shape used by later drags and cropBitmap();
        // the frame's size and background stay as they are.
        this.mode = mode;
    }

    /**
     * 四角、丸、正方形のいずれかを選択された場合に処理
     */
    public void setObject(int whichCrop) {
        // 無効中（操作直後の一定時間）は何もしない
        if(!enabled) {
            // A second call within 500 ms of the previous one is ignored completely, including its
            // shape change.
            return;
        }

        // 2回押下を無効
        enabled = false;
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        // 無効を解除
                        enabled = true;
                    }
                }, 500);

        // 形状タイプ設定
        mode = whichCrop;

        // トリミング枠を一旦削除
        this.removeAllViews();

        // トリミング枠生成
        cropFrame = new RelativeLayout(context);

        // 縦横サイズ
        int h = getLayoutParams().height;
        // These are this view's LayoutParams values, not measured sizes, so the caller must have
        // given it explicit pixel dimensions; the special MATCH_PARENT or WRAP_CONTENT values
        // would produce a negative size.
        int w = getLayoutParams().width;
        // The smaller side bounds the square and circle shapes so they fit both ways, e.g. 800×600
        // gives 600.
        int hw = Math.min(h, w);

        // サイズ調整
        int rh = h;
        int rw = w;
        int resId = 0;
        // The square and circle shapes use the short side for both dimensions, while shape 2 keeps
        // the full width and height.
        if (whichCrop == 4) {
            rh = hw;
            rw = hw;
            resId = R.drawable.area_rectangle;
        } else if (whichCrop == 3) {
            rh = hw;
            rw = hw;
            resId = R.drawable.area_circle;
        } else if (whichCrop == 2) {
            resId = R.drawable.area_rectangle;
        }

        // トリミング枠中央に配置
        RelativeLayout.LayoutParams param = createLayoutParams(rw / 2, rh / 2);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        // カーソル・イメージ生成
        cropFrame.setBackgroundResource(resId);
        // The bottom-left and bottom-right handles reuse the right and left arrow images, so each
        // diagonal pair shares one drawable.
        handleTopLeft = new ImageView(context);
        handleTopLeft.setImageResource(R.drawable.cut_arrow_left2);
        handleTopRight = new ImageView(context);
        handleTopRight.setImageResource(R.drawable.cut_arrow_right2);
        handleBottomLeft = new ImageView(context);
        handleBottomLeft.setImageResource(R.drawable.cut_arrow_right2);
        handleBottomRight = new ImageView(context);
        handleBottomRight.setImageResource(R.drawable.cut_arrow_left2);

        // トリミング枠配置
        // 領域確保後に実行
        handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        addHandles();
                    }
                }, 200);
        // The frame goes in immediately with CENTER_IN_PARENT; the first drag replaces these
        // params with explicit margins.
        addView(cropFrame, param);
    }

}
