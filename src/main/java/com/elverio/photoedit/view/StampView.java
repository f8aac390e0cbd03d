/*
 * Lets the user place, select, move, resize and rotate stamps, each an ImageView wrapped in a
 * RelativeLayout that is a direct child of this view. The selected stamp, held in selectedLayout,
 * gets a highlight background and sibling handle views: four corner ImageViews, the bottom two
 * hidden, a rotate ImageView and a connecting LinearLayout line. Direct children are told apart
 * only by type, which clearStamps, hasHandles, getStampNum and findStampAt rely on. onTouchEvent
 * sets touchMode on down and turns later moves into new layout margins, after which layoutHandles
 * re-places the handles around the turned stamp.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.imagecache.ScreenMetrics;

import com.elverio.asobo.browser4.R;

public class StampView extends RelativeLayout {
    /**
     * Last in-bounds touch position, the base for the deltas in ACTION_MOVE.
     */
    private int lastTouchX;
    private int lastTouchY;
    private Context context = null;
    /**
     * Handles are 30 times this and the rotate offset 50 times this, in pixels.
     */
    private float density = 0.0f;
    private RelativeLayout selectedLayout = null;
    private ImageView topLeftHandle = null;
    private ImageView topRightHandle = null;
    private ImageView bottomLeftHandle = null;
    private ImageView bottomRightHandle = null;
    private ImageView rotateHandle = null;
    private LinearLayout rotateLine = null;
    // 0 = none, 1 = move, 2/3 = resize via top handles, 4/5 = bottom handles, 6 = rotate
    private int touchMode = 0;
    /**
     * Cleared for 500 ms after each accepted addStamp; while false, touches and further addStamp
     * calls are ignored.
     */
    private boolean touchEnabled = true;
    /**
     * While true, every touch is swallowed.
     */
    private boolean error = false;

    public StampView(Context context) {
        super(context);
        this.context = context;
        ScreenMetrics screenMetrics = new ScreenMetrics(getContext());
        this.density = screenMetrics.getDensity();
    }

    /**
     * Handles are tested in a fixed order against their unrotated layout bounds, edges included,
     * and the first hit sets touchMode, so it wins where handles overlap. touchMode is reset
     * first, so a miss leaves it 0.
     */
    private boolean hitTestHandles(int x, int y) {
        boolean res = false;
        this.touchMode = 0;
        if (x >= this.topLeftHandle.getLeft() && x <= this.topLeftHandle.getRight() && y >= this.topLeftHandle.getTop() && y <= this.topLeftHandle.getBottom()) {
            this.touchMode = 2;
            res = true;
        } else if (x >= this.bottomLeftHandle.getLeft() && x <= this.bottomLeftHandle.getRight() && y >= this.bottomLeftHandle.getTop() && y <= this.bottomLeftHandle.getBottom()) {
            this.touchMode = 4;
            res = true;
        } else if (x >= this.topRightHandle.getLeft() && x <= this.topRightHandle.getRight() && y >= this.topRightHandle.getTop() && y <= this.topRightHandle.getBottom()) {
            this.touchMode = 3;
            res = true;
        } else if (x >= this.bottomRightHandle.getLeft() && x <= this.bottomRightHandle.getRight() && y >= this.bottomRightHandle.getTop() && y <= this.bottomRightHandle.getBottom()) {
            this.touchMode = 5;
            res = true;
        } else if (x >= this.rotateHandle.getLeft() && x <= this.rotateHandle.getRight() && y >= this.rotateHandle.getTop() && y <= this.rotateHandle.getBottom()) {
            this.touchMode = 6;
            res = true;
        }
        return res;
    }

    /**
     * Only the stamp's unrotated layout rectangle is tested, so a turned stamp can be grabbed near
     * its unturned corners.
     */
    private boolean hitTestSelected(int x, int y) {
        boolean res = false;
        this.touchMode = 0;
        if (x >= this.selectedLayout.getLeft() && x <= this.selectedLayout.getRight() && y >= this.selectedLayout.getTop() && y <= this.selectedLayout.getBottom()) {
            this.touchMode = 1;
            res = true;
        }
        return res;
    }

    /**
     * Keeps the last RelativeLayout child whose bounds strictly contain the point; later children
     * draw on top, so the topmost stamp under the finger is chosen, or null if there is none.
     */
    private RelativeLayout findStampAt(int x, int y) {
        RelativeLayout selected = null;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if ((child instanceof RelativeLayout) && x > child.getLeft() && x < child.getRight() && y > child.getTop() && y < child.getBottom()) {
                selected = (RelativeLayout) child;
            }
        }
        return selected;
    }

    /**
     * Places the handles around the rotated stamp's centre. Example,
     * 200x100 at 0°: dist = sqrt(100²+50²) ≈ 111.8 and the diagonal angle is atan(0.5) ≈ 26.57°,
     * so the top-left handle lands at centre − (100, 50), the stamp's own corner.
     */
    private void layoutHandles() {
        // Layout bounds ignore rotation and a view with the default pivot turns about its centre,
        // so this centre is the same at any angle.
        int centerX = this.selectedLayout.getRight() - (this.selectedLayout.getWidth() / 2);
        int centerY = this.selectedLayout.getTop() + (this.selectedLayout.getHeight() / 2);
        double dist = Math.sqrt(Math.pow((double) (this.selectedLayout.getWidth() / 2), 2.0d) + Math.pow((double) (this.selectedLayout.getHeight() / 2), 2.0d));
        double diagonalRadians = Math.atan(((double) (this.selectedLayout.getHeight() / 2)) / ((double) (this.selectedLayout.getWidth() / 2)));
        double rotation = this.selectedLayout.getRotation();
        double diagonalDegrees = (diagonalRadians / 0.017453292519943295d) + rotation;
        double topLeftY = Math.sin((diagonalDegrees / 180.0d) * Math.PI) * dist;
        double topLeftX = Math.cos((diagonalDegrees / 180.0d) * Math.PI) * dist;
        // Vector from the top-left corner to the top-right one along the turned top edge: (width,
        // 0) at 0° and (0, width), pointing down, at 90°.
        double topRightY = this.selectedLayout.getWidth() * Math.sin((this.selectedLayout.getRotation() / 180.0f) * Math.PI);
        double topRightX = this.selectedLayout.getWidth() * Math.cos((this.selectedLayout.getRotation() / 180.0f) * Math.PI);
        // Half the 30 dp handle size; subtracting it centres a handle on the computed point.
        int midHandleSize = ((int) (30.0f * this.density)) / 2;
        int x = ((int) (centerX - topLeftX)) - midHandleSize;
        int y = ((int) (centerY - topLeftY)) - midHandleSize;
        int shiftLeft = 0;
        // Clamping keeps the top-left handle inside this view; each shift records how far it was
        // pushed, as a value of zero or less.
        if (x < 0) {
            shiftLeft = x;
            x = 0;
        }
        int shiftTop = 0;
        if (y < 0) {
            shiftTop = y;
            y = 0;
        }
        int shiftBottom = 0;
        if (y + (midHandleSize * 2) > getHeight()) {
            shiftBottom = getHeight() - (y + (midHandleSize * 2));
            y = getHeight() - (midHandleSize * 2);
        }
        int shiftRight = 0;
        if (x + (midHandleSize * 2) > getWidth()) {
            shiftRight = getWidth() - (x + (midHandleSize * 2));
            x = getWidth() - (midHandleSize * 2);
        }
        LayoutParams topLeftParams = (LayoutParams) this.topLeftHandle.getLayoutParams();
        topLeftParams.setMargins(x, y, 0, 0);
        this.topLeftHandle.setRotation(this.selectedLayout.getRotation());
        this.topLeftHandle.setLayoutParams(topLeftParams);
        // The rotate handle lies on the line from the centre through the middle of the top edge,
        // 50 dp past that edge. For a 100 px tall stamp at density 2 the distance is 50 + 100 =
        // 150 px, straight up at 0° and straight right at 90°.
        int rotateHandleDistance = (this.selectedLayout.getHeight() / 2) + ((int) (this.density * 50.0f));
        double angle = (this.selectedLayout.getRotation() / 180.0f) * Math.PI;
        double rotateOffsetX = Math.sin(angle) * rotateHandleDistance;
        double rotateOffsetY = rotateHandleDistance * Math.cos(angle);
        int rotateX = ((int) (centerX + rotateOffsetX)) - midHandleSize;
        int rotateRight = rotateX + (midHandleSize * 2);
        int rotateMarginRight = 0;
        // A negative right margin equal to the overflow lets RelativeLayout keep the handle at
        // full size when it reaches past the right edge instead of narrowing it; the bottom margin
        // does the same vertically.
        if (rotateRight > getWidth()) {
            rotateMarginRight = getWidth() - rotateRight;
        }
        int rotateY = ((int) (centerY - rotateOffsetY)) - midHandleSize;
        int rotateMarginBottom = rotateY + (midHandleSize * 2) > getHeight() ? getHeight() - (rotateY + (midHandleSize * 2)) : 0;
        LayoutParams rotateParams = (LayoutParams) this.rotateHandle.getLayoutParams();
        rotateParams.setMargins(rotateX, rotateY, rotateMarginRight, rotateMarginBottom);
        this.rotateHandle.setRotation(this.selectedLayout.getRotation());
        this.rotateHandle.setLayoutParams(rotateParams);
        // The line's centre is half its own height beyond the top edge, so at 0° it runs from the
        // stamp's top toward the rotate handle; its height reads 0 until it has been laid out.
        double lineDistance = (this.selectedLayout.getHeight() / 2) + (this.rotateLine.getHeight() / 2);
        double lineOffsetX = Math.sin(angle) * lineDistance;
        double lineOffsetY = lineDistance * Math.cos(angle);
        LayoutParams lineParams = (LayoutParams) this.rotateLine.getLayoutParams();
        int overflowRight = 0;
        if (this.selectedLayout.getLeft() + this.selectedLayout.getWidth() > getWidth()) {
            overflowRight = getWidth() - (this.selectedLayout.getLeft() + this.selectedLayout.getWidth());
        }
        lineParams.setMargins(((int) (centerX + lineOffsetX)) - (this.rotateLine.getWidth() / 2), ((int) (centerY - lineOffsetY)) - (this.rotateLine.getHeight() / 2), rotateMarginRight + overflowRight, 0);
        this.rotateLine.setRotation(this.selectedLayout.getRotation());
        this.rotateLine.setLayoutParams(lineParams);
        this.rotateLine.setVisibility(View.VISIBLE);
        // shiftRight and shiftLeft are both ≤ 0, so subtracting one and adding the other undoes
        // the clamping of x. topRightHandleX is thus measured from the true top-left corner;
        // topRightHandleY likewise.
        int topRightHandleX = ((int) (x + topRightX)) - shiftRight + shiftLeft;
        int topRightHandleY = ((int) (y + topRightY)) - shiftBottom + shiftTop;
        // The top-right handle is then clamped into the view on both axes.
        if (topRightHandleX + (midHandleSize * 2) > getWidth()) {
            topRightHandleX = getWidth() - (midHandleSize * 2);
        }
        int marginRight = 0;
        if (topRightHandleX + midHandleSize > getWidth()) {
            marginRight = getWidth() - topRightHandleX - midHandleSize;
        }
        if (topRightHandleY < 0) {
            topRightHandleY = 0;
        }
        if (topRightHandleY + (midHandleSize * 2) > getHeight()) {
            topRightHandleY = getHeight() - (midHandleSize * 2);
        }
        if (topRightHandleX < 0) {
            topRightHandleX = 0;
        }
        LayoutParams topRightParams = (LayoutParams) this.topRightHandle.getLayoutParams();
        topRightParams.setMargins(topRightHandleX, topRightHandleY, marginRight, 0);
        this.topRightHandle.setRotation(this.selectedLayout.getRotation());
        this.topRightHandle.setLayoutParams(topRightParams);
    }

    /**
     * Adds the handle views around the stamp's unrotated corners from its current layout bounds,
     * so the stamp must be laid out first. addView rejects a child that already has a parent, so
     * callers run clearStamps before this to detach the old handles. The line, 2 dp wide, stays
     * invisible until layoutHandles places it.
     */
    private void addHandles() {
        int x = this.selectedLayout.getLeft() - (((int) (30.0f * this.density)) / 2);
        int y = this.selectedLayout.getTop() - (((int) (30.0f * this.density)) / 2);
        int bottomHandleY = y + this.selectedLayout.getHeight();
        int rightHandleX = x + this.selectedLayout.getWidth();
        int centerX = this.selectedLayout.getRight() - (this.selectedLayout.getWidth() / 2);
        int rotateY = y - ((int) (50.0f * this.density));
        LayoutParams rotateParams = createParams((int) (30.0f * this.density), (int) (30.0f * this.density));
        rotateParams.setMargins(centerX - (((int) (30.0f * this.density)) / 2), rotateY, 0, 0);
        addView(this.rotateHandle, rotateParams);
        LayoutParams lineParams = createParams((int) (2.0f * this.density), ((int) (50.0f * this.density)) - (((int) (30.0f * this.density)) / 2));
        lineParams.setMargins(this.selectedLayout.getLeft(), (this.selectedLayout.getTop() - ((int) (50.0f * this.density))) + (((int) (30.0f * this.density)) / 2), 0, 0);
        addView(this.rotateLine, lineParams);
        this.rotateLine.setVisibility(View.INVISIBLE);
        LayoutParams topLeftParams = createParams((int) (30.0f * this.density), (int) (30.0f * this.density));
        topLeftParams.setMargins(x, y, 0, 0);
        addView(this.topLeftHandle, topLeftParams);
        LayoutParams bottomLeftParams = createParams((int) (30.0f * this.density), (int) (30.0f * this.density));
        bottomLeftParams.setMargins(x, bottomHandleY, 0, 0);
        addView(this.bottomLeftHandle, bottomLeftParams);
        LayoutParams topRightParams = createParams((int) (30.0f * this.density), (int) (30.0f * this.density));
        topRightParams.setMargins(rightHandleX, y, 0, 0);
        addView(this.topRightHandle, topRightParams);
        LayoutParams bottomRightParams = createParams((int) (30.0f * this.density), (int) (30.0f * this.density));
        bottomRightParams.setMargins(rightHandleX, bottomHandleY, 0, 0);
        addView(this.bottomRightHandle, bottomRightParams);
        // Posted so that layoutHandles runs again later on this thread, after the new views have
        // had a chance to be measured, since it reads the line's size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StampView.this.layoutHandles();
            }
        }, 0);
    }

    public boolean isTouchEnabled() {
        return this.touchEnabled;
    }

    /**
     * True when any direct child is an ImageView; stamp images sit inside their wrappers, so only
     * handle views count, and this is the test for a current selection.
     */
    public boolean hasHandles() {
        int count = getChildCount();
        boolean res = true;
        int i = count - 1;
        while (true) {
            if (i >= 0) {
                if (getChildAt(i) instanceof ImageView) {
                    break;
                }
                i--;
            } else {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Counts stamp wrappers only; handles and the line are other types.
     */
    public int getStampNum() {
        int num = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof RelativeLayout) {
                num++;
            }
        }
        return num;
    }

    public RelativeLayout.LayoutParams createParams(int w, int h) {
        return new RelativeLayout.LayoutParams(w, h);
    }

    /**
     * Deselects: removes every handle and line view and clears each stamp's background, keeping
     * the stamps. Walking from the last index down keeps removals from shifting children not yet
     * visited.
     */
    public void clearStamps() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof RelativeLayout) {
                child.setBackgroundResource(0);
            }
            if (child instanceof ImageView) {
                removeView(child);
            }
            if (child instanceof LinearLayout) {
                removeView(child);
            }
        }
    }

    /**
     * Acts only while handles exist, that is while something is selected.
     */
    public void removeSelected() {
        if (hasHandles()) {
            removeView(this.selectedLayout);
        }
    }

    /**
     * selectedLayout must already be set and laid out. bringToFront makes it the last child, so it
     * draws on top and findStampAt prefers it.
     */
    public void selectCurrent() {
        clearStamps();
        this.selectedLayout.setBackgroundResource(R.drawable.area_stamp);
        this.selectedLayout.getHeight();
        this.selectedLayout.getWidth();
        this.selectedLayout.bringToFront();
        addHandles();
        layoutHandles();
    }

    /**
     * Wraps imageView in a new stamp layout, makes it the selection, builds fresh handle views and
     * adds the stamp with the given params. The handles are attached 200 ms later, because
     * addHandles reads the stamp's bounds, which stay 0 until a layout pass.
     */
    public void addStamp(ImageView imageView, RelativeLayout.LayoutParams stampLayoutParams) {
        int height;
        int width;
        // A call within 500 ms of the last accepted one is ignored, and touches are blocked for
        // that time too.
        if (this.touchEnabled) {
            this.touchEnabled = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StampView.this.touchEnabled = true;
                }
            }, 500);
            width = stampLayoutParams.width;
            height = stampLayoutParams.height;
            clearStamps();
            this.selectedLayout = new RelativeLayout(this.context);
            this.selectedLayout.addView(imageView);
            // The tag holds the stamp's rotation: 0 here, the angle in degrees as a Double once it
            // is turned.
            this.selectedLayout.setTag(0);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.selectedLayout.setBackgroundResource(R.drawable.area_stamp);
            this.topLeftHandle = new ImageView(this.context);
            this.topLeftHandle.setImageResource(R.drawable.cut_arrow_left2);
            this.topRightHandle = new ImageView(this.context);
            this.topRightHandle.setImageResource(R.drawable.cut_arrow_right2);
            this.bottomLeftHandle = new ImageView(this.context);
            this.bottomLeftHandle.setImageResource(R.drawable.cut_arrow_right2);
            // The bottom handles are gone, so only the top corners and the rotate
            // handle are shown.
            this.bottomLeftHandle.setVisibility(View.GONE);
            this.bottomRightHandle = new ImageView(this.context);
            this.bottomRightHandle.setImageResource(R.drawable.cut_arrow_left2);
            this.bottomRightHandle.setVisibility(View.GONE);
            this.rotateHandle = new ImageView(this.context);
            this.rotateHandle.setImageResource(R.drawable.stamp_roll2);
            this.rotateLine = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.circle_line, null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StampView.this.addHandles();
                }
            }, 200);
            addView(this.selectedLayout, stampLayoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swallowed touches still return true, so the gesture stays with this view.
        if (!this.touchEnabled || this.error) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Points outside the view are ignored without updating lastTouchX and lastTouchY, so the
        // next delta is measured from the last point inside.
        if (x > getWidth() || y > getHeight() || x < 0 || y < 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tested before the stamp body, so a handle over the stamp wins;
                // hasHandles goes first so the hit tests only run while handle views are attached.
                if (!hasHandles() || (!hitTestHandles(x, y) && !hitTestSelected(x, y))) {
                    this.touchMode = 0;
                    RelativeLayout selected = findStampAt(x, y);
                    if (selected != null) {
                        clearStamps();
                        this.selectedLayout = selected;
                        this.selectedLayout.setBackgroundResource(R.drawable.area_stamp);
                        this.selectedLayout.getHeight();
                        this.selectedLayout.getWidth();
                        this.selectedLayout.bringToFront();
                        addHandles();
                        layoutHandles();
                    }
                    // touchMode stays 0, so a stamp picked by this touch does not move until a new
                    // touch lands on it.
                    return true;
                }
                // On a hit the method falls through to record this point as the base for moves.
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == 0) {
                    break;
                }
                int newX = this.selectedLayout.getLeft() + (x - this.lastTouchX);
                int newY = this.selectedLayout.getTop() + (y - this.lastTouchY);
                int handleSize = (int) (30.0f * this.density);
                int rotationDegrees = (int) this.selectedLayout.getRotation();
                // true when the stamp is turned away from roughly upright
                boolean rotated = !((rotationDegrees >= 0 && rotationDegrees < 45) || (rotationDegrees > 315 && rotationDegrees < 360));
                int targetX;
                int targetY;
                // Resize modes turn the finger delta into a target top-left, and width and height
                // become right or bottom minus that target. Upright top-left example: stamp
                // (100,100) to (300,200), finger moves (-10,-20), target (90,80), size 210x120,
                // and the margins move to the target so the bottom-right corner stays. When
                // turned, the delta is negated and the top-left kept, so the size changes by the
                // delta directly.
                if (this.touchMode == 2 && rotated) {
                    targetX = this.selectedLayout.getLeft() + (this.lastTouchX - x);
                    targetY = this.selectedLayout.getTop() + (this.lastTouchY - y);
                } else {
                    targetX = newX;
                    targetY = newY;
                }
                // Upright top-right: the width grows by the horizontal delta with the left edge
                // fixed, and the height grows by dragging up with the bottom edge fixed. Example:
                // a move of (+10,-20) on 200x100 gives 210x120, with the top 20 px higher.
                if (this.touchMode == 3) {
                    if (!rotated) {
                        targetX = this.selectedLayout.getLeft() + (this.lastTouchX - x);
                        targetY = this.selectedLayout.getTop() + (y - this.lastTouchY);
                    } else {
                        targetX = this.selectedLayout.getLeft() + (x - this.lastTouchX);
                        targetY = this.selectedLayout.getTop() + (this.lastTouchY - y);
                    }
                }
                // Modes 4 and 5 match none of the branches below, so the bottom handles leave the
                // stamp as it is.
                if (this.touchMode != 1) {
                    if (this.touchMode == 2 || this.touchMode == 3) {
                        LayoutParams stampParams = (LayoutParams) this.selectedLayout.getLayoutParams();
                        int newWidth = this.selectedLayout.getRight() - targetX;
                        int newHeight = this.selectedLayout.getBottom() - targetY;
                        // Each side is held to at least one handle size, 30 dp.
                        if (newWidth < ((int) (this.density * 30.0f))) {
                            newWidth = (int) (this.density * 30.0f);
                        }
                        if (newHeight < ((int) (this.density * 30.0f))) {
                            newHeight = (int) (this.density * 30.0f);
                        }
                        if (this.touchMode == 2) {
                            if (rotated) {
                                stampParams.setMargins(this.selectedLayout.getLeft(), this.selectedLayout.getTop(), 0, 0);
                            } else {
                                stampParams.setMargins(targetX, targetY, 0, 0);
                            }
                        } else if (this.touchMode == 3) {
                            if (rotated) {
                                stampParams.setMargins(targetX, this.selectedLayout.getTop(), 0, 0);
                            } else {
                                stampParams.setMargins(this.selectedLayout.getLeft(), targetY, 0, 0);
                            }
                        }
                        stampParams.width = newWidth;
                        stampParams.height = newHeight;
                        this.selectedLayout.setLayoutParams(stampParams);
                        layoutHandles();
                    } else if (this.touchMode == 6) {
                        // The finger's angle around the stamp centre is measured clockwise from
                        // straight up, as setRotation expects. atan gives only -90° to 90°, and
                        // the quadrant checks below shift it into 0° to 360°. Example: 50 px right
                        // of and above the centre gives 45°, and 50 px left of and below gives 45
                        // + 180 = 225°.
                        int centerY = this.selectedLayout.getBottom() - (this.selectedLayout.getHeight() / 2);
                        int centerX = this.selectedLayout.getRight() - (this.selectedLayout.getWidth() / 2);
                        LayoutParams lp = (LayoutParams) this.rotateHandle.getLayoutParams();
                        lp.setMargins(x - (this.rotateHandle.getWidth() / 2), y - (this.rotateHandle.getHeight() / 2), 0, 0);
                        this.rotateHandle.setLayoutParams(lp);
                        double radians = Math.atan(((double) (x - centerX)) / ((double) (centerY - y)));
                        double degrees = radians / 0.017453292519943295d;
                        if ((centerY - y) < 0 && (x - centerX) > 0) {
                            degrees += 180.0d;
                        }
                        if ((centerY - y) < 0 && x <= centerX) {
                            degrees += 180.0d;
                        }
                        if ((centerY - y) >= 0 && x <= centerX) {
                            degrees += 360.0d;
                        }
                        this.selectedLayout.setTag(Double.valueOf(degrees));
                        this.selectedLayout.setRotation((float) degrees);
                        layoutHandles();
                    }
                } else {
                    // At least one and a half handle sizes of the stamp stay inside the view on
                    // every side. At density 2 that is 90 px, so a 400 px wide stamp in a 1080 px
                    // view can have its left anywhere from -310 to 990.
                    int minimumVisibleSize = (handleSize * 3) / 2;
                    if (newX < (-(this.selectedLayout.getWidth() - minimumVisibleSize))) {
                        newX = -(this.selectedLayout.getWidth() - minimumVisibleSize);
                    }
                    if (newY < (-(this.selectedLayout.getHeight() - minimumVisibleSize))) {
                        newY = -(this.selectedLayout.getHeight() - minimumVisibleSize);
                    }
                    if (newX + minimumVisibleSize > getWidth()) {
                        newX = getWidth() - minimumVisibleSize;
                    }
                    int rightMargin = 0;
                    // When the stamp reaches past the right or bottom edge, a negative margin
                    // equal to the overflow keeps RelativeLayout from shrinking it to fit.
                    if (this.selectedLayout.getWidth() + newX > getWidth()) {
                        rightMargin = getWidth() - (this.selectedLayout.getWidth() + newX);
                    }
                    int bottomMargin = 0;
                    if (newY + minimumVisibleSize > getHeight()) {
                        newY = getHeight() - minimumVisibleSize;
                    }
                    if (this.selectedLayout.getHeight() + newY > getHeight()) {
                        bottomMargin = getHeight() - (this.selectedLayout.getHeight() + newY);
                    }
                    LayoutParams stampParams = (LayoutParams) this.selectedLayout.getLayoutParams();
                    stampParams.setMargins(newX, newY, rightMargin, bottomMargin);
                    this.selectedLayout.setLayoutParams(stampParams);
                    layoutHandles();
                }
                break;
            default:
                break;
        }
        // Up and cancel fall to default and record this point as well; touchMode is reset only on
        // the next down.
        this.lastTouchX = x;
        this.lastTouchY = y;
        return true;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
