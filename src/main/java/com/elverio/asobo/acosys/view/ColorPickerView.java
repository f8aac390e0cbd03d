/*
 * Draws a hue ring, a saturation and value triangle in the current hue, a preview bar of the
 * chosen color and thickness, and a tapered slider that sets that thickness, then turns touches on
 * these areas into a color, a point and a line width. The constructor scales all layout sizes by
 * screen density. On its first pass, onDraw also snapshots the drawing without the cursor into
 * pixels, so that onTouchEvent can read ring colors by coordinate. A ring touch sets the hue, a
 * triangle touch derives a color from that hue through computeColor, and a slider touch sets
 * lineThickness; callers read the results through getColor, getColorPoint and getLine.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;

/**
 * カラーピッカー.<br>
 *
 */
public class ColorPickerView extends View {
	/** リング外径 */
	private int outerRadius = 125;
	/** リング内径 */
	private int innerRadius = 80;
	/** 中央点X */
	private int centerX = outerRadius;
	/** 中央点Y */
	private int centerY = outerRadius;
	/** ビュー頂点 */
	private int barTop = centerY;
	/** 三角長辺 */
	private int triangleSide = 110;
	/** 三角高さ */
	private int triangleHeight = 0;
	/** ライン下端 */
	private int lineY = 290;
	/** スライダー下端 */
	private int bottomY = 340;
	/** スライダー幅 */
	private int sliderWidth = 245;
	/** スライダー左端 */
	private int sliderLeft = 0;
	/** ピクセル密度 */
	public float density = 0;

	/** １ピクセルデータ領域 */
	private int[] pixels;
	/** キャッシュビットマップ */
	private Bitmap cacheBitmap = null;
	/** 選択カラー */
	private int selectedColor = 0;
	/** 選択色相 */
	private float selectedHue = 0;
	/** キャッシュ幅 */
	private int cacheWidth = -1;
	/** 色塗り */
	private Paint colorPaint = null;
	/** 選択位置X */
	private float selectedX = 0;
	/** 選択位置Y */
	private float selectedY = 0;
	/** ガイドライン湯X */
	private float lineX = 0;
	/** ガイドライン幅 */
	private float lineThickness = 0;
	/** レンダリング要求フラグ */
	private boolean cacheReady = false;
	/** オーナービュー */
	private ColorPickerView owner = this;
	
	/**
	 * コンストラクタ
	 * @param color 選択カラー
	 * @param width ライン幅
	 * @param rc 選択位置
	 */
	ColorPickerView(Context context, int color, float width, PointF rc) {
		super(context);
		
		// The incoming color's hue seeds selectedHue, so the triangle is first drawn in that hue
		// before any ring touch.
		this.selectedColor = color;
		float[] initHsv = new float[3];
		Color.colorToHSV(color, initHsv);
		this.selectedHue = initHsv[0];
		this.cacheReady = false;
		DeviceSizeUtil deviceUtil = new DeviceSizeUtil(context);
		this.density = deviceUtil.getDensity();
		// Each int size is multiplied by the float density and truncated back to int by the
		// compound assignment; at density 1.5, outerRadius 125 becomes 187.
		this.centerX *= this.density;
		this.centerY *= this.density;
		this.outerRadius *= this.density;
		this.innerRadius *= this.density;
		this.triangleSide *= this.density;
		// The height follows from the side of an equilateral triangle; at density 1.5, side 165
		// gives height 142.
		this.triangleHeight = (int)(this.triangleSide * Math.sqrt(3) / 2);
		// Raising the apex by two thirds of the height puts the triangle's centroid on the ring
		// center, so it sits inside the inner disc: 187 - 284 / 3 = 93 at density 1.5.
		this.barTop = this.centerY - this.triangleHeight * 2 / 3;
		this.lineY *= this.density;
		this.sliderWidth *= this.density;
		// Centers the slider under the ring; at density 1 this is (250 - 245) / 2 = 2.
		this.sliderLeft = (this.outerRadius * 2 - this.sliderWidth) / 2;
		this.bottomY *= this.density;
		
		this.selectedX = rc.x;
		this.selectedY = rc.y;
		
		this.colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.colorPaint.setStyle(Paint.Style.FILL);
		this.colorPaint.setColor(selectedColor);
		// lineThickness must be set before getLineX, which derives the slider cursor position from
		// it.
		this.lineThickness = width;
		this.lineX = getLineX();
	}
	
