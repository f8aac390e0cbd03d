/*
 * A full-screen photo editor view that takes a bitmap and keeps the working image in editBitmap.
 * It sizes that image to fit between a top bar and a bottom menu, over a white square backdrop
 * when the image is wide. Main-menu taps go through ScrollPositionListener and
 * DelayedScrollRunnable into handleMenuAction. That method removes the main menu and opens one
 * tool panel (rotate, crop, draw, color filter, stamp, frame, light or adjust), or it shows the
 * reset dialog. Each panel's cancel and OK buttons remove the panel and rebuild the main menu with
 * setMainScroll. OK commits by replacing editBitmap, often with a capture of the image area and
 * its overlays, and then calls updateImageSize followed by updateImageLayout.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elverio.asobo.browser4.BrowserActivity;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import app.imagecache.ImageCache;
import app.imagecache.BitmapUtils;
import app.imagecache.ImageStorage;
import app.imagecache.ScreenMetrics;
import app.imagecache.StampImageLoader;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * contentLayout children stay in the order top bar, editor area, then either the main menu or one
 * open panel, so code that reaches the open panel by getChildAt(2) relies on the main menu having
 * been removed first.
 */
public class PhotoEditLayout extends RelativeLayout {
    public static final int COLOR_DARK = Color.rgb(0x2c, 0x2c, 0x2d);
    public static final int COLOR_MID = Color.rgb(0x40, 0x40, 0x41);
    public static final int COLOR_ACCENT = Color.rgb(0x3e, 0xb1, 0xff);

    private Context context = null;
    private float density = 0;
    private LayoutInflater inflater = null;

    /**
     * editBitmap is the image every panel reads and replaces. originalBitmap is a mutable copy
     * made in initViews and put back by the reset action. savedBitmap is a snapshot taken when the
     * rotate or color filter panel opens, and their cancel buttons restore it.
     */
    private Bitmap editBitmap = null;
    private Bitmap originalBitmap = null;
    private Bitmap savedBitmap = null;

    private RelativeLayout contentLayout = null;
    private RelativeLayout editorLayout = null;
    private RelativeLayout topBar = null;
    private PhotoEditLayout editView = null;
    private StampImageLoader dataStore = null;

    /**
     * initViews sets this to the content height minus 132 dp, which is the 44 dp top bar plus the
     * 88 dp menu, and sets aspectRatio to availableHeight / screenWidth; updateImageLayout
     * compares imageRatio against that value.
     */
    private int availableHeight = 0;// 編集に使える高さ
    private int screenWidth = 0;// 編集に使える幅
    private float aspectRatio = 0;// 画面の縦横比
    /** 画像の縦幅 */
    private int imageHeight = 0;// 画像の縦幅
    /** 画像の横幅 */
    private int imageWidth = 0;// 画像の横幅
    /** 画像の縦横比 */
    private float imageRatio = 0;// 画像の縦横比

    private int screenHeight = 0;
    /**
     * photoSize is the screen width and gives the side of the white square bgView. imageOffset is
     * half of the white band above and below a wide image inside that square, and 0 otherwise;
     * showCropPanel crops a capture of the area when it is nonzero.
     */
    private int photoSize = 0;
    private int imageOffset = 0;

    private BitmapUtils bitmapTool = null;
    private ImageStorage frameLoader = null;

    /**
     * imageArea stacks, in add order, the image frame, drawContainer, filterContainer, cropView,
     * stampView and touchLayer, so later layers draw on top and touchLayer receives touches first
     * while it is visible.
     */
    private RelativeLayout imageArea = null;
    private RelativeLayout imageFrame = null;
    private ImageView imageView = null;
    private ImageView bgView = null;
    private RelativeLayout drawContainer = null;
    private RelativeLayout filterContainer = null;
    private ImageCropView cropView = null;
    private DrawView drawView = null;
    private StampView stampView = null;
    private RelativeLayout touchLayer = null;

    /**
     * Holds the latest result handed to the stamp load callback; it may be null when a load fails,
     * and a tap on touchLayer then shows the load error instead of placing a stamp.
     */
    private Bitmap stampBitmap = null;
    /**
     * setupDrawPanel overwrites this before any drawing, and fillColorPalette rewrites it per
     * tap; 0 is written for the eraser cells.
     */
    private int brushColor = EffectMenuView.PALETTE_COLORS[1];
    private int brushStrokeWidth = EffectMenuView.SIZE_VALUES[1];
    /**
     * ScrollPositionListener writes the main menu's horizontal scroll here before the menu is
     * removed, and setMainScroll restores it so the rebuilt menu opens at the same offset.
     */
    int scrollPosition = 0;

    /**
     * Kept so that each new error toast first cancels the one still showing, which leaves at most
     * one on screen.
     */
    private Toast errorToast = null;

    /**
     * clickEnabled is cleared for 200 ms after each stamp or touchLayer tap to absorb repeated
     * taps. itemEnabled blocks stamp category headers from the moment one is tapped until
     * loadStampCategory's callback sets it back to true.
     */
    private boolean clickEnabled = true;
    private boolean itemEnabled = true;
    /**
     * Index of the cell carrying the check overlay in the current effect row; -1 means no cell is
     * marked, and each fill method resets it because it builds a fresh row.
     */
    private int selectedIndex = 0;
    PhotoEditDialogs actionDialogs = null;

    /**
     * Non-null only while a frame or light panel is open; the asynchronous load callbacks return
     * early once cancel or OK has set it back to null.
     */
    private ImageView previewView = null;

    /**
     * These exist only between showAdjustPanel and that panel's cancel or OK, which set them back
     * to null.
     */
    private GPUImageView gpuImageView = null;
    private GPUImageContrastFilter contrastFilter = null;
    private GPUImageBrightnessFilter brightnessFilter = null;
    private GPUImageSaturationFilter saturationFilter = null;
    private GPUImageFilterGroup filterGroup = null;

    /**
     * Decides which upload method the top bar's upload confirmation calls.
     */
    private boolean isCreateMode = false;

    /**
     * initViews must run first because setupEditorLayout needs the inflater, the measured sizes,
     * the created views and editBitmap's dimensions.
     */
    public PhotoEditLayout(final Context context, final Bitmap drawBitmap, final boolean isCreateMode) {
        super(context);
        this.isCreateMode = isCreateMode;
        initViews(context, drawBitmap);
        setupEditorLayout();
    }

    /**
     * Closes the stamp panel by dropping any frame or light preview, removing placed stamps from
     * stampView, and hiding both the stamp layer and the touch layer.
     */
    private void resetStampPanel(final View panelView) {
        filterContainer.removeAllViews();
        stampView.removeAllViews();
        stampView.setVisibility(View.GONE);
        touchLayer.setVisibility(View.INVISIBLE);
        contentLayout.removeView(panelView);
    }

    /**
     * Clears and detaches the current DrawView; setupDrawPanel builds a new one the next time the
     * draw panel opens, so strokes never carry over.
     */
    private void closeDrawPanel(final View panelView) {
        contentLayout.removeView(panelView);
        drawContainer.setVisibility(View.GONE);
        drawView.clear();
        drawContainer.removeView(drawView);
    }

    /**
     * Must follow every change to editBitmap and come before updateImageLayout, which reads these
     * values. For example, 4000 wide by 3000 high gives an imageRatio of 0.75.
     */
    private void updateImageSize() {
        imageHeight = editBitmap.getHeight();
        imageWidth = editBitmap.getWidth();
        imageRatio = (float) imageHeight / imageWidth;
    }

