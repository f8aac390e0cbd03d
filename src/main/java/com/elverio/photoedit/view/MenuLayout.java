/*
 * Builds a bottom menu strip of cells inside a horizontal scroll view from one of three kinds of
 * data: bitmaps, drawable resource ids or "label##name" strings. A subclass first calls a setter
 * (setBitmaps, setIconSets or setTexts) that records the data and sets type, then calls setUI.
 * setUI inflates the scrollmenu layout; setScroll counts the items and chooses between scrolling
 * cells and cells that split the screen width; addItems creates one clickable cell per item; and
 * resizeMenu sizes the strip and the guide arrow. A tap updates the selected icon when
 * pressImageOn is set, then reaches itemListener with the cell index.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.browser4.R;

import app.imagecache.ScreenMetrics;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * いわゆる画面下にあるサムネイルつきメニューエリア
 */
public class MenuLayout extends RelativeLayout {

	public interface ItemClickListener {
		public void onItemClick(int index, View view);
	}

	public interface TextSelectListener {
		public void onEvent(String value);
	}

	ArrayList<Bitmap> bitmaps = null;

	String[] texts = null;

	// サムネイル作成時に、タグがあれば設定する（効果など）
	ArrayList<Object> tags = null;

	protected Context context = null;

	// 密度
	protected float scale = 0.0f;

	// 画面幅
	protected int screenWidth = 0;

	// タップ時の処理
	public ItemClickListener itemListener = null;

	// テキストメニューのタップ処理
	public TextSelectListener textListener = null;

	// メニューの高さ
	private int menuHeight = 120;

	// メニュー内のアイテムの高さ
	private int menuItemHeight = 60;

	// スクロールの矢印画像の高さ
	private int arrowHeight = 0;

	// セルの幅をtextなど可変にするため画像サイズに掛ける幅調整値
	private float cellAdjust = 1.5f;

	// スクロールするかどうか
	boolean scrollable = false;

	// アイコンがタップされたら色が変わるか
	boolean pressImageOn = false;

	// 詳細を見ろ矢印を表示するか
	boolean guideArrowOn = true;

	// セルの幅
	private int cellWidth = 0;

	/**
	 * Cell kind: 1 for bitmaps, 3 for resource ids, 5 for texts; 2 and 4 are 1 and 3 after
	 * setType(6). Bitmap cells are the default.
	 */
	protected int type = 1;

	public MenuLayout(Context context) {
		super(context);
		init(context);
	}