	/**
	 * 指定色取得
	 * @param y バー内のY位置
	 * @param width 幅
	 */
	private int computeColor(int y, int width) {
		int color = 0;
	
		// Saturation falls from 1 on the top row toward 0 on the bottom row. Value is the
		// horizontal position in the row, from 0 at the left to 1 at the right. Example: centerX
		// 250, width 100, selectedX 275 gives sv 75 and v 0.75. Hue is kept from the last hue
		// picked, and selectedX must already hold the touched x.
		float s = (float)(1 - (1.0 / this.triangleHeight) * y);
		float h = this.selectedHue;
		float sx = this.selectedX;
		// width / 2 is integer division, so the row's left edge is computed the same way as left
		// in onDraw.
		int sv = (int)(sx - (this.centerX - width / 2));
		float v = (float)sv;
		v = v / width;
		
		int[] rgb = {
			Color.HSVToColor(new float[] { h, s, v })
		};
		
		color = rgb[0];
		
		return color;
	}
	
	/**
	 * 輝度X座標取得
	 */
	private int getLineX() {
		// Maps a thickness back to a slider x. With density 1 and outerRadius 125 this reduces to
		// 250 * (lineThickness - 2) / 30, so thickness 17 gives 125. Results outside the slider
		// are clamped to its ends: thickness 32 gives 250, which is clamped to 247.
		int result = (int)((this.outerRadius * 2.0f * 34.0f * this.density - this.outerRadius * 2.0f * (32.0f * this.density + this.lineThickness)) / (-30.0F * this.density));
		
		if (result < this.sliderLeft) {
			result = this.sliderLeft;
		} else if (result > (this.sliderLeft + this.sliderWidth)) {
			result = this.sliderLeft + this.sliderWidth;
		}
		
		return result;
	}
	
	/**
	 * 選択カラー取得
	 * @return 選択カラー
	 */
	public int getColor() {
		// Every touch branch that changes selectedColor also sets colorPaint, so colorPaint holds
		// the current choice.
		return this.colorPaint.getColor();
	}
	
	/**
	 * 選択XY座標取得
	 * @return 選択位置PointF
	 */
	public PointF getColorPoint() {
		// A new PointF is returned on each call, so callers can change it without moving the
		// cursor.
		PointF point = new PointF();
		
		point.set(selectedX, selectedY);
		
		return point;
	}
	
	/**
	 * ライン幅取得
	 * @return ライン幅
	 */
	public float getLine() {
		return this.lineThickness;
	}
	
