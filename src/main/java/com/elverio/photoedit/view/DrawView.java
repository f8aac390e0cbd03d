/*
 * Records finger strokes as paths, draws them onto an offscreen bitmap of the size passed to the
 * constructor, and copies that bitmap to the screen in onDraw. Each finished stroke is kept with
 * its colour, width and anchor in four parallel lists that share one index. Undo and redo move
 * paths between strokes and undone, and redrawAll rebuilds the bitmap from the lists.
 * configurePaint keeps color, strokeWidth, anchor and paint in step and must run before the first
 * stroke, because paint starts null.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DrawView extends RelativeLayout {
    public int color;
    public float strokeWidth;
    public PointF anchor;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Path currentPath = null;
    private Paint paint = null;
    /**
     * Finished paths, oldest first; entry i of each of the three settings lists belongs to
     * strokes.get(i). After an undo the lists still hold the undone stroke's entry at the end,
     * which redo reuses, until the next touch down trims them.
     */
    private ArrayList<Path> strokes = new ArrayList<>();
    /**
     * Undone paths, most recent last, so redo takes from the end; emptied when a new stroke ends,
     * on cancel and on clear.
     */
    private ArrayList<Path> undone = new ArrayList<>();
    private ArrayList<Integer> strokeColors = new ArrayList<>();
    private ArrayList<Float> strokeWidths = new ArrayList<>();
    private ArrayList<PointF> strokePoints = new ArrayList<>();
    private DrawListener listener = null;
    /**
     * True between touch down and touch up or cancel. Undo and redo are ignored during that time because
     * touch down has already trimmed the settings lists.
     */
    private boolean drawing = false;
    private int viewWidth;
    private int viewHeight;

    public DrawView(Context ctx, int viewWidth, int viewHeight) {
        super(ctx);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        createBuffer();
    }

    /**
     * Drops every stroke and the redo history and swaps in a blank bitmap; the current settings
     * stay and are sent to the listener with action 1.
     */
    public void clear() {
        this.undone.clear();
        this.strokes.clear();
        this.strokeColors.clear();
        this.strokeWidths.clear();
        this.strokePoints.clear();
        this.currentPath = null;
        createBuffer();
        invalidate();
        if (this.listener != null) {
            this.listener.onChanged(this, 1, this.color, this.strokeWidth, this.anchor);
        }
    }

    public boolean canRedo() {
        return this.undone.size() != 0;
    }

    public boolean canUndo() {
        return this.strokes.size() != 0;
    }

    public void redo() {
        if (!this.drawing) {
            int num = this.undone.size();
            if (num != 0) {
                this.strokes.add(this.undone.get(num - 1));
                this.undone.remove(num - 1);
                this.currentPath = null;
                redrawAll();
                invalidate();
                if (this.listener != null) {
                    // Undo never removed this path's settings entries, so index strokes.size() - 1
                    // reaches them again.
                    this.listener.onChanged(this, 2, this.strokeColors.get(this.strokes.size() - 1), this.strokeWidths.get(this.strokes.size() - 1), this.strokePoints.get(this.strokes.size() - 1));
                }
            }
        }
    }

    public void undo() {
        if (!this.drawing) {
            int num = this.strokes.size();
            if (num != 0) {
                this.undone.add(this.strokes.get(num - 1));
                this.strokes.remove(num - 1);
                this.currentPath = null;
                redrawAll();
                invalidate();
                if (this.listener != null) {
                    // settings of the stroke that is now the last one
                    int lastIndex = num - 2;
                    // With the only stroke undone, num is 1 and the index clamps to 0, which still
                    // holds the settings of the stroke just undone because undo does not trim the
                    // lists.
                    if (lastIndex < 0) {
                        lastIndex = 0;
                    }
                    this.listener.onChanged(this, 2, this.strokeColors.get(lastIndex), this.strokeWidths.get(lastIndex), this.strokePoints.get(lastIndex));
                }
            }
        }
    }

    /**
     * Each stored stroke is drawn with its own settings, then any stroke in progress with the
     * current ones. configurePaint overwrites color, strokeWidth and anchor on every pass, so they
     * are saved first and restored at the end, which also rebuilds paint for the next stroke.
     */
    public void redrawAll() {
        int savColor = this.color;
        float savstrokeWidth = this.strokeWidth;
        PointF savAnchor = this.anchor;
        createBuffer();
        for (int i = 0; i < this.strokes.size(); i++) {
            configurePaint(this.strokeColors.get(i), this.strokeWidths.get(i), this.strokePoints.get(i));
            this.bufferCanvas.drawPath(this.strokes.get(i), this.paint);
        }
        if (this.currentPath != null) {
            configurePaint(this.color, this.strokeWidth, this.anchor);
            this.bufferCanvas.drawPath(this.currentPath, this.paint);
        }
        configurePaint(savColor, savstrokeWidth, savAnchor);
    }

    /**
     * The old drawing is lost, so callers redraw and invalidate afterwards; Bitmap.createBitmap
     * throws for a width or height of zero or less.
     */
    public void createBuffer() {
        this.buffer = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.buffer);
    }

    /**
     * A colour of 0, fully transparent, puts the paint in CLEAR mode, so the stroke erases bitmap
     * pixels instead of painting them.
     */
    public void configurePaint(int aColor, float aWidth, PointF anchor) {
        this.color = aColor;
        this.strokeWidth = aWidth;
        this.anchor = anchor;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeWidth(this.strokeWidth);
        if (aColor == 0) {
            this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        this.paint.setColor(aColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(this.buffer, 0.0f, 0.0f, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.drawing = true;
                // Settings of undone strokes are dropped because the new stroke takes their slots;
                // the undone paths themselves are cleared only when this stroke ends.
                while (this.strokeColors.size() > this.strokes.size()) {
                    this.strokeColors.remove(this.strokeColors.size() - 1);
                }
                while (this.strokeWidths.size() > this.strokes.size()) {
                    this.strokeWidths.remove(this.strokeWidths.size() - 1);
                }
                while (this.strokePoints.size() > this.strokes.size()) {
                    this.strokePoints.remove(this.strokePoints.size() - 1);
                }
                this.currentPath = new Path();
                this.currentPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                this.currentPath.lineTo(event.getX(), event.getY());
                // The whole path so far is drawn again on each move, straight onto the bitmap,
                // with the current paint.
                this.bufferCanvas.drawPath(this.currentPath, this.paint);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                this.drawing = false;
                // Appending settings and path together keeps the four lists the same length, and a
                // finished stroke ends the redo history.
                this.strokeColors.add(this.color);
                this.strokeWidths.add(this.strokeWidth);
                this.strokePoints.add(this.anchor);
                this.currentPath.lineTo(event.getX(), event.getY());
                this.bufferCanvas.drawPath(this.currentPath, this.paint);
                this.strokes.add(this.currentPath);
                this.undone.clear();
                this.currentPath = null;
                invalidate();
                if (this.listener != null) {
                    this.listener.onChanged(this, 1, this.color, this.strokeWidth, this.anchor);
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.drawing = false;
                // Touch down already trimmed the settings of undone strokes, so the redo history
                // is dropped too, and the partial stroke is removed from the buffer.
                this.undone.clear();
                this.currentPath = null;
                redrawAll();
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnTouchDrawListener(DrawListener listener) {
        this.listener = listener;
    }

    public interface DrawListener {
        /**
         * action is 1 after a finished stroke or a clear and 2 after undo or redo; the other
         * values are the settings that now apply.
         */
        void onChanged(DrawView drawView, int action, int color, float strokeWidth, PointF anchor);
    }

}