	private void addMenuLayout() {
		RelativeLayout scrollMenu = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.scrollmenu, null);
		RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pins the strip to the bottom of this layout.
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(scrollMenu, lp);
	}

	private void setScrollGuideArrowHeight(int height) {
		ImageView arrow = (ImageView) findViewById(R.id.shosai);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrow
				.getLayoutParams();
		lp.height = height;
		// Keeps the arrow's 32:88 width-to-height ratio using integer math; for example, a height
		// of 240 gives a width of 87.
		lp.width = (int) (height * 32 / 88);
		lp.addRule(ALIGN_PARENT_RIGHT);
		arrow.setLayoutParams(lp);
	}

	public void init(Context context) {
		this.context = context;
		ScreenMetrics metrics = new ScreenMetrics(context);
		this.scale = metrics.getDensity();
		this.screenWidth = metrics.getWidth();
		LayoutInflater.from(this.context);
	}

	public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * スクロールバーを表示するか設定
	 */
	public void setScrollBarEnabled(boolean enabled) {
		((UIImageScrollView) findViewById(R.id.scroll)).setHorizontalScrollBarEnabled(enabled);
	}

	protected void addItems(Object resources, int cellWidth, int dataCount) {
		this.cellWidth = cellWidth;
		LinearLayout container = (LinearLayout) findViewById(R.id.item_container);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // The container is exactly dataCount cells wide and one item height tall; for example, 60
        // dp at density 2.0 is 120 px.
        lp.width = this.cellWidth * dataCount;
        lp.height = (int) (this.scale * menuItemHeight);
        container.setLayoutParams(lp);

        for (int i = 0; i < dataCount; i++) {
            RelativeLayout cell = new RelativeLayout(context);
            cell.setGravity(Gravity.CENTER);

        	container.addView(cell, createLayoutParams(cellWidth, (int) (this.scale * menuItemHeight)));

        	ImageView sampleImg = null;
        	RelativeLayout.LayoutParams lp2 = null;
        	switch (this.type) {
	        case 1:
	        case 2:
	    		sampleImg = new ImageView(context);
	            ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) resources;
	    		Bitmap img = bitmaps.get(i);
	    		sampleImg.setImageBitmap(img);

	    		sampleImg.setAdjustViewBounds(true);
	    		sampleImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		// When tags are set, they need at least dataCount entries, one per cell by index.
	    		if (tags != null) {
	    			cell.setTag(tags.get(i));
	    		}

	            int originWidth = img.getWidth();
	            int originHeight = img.getHeight();
	            // Scales the image to the item height while keeping its aspect ratio; for example,
	            // a 200 x 100 bitmap at an item height of 120 px gets a width of 200 * 120 / 100 =
	            // 240.
	            lp2 = createLayoutParams(originWidth * ((int) (this.scale * menuItemHeight)) / originHeight, (int) (this.scale * menuItemHeight));
	            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		cell.addView(sampleImg, lp2);
	        	break;
	        case 3:
	        case 4:
	        	sampleImg = new ImageView(context);
	    		sampleImg.setAdjustViewBounds(true);
	    		int[] imageResources = (int[]) resources;
	    		sampleImg.setImageResource(imageResources[i]);

	            // Resource icons keep their own width; only the height is fixed.
	            lp2 = createLayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (this.scale * menuItemHeight) );
	        	cell.addView(sampleImg, lp2);
	        	break;
	        case 5:
				TextView cellText = new TextView(context);
				String data = ((String[]) resources)[i];
				// Each entry must contain "##", or the [1] lookup throws. The part before it is
				// shown after NFC normalization, and the part after it becomes the cell tag.
				String label = data.split("##")[0];
				String name = data.split("##")[1];
				cell.setTag(name);
				String normalized = Normalizer.normalize(label, Normalizer.Form.NFC);
				cellText.setText(normalized);
				cellText.setGravity(Gravity.CENTER);
				lp2 = createLayoutParams(cellWidth, (int) (this.scale * menuItemHeight));
				lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				cell.addView(cellText, lp2);

				// The first text cell starts highlighted, matching the category that showTextMenu
				// reports first.
				if (i == 0) {
					cell.setBackgroundColor(PhotoEditLayout.COLOR_ACCENT);
				}
	        	break;
	        }

	        // Cell ids run from 0 to dataCount - 1 and double as the index passed to
	        // updateSelection and itemListener.
	        cell.setId(i);
            cell.setOnClickListener( new View.OnClickListener() {
            	public void onClick(View view) {
            		int index = cell.getId();
            		updateSelection(index, view);
            		if (itemListener != null) {
            			itemListener.onItemClick(index, view);
            		}
            	}
            });
        }
	}

	int[] normalIcons = null;

	int[] selectedIcons = null;

	protected void setIconSets(int[] normalIcons, int[] selectedIcons) {
		// Icon menus use type 3; a later setGuideTexts turns it into 4.
		setType(3);
		this.normalIcons = normalIcons;
		this.selectedIcons = selectedIcons;
	}

	/**
	 * メニューエリアの高さを設定する。
	 */
	public void resizeMenu() {
		// Converts both heights from dp to pixels by multiplying by density and storing the result
		// back in the same fields; for example, 120 dp at density 2.0 becomes 240 px.
		this.menuHeight = (int) (this.menuHeight * this.scale);
		this.arrowHeight = (int) (this.arrowHeight * this.scale);

		// メニュー全体の高さを指定
		RelativeLayout sclmenuContainer = (RelativeLayout) findViewById(R.id.scroll_item_con);
		FrameLayout.LayoutParams lpContainer = (FrameLayout.LayoutParams) sclmenuContainer.getLayoutParams();
		lpContainer.height = menuHeight;
		sclmenuContainer.setLayoutParams(lpContainer);

		// 矢印の高さを設定
		int setHeight = this.arrowHeight == 0 ? this.menuHeight : this.arrowHeight;
		setScrollGuideArrowHeight(setHeight);
	}

    protected void updateSelection(int index, View view) {
        // 押してもアイコンが変わらない場合
    	if (!pressImageOn) {
    		return;
    	}

    	LinearLayout container = (LinearLayout) findViewById(R.id.item_container);
        // Loops over normalIcons, so it suits only icon menus; whenever pressImageOn is true,
        // selectedIcons must be non-null and as long as normalIcons.
        int itemCount = normalIcons.length;

        // 全アイテムの選択状態を更新
        for (int i = 0; i < itemCount; i++) {
        	RelativeLayout cell = (RelativeLayout) container.getChildAt(i);
        	ImageView sample = (ImageView) cell.getChildAt(0);

            if (i == index) {
            	sample.setImageResource(selectedIcons[i]);
            } else {
            	sample.setImageResource(normalIcons[i]);
            }
        }
    }

	public int getItemHeight() {
		int itemHeight = (int) (this.scale * menuItemHeight);
		return itemHeight;
	}

	protected void setBitmaps(ArrayList<Bitmap> bitmaps) {
		setType(1);
		this.bitmaps = bitmaps;
	}

	public void setCellAdjust(float cellAdjust) {
		this.cellAdjust = cellAdjust;
	}

    public void setDetailVisibility(int visibility) {
	   	ImageView shosaiArrow = (ImageView) findViewById(R.id.shosai);
	   	// When the guide arrow is switched off, GONE overrides any requested visibility.
	   	if (!this.guideArrowOn) {
	   		shosaiArrow.setVisibility(View.GONE);
	   		return;
	   	}
	   	shosaiArrow.setVisibility(visibility);
    }

	public void setGuideArrowOn(boolean on) {
		this.guideArrowOn  = on;
	}

	protected void setGuideTexts(String[] texts) {
		// Only switches bitmap and icon menus to their guide types (1 to 2, 3 to 4); the texts
		// argument is not kept.
		setType(6);
	}

	public void setListener(ItemClickListener listener) {
		this.itemListener  = listener;
	}

	/**
	 * メニューの高さを設定
	 */
	public void setMenuH(int height) {
		// Takes dp; resizeMenu converts the value to pixels.
		this.menuHeight = height;
	}

	public void setMenuItemH(int height) {
		this.menuItemHeight = height;
	}

	public void setPressImageOn(boolean pressImageOn) {
		this.pressImageOn  = pressImageOn;
	}

	/**
	 * 横スクロール領域内にアイテムを配置
	 * スクロール・非スクロール双方の呼び出し元です。
	 * ここで矢印の有無を判定しています
	 */
    protected void setScroll(Object resources) {
    	int dataCount = 0;
    	switch (this.type) {
        case 1:
        case 2:
        	dataCount = bitmaps.size();
        	break;
        case 3:
        case 4:
        	dataCount = normalIcons.length;
        	break;
        case 5:
    	    dataCount = texts.length;
    	}

        // Cell width is the item height times cellAdjust; for example, 60 dp at density 2.0 gives
        // 120 px, so each cell is 180 px. Nine cells make 1620 px, which is wider than a 1080 px
        // screen, so the strip scrolls.
        int cellWidth = (int) (cellAdjust * getItemHeight());
        int scrollWidth = cellWidth * dataCount;
        this.scrollable = (cellWidth * dataCount > this.screenWidth);

        // スクロール可能な場合のみ詳細を見る矢印を表示する
        if (!this.scrollable) {
        	setDetailVisibility(View.GONE);
        } else {
        	int detailVisibility = !guideArrowOn ? View.GONE : View.VISIBLE;
        	setDetailVisibility(detailVisibility);
        }

        if (!scrollable) {
        	// スクロール領域内でなければcellWidthは画面幅 / 画像数
        	cellWidth = this.screenWidth / dataCount;
        }
        addItems(resources, cellWidth, dataCount);

        // スクロール自体に処理を設定
        UIImageScrollView scrollView = (UIImageScrollView) findViewById(R.id.scroll);
        // The scroll view needs these widths to snap to cell boundaries.
        scrollView.setCellWidth(cellWidth);
        scrollView.setScreenWidth(screenWidth);
        scrollView.setScrollWidth(scrollWidth);
        scrollView.setListener(new UIImageScrollView.ScrollListener() {
        	@Override
        	public void onScrollSettled(int value) {
	    		// Once scrolling settles, the arrow shows only at the very start and only if the
	    		// strip scrolls; at any other position it is hidden.
	    		int detailVisibility = View.GONE;
	    		if (value == 0) {
	    			// 先頭位置ではスクロール可能な場合のみ矢印を表示
	    			if (!scrollable) {
	    				return;
	    			}
	    			detailVisibility = View.VISIBLE;
	    		}
	    		setDetailVisibility(detailVisibility);
        	}
        });
    }

    protected void setTags(ArrayList<Object> tags) {
    	this.tags = tags;
    }

    protected void setTexts(String[] texts) {
    	setType(5);
    	this.texts = texts;
    }

	protected void setType(int type) {
		// Type 6 is a modifier, not a kind: it upgrades 1 to 2 and 3 to 4 and leaves other kinds
		// untouched.
		if (type == 6) {
			if (this.type == 1) {
				this.type = 2;
			} else if (this.type == 3) {
				this.type = 4;
			}
		} else {
			this.type = type;
		}
	}

	// 外からセットアップを一発で呼び出すメソッド
	public void setUI(Object resources) {
		// Each call inflates and adds a fresh scrollmenu layout before filling it, so the type and
		// data setters must run first.
		addMenuLayout();
        setScroll(resources);
		resizeMenu();
	}
}
