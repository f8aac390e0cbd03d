/*
 * Builds the main menu screen for taking or choosing a photo and then opening it for editing or
 * preview, adjusting the layout to the host MenuActivity's uiType. initViews inflates the menu and
 * sets the edit button's visibility from the saved Base64 image. After a 500 ms delay it runs a
 * reachability check in uiType 2, animates the menu in and attaches the camera, gallery and edit
 * button handlers. Button handlers pass permission requests to the activity. showCameraMenu later
 * shows a RecordingFrameView inside the static viewContainer and sends the captured bitmap to the
 * activity's edit or preview view. The saved image and the circle setting are read from shared
 * preferences under "base64" and "circle".
 */
package com.elverio.asobo.acosys.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.camera.RecordingFrameView;
import com.elverio.asobo.acosys.data.SharedPrefUtil;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.acosys.util.BitmapUtil;
import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.io.IOException;

// 申請書、撮影時のメインメニュー画面
public class AcosysMenuView extends TitledBaseLayout {

    // カメラビューを追加する親レイアウト
    public static RelativeLayout viewContainer = null;
    
    /**
     * Set when the entrance animation runs and null before that.
     */
    private LinearLayout menuLayout = null;
    /**
     * Holds the camera view from the latest showCameraMenu call so stopCameraView can close it;
     * null until the camera is first shown.
     */
    private RecordingFrameView cameraView = null;
    /**
     * True when uiType is 2. It is set in initMenuView and again in the delayed task, and it
     * decides which view the edit button opens.
     */
    private boolean acosysMode = false;
    
    public AcosysMenuView( Context context) {
        super( context);
    }
    
    /*--------------------------------------------------------
     * 写真選択Intent発行
     * --------------------------------------------------------*/
    private void startPickIntent( int requestCode) {
        // An implicit pick of any image type. The result comes back to the hosting Activity with
        // the given request code, so context must be an Activity.
        Intent pickIntent = new Intent();
        pickIntent.setType( "image/*");
        pickIntent.setAction( Intent.ACTION_PICK);
        ( ( Activity) context).startActivityForResult( pickIntent, requestCode);
    }
    
