/*
 * Fills the bottom menu strip with the photo editor's content: main tool icons, upload and shape
 * icons, a color palette, size rings, effect previews, and stamp, frame and light thumbnails
 * fetched through an ImageLoader. Each show or load method first hands its data to a MenuLayout
 * setter (setBitmaps, setIconSets or setTexts, plus setTags), which fixes the cell type, and only
 * then calls setUI, which reads that type to lay out the cells. Loader-backed menus are built
 * inside ImageLoader callbacks. Without a StampImageLoader the view is built disabled, and the
 * stamp, frame and light entries switch to their off icons.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import com.elverio.asobo.browser4.R;

import app.imagecache.BitmapUtils;
import app.image.edit.util.ColorMatrixFactory;
import app.imagecache.ImageLoader;
import app.imagecache.StampImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class EffectMenuView extends MenuLayout {

    /**
     * 28 colors; buildIconBitmaps puts an eraser icon at each end, so the palette menu shows 30
     * cells.
     */
    public static final int[] PALETTE_COLORS = {
            Color.rgb(255, 255, 255), Color.rgb(0, 0, 0),     // 白、黒
            Color.rgb(231, 76, 60), Color.rgb(253, 170, 92),  // 赤、オレンジ
            Color.rgb(254, 242, 184), Color.rgb(26, 188, 156),
            Color.rgb(46, 204, 113), Color.rgb(153,255,255),  // 緑、水色
            Color.rgb(52, 152, 219), Color.rgb(155, 89, 182),
            Color.rgb(52, 73, 94), Color.rgb(245, 167, 208),
            Color.rgb(213, 131, 236), Color.rgb(230, 0, 18),
            Color.rgb(243, 152, 0), Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 100), Color.rgb(143, 195, 31),
            Color.rgb(0, 153, 68),  Color.rgb(0, 180, 255),
            Color.rgb(0, 104, 183), Color.rgb(29, 32, 136),
            Color.rgb(146, 7, 131), Color.rgb(228, 0, 127),
            Color.rgb(229, 0, 79), Color.rgb(220, 220, 220),
            Color.rgb(127, 135, 143), Color.rgb(152, 89, 36)
    };

    /**
     * One ring icon per value, six in all; each value is passed straight to createRing.
     */
    public static final int[] SIZE_VALUES = { 5, 10, 15, 20, 25, 30 };

    private StampImageLoader dataSource = null;

	ArrayList<Bitmap> effectBitmaps = null;

	private ImageLoader imageLoader = null;

	/**
	 * Set to false only when the constructor receives no StampImageLoader; imageLoader then stays
	 * null and showMainIcons uses the off icon sets.
	 */
	private boolean enabled = true;

	// メインメニューのアイコン
	int[] iconIdsOn = new int[]{
			R.drawable.icon_rotation_reversal,
			R.drawable.icon_cut,
			R.drawable.icon_write,
			R.drawable.icon_effect,
			R.drawable.icon_stamp,
			R.drawable.icon_frame,
			R.drawable.icon_light,
			R.drawable.icon_adjustment,
			R.drawable.icon_reset
	};

	int[] iconIdsSelected = new int[]{
			R.drawable.icon_rotation_reversal_b,
			R.drawable.icon_cut_b,
			R.drawable.icon_write_b,
			R.drawable.icon_effect_b,
			R.drawable.icon_stamp_b,
			R.drawable.icon_frame_b,
			R.drawable.icon_light_b,
			R.drawable.icon_adjustment_b,
			R.drawable.icon_reset_b
	};

	/**
	 * Same order as iconIdsOn. Entries 4 to 6 (stamp, frame, light) use their off images, and
	 * iconIdsSelectedOff repeats them, so tapping those cells does not change how they look.
	 */
	int[] iconIdsOff = new int[] {
			R.drawable.icon_rotation_reversal,
			R.drawable.icon_cut,
			R.drawable.icon_write,
			R.drawable.icon_effect,
			R.drawable.icon_stamp_off,	// スタンプ
			R.drawable.icon_frame_off,	// フレーム
			R.drawable.icon_light_off,	// 光
			R.drawable.icon_adjustment,
			R.drawable.icon_reset
	};

	int[] iconIdsSelectedOff = new int[]{
			R.drawable.icon_rotation_reversal_b,
			R.drawable.icon_cut_b,
			R.drawable.icon_write_b,
			R.drawable.icon_effect_b,
			R.drawable.icon_stamp_off,	// スタンプ
			R.drawable.icon_frame_off,	// フレーム
			R.drawable.icon_light_off,	// 光
			R.drawable.icon_adjustment_b,
			R.drawable.icon_reset_b
	};

	/**
	 * Only a normal set exists; showUploadIcons passes null as the selected set, so pressImageOn
	 * must stay off for this menu.
	 */
	int[] uploadIconIds = new int[] {
			R.drawable.selector_rotate_upload,
			R.drawable.selector_reverse_upload
	};

	int[] shapeIconIds = new int[] {
			R.drawable.icon_square,
			R.drawable.icon_rectangle,
			R.drawable.icon_round
	};

	int[] shapeIconIdsSelected= new int[] {
			R.drawable.icon_square_b,
			R.drawable.icon_rectangle_b,
			R.drawable.icon_round_b
	};

    public EffectMenuView(Context context, StampImageLoader imageLoader) {
        super(context);
        this.dataSource = imageLoader;
        if (this.dataSource == null) {
        	enabled = false;
        	return;
        }
        this.imageLoader = new ImageLoader(this.context, this.dataSource);
    }

	/**
	 * エフェクト一覧のプレビュー画像を作成します。
	 * 先頭は元画像のまま、以降は各行列を適用します。
	 */
	private ArrayList<Bitmap> buildEffectBitmaps(
			Bitmap src,
			ArrayList<Object> effectMatrices) {
		// Frees the previous previews before new ones replace the field.
		recycleBitmaps();
		BitmapUtils utils = new BitmapUtils();
		// The preview box in pixels is 100 times density, for example 200 x 200 at density 2.0.
		int size = (int) (100 * this.scale);
		Bitmap scaleBitmap = utils.scaleToFit(src, size, size);
		Bitmap mComparisonBitmap = utils.toRoundedBitmap(scaleBitmap, 2);
		effectBitmaps = new ArrayList<Bitmap>();
		effectBitmaps.add(mComparisonBitmap);
		// Starts at matrix index 1 because the unfiltered preview already added stands for entry
		// 0. The result therefore has as many bitmaps as there are matrices and lines up index for
		// index with the tags set from the same list; for example, 16 matrices give 1 plain
		// preview plus 15 filtered ones. Every entry after the first must be a ColorMatrix, or the
		// cast fails.
		for(int j = 0; j < effectMatrices.size()-1; j++) {
			// Each filter works on its own mutable ARGB_8888 copy, so the rounded original stays
			// untouched for the next iteration.
			Bitmap scaled = mComparisonBitmap.copy(Bitmap.Config.ARGB_8888, true);
			utils.applyColorFilter(scaled, (ColorMatrix)effectMatrices.get(j+1));
			effectBitmaps.add(scaled);
		}
		return effectBitmaps;
	}

	/**
	 * エフェクト一覧セット前に、まっさらにします。
	 */
	private void recycleBitmaps() {
		if (effectBitmaps != null) {
			// Walks from the last element down to the first, recycling and removing each bitmap,
			// so the remaining indices never shift and the list ends empty.
			for (int i = effectBitmaps.size()-1+1; i > 0; i--) {
				effectBitmaps.get(i-1).recycle();
				effectBitmaps.remove(i-1);
			}
		}
	}

	/**
	 * カラーパレットのアイコン画像を作成する
	 */
	protected ArrayList<Bitmap> buildIconBitmaps(int[] resourceIds) {
		BitmapUtils utils = new BitmapUtils(context);

        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        // 白消しゴムを左端に入れる
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_w_eraser2));

        // Each array value (colors, when called from showColorPalette) becomes a circle drawn by
        // createCircle against PhotoEditLayout.COLOR_DARK; the two eraser images make the list two
        // entries longer than the input.
        for (int i = 0; i < resourceIds.length; i++) {
        	Bitmap b = utils.createCircle(
        			resourceIds[i], PhotoEditLayout.COLOR_DARK, 30, 28);
        	bitmaps.add(b);
        }
        // 白消しゴムを右端に追加
        bitmaps.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_w_eraser2));
		return bitmaps;
   }

	/**
	 * サイズ選択用のアイコンを作成
	 */
	protected ArrayList<Bitmap> buildSizeBitmaps(int[] sizeValues) {
		BitmapUtils utils = new BitmapUtils(context);
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (int i = 0; i < sizeValues.length; i++) {
        	Bitmap b = utils.createRing(
        			Color.GRAY, PhotoEditLayout.COLOR_DARK, 44, sizeValues[i], 2);
        	bitmaps.add(b);
        }
		return bitmaps;
   }

	public void showColorPalette() {
		ArrayList<Bitmap> bitmaps = buildIconBitmaps(PALETTE_COLORS);
		setBitmaps(bitmaps);
		setUI(bitmaps);
		setScrollBarEnabled(false);
	}

	public boolean loadFrameThumbnails() {
		// Counters are reset before a frame load; loadLightThumbnails does no such reset.
		imageLoader.resetCounters();

		// フレームをロード
		boolean ok = imageLoader.loadFrameThumbsWithCallback(new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImagesReady(ArrayList<Bitmap> bitmaps, ArrayList<Object> tags) {
				setTags(tags);
				setBitmaps(bitmaps);
				setUI(bitmaps);
			    setScrollBarEnabled(true);
			}
		});
		return ok;
	}

	public boolean loadLightThumbnails() {
		// 光をロード
		boolean ok = imageLoader.loadLightThumbsWithCallback(new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImagesReady(ArrayList<Bitmap> bitmaps, ArrayList<Object> tags) {
				setTags(tags);
				setBitmaps(bitmaps);
				setUI(bitmaps);
			    setScrollBarEnabled(true);
			}
		});
		return ok;
	}

	public void showMainIcons() {
		if (enabled) {
			// The same array goes to setIconSets and setUI, so the cell count and the normal icons
			// agree.
			setIconSets(iconIdsOn, iconIdsSelected);
			setUI(iconIdsOn);
		} else {
			setIconSets(iconIdsOff, iconIdsSelectedOff);
			setUI(iconIdsOff);
		}
	}

	public void showUploadIcons() {
		setIconSets(uploadIconIds, null);
		setUI(uploadIconIds);
	}

	public boolean showTextMenu(MenuLayout.TextSelectListener listener) {
		this.textListener = listener;
		ArrayList<String> stampNames = imageLoader.getStampNames();
		HashMap<String, String> stampNameMap = imageLoader.getStampNameMap();
        int size = stampNames.size();
        String[] stampNameArr = new String[size];
        for(int i = 0; i < stampNameArr.length; i++){
            String name = stampNames.get(i);
            // Encodes each entry as the display label, then "##", then the category name, for
            // example "Animals##animal"; addItems splits on "##" to show the label and tag the
            // cell with the name. A name missing from the map yields the label "null".
            stampNameArr[i] = stampNameMap.get(name) + "##" + name;
            if(i == 0){ // 最初に選択されるカテゴリを通知
                // The listener hears the first category name before the menu is built, matching
                // the first cell that addItems highlights.
                this.textListener.onEvent(name);
            }
        }
        setTexts(stampNameArr);
        setUI(stampNameArr);
        setScrollBarEnabled(false);
        return true;
	}

	public boolean loadStampCategory(String categoryName, MenuLayout.ItemClickListener listener) {
		this.imageLoader.resetCounters();
		// Returns whatever the loader returns. The callback rebuilds the menu only when bitmaps
		// arrive, but it always reports index 0 with a null view, so the caller gets a first-item
		// selection even when nothing loaded.
		return this.imageLoader.loadStampCategory(categoryName, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImagesReady(ArrayList<Bitmap> bitmaps, ArrayList<Object> tags) {
				if (bitmaps != null) {
					setBitmaps(bitmaps);
					setTags(tags);
					setUI(bitmaps);
					setScrollBarEnabled(true);
				}
				listener.onItemClick(0, null);
			}
		});
	}

	public void setEffectScroll(Bitmap bitmap) {
		ArrayList<Object> effectMatrices = new ArrayList<Object>();
		ColorMatrixFactory colorMatrixFactory = new ColorMatrixFactory();

		// エフェクト行列一覧を作成
		effectMatrices.add(colorMatrixFactory.baseMatrix());
		effectMatrices.add(colorMatrixFactory.presetMatrix());

		effectMatrices.add(colorMatrixFactory.filterMatrix());
		effectMatrices.add(colorMatrixFactory.toneMatrix());

		effectMatrices.add(colorMatrixFactory.adjustMatrix(-.4f));
		effectMatrices.add(colorMatrixFactory.adjustMatrix(-.2f));
		effectMatrices.add(colorMatrixFactory.adjustMatrix(.2f));
		effectMatrices.add(colorMatrixFactory.adjustMatrix(.4f));

		effectMatrices.add(colorMatrixFactory.blendMatrix(40f));
		effectMatrices.add(colorMatrixFactory.blendMatrix(30f));
		effectMatrices.add(colorMatrixFactory.blendMatrix(20f));
		effectMatrices.add(colorMatrixFactory.blendMatrix(10f));

		effectMatrices.add(colorMatrixFactory.shiftMatrix(40f));
		effectMatrices.add(colorMatrixFactory.shiftMatrix(35f));
		effectMatrices.add(colorMatrixFactory.shiftMatrix(30f));
		effectMatrices.add(colorMatrixFactory.shiftMatrix(25f));

		// それをビットマップとして作成
		ArrayList<Bitmap> effectBitmaps = buildEffectBitmaps(bitmap, effectMatrices);

		setBitmaps(effectBitmaps);
		// The tags are the matrices themselves, so a tapped cell's tag is the ColorMatrix behind
		// its preview.
		setTags(effectMatrices);
		setUI(effectBitmaps);
		setScrollBarEnabled(true);
	}

	public void showSizeMenu() {
		ArrayList<Bitmap> sizeBitmaps = buildSizeBitmaps(SIZE_VALUES);
		setBitmaps(sizeBitmaps);
		setUI(sizeBitmaps);
		setScrollBarEnabled(false);
	}

	public void showShapeMenu() {
		setIconSets(shapeIconIds, shapeIconIdsSelected);
	    setUI(shapeIconIds);
	}
}