	/** 描画ストローク幅 */
	private static final int STROKE_SIZE = 2;
	/** カーソルサイズ */
	private static final int CURSOR_SIZE = 4;
	/** カーサロング辺 */
	private static final int LONG_SIZE = 20;
	/** カーサショート辺 */
	private static final int SHORT_SIZE = 1;
	/** スライダー幅 */
	private static final int SLIDER_THICKNESS = 32;
	/** カーソルオフセット */
	private static final int CURSOR_HEIGHT = 40;


	
	@Override
	protected void onDraw(Canvas canvas) {

		
		//カラーサークルとカーソルの描画
		int[] colors = new int[] {
			0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
			0xff0000ff, 0xffff00ff, 0xffff0000
		};
		
		// レナダー描画.
		// カラーサークル.
		Paint paint = new Paint();
		
		// The seven stops run red, yellow, green, cyan, blue, magenta and back to red, so the hue
		// goes once around the center.
		Shader shader = new SweepGradient(centerX, centerY, colors, null);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		
		canvas.drawCircle(centerX, centerY, outerRadius, paint);
		
		Paint innerDiscPaint = new Paint();
		innerDiscPaint.setColor(getResources().getColor(R.color.bar_back));
		innerDiscPaint.setStyle(Paint.Style.FILL);
		innerDiscPaint.setStrokeWidth(STROKE_SIZE * density);
		
		// Painting the inner disc over the gradient circle leaves only the band between
		// innerRadius and outerRadius colored, which is the area onTouchEvent accepts as the ring.
		canvas.drawCircle(centerX, centerY, innerRadius, innerDiscPaint);
		
		// 値描画.
		// 彩度・輝度バー.
		float h = this.selectedHue;
		Paint pant = new Paint();

		pant.setColor(selectedColor);
		// Each row i is one horizontal line whose width grows from 0 at the apex toward
		// triangleSide at the bottom. Saturation falls as i grows, and the gradient runs from
		// value 0 at the left to value 1 at the right, the same mapping computeColor uses for
		// touches.
		for (int i = 0; i < this.triangleHeight; i++) {
			int width = this.triangleSide * i / this.triangleHeight;
			int left = this.centerX - width / 2;
			int top = this.barTop + i;
			float s = (float)(1 - (1.0 / this.triangleHeight) * i);
			int[] rgb = { Color.HSVToColor(new float[] { h, s, 0.0f }), Color.HSVToColor(new float[] { h, s, 1.0f }) };
			
			pant.setShader(new LinearGradient(left, top, left + width, top, rgb[0], rgb[1], Shader.TileMode.CLAMP));
			canvas.drawLine(left, top, left + width, top, pant);
		}
		
		Paint line = new Paint();
		
		line.setColor(colorPaint.getColor());
		line.setStyle(Paint.Style.FILL);
		
		// The preview bar spans the whole view width and is centered on lineY; its height equals
		// the chosen thickness and its ends are fully rounded.
		RectF previewLineRect = new RectF(0.0f, this.lineY - this.lineThickness / 2, this.outerRadius * 2.0f, this.lineY + this.lineThickness / 2);
		canvas.drawRoundRect(previewLineRect, (int)(this.lineThickness / 2), (int)(this.lineThickness / 2), line);

		// NOTE: 輝度スライダ。
		Paint slider = new Paint();

		slider.setColor(Color.DKGRAY);
		slider.setStyle(Paint.Style.FILL);

		Path path = new Path();
		// The slider is a wedge centered on bottomY, STROKE_SIZE tall at the left and
		// SLIDER_THICKNESS tall at the right, so it shows thickness growing toward the right.
		path.moveTo(sliderLeft, this.bottomY - this.density * STROKE_SIZE / 2);
		path.lineTo(sliderLeft + sliderWidth, this.bottomY - this.density * SLIDER_THICKNESS / 2);
		path.lineTo(sliderLeft + sliderWidth, this.bottomY + this.density * SLIDER_THICKNESS / 2);
		path.lineTo(sliderLeft, this.bottomY + this.density * STROKE_SIZE / 2);
		path.close();

		canvas.drawPath(path, slider);

		// NOTE: カーソル描画.
		Paint cursor = new Paint();

		cursor.setColor(Color.WHITE);
		cursor.setStyle(Paint.Style.FILL);

		// The slider cursor is a thin white bar at lineX, CURSOR_HEIGHT tall, which is taller than
		// the wedge.
		RectF crect = new RectF(this.lineX - CURSOR_SIZE * this.density / 2, this.bottomY - CURSOR_HEIGHT * this.density / 2,
			    this.lineX + CURSOR_SIZE * this.density / 2, this.bottomY + CURSOR_HEIGHT * this.density / 2);
		int round = (int)(CURSOR_SIZE * this.density / 2);
		canvas.drawRoundRect(crect, round, round, cursor);

				// This block runs on the first draw only. cacheReady is set before getDrawingCache
				// because building the cache calls onDraw again. With the flag already true and
				// selectedX set to -1, that nested pass skips this block and returns before the
				// crosshair, so the snapshot holds the widgets without the selection cursor.
				if (!cacheReady) {
					cacheReady = true;

					// Turning the cache off and on again drops any older cache, so getDrawingCache
					// renders afresh.
					this.owner.setDrawingCacheEnabled(false);
					this.owner.setDrawingCacheEnabled(true);
					float savedX = this.selectedX;
					this.selectedX = -1;
				this.cacheBitmap = this.owner.getDrawingCache();
					this.selectedX = savedX;
					cacheWidth = this.cacheBitmap.getWidth();
					int cacheHeight = this.cacheBitmap.getHeight();
					// pixels is row-major with cacheWidth entries per row, which is the layout
					// onTouchEvent indexes as x + y * cacheWidth.
					pixels = new int[cacheWidth * cacheHeight];
					
					this.cacheBitmap.getPixels(pixels, 0, cacheWidth, 0, 0, cacheWidth, cacheHeight);
					// Only the pixel array is kept; the bitmap is released once it has been
					// copied.
					this.cacheBitmap.recycle();
					this.cacheBitmap = null;
				}

				// Ends the nested cache pass, and any other pass where selectedX is -1, before the
				// crosshair is drawn.
				if (this.selectedX == -1) {
					return;
				}
				
				// カーソル表示.
				Paint cursorRingPaint = new Paint();
				
				cursorRingPaint.setColor(Color.WHITE);
				cursorRingPaint.setStyle(Paint.Style.STROKE);
				cursorRingPaint.setStrokeWidth(STROKE_SIZE * this.density);
				
				// The crosshair is a stroked circle with radius CURSOR_SIZE + 1 density units (5
				// px at density 1), plus two crossing bars LONG_SIZE long at the selected point.
				canvas.drawCircle(this.selectedX, this.selectedY, CURSOR_SIZE * this.density + this.density, cursorRingPaint);

				Paint verticalBarPaint = new Paint();
				
				verticalBarPaint.setColor(Color.WHITE);
				verticalBarPaint.setStyle(Paint.Style.FILL);
				
				RectF verticalBarRect = new RectF(this.selectedX - SHORT_SIZE * this.density / 2, this.selectedY - LONG_SIZE * this.density / 2,
					this.selectedX + SHORT_SIZE * this.density / 2, this.selectedY + LONG_SIZE * this.density / 2);
				
				round = (int)(CURSOR_SIZE * this.density / 2);
				canvas.drawRoundRect(verticalBarRect, round, round, verticalBarPaint);
				
				Paint horizontalBarPaint = new Paint();
				
				horizontalBarPaint.setColor(Color.WHITE);
				horizontalBarPaint.setStyle(Paint.Style.FILL);
					
				RectF horizontalBarRect = new RectF(this.selectedX - LONG_SIZE * this.density / 2, this.selectedY - SHORT_SIZE * this.density / 2,
					this.selectedX + LONG_SIZE * this.density / 2, this.selectedY + SHORT_SIZE * this.density / 2);
				
				canvas.drawRoundRect(horizontalBarRect, round, round, horizontalBarPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
		// The measure specs are ignored. The height adds half the cursor height below bottomY so
		// the slider cursor is not cut off; at density 1 this gives 250 by 360.
		setMeasuredDimension(outerRadius * 2, bottomY + (int)(CURSOR_HEIGHT * density / 2));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// NOTE: リング上のタッチ.
		float distance = (float)Math.sqrt(((x - this.centerX) * (x - this.centerX) + (y - this.centerY) * (y - this.centerY)));
		
		// The three hit tests below are separate ifs, so one event can update more than one area.
		// A ring color is read from the first-draw snapshot, so onDraw must have run once before a
		// ring touch.
		if (distance <= this.outerRadius && distance >= this.innerRadius) {
		this.selectedX = x;
			this.selectedY = y;
			int color = pixels[x + y * this.cacheWidth];
	        int a = Color.alpha(color);
	        int r = Color.red(color);
	        int g = Color.green(color);
	        int b = Color.blue(color);
	        
	        // Rebuilding the color from its channels yields the same value. Its hue becomes
	        // selectedHue, so the next draw repaints the triangle in that hue.
	        this.selectedColor = Color.argb(a, r, g, b);
	        float[] ringHsv = new float[3];
	        Color.colorToHSV(this.selectedColor, ringHsv);
	        this.selectedHue = ringHsv[0];
	        this.colorPaint.setColor(this.selectedColor);
			invalidate();
		}
		
		// NOTE: 色セレクタ.
		if (y >= this.barTop && y <= this.barTop + this.triangleHeight) {
			int t = y - this.barTop;
			int width = this.triangleSide * t / this.triangleHeight;
			if (x >= this.centerX - width / 2 && x <= this.centerX + width / 2) {
			this.selectedX = x;
				this.selectedY = y;
				
				this.selectedColor = computeColor(t, width);
				this.colorPaint.setColor(this.selectedColor);
				
				invalidate();
			}
		}
		
		// The vertical band covers the wedge's full thickness, even at its thin left end.
		if (y >= this.bottomY - this.density * SLIDER_THICKNESS / 2 && y <= this.bottomY + this.density * SLIDER_THICKNESS / 2) {
			// SELECT LINE THICKNESS
		if (x >= this.sliderLeft && x <= (this.sliderLeft + this.sliderWidth)) {
				float tx = x;
				this.lineX = tx;
			// Thickness is STROKE_SIZE density units at x 0 and SLIDER_THICKNESS at x equal to
			// sliderWidth. At density 1, x 124 gives (8330 - 248 - 121 * 32) / 245 ≈ 17.2.
			this.lineThickness = (34.0f * this.density * this.sliderWidth - STROKE_SIZE * this.density * tx - (this.sliderWidth - tx) * (this.density * SLIDER_THICKNESS)) / this.sliderWidth;
				
			invalidate();
			}
		}
		
		// Returning true for every event keeps move events arriving, so dragging updates the
		// choice continuously.
		return true;
	}
}