    /*--------------------------------------------------------
     * 各ボタンにタッチリスナ等の設定
     * --------------------------------------------------------*/
    @SuppressWarnings("deprecation")
	private void setupButtons() {
        // HTMLタグ有の文字列を設定する場合
        TextView view = ( TextView) findViewById( R.id.guide_text1);
        // Html.fromHtml renders the markup stored in the guide string resource. The deprecation
        // suppression exists because of this one-argument form.
        view.setText( Html.fromHtml( getResources().getString( R.string.acosys_guide1)));
               
        // カメラボタンタッチ
        ImageView iv = ( ImageView) this.findViewById( R.id.menu_camera);
        iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Taps are ignored while the inherited enabled flag is false.
                if ( !enabled) {
                    return;
                }
                coverButtonsBriefly();
                // This must run before the camera is shown, because showAcosysCamera puts the
                // camera view into the static viewContainer.
                storeViewContainer(); // カメラビューの親レイアウトを保持しておく
                // パーミッション確認
                requestCameraPermission( Manifest.permission.CAMERA);
            }
        });
        
        // ギャラリーボタンタッチ
        iv = ( ImageView) this.findViewById( R.id.menu_gallery);
        iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                if( !enabled) {
                    return;
                }
                coverButtonsBriefly();
                // パーミッション確認
                requestStoragePermission( Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
        
        // 編集ボタンタッチ
        iv = ( ImageView) this.findViewById( R.id.menu_edit);
        iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                if( !enabled) {
                    return;
                }
                coverButtonsBriefly();
                // In uiType 2 the saved image opens in the edit view; otherwise it opens in the
                // preview view. Both return silently if no bitmap can be decoded.
                if( acosysMode) {
                    openEditor();   // 編集画面表示
                } else {
                    openEditorDirect();
                }
            }
        });
    }
    
    
    /*--------------------------------------------------------
     * 保存画像が無いとき、またはuiTypeが3のとき編集ボタンを非表示にする
     * -------------------------------------------------------*/
    
    private void updateEditVisibility() {
        ImageView iv = ( ImageView)findViewById( R.id.menu_edit);
        String base64 = getBitmapString();
        iv.setVisibility( ( base64 != null && !base64.equals( "") && ( ( MenuActivity)context).uiType != 3) ? View.VISIBLE : View.GONE);
    }
    
    /*--------------------------------------------------------
     * メニューレイアウトを展開
     * --------------------------------------------------------*/
    private void initMenuView() {
        // Inflated without a parent, so it takes the MATCH_PARENT params passed to addView rather
        // than its XML root's params.
        RelativeLayout layout = ( RelativeLayout) inflater.inflate( R.layout.menu_view, null);
        
        container.addView( layout, createLayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // uiTypeが2のときはタイトルとガイド関連を表示する
        int uiType = ( ( MenuActivity) context).uiType;
        // acosysMode is set here first so later steps in initViews see it. Any uiType other than 2
        // or 3 leaves the inflated layout unchanged.
        acosysMode = ( uiType == 2) ? true : false;
        if( acosysMode) {
            TextView textView = ( TextView) this.findViewById( R.id.title);
            textView.setText( getResources().getString( R.string.title_acosys));
            RelativeLayout textLayout = ( RelativeLayout) this.findViewById( R.id.guide_texts);
            textLayout.setVisibility( View.VISIBLE);
            ImageView bottomArrow = ( ImageView) this.findViewById( R.id.guide_bottom);
            bottomArrow.setVisibility( View.VISIBLE);
        } else if( uiType == 3) {
            // uiTypeが3のときはタイトルバーとパンくずを隠す
            RelativeLayout barLayout = ( RelativeLayout) this.findViewById( R.id.title_bar);
            barLayout.setVisibility( View.GONE);
            RelativeLayout crumbLayout = ( RelativeLayout) this.findViewById( R.id.breadcrumb);
            crumbLayout.setVisibility( View.GONE);
        }
    }
    
    /*--------------------------------------------------------
     * ユーザ編集Viewを開く
     * --------------------------------------------------------*/
    private void openEditor() {
        Bitmap captureBitmap = null;
        
        BitmapUtil util = new BitmapUtil( context);
        try {
            // A decoding IOException is swallowed and leaves captureBitmap null, so the method
            // returns without opening anything.
            captureBitmap = util.getBitmapFromBase64String( getBitmapString());
        } catch ( IOException e) {
        }
        if( captureBitmap == null) {
            return;
        }

        boolean isCircle = isCircleEnabled();
        if( acosysMode) {
            isCircle = false;   // acosysModeでは円形指定を使わない
        }
 
        MenuActivity activity = ( MenuActivity) context;
        activity.showEditView( captureBitmap, isCircle);
    }

    /*--------------------------------------------------------
     * プレビューViewを開く
     * --------------------------------------------------------*/
    private void openEditorDirect() {
        Bitmap captureBitmap = null;
        
        BitmapUtil util = new BitmapUtil( context);
        try {
            captureBitmap = util.getBitmapFromBase64String( getBitmapString());
        } catch ( IOException e) {
        }
        if( captureBitmap == null) {
            return;
        }
        // Unlike openEditor, this passes the saved circle setting through unchanged.
        boolean isCircle = isCircleEnabled();
 
        MenuActivity activity = ( MenuActivity) context;
        activity.showPreviewView( captureBitmap, isCircle);
    }

    // メニュー表示とボタン設定を遅延実行
    private void scheduleInit() {
        // Runs on the current thread's Looper. The buttons get no listeners until this task runs,
        // so taps in the first 500 ms do nothing.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // タイマーイベント
                int uiType = ( ( MenuActivity) context).uiType;
                acosysMode = ( uiType == 2) ? true : false;
                if( acosysMode) {
                    // busy is set before the request, so later runs skip a second reachability
                    // check for as long as it stays true.
                    if( !appGlobal.busy) {
                        appGlobal.busy = true;
                        // 疎通確認
                        getReachability();
                    }
                }
                animateMenuIn();
                setupButtons();
            }
        }, 500);
    }
    
    /**
     * Reads the "base64" preference again on each call, so edit visibility and both editors see
     * the latest saved image.
     */
    private String getBitmapString() {
        String base64 = null;
        SharedPrefUtil pref = new SharedPrefUtil( context);
        base64 = pref.getDataByString( "base64");
        return base64;
    }

    /*--------------------------------------------------------
     * カメラプレビューを開く
     * --------------------------------------------------------*/
    private void showAcosysCamera() {
        LogWrapper.logDebug( "@@ MenuView V2 showAcosysCamera");
        // カメラView作成:撮影画面の大きさは変数screenSizeで指定する
        final int screenSize = ( ( MenuActivity) context).cameraScreenSize;
        cameraView = new RecordingFrameView( context, screenSize);

        // カメラビューをviewContainerに表示し、撮影結果をコールバックで受け取る
        cameraView.show( viewContainer, getHeight(), 0, new CommonEvents.CommonEventListener() {
            @Override
            public void onEvent( int type, Object arg) {
                LogWrapper.logDebug( "カメライベント" + type + "パラメータ" + arg);
                // A null argument is ignored and the camera stays open. Any non-null result closes
                // the camera; type -1 then stops without opening a view.
                if ( arg != null) {
                    cameraView.close();
                    if( type != -1) {
                        if( screenSize == 2) {
                            // 編集Viewを開く
                            MenuActivity activity = ( MenuActivity) context;
                            // Captured images always open with the circle option off.
                            activity.showEditView( ( Bitmap) arg, false);
                        } else {
                            // プレビューViewを開く
                            ( ( MenuActivity) context).showPreviewView( ( Bitmap) arg, false);
                        }
                    }
                }
            }
        });
    }
    
    /*--------------------------------------------------------
     * パーミッションチェック
     * --------------------------------------------------------*/
    private void requestCameraPermission( String permission) {
        ( ( MenuActivity) context).requestPermissionAndRun( permission);
    }
    /**
     * Both permission helpers only forward the permission name to the activity, which decides what
     * runs after it is granted.
     */
    private void requestStoragePermission( String permission) {
        ( ( MenuActivity) context).requestPermissionAndRun( permission);
    }

    /*--------------------------------------------------------
     * 設定ユーティリティ（円形テンプレート設定の取得）
     * --------------------------------------------------------*/
    private boolean isCircleEnabled() {
        SharedPrefUtil spu = new SharedPrefUtil( context);
        String circleString = spu.getDataByString( "circle");
        // Only the exact string "true" enables the circle template; any other stored text gives
        // false.
        boolean isEnabled = ( circleString.equals( "true") ? true : false);
        return isEnabled;
    }
    
    /*--------------------------------------------------------
     * メニューIN時アニメーション(サイズ;0→1)
     * --------------------------------------------------------*/
    private void animateMenuIn() {
        menuLayout = ( LinearLayout) findViewById( R.id.menus);
        AnimationSet a = new AnimationSet( true);
        a.addAnimation( new AlphaAnimation( 0, 1));
        // Alpha 0→1 and scale 0→1 share one 500 ms set. The pivot is the centre of menuLayout's
        // current size, so it relies on layout having run; with zero size the menu would grow from
        // its top-left corner.
        a.addAnimation( new ScaleAnimation( 0, 1, 0, 1,
                menuLayout.getWidth() / 2, menuLayout.getHeight() / 2));
        a.setDuration( 500);
        menuLayout.setVisibility( View.VISIBLE);
        menuLayout.startAnimation( a);
    }

    public void stopCameraView() {
        
        // Does nothing if the camera has not been shown yet.
        if ( cameraView != null)
            cameraView.close();
    }
    
    public void pickImage() {
        // 9998 is the request code the activity's result handling must recognise as a gallery
        // pick.
        startPickIntent( 9998);
    }
    
    /**
     * Walks the view tree depth first and sets every ImageView to resource 0, so those views no
     * longer hold their images.
     */
    public void recycleViews( View view) {
        if ( view instanceof ImageView) {
            LogWrapper.logDebug( "イメージビューリリース" + view);
            ( ( ImageView) view).setImageResource( 0);
        }
        if ( view instanceof ViewGroup) {
            ViewGroup vg = ( ViewGroup) view;
            int nchild = vg.getChildCount();
            for ( int i = 0; i < nchild; ++i) {
                recycleViews( vg.getChildAt( i));
            }
        }
    }
    
    public void closeView() {
        // Images are released before removal. The parent is cast to RelativeLayout, so this view
        // must sit in one.
        recycleViews( this);
        RelativeLayout parent = ( RelativeLayout) this.getParent();
        parent.removeView( this);
    }
    // 戻りボタン
    @Override
    public void onLeftClick() {
        // Finishes the whole hosting activity, not just this view.
        super.onLeftClick();
        ( ( Activity) context).finish();
    }
    
    //--------------------------------------------------------
    // 疎通確認
    //--------------------------------------------------------
    private final String ACCESS_URL = "https://mobile.host.example/access.php";
    public void getReachability() {
        LogWrapper.logDebug( "@@ V3 : getReachability");
        HttpRequest req = new ApiCall( appGlobal, 17);
        // This loading indicator is hidden below only on the error branch.
        appGlobal.showLoading( "@indicator");
        req.getJson( ACCESS_URL, new HttpRequest.ResponseListener() {
            @Override
            public void onEvent( HttpRequest.HttpResult result) {
                // An error code of 1 counts as reachable and adds a HelpWebView to the container's
                // parent. Every other code shows the network-error dialog.
                if ( result.getErrorCode() == 1) {
                    HelpWebView whtml = new HelpWebView( context);
                    ( ( RelativeLayout) container.getParent()).addView( whtml);
                } else {    // エラーの場合
                    // 処理を表すクルクルを消す
                    appGlobal.hideLoading( "@indicator");
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder( context);
                    builder.setTitle( getResources().getString( R.string.dlg_title_net_err));
                    builder.setMessage( getResources().getString( R.string.error_httprelease));
                    // The dialog cannot be cancelled, so it is dismissed only through its OK
                    // button, whose handler does nothing else.
                    builder.setCancelable( false);
                    builder.setNegativeButton( getResources().getString( R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    public void storeViewContainer() {
        // The field is static, so one container is shared by every instance and stays set after
        // this view closes, until the next store.
        viewContainer = ( RelativeLayout)this.getParent();
    }
    
    //--------------------------------------------------------
    // 初期化（親クラスからコール）
    //--------------------------------------------------------
    @Override
    public void initViews() {
        // initMenuView must run before updateEditVisibility and scheduleInit, because both look up
        // views inside the inflated layout.
        super.initViews();
        initMenuView();
        setLeftBtnImage( R.drawable.selector_back);
        setBreadCrumb( 0);
        
        updateEditVisibility();
        
        // メニューアニメーションを開始する
        scheduleInit();
    }

    /*--------------------------------------------------------
     * 申請書用カメラ表示
     * --------------------------------------------------------*/
    public void showCameraMenu() {
        LogWrapper.logDebug( "@@ MenuView V2 ShowMenuAcosysCamera");
        // Expects storeViewContainer to have run already, so the camera view has a parent to be
        // shown in.
        showAcosysCamera();
    }

}