    /**
     * The flag is shared by touchLayer clicks and stamp menu taps, so a tap on either blocks both
     * for 200 ms; the Handler posts to the looper of the calling thread.
     */
    private void blockClicksBriefly() {
        clickEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 200);
    }

    /**
     * Moves the check mark from the cell at selectedIndex to the tapped cell in the same row. The
     * tapped view's parent must be the LinearLayout row of the menu.
     */
    private void highlightSelected(View tappedView, int itemIndex) {
        LinearLayout listRow = (LinearLayout) tappedView.getParent();

        if (selectedIndex != -1) {
            RelativeLayout cell = (RelativeLayout) listRow.getChildAt(selectedIndex);
            // Only a cell with exactly two children has an overlay at index 1 to remove; cells
            // holding just their thumbnail are left alone.
            if (cell.getChildCount() == 2) {
                RelativeLayout checkLayer = (RelativeLayout) cell.getChildAt(1);
                cell.removeView(checkLayer);
            }
        }

        RelativeLayout tappedCell = (RelativeLayout) listRow.getChildAt(itemIndex);

        RelativeLayout.LayoutParams overlayLp = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        overlayLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout checkLayer = new RelativeLayout(context);
        checkLayer.setBackgroundResource(R.color.black_alpha);

        ImageView checkMark = new ImageView(context);
        checkMark.setImageResource(R.drawable.icon_check);
        checkLayer.addView(checkMark, overlayLp);

        // The overlay is a square whose side is the tapped view's height, so it covers the cell's
        // thumbnail area.
        RelativeLayout.LayoutParams cellSizeLp = newLayoutParams(tappedView.getHeight(), tappedView.getHeight());
        cellSizeLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tappedCell.addView(checkLayer, cellSizeLp);

        selectedIndex = itemIndex;
    }

    private void addContentLayout() {
        contentLayout = new RelativeLayout(context);
        addView(contentLayout, newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates the drawing surface for the draw panel and sets the initial marks and paint. It
     * reads the open panel's children 1 (color row) and 2 (size row), so showDrawPanel must have
     * added those before calling it.
     */
    private void setupDrawPanel(int canvasWidth, int canvasHeight) {
        drawView = new DrawView(context, canvasWidth, canvasHeight);
        brushStrokeWidth = (int) (density * EffectMenuView.SIZE_VALUES[0]);
        brushColor = EffectMenuView.PALETTE_COLORS[0];

        RelativeLayout drawPanel = (RelativeLayout) contentLayout.getChildAt(2);
        RelativeLayout colorCategoryLayout = (RelativeLayout) drawPanel.getChildAt(1);
        RelativeLayout sizeCategoryLayout = (RelativeLayout) drawPanel.getChildAt(2);

        RelativeLayout.LayoutParams params = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        final RelativeLayout.LayoutParams finalParams = params;

        // Palette cell 1 maps to PALETTE_COLORS[0] under fillColorPalette's p-1 rule, so this
        // check mark matches the color set a few lines below.
        RelativeLayout colorRow = getMenuChild(colorCategoryLayout, 1);
        RelativeLayout checkLayer = createCheckedIcon();
        colorRow.addView(checkLayer, params);

        // The ring on size cell 2 is added 200 ms later through a Handler; it matches
        // SIZE_VALUES[2], the width set below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout sizeRow = getMenuChild(sizeCategoryLayout, 2);
                RelativeLayout sizeRing = createColorOverlay(2);
                sizeRow.addView(sizeRing, finalParams);
            }
        }, 200);

        // The final starting paint is PALETTE_COLORS[0] with width SIZE_VALUES[2] scaled by
        // density; for example, a value of 10 at density 3 gives 30 px.
        brushColor = EffectMenuView.PALETTE_COLORS[0];
        brushStrokeWidth = (int) (density * EffectMenuView.SIZE_VALUES[2]);
        drawView.configurePaint(brushColor, brushStrokeWidth, new PointF(0, 0));
        drawContainer.addView(drawView, newLayoutParams(canvasWidth, canvasHeight));

        // After a move or lift, it switches the undo and redo icons between their active and grey
        // versions according to the DrawView's history. It looks the buttons up by id each time
        // and does nothing when either one is not found.
        drawView.setOnTouchDrawListener((dv, action, color, strokeWidth, anchor) -> {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                boolean canUndo = dv.canUndo();
                boolean canRedo = dv.canRedo();

                ImageView redoButton = (ImageView) findViewById(R.id.redo);
                ImageView undoButton = (ImageView) findViewById(R.id.undo);

                if (redoButton != null && undoButton != null) {
                    undoButton.setImageResource(canUndo ? R.drawable.icon_back : R.drawable.icon_back_g);
                    redoButton.setImageResource(canRedo ? R.drawable.icon_advance : R.drawable.icon_advance_g);
                }
            }
        });
    }

    /**
     * Stretches the whole bitmap to the full canvas width between rows topY and bottomY without
     * keeping its aspect ratio.
     */
    private void drawBitmapInRect(Canvas canvas, Bitmap bitmap, int topY, int bottomY) {
        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect destRect = new Rect(0, topY, canvas.getWidth(), bottomY);
        canvas.drawBitmap(bitmap, sourceRect, destRect, null);
    }

    /**
     * Commits whatever is stacked in imageArea, such as strokes, stamps or a frame or light
     * preview, by capturing the view into a mutable ARGB_8888 copy. The new editBitmap therefore
     * has the area's size, white backdrop included when it is shown. The preview layer is then
     * emptied.
     */
    private void applyEditedImage() {
        Bitmap captured = bitmapTool.captureView(imageArea);
        editBitmap = captured.copy(Config.ARGB_8888, true);
        updateImageSize();
        updateImageLayout();
        filterContainer.removeAllViews();
    }

    /**
     * Wide images are padded to a white square for the GPU view, while tall or square ones are
     * passed unchanged. For example, 400x300 becomes 400x400 with the image drawn across rows 50
     * to 350.
     */
    private Bitmap getBitmapForAdjust() {
        Bitmap result = editBitmap;

        if (editBitmap.getWidth() > editBitmap.getHeight()) {
            result = Bitmap.createBitmap(editBitmap.getWidth(), editBitmap.getWidth(), Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);

            Canvas canvas = new Canvas(result);
            int yOffset = (canvas.getHeight() - editBitmap.getHeight()) / 2;
            drawBitmapInRect(canvas, editBitmap, yOffset, yOffset + editBitmap.getHeight());
        }

        return result;
    }

    /**
     * Walks from the open stamp panel (contentLayout child 2) to its stamp row (child 1) and then
     * down the EffectMenuView's nesting to the LinearLayout that holds the stamp cells.
     */
    private LinearLayout getItemContainer() {
        RelativeLayout stampPanel = (RelativeLayout) contentLayout.getChildAt(2);
        RelativeLayout stampRowLayout = (RelativeLayout) stampPanel.getChildAt(1);
        EffectMenuView effectMenu = (EffectMenuView) stampRowLayout.getChildAt(0);
        RelativeLayout innerLayout = (RelativeLayout) effectMenu.getChildAt(0);
        UIImageScrollView scrollView = (UIImageScrollView) innerLayout.getChildAt(0);
        RelativeLayout rowContainer = (RelativeLayout) scrollView.getChildAt(0);
        return (LinearLayout) rowContainer.getChildAt(0);
    }

    /**
     * Captures the filtered GPU image as the new editBitmap. If capture is interrupted, the error
     * is logged and editBitmap is kept, but the GPU view is removed either way.
     */
    private void applyGpuFilter() {
        Bitmap filtered = null;
        try {
            filtered = gpuImageView.capture();
        } catch (InterruptedException e) {
            LogWrapper.logError("GPUImage画像取得エラー", e);
        }

        if (filtered != null) {
            editBitmap = filtered;
            updateImageSize();
            updateImageLayout();
        }
        filterContainer.removeAllViews();
    }

    /**
     * Builds a 30x30 translucent circle with the check icon centered over it; both images share
     * one centered LayoutParams instance.
     */
    private RelativeLayout createCheckedIcon() {
        RelativeLayout.LayoutParams iconLp = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout container = new RelativeLayout(context);

        Bitmap checkIcon = bitmapTool.createCircle(getResources().getColor(R.color.black_alpha), Color.argb(0, 0, 0, 0), 30, 30);
        Bitmap checkImg = BitmapFactory.decodeResource(getResources(), R.drawable.icon_check);

        ImageView iconView = new ImageView(context);
        iconView.setImageBitmap(checkIcon);
        container.addView(iconView, iconLp);

        ImageView imgView = new ImageView(context);
        imgView.setImageBitmap(checkImg);
        imgView.setAdjustViewBounds(true);
        container.addView(imgView, iconLp);

        return container;
    }

    /**
     * Builds the size-selection marker as a ring bitmap from createRing, using
     * SIZE_VALUES[iconIndex] for the cell at that index.
     */
    private RelativeLayout createColorOverlay(int iconIndex) {
        RelativeLayout.LayoutParams lp = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout result = new RelativeLayout(context);

        Bitmap maskIcon = bitmapTool.createRing(Color.CYAN, COLOR_DARK, 44, EffectMenuView.SIZE_VALUES[iconIndex], 2);

        ImageView maskView = new ImageView(context);
        maskView.setImageBitmap(maskIcon);
        maskView.setAdjustViewBounds(true);
        result.addView(maskView, lp);

        return result;
    }

    /**
     * Adds the 132 dp slider bar to the panel. The sliders are then found with this view's
     * findViewById, which works only because the panel is already attached under contentLayout.
     */
    private void addAdjustBar(RelativeLayout parent) {
        RelativeLayout.LayoutParams lp = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (132 * density));

        RelativeLayout adjustBar = (RelativeLayout) inflater.inflate(R.layout.photo_edit_adjust_bar, null);
        parent.addView(adjustBar, lp);

        SeekBar brightnessSeek = (SeekBar) findViewById(R.id.sb_brightness);
        SeekBar contrastSeek = (SeekBar) findViewById(R.id.sb_contrast);
        SeekBar saturationSeek = (SeekBar) findViewById(R.id.sb_Saturation);

        brightnessSeek.setOnSeekBarChangeListener(seekBarListener);
        contrastSeek.setOnSeekBarChangeListener(seekBarListener);
        saturationSeek.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Fills the image overlay with a GPUImageView that shows the square-padded image scaled to
     * fit, and then installs a fresh filter group.
     */
    private void setupAdjustImageView() {
        final int displayWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
        final int displayHeight = RelativeLayout.LayoutParams.MATCH_PARENT;

        gpuImageView = new GPUImageView(context);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        filterContainer.addView(gpuImageView, newLayoutParams(displayWidth, displayHeight));

        Bitmap sourceBitmap = getBitmapForAdjust();
        gpuImageView.setImage(sourceBitmap);
        setupFilters();
    }

    /**
     * Starts from neutral values (contrast 1, brightness 0, saturation 1) and chains the three
     * filters in the order they were added.
     */
    private void setupFilters() {
        contrastFilter = new GPUImageContrastFilter(1);
        brightnessFilter = new GPUImageBrightnessFilter(0);
        saturationFilter = new GPUImageSaturationFilter(1);

        filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(contrastFilter);
        filterGroup.addFilter(brightnessFilter);
        filterGroup.addFilter(saturationFilter);

        gpuImageView.setFilter(filterGroup);
    }

    /**
     * Scales the top and bottom parts to the canvas width at their own aspect ratio and stretches
     * the side part over the height left between them; absent (null) parts are skipped. For
     * example, on a 1080x1080 canvas a 540x100 top and bottom each become 200 px high, and the
     * side fills rows 200 to 880. The side is not drawn when no height remains.
     */
    private void drawFrameBitmaps(Canvas canvas, Bitmap topFrame, Bitmap bottomFrame, Bitmap sideFrame) {
        int topH = 0;
        int bottomH = 0;
        int sideH = 0;

        if (topFrame != null) {
            int scaledHeight = canvas.getWidth() * topFrame.getHeight() / topFrame.getWidth();
            topH = scaledHeight;
        }

        if (bottomFrame != null) {
            int scaledHeight = canvas.getWidth() * bottomFrame.getHeight() / bottomFrame.getWidth();
            bottomH = scaledHeight;
        }

        if (sideFrame != null) {
            sideH = canvas.getHeight() - topH - bottomH;
        }

        if (topFrame != null) {
            drawBitmapInRect(canvas, topFrame, 0, topH);
        }

        if (bottomFrame != null) {
            drawBitmapInRect(canvas, bottomFrame, canvas.getHeight() - bottomH, canvas.getHeight());
        }

        if (sideFrame != null && sideH > 0) {
            drawBitmapInRect(canvas, sideFrame, topH, canvas.getHeight() - bottomH);
        }
    }

    private RelativeLayout createEraserIcon() {
        RelativeLayout.LayoutParams iconLp = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout container = new RelativeLayout(context);

        Bitmap eraserIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_w_eraser_b2);

        ImageView iconView = new ImageView(context);
        iconView.setImageBitmap(eraserIcon);
        container.addView(iconView, iconLp);

        return container;
    }

    /**
     * Maps slider progress p linearly to min + (max - min) * p / 100, then re-renders the GPU
     * view. For example, brightness at 50 gives 0 and saturation at 50 gives 1.0.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private float scaleValue(int progress, float minVal, float maxVal) {
            return (maxVal - minVal) * (float) progress / (float) 100 + minVal;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.sb_brightness:
                    brightnessFilter.setBrightness(scaleValue(progress, -0.6f, 0.6f));
                    break;
                case R.id.sb_contrast:
                    contrastFilter.setContrast(scaleValue(progress, 0.2f, 4.0f));
                    break;
                case R.id.sb_Saturation:
                    saturationFilter.setSaturation(scaleValue(progress, 0.0f, 2.0f));
                    break;
            }

            gpuImageView.requestRender();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Routes main-menu positions: 0 rotate, 1 crop, 2 draw, 3 color filter, 4 stamp, 5 frame, 6
     * light, 7 adjust and 8 reset. Any other position does nothing. Every panel case removes the
     * main menu before opening its panel, so the panel becomes contentLayout child 2.
     */
    final void handleMenuAction(int menuIndex, RelativeLayout menuWrap, MenuLayout mainMenuView) {
        switch (menuIndex) {
            case 0:
                menuWrap.removeView(mainMenuView);
                showRotatePanel();
                return;
            case 1:
                menuWrap.removeView(mainMenuView);
                showCropPanel();
                break;
            case 2:
                menuWrap.removeView(mainMenuView);
                showDrawPanel();
                return;
            case 3:
                menuWrap.removeView(mainMenuView);
                showColorFilterPanel();
                return;
            case 4:
                // Without stamp data the tap is ignored and the main menu stays in place; the same
                // rule applies to positions 5 and 6.
                if (dataStore == null) {
                    return;
                }
                menuWrap.removeView(mainMenuView);
                showStampEditPanel();
                break;
            case 5:
                if (dataStore == null) {
                    return;
                }
                menuWrap.removeView(mainMenuView);
                showFramePanel();
                break;
            case 6:
                if (dataStore == null) {
                    return;
                }
                menuWrap.removeView(mainMenuView);
                showLightPanel();
                break;
            case 7:
                menuWrap.removeView(mainMenuView);
                showAdjustPanel();
                break;
            case 8:
                // Reset keeps the main menu and, on the positive button, makes editBitmap refer to
                // originalBitmap itself before the size and layout are refreshed.
                actionDialogs.showResetConfirm(new BaseDialog.ChoiceListener() {
                    @Override
                    public void onEvent(int buttonId) {
                        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                            editBitmap = originalBitmap;
                            updateImageSize();
                            updateImageLayout();
                        }
                    }
                });
                break;
            default:
                return;
        }
    }

    /**
     * All four overlays receive the same params object, so they share one size. The crop view is
     * hidden on every layout change until a crop shape is picked again.
     */
    private void setLayoutParam(RelativeLayout.LayoutParams layoutParams) {
        filterContainer.setLayoutParams(layoutParams);
        cropView.setLayoutParams(layoutParams);
        cropView.setVisibility(View.GONE);
        stampView.setLayoutParams(layoutParams);
        touchLayer.setLayoutParams(layoutParams);
    }

    /**
     * Clears frame overlays from every cell in the row, then adds a full-cell frame image over the
     * selected stamp cell.
     */
    private void setRedFrame(View selectedView) {
        LinearLayout listRow = (LinearLayout) selectedView.getParent();
        clearSelectionFrames(listRow);

        RelativeLayout cell = (RelativeLayout) selectedView;

        ImageView redImg = new ImageView(context);
        redImg.setImageResource(R.drawable.pagegrid_frame);
        cell.addView(redImg, newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Follows the fixed nesting EffectMenuView, its child 0, the UIImageScrollView, its child 0
     * and then the LinearLayout row, and returns the cell at index.
     */
    private RelativeLayout getMenuChild(RelativeLayout rootLayout, int index) {
        EffectMenuView effectMenu = (EffectMenuView) rootLayout.getChildAt(0);
        RelativeLayout innerLayout = (RelativeLayout) effectMenu.getChildAt(0);
        UIImageScrollView scrollView = (UIImageScrollView) innerLayout.getChildAt(0);
        RelativeLayout rowMiddle = (RelativeLayout) scrollView.getChildAt(0);
        LinearLayout rowContainer = (LinearLayout) rowMiddle.getChildAt(0);
        RelativeLayout result = (RelativeLayout) rowContainer.getChildAt(index);
        return result;
    }

    /**
     * Returns true only when stamp data holds frame.data.<frameName> with all three keys top,
     * bottom and side, and when every part that is present is already stored by frameLoader. A
     * missing level or key makes a JSON call throw, and the method then returns false.
     */
    private boolean hasFrameData(String frameName) {
        JSONObject frameData = dataStore.getStampData();
        JSONObject frameObj = null;

        try {
            frameObj = frameData.getJSONObject("frame");
            frameObj = frameObj.getJSONObject("data");
            frameObj = frameObj.getJSONObject(frameName);
        } catch (JSONException e) {
            // 何もしない
        }

        if (frameObj == null) {
            return false;
        }

        boolean hasTop;
        boolean hasBottom;
        boolean hasSide;

        try {
            String topUrl = frameObj.getString("top");
            String bottomUrl = frameObj.getString("bottom");
            String sideUrl = frameObj.getString("side");

            // A part counts as absent when its value is null or the literal text "null".
            hasTop = topUrl != null && !topUrl.equals("null");
            hasBottom = bottomUrl != null && !bottomUrl.equals("null");
            hasSide = sideUrl != null && !sideUrl.equals("null");
        } catch (JSONException e) {
            return false;
        }

        if (hasTop && !frameLoader.hasFile("frame_", frameName, "top")) {
            return false;
        }

        if (hasBottom && !frameLoader.hasFile("frame_", frameName, "bottom")) {
            return false;
        }

        if (hasSide && !frameLoader.hasFile("frame_", frameName, "side")) {
            return false;
        }

        return true;
    }

    /**
     * The panel is 176 dp high, which is the 132 dp slider bar plus the 44 dp bottom bar. Cancel
     * drops the GPU view and leaves editBitmap untouched, while OK commits a capture of the
     * filtered image first.
     */
    protected void showAdjustPanel() {
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 176));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                filterContainer.removeAllViews();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                clearFilters();
                gpuImageView = null;
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyGpuFilter();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                clearFilters();
                gpuImageView = null;
            }
        });

        ImageView resetBtn = new ImageView(context);
        resetBtn.setImageResource(R.drawable.selector_reset);
        resetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are the slider positions used on reset; with the listener's mapping they
                // give brightness 0, contrast 1.15 and saturation 1.0.
                SeekBar seekBrightness = (SeekBar) findViewById(R.id.sb_brightness);
                seekBrightness.setProgress(50);

                SeekBar seekContrast = (SeekBar) findViewById(R.id.sb_contrast);
                seekContrast.setProgress(25);

                SeekBar seekSaturation = (SeekBar) findViewById(R.id.sb_Saturation);
                seekSaturation.setProgress(50);
            }
        });

        RelativeLayout.LayoutParams resetParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        resetParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomLayout.addView(resetBtn, resetParams);

        // The bar must exist before the GPU view is set up, because the slider listeners read the
        // filters and the GPU view that setupAdjustImageView then creates.
        addAdjustBar(panelLayout);
        setupAdjustImageView();
    }

    /**
     * Panel children are added in the order bottom bar (0), color row (1) and size row (2).
     * setupDrawPanel depends on those indexes, so it must run last.
     */
    protected void showDrawPanel() {
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        RelativeLayout unRedoLayout = (RelativeLayout) inflater.inflate(R.layout.photo_edit_bottom_b_unredo, null);
        LinearLayout btnContainer = (LinearLayout) unRedoLayout.findViewById(R.id.ll_container);

        RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
        // The undo and redo pair is given a fixed width of 150 dp inside the bottom bar's button
        // container.
        rowParams.width = (int) (150 * density);
        btnContainer.setLayoutParams(rowParams);

        RelativeLayout.LayoutParams wrapParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wrapParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout container = (RelativeLayout) bottomLayout.findViewById(R.id.btn_container);
        container.addView(unRedoLayout, wrapParams);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setMainScroll(contentLayout);
                closeDrawPanel(panelLayout);
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture has to happen before closeDrawPanel, because that clears and
                // detaches the DrawView whose strokes the capture includes.
                setMainScroll(contentLayout);
                applyEditedImage();
                closeDrawPanel(panelLayout);
            }
        });

        ImageView undoBtn = (ImageView) bottomLayout.findViewById(R.id.undo);
        undoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.undo();
            }
        });

        ImageView redoBtn = (ImageView) bottomLayout.findViewById(R.id.redo);
        redoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.redo();
            }
        });

        RelativeLayout colorMenuLayout = new RelativeLayout(context);
        colorMenuLayout.setTag("bottomMBar");

        RelativeLayout.LayoutParams scrollParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The color row sits 44 dp up, just above the bottom bar, and the size row sits 88 dp up,
        // above the color row.
        scrollParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(colorMenuLayout, scrollParams);

        fillColorPalette(colorMenuLayout, 44, 30);

        RelativeLayout sizeMenuLayout = new RelativeLayout(context);
        sizeMenuLayout.setTag("bottomTBar");

        RelativeLayout.LayoutParams sizeParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sizeParams.setMargins(0, 0, 0, (int) (density * 88));
        panelLayout.addView(sizeMenuLayout, sizeParams);

        fillBrushSizes(sizeMenuLayout, 44, 44);

        // Any crop frame left from an earlier panel is hidden so it does not cover the drawing
        // layer.
        cropView.setVisibility(View.GONE);

        // The canvas is sized from imageArea's current measured width and height, so it matches
        // the image as laid out.
        setupDrawPanel(imageArea.getWidth(), imageArea.getHeight());
        drawContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Palette cells: the first and last cells are erasers (brushColor 0). Cell p in between uses
     * PALETTE_COLORS[p-1]. Every cell keeps only child 0 before the tapped one gets its mark.
     */
    protected void fillColorPalette(RelativeLayout parent, int x, int y) {
        final EffectMenuView colorMenu = createMenuView(x, y, 1.5f);
        colorMenu.showColorPalette();

        colorMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                LinearLayout row = (LinearLayout) view.getParent();
                int itemCount = row.getChildCount();

                for (int i = 0; i < itemCount; i++) {
                    RelativeLayout item = (RelativeLayout) row.getChildAt(i);
                    int childCount = item.getChildCount();

                    if (childCount > 1) {
                        for (int c = childCount - 1; c > 0; c--) {
                            View child = item.getChildAt(c);
                            item.removeView(child);
                        }
                    }
                }

                RelativeLayout.LayoutParams checkParams = newLayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                checkParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                RelativeLayout clickedItem = (RelativeLayout) view;

                // The first and last positions set the eraser. Because itemCount is read from the
                // row, the eraser rule follows the row's actual length.
                if (position == 0 || position == itemCount - 1) {
                    brushColor = 0;
                    RelativeLayout eraserIcon = createEraserIcon();
                    clickedItem.addView(eraserIcon, checkParams);
                } else {
                    RelativeLayout checkedIcon = createCheckedIcon();
                    clickedItem.addView(checkedIcon, checkParams);
                    brushColor = EffectMenuView.PALETTE_COLORS[position - 1];
                }

                // Paint is reapplied with the current width, so a color change keeps the size last
                // chosen in fillBrushSizes.
                drawView.configurePaint(brushColor, brushStrokeWidth, new PointF(0, 0));
            }
        });

        parent.addView(colorMenu);
    }

    /**
     * Cancel restores the snapshot that fillColorFilters took, and OK keeps whatever filter was
     * last applied to editBitmap.
     */
    protected void showColorFilterPanel() {
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                editBitmap = savedBitmap;
                updateImageSize();
                updateImageLayout();
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
            }
        });

        RelativeLayout filterLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams mainParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(filterLayout, mainParams);

        fillColorFilters(filterLayout, 88, 60, 0);
    }

    /**
     * Snapshots editBitmap into savedBitmap and builds the thumbnail row from the current image.
     * Each tap filters a fresh copy of the snapshot, so filters never stack; position 0 shows the
     * unfiltered snapshot object itself.
     */
    protected void fillColorFilters(RelativeLayout parent, int x, int y, int tab) {
        selectedIndex = -1;
        savedBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);

        final EffectMenuView filterMenu = createMenuView(x, y, 1.5f);
        filterMenu.setGuideArrowOn(false);
        filterMenu.setEffectScroll(editBitmap);

        filterMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Each filter cell carries its ColorMatrix as the view tag.
                ColorMatrix colorFilter = (ColorMatrix) view.getTag();
                Bitmap filteredBitmap;

                if (position == 0) {
                    filteredBitmap = savedBitmap;
                } else {
                    filteredBitmap = savedBitmap.copy(Config.ARGB_8888, true);
                    bitmapTool.applyColorFilter(filteredBitmap, colorFilter);
                }

                editBitmap = filteredBitmap;
                updateImageSize();
                updateImageLayout();
                highlightSelected(view, position);
            }
        });

        parent.addView(filterMenu);
    }

    /**
     * Without stamp data, the main menu is rebuilt and no panel opens. OK merges the frame preview
     * into editBitmap through applyEditedImage, and cancel discards it; both clear previewView so
     * late callbacks are ignored.
     */
    protected void showFramePanel() {
        if (dataStore == null) {
            setMainScroll(contentLayout);
            return;
        }
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelLayout.setBackgroundColor(COLOR_DARK);
        panelLayout.setClickable(true);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                filterContainer.removeAllViews();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                previewView = null;
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyEditedImage();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                previewView = null;
            }
        });

        RelativeLayout frameContainer = new RelativeLayout(context);

        RelativeLayout.LayoutParams containerParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(frameContainer, containerParams);

        // When the thumbnails cannot be loaded, the half-built panel is removed and the main menu
        // comes back.
        boolean success = fillFramePanel(frameContainer, 88, 60, 0);

        if (success) {
            return;
        }
        contentLayout.removeView(panelLayout);
        setMainScroll(contentLayout);
    }

    /**
     * Returns false before adding anything if the frame thumbnails cannot be loaded. Otherwise it
     * adds the menu and a full-size preview ImageView to the overlay layer, and that preview is
     * what frame taps draw into.
     */
    protected boolean fillFramePanel(RelativeLayout parent, int x, int y, int tab) {
        selectedIndex = -1;

        final EffectMenuView frameMenu = createMenuView(x, y, 1.5f);
        frameMenu.setGuideArrowOn(false);

        if (!frameMenu.loadFrameThumbnails()) {
            return false;
        }

        frameMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Each frame cell's tag is the frame name used for the stamp data and the
                // frameLoader lookups.
                final String frameName = (String) view.getTag();

                dataStore.loadFrames(frameName, new StampImageLoader.ResultCallback() {
                    @Override
                    public void onResult(boolean success, Bitmap image) {
                        // The callback can arrive after the panel has closed, in which case
                        // previewView is null and nothing is drawn.
                        if (previewView == null) {
                            return;
                        }
                        // Validity is checked through hasFrameData rather than through the
                        // callback's success flag, so stored files must exist for every part the
                        // data lists.
                        if (!hasFrameData(frameName)) {
                            showLoadError();
                            return;
                        }

                        Bitmap topFrame = frameLoader.loadBitmap("frame_", frameName, "top");
                        Bitmap bottomFrame = frameLoader.loadBitmap("frame_", frameName, "bottom");
                        Bitmap sideFrame = frameLoader.loadBitmap("frame_", frameName, "side");

                        // The composite matches the overlay layer's current size, so the frame
                        // lines up with the image area that applyEditedImage later captures.
                        Bitmap composite = Bitmap.createBitmap(filterContainer.getWidth(), filterContainer.getHeight(), Config.ARGB_8888);
                        Canvas canvas = new Canvas(composite);

                        drawFrameBitmaps(canvas, topFrame, bottomFrame, sideFrame);

                        previewView.setImageBitmap(composite);
                        highlightSelected(view, position);
                    }
                });
            }
        });

        parent.addView(frameMenu);
        previewView = new ImageView(context);
        filterContainer.addView(previewView, newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    /**
     * Works like the frame panel but draws a single light image. Without stamp data or thumbnails,
     * the main menu is shown again instead.
     */
    protected void showLightPanel() {
        if (dataStore == null) {
            setMainScroll(contentLayout);
            return;
        }
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelLayout.setBackgroundColor(COLOR_DARK);
        panelLayout.setClickable(true);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                filterContainer.removeAllViews();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                previewView = null;
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyEditedImage();
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                previewView = null;
            }
        });

        RelativeLayout lightContainer = new RelativeLayout(context);

        RelativeLayout.LayoutParams containerParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(lightContainer, containerParams);

        boolean success = fillLightPanel(lightContainer, 88, 60, 0);

        if (success) {
            return;
        }
        contentLayout.removeView(panelLayout);
        setMainScroll(contentLayout);
    }

    /**
     * Returns false when the light thumbnails cannot be loaded. Otherwise each tap loads the image
     * named by the cell's tag and stretches it over a composite the size of the overlay layer.
     */
    protected boolean fillLightPanel(RelativeLayout parent, int x, int y, int tab) {
        selectedIndex = -1;

        final EffectMenuView lightMenu = createMenuView(x, y, 1.5f);
        lightMenu.setGuideArrowOn(false);

        if (!lightMenu.loadLightThumbnails()) {
            return false;
        }

        lightMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                String imageUrl = (String) view.getTag();

                dataStore.loadLightImage(imageUrl, new StampImageLoader.ResultCallback() {
                    @Override
                    public void onResult(boolean success, Bitmap lightBitmap) {
                        if (previewView == null) {
                            return;
                        }
                        // A null image counts as a failure regardless of the success flag, and it
                        // only shows the error toast.
                        if (lightBitmap != null) {
                            Bitmap composite = Bitmap.createBitmap(filterContainer.getWidth(), filterContainer.getHeight(), Config.ARGB_8888);
                            Canvas canvas = new Canvas(composite);

                            drawBitmapInRect(canvas, lightBitmap, 0, canvas.getHeight());
                            previewView.setImageBitmap(composite);
                            highlightSelected(view, position);
                        } else {
                            showLoadError();
                        }
                    }
                });
            }
        });

        parent.addView(lightMenu);
        previewView = new ImageView(context);
        filterContainer.addView(previewView, newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    /**
     * Builds the stack inside imageArea. The white bgView is photoSize square, and the image is
     * added after it so it draws on top. The stamp and touch layers start hidden until a stamp is
     * chosen.
     */
    protected void addEditorViews() {
        editorLayout.addView(imageArea);

        imageArea.addView(imageFrame);
        RelativeLayout.LayoutParams imageParams = newLayoutParams(photoSize, photoSize);

        bgView.setBackgroundColor(Color.WHITE);
        imageFrame.addView(bgView, imageParams);

        imageFrame.addView(imageView);
        imageArea.addView(drawContainer);
        imageArea.addView(filterContainer);
        imageArea.addView(cropView);
        imageArea.addView(stampView);
        stampView.setVisibility(View.GONE);

        imageArea.addView(touchLayer);
        touchLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * The editor area sits below the top bar and 88 dp above the bottom, which leaves room for the
     * main menu; setTopBarVisible changes these margins while a panel is open.
     */
    protected void addEditorLayout() {
        editorLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams editorParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        editorParams.setMargins(0, topBar.getLayoutParams().height, 0, (int) (density * 88));
        editorLayout.setBackgroundColor(COLOR_MID);
        contentLayout.addView(editorLayout, editorParams);

        addEditorViews();
    }

    // 画像の縦横比に合わせて表示サイズを決める
    protected void updateImageLayout() {
        // For example, with a 1080 px screen width and a 1524 px available height, aspectRatio is
        // about 1.41. A 1000x2000 image (ratio 2) counts as tall and is shown 762x1524. A
        // 4000x3000 image (ratio 0.75) is shown 1080x810 on the white square with imageOffset 135,
        // and its overlays become 1080x1080.
        boolean isTall = imageRatio >= aspectRatio;

        LogWrapper.logDebug("セットフォト：" + imageHeight + "," + imageWidth + "," + availableHeight + "," + screenWidth + ","
                + aspectRatio + "," + imageRatio + isTall);

        imageOffset = 0;

        int viewWidth;
        int viewHeight;
        int areaHeight;

        if (isTall) {
            bgView.setVisibility(View.GONE);
            viewHeight = availableHeight;
            viewWidth = (int) ((float) viewHeight * imageWidth / imageHeight);
            areaHeight = viewHeight;
        } else {
            viewWidth = screenWidth;
            viewHeight = (int) ((float) viewWidth * imageHeight / imageWidth);
            areaHeight = (int) ((float) viewWidth * imageHeight / imageWidth);

            // A wide-but-tall image whose scaled height exceeds the screen width does not fit the
            // square, so the backdrop is hidden and the overlays match the image height.
            if (areaHeight > viewWidth) {
                bgView.setVisibility(View.GONE);
            } else {
                bgView.setVisibility(View.VISIBLE);
                imageOffset = (viewWidth - viewHeight) / 2;
                areaHeight = viewWidth;
            }
        }

        RelativeLayout.LayoutParams areaParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        areaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageArea.setLayoutParams(areaParams);

        RelativeLayout.LayoutParams imageParams = newLayoutParams(viewWidth, viewHeight);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(editBitmap);

        // The overlays get the image width and the area height, so when the white square shows
        // they cover it as well as the image.
        setLayoutParam(newLayoutParams(viewWidth, areaHeight));
    }

    /**
     * Cancel restores the snapshot taken in fillRotatePanel. OK keeps the rotated or flipped
     * editBitmap and only refreshes the layout.
     */
    protected void showRotatePanel() {
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                editBitmap = savedBitmap;
                updateImageSize();
                updateImageLayout();
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                updateImageLayout();
            }
        });

        RelativeLayout rotateLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams rotateParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rotateParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(rotateLayout, rotateParams);

        fillRotatePanel(rotateLayout, 88, 60);
    }

    /**
     * Snapshots editBitmap for cancel. Position 0 rotates by 90 and position 1 flips horizontally,
     * with each tap building on the previous result; other positions only refresh the size and
     * layout.
     */
    protected void fillRotatePanel(RelativeLayout parent, int x, int y) {
        savedBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);

        EffectMenuView menu = createMenuView(x, y, 1.0f);
        menu.showUploadIcons();

        menu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                switch (position) {
                    case 0:
                        editBitmap = bitmapTool.rotate(editBitmap, 90);
                        break;
                    case 1:
                        editBitmap = bitmapTool.flipHorizontal(editBitmap);
                        break;
                }

                updateImageSize();
                updateImageLayout();
            }
        });

        parent.addView(menu);
    }

    /**
     * Builds the category header row. The text-menu callback loads a category's stamps into the
     * open panel's stamp row (child 1 of contentLayout child 2), the same container that header
     * taps use. Returns false when showTextMenu fails.
     */
    protected boolean fillStampCategories(RelativeLayout parent, final RelativeLayout scrollContainer, int x, int y) {
        final EffectMenuView headerMenu = createMenuView(x, y, 2.5f);

        boolean success = headerMenu.showTextMenu(new MenuLayout.TextSelectListener() {
            @Override
            public void onEvent(String category) {
                RelativeLayout stampPanel = (RelativeLayout) contentLayout.getChildAt(2);
                RelativeLayout stampRowLayout = (RelativeLayout) stampPanel.getChildAt(1);
                fillStampItems(stampRowLayout, 54, 44, category);
            }
        });

        if (!success) {
            return false;
        }

        headerMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Header taps are ignored until itemEnabled is set back to true by the
                // loadStampCategory callback in fillStampItems; the touch layer is also hidden so
                // no stamp is placed from the previous category.
                if (!itemEnabled) {
                    return;
                }

                itemEnabled = false;
                touchLayer.setVisibility(View.INVISIBLE);

                String category = (String) view.getTag();
                LinearLayout row = (LinearLayout) view.getParent();

                // Every header is repainted dark and then the tapped one is given the accent
                // color, so exactly one header is highlighted.
                for (int i = 0; i < row.getChildCount(); i++) {
                    RelativeLayout headerContainer = (RelativeLayout) row.getChildAt(i);
                    headerContainer.setBackgroundColor(COLOR_DARK);
                }

                view.setBackgroundColor(COLOR_ACCENT);
                fillStampItems(scrollContainer, 54, 44, category);
            }
        });

        parent.addView(headerMenu);
        return true;
    }

    /**
     * Children are added in the order bottom bar (0), stamp row (1) 78 dp up, and header row (2)
     * 44 dp up. getItemContainer and the category callback rely on index 1. OK captures the image
     * area with its stamps through applyEditedImage, while cancel drops them.
     */
    protected void showStampEditPanel() {
        if (dataStore == null) {
            setMainScroll(contentLayout);
            return;
        }
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelLayout.setBackgroundColor(COLOR_DARK);
        panelLayout.setClickable(true);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetStampPanel(panelLayout);
                setMainScroll(contentLayout);
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stampView.clearStamps();
                applyEditedImage();
                resetStampPanel(panelLayout);
                setMainScroll(contentLayout);
            }
        });

        ImageView deleteBtn = new ImageView(context);
        deleteBtn.setImageResource(R.drawable.icon_trash_box);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearStamps is called again after the removal.
                stampView.removeSelected();
                stampView.clearStamps();
            }
        });

        RelativeLayout.LayoutParams deleteParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deleteParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomLayout.addView(deleteBtn, deleteParams);

        RelativeLayout stampRowLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams stampRowParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        stampRowParams.setMargins(0, 0, 0, (int) (density * 78));
        panelLayout.addView(stampRowLayout, stampRowParams);

        RelativeLayout headerLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams headerParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(headerLayout, headerParams);

        boolean dataValid = fillStampCategories(headerLayout, stampRowLayout, 34, 34);

        if (dataValid) {
            return;
        }
        setMainScroll(contentLayout);
    }

    /**
     * Wires touchLayer so that a tap places the loaded stamp, then replaces parent's content with
     * the category's stamp menu. Returns false, leaving parent as it was, when loadStampCategory
     * fails; the touch listeners are installed even in that case.
     */
    protected boolean fillStampItems(RelativeLayout parent, int x, int y, String category) {
        touchLayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The touch listener records the touch point in the view's tag and returns false,
                // so the click listener still fires and can read that point.
                int touchX = (int) event.getX();
                int touchY = (int) event.getY();
                view.setTag(new Point(touchX, touchY));
                return false;
            }
        });

        touchLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickEnabled) {
                    return;
                }
                blockClicksBriefly();

                if (!stampView.isTouchEnabled()) {
                    return;
                }

                // The layer hides after each tap, so the next placement needs a new stamp
                // selection, whose load callback shows the layer again.
                touchLayer.setVisibility(View.INVISIBLE);

                if (stampBitmap == null) {
                    stampView.setError(true);
                    showLoadError();
                    return;
                }

                stampView.setError(false);

                ImageView stampImg = new ImageView(context);
                RelativeLayout.LayoutParams imgParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                stampImg.setImageBitmap(stampBitmap);
                stampImg.setLayoutParams(imgParams);

                RelativeLayout.LayoutParams posParams = newLayoutParams(stampBitmap.getWidth(), stampBitmap.getHeight());

                Point touchPoint = (Point) view.getTag();

                // The stamp is centered on the touch and then kept inside stampView. For example,
                // a 200 px stamp touched at x=1050 in a 1080 px layer gets left 950, and its right
                // edge 1150 overshoots by 70, so left becomes 880. Touched at x=50, left -50 is
                // clamped to 0.
                int leftPos = touchPoint.x - stampBitmap.getWidth() / 2;
                int topPos = touchPoint.y - stampBitmap.getHeight() / 2;
                int bottomPos = touchPoint.y + stampBitmap.getHeight() / 2;
                int rightPos = touchPoint.x + stampBitmap.getWidth() / 2;

                if (leftPos < 0) {
                    leftPos = 0;
                }
                if (topPos < 0) {
                    topPos = 0;
                }

                int bottomOffset = bottomPos > stampView.getHeight() ? (stampView.getHeight() - bottomPos) : 0;
                int rightOffset = rightPos > stampView.getWidth() ? (stampView.getWidth() - rightPos) : 0;

                leftPos += rightOffset;
                topPos += bottomOffset;

                posParams.setMargins(leftPos, topPos, 0, 0);

                // Once 10 or more stamps are present, the tap shows a limit toast instead of
                // adding one. The stamp cells' red frames are cleared either way.
                int count = stampView.getStampNum();
                clearSelectionFrames(getItemContainer());

                if (count >= 10) {
                    Toast toast = Toast.makeText(context, "これ以上スタンプを貼り付けることはできません", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    stampView.clearStamps();
                    return;
                }

                stampView.addStamp(stampImg, posParams);
            }
        });

        final EffectMenuView stampMenu = createMenuView(x, y, 1.5f);
        // The callback passed here is the only code that sets itemEnabled back to true.
        boolean success = stampMenu.loadStampCategory(category, new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                itemEnabled = true;
            }
        });

        if (!success) {
            return false;
        }

        stampMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(final int position, View view) {
                if (!clickEnabled) {
                    return;
                }
                blockClicksBriefly();

                try {
                    String tag = (String) view.getTag();
                    // The tag holds fields separated by "##", with the sub-category at index 1 and
                    // the file name at index 2; for example, "a##b##c" gives "b" and "c". A tag
                    // with fewer fields, or a null tag, throws and is caught below.
                    String[] parts = tag.split("##");
                    String subCategory = parts[1];
                    String fileName = parts[2];

                    if (TextUtils.isEmpty(subCategory) || TextUtils.isEmpty(fileName)) {
                        return;
                    }

                    boolean loaded = dataStore.loadStampImage(subCategory, position, fileName, new StampImageLoader.ResultCallback() {
                        @Override
                        public void onResult(boolean success, Bitmap stampImage) {
                            // On any result, the touch and stamp layers are shown and the image,
                            // which may be null, becomes the stamp to place.
                            touchLayer.setVisibility(View.VISIBLE);
                            stampView.setVisibility(View.VISIBLE);
                            stampBitmap = stampImage;
                            stampView.clearStamps();
                        }
                    });

                    if (!loaded) {
                        return;
                    }
                } catch (Throwable th) {
                    LogWrapper.logError("スタンプ画像取得エラー", th);
                    return;
                }
                // The red frame is added only when loadStampImage accepted the request and nothing
                // threw.
                setRedFrame(view);
            }
        });

        // Replacing parent's content means switching categories discards the previous stamp row.
        parent.removeAllViews();
        parent.addView(stampMenu);
        return true;
    }

    /**
     * Each tap clears markers from all size cells except their first child, rings the tapped one,
     * and sets the width to SIZE_VALUES[position] scaled by density while keeping the current
     * color.
     */
    protected void fillBrushSizes(RelativeLayout parent, int x, int y) {
        EffectMenuView sizeMenu = createMenuView(x, y, 1.0f);
        sizeMenu.showSizeMenu();

        sizeMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                LinearLayout row = (LinearLayout) view.getParent();
                int itemCount = row.getChildCount();

                for (int i = 0; i < itemCount; i++) {
                    RelativeLayout item = (RelativeLayout) row.getChildAt(i);
                    int childCount = item.getChildCount();

                    if (childCount > 1) {
                        for (int c = childCount - 1; c > 0; c--) {
                            View child = item.getChildAt(c);
                            item.removeView(child);
                        }
                    }
                }

                RelativeLayout.LayoutParams lp = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                RelativeLayout item = (RelativeLayout) view;
                RelativeLayout overlay = createColorOverlay(position);
                item.addView(overlay, lp);

                brushStrokeWidth = (int) (density * EffectMenuView.SIZE_VALUES[position]);
                drawView.configurePaint(brushColor, brushStrokeWidth, new PointF(0, 0));
            }
        });

        parent.addView(sizeMenu);
    }

    /**
     * Inflates the 44 dp top bar. Its cancel button goes through requestClose, and its upload
     * button asks for confirmation and then passes the current editBitmap to the hosting
     * BrowserActivity, which context must be.
     */
    protected void setupTopBar() {
        topBar = (RelativeLayout) inflater.inflate(R.layout.photo_edit_topbar, null);

        RelativeLayout.LayoutParams topBarParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 44));
        contentLayout.addView(topBar, topBarParams);

        ((ImageView) topBar.findViewById(R.id.cancelbtn_upload)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestClose();
            }
        });

        ((ImageView) topBar.findViewById(R.id.uploadbtn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDialogs.showUploadConfirm(new BaseDialog.ChoiceListener() {
                    @Override
                    public void onEvent(int buttonId) {
                        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                            // In create mode, the upload goes through uploadBitmapWithEffects;
                            // otherwise it goes through uploadBitmap.
                            if (isCreateMode) {
                                ((BrowserActivity) context).uploadBitmapWithEffects(editBitmap);
                            } else {
                                ((BrowserActivity) context).uploadBitmap(editBitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes this editor from its parent, which must be a RelativeLayout; editView always refers
     * to this view.
     */
    public void removeSelf() {
        RelativeLayout parent = (RelativeLayout) editView.getParent();
        parent.removeView(editView);
    }

    /**
     * Crop mode starts at -1. If OK is pressed while the mode is still -1, the panel just closes.
     * Cancel removes the crop view's children and leaves editBitmap as it was.
     */
    protected void showCropPanel() {
        cropView.setMode(-1);
        setTopBarVisible(false);

        final RelativeLayout panelLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 132));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(panelLayout, layoutParams);

        RelativeLayout bottomLayout = addBottomBar(panelLayout);

        ImageView cancelBtn = (ImageView) bottomLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
                cropView.removeAllViews();
            }
        });

        ImageView okBtn = (ImageView) bottomLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cropView.getMode() == -1) {
                    contentLayout.removeView(panelLayout);
                    setMainScroll(contentLayout);
                    return;
                }

                // By default the scale compares the bitmap width to the area width. When the white
                // backdrop is shown, the area is captured with the handles hidden and cropped
                // instead, so the crop includes the white band.
                int imageSize = imageWidth;
                Bitmap savedBitmap = null;

                if (imageOffset != 0) {
                    cropView.setHandlesVisibility(View.INVISIBLE);
                    savedBitmap = bitmapTool.captureView(imageArea);
                    imageSize = savedBitmap.getWidth();
                }

                // This maps view coordinates to bitmap pixels; for example, a 4000 px wide image
                // in a 1080 px area gives about 3.70.
                float scaleFactor = (float) imageSize / imageArea.getWidth();
                boolean hasError = cropView.isEmptyCrop(scaleFactor);

                // When isEmptyCrop reports true, the previous toast is replaced, the handles are
                // shown again and nothing is committed, including any capture taken above.
                if (hasError) {
                    if (errorToast != null) {
                        errorToast.cancel();
                        errorToast = null;
                    }
                    errorToast = Toast.makeText(context, "これ以上小さく切り取ることはできません", Toast.LENGTH_SHORT);
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                    cropView.setHandlesVisibility(View.VISIBLE);
                    return;
                }

                if (savedBitmap != null) {
                    editBitmap = savedBitmap;
                }

                // Cropping applies to the capture when one was taken and to editBitmap otherwise,
                // followed by the usual size and layout refresh.
                editBitmap = cropView.cropBitmap(editBitmap, scaleFactor);
                updateImageSize();
                updateImageLayout();

                contentLayout.removeView(panelLayout);
                setMainScroll(contentLayout);
            }
        });

        RelativeLayout shapeLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams categoryParams = newLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.setMargins(0, 0, 0, (int) (density * 44));
        panelLayout.addView(shapeLayout, categoryParams);

        fillCropShapes(shapeLayout, 88, 60);
    }

    /**
     * Any tap shows the crop view. Positions 0, 1 and 2 set object values 4, 2 and 3; other
     * positions only show the view.
     */
    protected void fillCropShapes(RelativeLayout parent, int x, int y) {
        EffectMenuView shapeMenu = createMenuView(x, y, 1.0f);
        shapeMenu.setPressImageOn(true);
        shapeMenu.showShapeMenu();

        shapeMenu.setListener(new MenuLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                cropView.setVisibility(View.VISIBLE);

                switch (position) {
                    case 0:
                        cropView.setObject(4);
                        break;
                    case 1:
                        cropView.setObject(2);
                        break;
                    case 2:
                        cropView.setObject(3);
                        break;
                }
            }
        });

        parent.addView(shapeMenu);
    }

    /**
     * The order builds the content layer, adds the top bar as child 0 and the main menu as child
     * 1, and then adds the editor area as child 2. setMainScroll runs while editorLayout is still
     * null, so its setTopBarVisible call returns without changing margins.
     */
    public void setupEditorLayout() {
        addContentLayout();
        setupTopBar();
        setMainScroll(contentLayout);
        addEditorLayout();
        updateImageLayout();
    }

    private void clearFilters() {
        contrastFilter = null;
        brightnessFilter = null;
        saturationFilter = null;
        filterGroup = null;
    }

    /**
     * Removes index 1 from every cell that has exactly two children, which is the frame image that
     * setRedFrame adds.
     */
    private void clearSelectionFrames(LinearLayout listRow) {
        int itemCount = listRow.getChildCount();

        for (int i = 0; i < itemCount; i++) {
            RelativeLayout cell = (RelativeLayout) listRow.getChildAt(i);
            if (cell.getChildCount() == 2) {
                ImageView istock = (ImageView) cell.getChildAt(1);
                cell.removeView(istock);
            }
        }
    }

    // エラーToast
    public void showLoadError() {
        if (errorToast != null) {
            errorToast.cancel();
            errorToast = null;
        }
        errorToast = Toast.makeText(context, "画像取得エラー", Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.CENTER, 0, 0);
        errorToast.show();
    }

    /**
     * Asks for confirmation. On the positive button, it removes this editor from its parent and
     * makes the BrowserActivity's web view visible again.
     */
    public void requestClose() {
        actionDialogs.showCancelLoadConfirm(new BaseDialog.ChoiceListener() {
            @Override
            public void onEvent(int buttonId) {
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    RelativeLayout parent = (RelativeLayout) editView.getParent();
                    parent.removeView(editView);
                    BrowserActivity activity = (BrowserActivity) context;
                    activity.setWebViewVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * With the bar visible, the editor area sits below it and 88 dp above the bottom for the main
     * menu. With it hidden, the area starts at the top and stops 132 dp above the bottom, which is
     * the height of most panels.
     */
    protected void setTopBarVisible(boolean visible) {
        if (editorLayout == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editorLayout.getLayoutParams();
        int topMargin = 0;
        int bottomMargin = 0;

        if (visible) {
            topMargin = topBar.getLayoutParams().height;
            bottomMargin = (int) (density * 88);
            topBar.setVisibility(View.VISIBLE);
        } else {
            bottomMargin = (int) (density * 132);
            topBar.setVisibility(View.GONE);
        }

        lp.setMargins(0, topMargin, 0, bottomMargin);
        editorLayout.setLayoutParams(lp);
    }

    /**
     * Inflates the 44 dp cancel and OK bar at the bottom of a panel. Because each panel calls this
     * first, the bar is always the panel's child 0.
     */
    protected RelativeLayout addBottomBar(RelativeLayout parent) {
        RelativeLayout bottomLayout = (RelativeLayout) inflater.inflate(R.layout.photo_edit_bottom_b_bar, null);

        RelativeLayout.LayoutParams lp = newLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 44));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(bottomLayout, lp);

        return bottomLayout;
    }

    /**
     * actionDialogs is a BaseDialog, so this closes any dialog it has open.
     */
    public void dismissDialog() {
        BaseDialog dialog = actionDialogs;
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Shows the top bar, then builds the main icon row at the saved scroll offset and adds it as
     * parentLayout's last child. Taps go through ScrollPositionListener, which passes this menu
     * and parentLayout on so handleMenuAction can remove the menu again.
     */
    protected void setMainScroll(final RelativeLayout parentLayout) {
        setTopBarVisible(true);

        EffectMenuView mainMenu = createMenuView(88, 60, 1.2f);
        mainMenu.setGuideArrowOn(false);
        mainMenu.setPressImageOn(true);
        mainMenu.showMainIcons();

        RelativeLayout container = (RelativeLayout) mainMenu.getChildAt(0);
        UIImageScrollView scrollView = (UIImageScrollView) container.getChildAt(0);
        scrollView.setScrollXPosition(scrollPosition);

        mainMenu.setListener(new ScrollPositionListener(this, scrollView, parentLayout, mainMenu));
        parentLayout.addView(mainMenu);
    }

    /**
     * Every menu receives dataStore, which is null when stamp data failed to load.
     */
    protected EffectMenuView createMenuView(int cellWidth, int cellHeight, float padding) {
        EffectMenuView view = new EffectMenuView(context, dataStore);
        view.setCellAdjust(padding);
        view.setMenuH(cellWidth);
        view.setMenuItemH(cellHeight);
        return view;
    }

    /**
     * Sets up shared helpers, sizes and views. editBitmap must be set before updateImageSize. The
     * usable height subtracts 132 dp, the 44 dp top bar plus the 88 dp main menu.
     */
    public void initViews(Context currentContext, Bitmap bitmap) {
        context = currentContext;
        inflater = LayoutInflater.from(context);

        ImageCache.getInstance();
        frameLoader = new ImageStorage(context);
        bitmapTool = new BitmapUtils(context);

        editBitmap = bitmap;
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        actionDialogs = new PhotoEditDialogs(context);

        ScreenMetrics screenData = new ScreenMetrics(context);

        density = screenData.getDensity();
        int contentHeight = screenData.getContentHeight();
        screenHeight = contentHeight;

        int displayWidth = screenData.getWidth();
        photoSize = displayWidth;
        availableHeight = contentHeight - (int) (density * 132);
        screenWidth = displayWidth;

        aspectRatio = (float) availableHeight / displayWidth;
        updateImageSize();

        imageArea = new RelativeLayout(context);
        imageFrame = new RelativeLayout(context);
        bgView = new ImageView(context);
        imageView = new ImageView(context);
        drawContainer = new RelativeLayout(context);
        filterContainer = new RelativeLayout(context);
        cropView = new ImageCropView(context);
        stampView = new StampView(context);
        touchLayer = new RelativeLayout(context);
        editView = this;

        dataStore = new StampImageLoader(context);
        // When stamp data cannot be loaded, dataStore stays null, and the stamp, frame and light
        // panels refuse to open.
        boolean success = dataStore.loadStampData();

        if (!success) {
            dataStore = null;
        }
    }

    /**
     * Each call returns a new params object, but several callers reuse one instance for more than
     * one view.
     */
    public RelativeLayout.LayoutParams newLayoutParams(int viewWidth, int viewHeight) {
        return new RelativeLayout.LayoutParams(viewWidth, viewHeight);
    }

}
