/*
 * A base layout with a title bar. The constructor stores the context, inflates base_view to fill
 * the layout, finds the content container and wires the left and right title buttons to hooks that
 * subclasses can override. Each button press disables every ImageView in the title bar for one
 * second before its hook runs; coverButtonsBriefly gives a similar one-second lock with a cover
 * view and the enabled flag. setBreadCrumb renders a step header as HTML, choosing the format
 * string by the MenuActivity uiType. The context must be a MenuActivity whose application is an
 * AppGlobal, since init casts to both.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.browser4.R;

/**
 * タイトルバー付きのベースレイアウト
 *
 */
public class TitledBaseLayout extends RelativeLayout{

	/** 親アクティビティの参照 **/
	public Context context = null;
	/** UIの参照 **/
	public LayoutInflater inflater = null;
	/**
	 * コンテナ
	 */
	public RelativeLayout container = null;
	/** Global変数 **/
	public AppGlobal appGlobal = null;

	/** 一段パターンか否か */
	private boolean isSingleStep = false;

	/**
	 * 操作可能か否か
	 */
	public boolean enabled = true;

	/** コンストラクタ */
	public TitledBaseLayout(Context context) {
		// init must run before initViews, because addBaseView uses the inflater that init creates.
		super(context);
		init(context);
		initViews();
	}

	public void initViews() {
		// The base view is added first, since the container and the buttons are found inside it.
		addBaseView();
		bindContainer();
		bindButtons();
	}

	/**
	 * コンテナの設定
	 */
	private void bindContainer() {
		container = (RelativeLayout)findViewById(R.id.container);
	}

	private void bindButtons(){
		final ViewGroup bar = (ViewGroup)findViewById(R.id.title_bar);

		((ImageView)findViewById(R.id.leftbtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Disabling the bar before the hook runs blocks a second press from running it
				// again within one second.
				disableTemporarily(bar);

				onLeftClick();
			}
		});

