/*
 * A fixed-size transparent bitmap holds finger-drawn strokes, and onDraw copies it to the screen.
 * A touch-down starts a Path, each move extends it and draws it straight onto the bitmap, and
 * touch-up stores it in paths with its colour, width and anchor at the same index in three
 * parallel lists. Undo and redo move the last Path between paths and undonePaths, then rebuild the
 * whole bitmap from the lists through redrawAll. The listener gets action 1 after a finished
 * stroke or clearAll and action 2 after undo or redo, along with the style involved.
 */
package com.elverio.asobo.acosys.view;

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

public class DrawingView extends RelativeLayout
{
    /**
     * Non-null only between ACTION_DOWN and ACTION_UP; undo, redo and clearAll reset it so
     * redrawAll does not paint a half-finished stroke.
     */
    private Path currentPath = null;
    /**
     * Stays null until setPaintStyle runs, and the touch handler draws with it, so a style must be
     * set before the first stroke.
     */
    private Paint paint = null;

    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Path> undonePaths = new ArrayList<>();

    /**
     * Style entries for undone strokes are kept so redo finds them at the same index. The extra
     * entries are trimmed on the next ACTION_UP, so these lists may be longer than paths but
     * never shorter.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private ArrayList<Float> widths = new ArrayList<>();
    private ArrayList<PointF> points = new ArrayList<>();

    private DrawListener listener = null;
    /**
     * Draws into bitmap; both are replaced together by createCanvas, which wipes every stroke.
     */
    private Canvas canvas;
    private Bitmap bitmap;

    private int width;
    private int height;

    /**
     * Style given to the next stored stroke; redrawAll overwrites it through setPaintStyle, so
     * after undo or redo it holds the style of the last remaining stroke.
     */
    public int color;
    public float strokeWidth;
    public PointF anchor;

    public DrawingView(Context context, int width, int height)
    {
        super(context);

        this.width = width;
        this.height = height;
        init();
    }

    private void init()
    {
        setBackgroundColor(Color.TRANSPARENT);
        createCanvas();
    }

    public void clearAll()
    {
        undonePaths.clear();
        paths.clear();
        colors.clear();
        widths.clear();
        points.clear();
        currentPath = null;
        createCanvas();

        invalidate();

        if (listener != null)
        {
            listener.onPathChanged(
                    this,
                    1,
                    color,
                    strokeWidth,
                    anchor);
        }
    }

    public boolean canUndo()
    {
        return paths.size() != 0;
    }

    public boolean canRedo()
    {
        return undonePaths.size() != 0;
    }

    /**
     * Only undone paths return, most recent first; the style lists still hold their entries at the
     * re-added index. Example: three strokes, two undos, one redo leaves paths.size() 2 and reads
     * style index 1.
     */
    public void redo()
    {
        final int size = undonePaths.size();
        if (size == 0)
        {
            return;
        }

        paths.add(undonePaths.get(size - 1));
        undonePaths.remove(size - 1);

        currentPath = null;
        redrawAll();
        invalidate();

        if (listener != null)
        {
            listener.onPathChanged(
                    this,
                    2,
                    colors.get(paths.size() - 1),
                    widths.get(paths.size() - 1),
                    points.get(paths.size() - 1));
        }
    }

    /**
     * The undone Path's style entries stay in the lists for a later redo.
     */
    public void undo()
    {
        final int size = paths.size();
        if (size == 0)
        {
            return;
        }

        undonePaths.add(paths.get(size - 1));
        paths.remove(size - 1);

        currentPath = null;
        redrawAll();
        invalidate();

        if (listener != null)
        {
            // With no strokes left the index is clamped to 0, which still points at the
            // just-undone stroke's style because the lists are never trimmed here. Example: one
            // stroke then undo reports colors.get(0).
            int index = paths.size() - 1;

            if (index < 0)
            {
                index = 0;
            }

            listener.onPathChanged(
                    this,
                    2,
                    colors.get(index),
                    widths.get(index),
                    points.get(index));
        }
    }

    /**
     * Replays strokes in order on a fresh bitmap, so later strokes and erasers apply on top of
     * earlier ones exactly as when first drawn.
     */
    public void redrawAll()
    {
        createCanvas();

        for (int i = 0; i < paths.size(); i++)
        {
            setPaintStyle(colors.get(i), widths.get(i), points.get(i));
            canvas.drawPath(paths.get(i), paint);
        }

        if (currentPath != null)
        {
            setPaintStyle(color, strokeWidth, anchor);
            canvas.drawPath(currentPath, paint);
        }
    }

    /**
     * The new ARGB_8888 bitmap starts fully transparent at the width and height passed to the
     * constructor.
     */
    public void createCanvas()
    {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Sets both the Paint and the public style fields, so whatever style is set last becomes the
     * style of the next stored stroke.
     */
    public void setPaintStyle(int color, float width, PointF point)
    {
        this.color = color;
        this.strokeWidth = width;
        this.anchor = point;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);

        // a transparent color acts as an eraser
        if (color == Color.TRANSPARENT)
        {
            // CLEAR sets the covered bitmap pixels back to transparent, exposing whatever lies
            // behind this view.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(event.getX(), event.getY());
                // Drawn straight into the bitmap so the stroke shows while the finger moves,
                // before it is stored.
                canvas.drawPath(currentPath, paint);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:

                // drop styles left over from undone paths
                while (colors.size() > paths.size())
                {
                    colors.remove(colors.size() - 1);
                }

                while (widths.size() > paths.size())
                {
                    widths.remove(widths.size() - 1);
                }

                while (points.size() > paths.size())
                {
                    points.remove(points.size() - 1);

                }

                colors.add(color);
                widths.add(strokeWidth);
                points.add(anchor);

                currentPath.lineTo(event.getX(), event.getY());
                canvas.drawPath(currentPath, paint);
                paths.add(currentPath);
                // A new stroke ends the redo chain, which matches the trimming of the style lists
                // above.
                undonePaths.clear();
                currentPath = null;

                invalidate();

                if (listener != null)
                {
                    listener.onPathChanged(
                            this,
                            1,
                            color,
                            strokeWidth,
                            anchor);
                }
                break;
        }

        // Returning true for every event keeps the MOVE and UP events of a gesture coming to this
        // view.
        return true;
    }

    public void setOnTouchDrawListener(DrawListener drawListener)
    {
        listener = drawListener;
    }

    public static interface DrawListener
    {
        public void onPathChanged(DrawingView view, int action, int color, float width, PointF point);
    }
}