		((ImageView)findViewById(R.id.rightbtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				disableTemporarily(bar);

				onRightClick();
			}
		});
	}

	/**
	 * 指定ビュー内のボタンを一定時間押下不可能にする
	 * @param group 対象ビュー
	 */
	public void disableTemporarily(final ViewGroup group){
		// Re-enabling is posted to a Handler on the calling thread's looper, so this must be
		// called from a looper thread such as the UI thread. After one second every ImageView
		// under group is enabled, including any that were disabled before the call.
		setEnabledRecursive(group, false);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setEnabledRecursive(group, true);
			}
		}, 1 * 1000);
	}


	/**
	 * 左ボタンクリック時
	 */
	public void onLeftClick(){

	}

	/**
	 * 右ボタンクリック時
	 */
	public void onRightClick(){

	}


	/**
	 * ベースとなるビューをコンテナに追加
	 */
	private void addBaseView(){
		// The view is inflated without a parent, so its layout params come from
		// createLayoutParams, which subclasses may override.
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.base_view, null);

		RelativeLayout.LayoutParams params = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(view, params);
	}


	/**
	 * 親ビューの初期化. 各クラスのコンストラクタから必ずcallすること
	 * @param context コンテキスト
	 */
	public void init(Context context){
		this.context = context;

		inflater = LayoutInflater.from(context);
		appGlobal = (AppGlobal)((Activity)this.context).getApplication();

		//uiTypeから一段パターンか否かを判定する
		isSingleStep = (((MenuActivity)this.context).uiType == 2);
	}

	/**
	 * LayoutParamsを生成する。サブクラスでオーバライド可能
	 * @param w 幅
	 * @param h 高さ
	 * @return LayoutParams
	 */
	public LayoutParams createLayoutParams(int w, int h){
		return new RelativeLayout.LayoutParams(w, h);
	}

	/**
	 * ボタンを押下不可能にし、一定時間後に再び押下可能になる
	 */
	public void coverButtonsBriefly(){

		this.enabled = false;

		final RelativeLayout cover = (RelativeLayout)findViewById(R.id.button_cover);
		// The cover view is shown over the buttons. The public enabled flag and the cover's
		// visibility are both restored after one second.
		cover.setVisibility(View.VISIBLE);

		//一定時間後にカバーを外す
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				enabled = true;

				cover.setVisibility(View.GONE);
			}
		}, 1 * 1000);
	}

	/**
	 * Enabledを再帰的に変更する
	 * @param root root
	 * @param enabled 指定flag
	 */
	public void setEnabledRecursive(View root, boolean enabled){
		// Only ImageViews are toggled. Other views, including the groups themselves, keep their
		// state while their children are visited.
		if( root instanceof ImageView){
			root.setEnabled(enabled);
		}

		if( root instanceof ViewGroup){
			ViewGroup vgroup =(ViewGroup)root;

			int childs = vgroup.getChildCount();
			for( int i=0; i<childs; i++ ){
				View child = vgroup.getChildAt(i);

				setEnabledRecursive(child, enabled);
			}

		}
	}

	/**
	 * ヘッダーのパンくずをセット
	 * @param index 選択中の位置
	 */
	public void setBreadCrumb(int index){
		TextView breadText = (TextView)findViewById(R.id.bread_text);

		Resources res = getResources();

		// All eleven slots default to the gray color with a font tag; index must be 0 to 10, or
		// the assignment below throws.
		int[] colors = new int[11];
		for( int i=0;i<colors.length;i++ ){
			colors[i] = R.string.gray;
		}

		String[] decos = new String[11];
		for( int i=0;i<decos.length;i++ ){
			decos[i] = "font";
		}

		//選択している位置だけは取り出して色を変える
		colors[index] = R.string.blue;
		decos[index] = "b";

		String html = null;

		//一段パターンか否かで処理をきりかえる
		if( isSingleStep ){
			//一段パターンの場合
			html = String.format(res.getString(R.string.step_acosys),
					res.getString(colors[0]), decos[0], decos[0],
					res.getString(colors[1]), decos[1], decos[1],
					res.getString(colors[2]), decos[2], decos[2],
					res.getString(colors[3]), decos[3], decos[3],
					res.getString(colors[4]), decos[4], decos[4],
					res.getString(colors[5]), decos[5], decos[5],
					res.getString(colors[6]), decos[6], decos[6],
					res.getString(colors[7]), decos[7], decos[7],
					res.getString(colors[8]), decos[8], decos[8]
			);
		}else{
			if( ((MenuActivity)this.context).uiType == 1 ){
				//uiTypeが1のとき

				html = String.format(res.getString(R.string.step),
						res.getString(colors[0]), decos[0], decos[0],
						res.getString(colors[1]), decos[1], decos[1],
						res.getString(colors[2]), decos[2], decos[2],
						res.getString(colors[3]), decos[3], decos[3],
						res.getString(colors[4]), decos[4], decos[4],
						res.getString(colors[5]), decos[5], decos[5],
						res.getString(colors[6]), decos[6], decos[6],
						res.getString(colors[7]), decos[7], decos[7],
						res.getString(colors[8]), decos[8], decos[8],
						res.getString(colors[9]), decos[9], decos[9],
						res.getString(colors[10]), decos[10], decos[10]
				);
			}else if( ((MenuActivity)this.context).uiType == 3 ){
				//uiTypeが3のとき

				html = String.format(res.getString(R.string.step_in_app),
						res.getString(colors[0]), decos[0], decos[0],
						res.getString(colors[1]), decos[1], decos[1],
						res.getString(colors[2]), decos[2], decos[2],
						res.getString(colors[3]), decos[3], decos[3],
						res.getString(colors[4]), decos[4], decos[4],
						res.getString(colors[5]), decos[5], decos[5],
						res.getString(colors[6]), decos[6], decos[6]
				);


			}
		}

		breadText.setText(Html.fromHtml(html));
	}

	/**
	 * 左上ボタンの画像をセット
	 * @param resource 画像リソースID
	 */
	public void setLeftBtnImage(int resource){
		((ImageView)findViewById(R.id.leftbtn)).setImageResource(resource);
	}

	/**
	 * 右上ボタンの画像をセット
	 * @param resource 画像リソースID
	 */
	public void setRightBtnImage(int resource){
		((ImageView)findViewById(R.id.rightbtn)).setImageResource(resource);
	}
}
