/*
 * Shows a captured photo bitmap in the result layout and lets the user go back to editing or send
 * it. The bitmap first shrinks slightly into place. The re-edit and back actions play the reverse
 * scale and then detach the view and recycle the bitmap. Button clicks do nothing until
 * onBase64Saved marks the data ready. Sending runs a GET check; only the text "1" leads to
 * uploadImage, which posts the bitmap, and a success code there shows a confirmation dialog that
 * finishes the hosting MenuActivity with result 1.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.data.AppBaseInfo;
import com.elverio.asobo.acosys.data.SharedPrefUtil;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class PhotoResultView extends TitledBaseLayout
        implements View.OnClickListener
{
    /**
     * Owned by this view: recycled and nulled in removeFromParent, after which playScaleAnimation
     * can no longer read its size.
     */
    private Bitmap photo = null;
    private AppGlobal appGlobal2 = null;
    private ImageView photoView = null;
    private RelativeLayout photoContainer = null;
    /**
     * Gate for onClick; becomes true only through onBase64Saved.
     */
    private boolean saveReady = false;
    /**
     * True when the hosting MenuActivity has uiType 2; it picks the title and the breadcrumb
     * values used in setUI, onClick and uploadImage.
     */
    private boolean acosysMode =false;
    public PhotoResultView(Context context, Bitmap photo)
    {
        super(context);
        // The context must be an Activity whose Application is an AppGlobal; other code here
        // further casts it to MenuActivity.
        appGlobal2 = (AppGlobal) ((Activity) context).getApplication();
        setUI(photo);
    }
    /**
     * Reached only from the access-check callback in onClick, after the loading indicator was
     * shown; this callback hides it again on both success and failure.
     */
    private void uploadImage() {
        LogWrapper.logDebug("@@ V3 sendAuth");
        AppBaseInfo baseInfo = appGlobal2.getBaseInfo();

        String url = "https://t2.uploader.example/testuser/docs/android/image_put.php";
        // The endpoint is replaced by the second one unless Def reports isT2().
        if (!new Def().isT2()) {
            url = "https://admin.uploader.example/docs/mobile/android/image_put.php";
        }

        LogWrapper.logDebug("@@ V3 : url = " + url);
        HttpRequest request = new ApiCall(appGlobal2, 17);

        String acosysHeader =  baseInfo.getAcosysHeader();
        LogWrapper.logDebug("@@ヘッダ"+acosysHeader);

        request.addParam("docupaid", acosysHeader);

        String appVer = baseInfo.getAppVer();
        String osVer = baseInfo.getOsVer();
        String pform = baseInfo.getPlatform();
        request.addFile("app_ver", appVer);
        request.addFile("os_ver", osVer);
        request.addFile("pform", pform);

        // The bitmap goes under the field name "pic" together with the parameters added above.
        request.postBitmap(url, "pic", photo,
                new HttpRequest.ResponseListener() {

                    @Override
                    public void onEvent(HttpRequest.HttpResult result)
                    {
                        appGlobal2.hideLoading("@indicator"); //ロードイメージの削除
                        int errCode = result.getResponse().getCode();

                        LogWrapper.logDebug("@@ V3 : errCode = " + errCode);

                        // A response code of 1 is the only success; any other code goes to
                        // ApiCall.showError and the view stays open.
                        if (errCode == 1) {
                            LogWrapper.logDebug("@@ V3 : アップロード完了");

                            setBreadCrumb(acosysMode?8:10);
                            SharedPrefUtil pref = new SharedPrefUtil(context);
                            // Removes the stored "base64" entry only after the upload succeeds.
                            pref.removeData("base64");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.dlg_title_confirm));
                            builder.setMessage(getResources().getString(R.string.dlg_body_acosys_uploaded));
                            // Not cancelable, so the dialog closes only through OK, which releases
                            // the views in view_container, sets result 1 and finishes the
                            // activity.
                            builder.setCancelable(false);
                            builder.setNegativeButton(
                                    getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            RelativeLayout container = (RelativeLayout) findViewById(R.id.view_container);
                                            ((MenuActivity) context).releaseAllView(container);
                                            ((MenuActivity) context).setResult(1);
                                            ((MenuActivity) context).finish();
                                        }
                                    }
                            );
                            builder.show();
                        } else
                        {
                            LogWrapper.logDebug("@@ V3 : アップロード失敗" + errCode);
                            ApiCall.showError((Activity) context, result);
                        }
                    }

                }
        );
    }


    private void setupClickListeners()
    {
        ImageView re_editBtn = (ImageView) findViewById(R.id.re_edit);
        ImageView sendBtn = (ImageView) findViewById(R.id.send);

        re_editBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
    }
    /**
     * The result layout must be inflated first, because the title lookup, setupClickListeners and
     * showPhoto all find their views inside it.
     */
    private void setUI(Bitmap photo)
    {
        this.photo = photo;

        addResultLayout();

        setLeftBtnImage(R.drawable.selector_back);
        setRightBtnImage(R.drawable.selector_close);
        acosysMode = ((MenuActivity)context).uiType == 2;
        if(acosysMode){
            //タイトル変更
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getResources().getString(R.string.title_acosys));
        }
        setBreadCrumb(acosysMode?6:8);

        setupClickListeners();
        showPhoto();
    }

    private void addResultLayout()
    {
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.result_view, null);
        container.addView(layout, createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onLeftClick()
    {
        // Plays the grow-back animation with direction 1, whose end handler removes this view.
        super.onRightClick();
        playScaleAnimation(1);
    }

    @Override
    public void onRightClick()
    {
        super.onRightClick();
        ((MenuActivity)context).showFinishDialog();
    }

    /**
     * The ImageView lets go of the bitmap before recycle so nothing draws a recycled bitmap; the
     * parent must be a RelativeLayout.
     */
    public void removeFromParent()
    {
        photoView.setImageBitmap(null);
        photoContainer.removeView(photoView);

        photo.recycle();
        photo = null;

        ((RelativeLayout)getParent()).removeView(this);
    }

    @Override
    public void onClick(View target)
    {
        LogWrapper.logDebug("@@ V3 onClick");
        // Clicks before onBase64Saved are dropped without feedback.
        if (!saveReady)
        {
            return;
        }

        coverButtonsBriefly();

        switch (target.getId())
        {
            case R.id.re_edit:

                playScaleAnimation(1);
                break;

            case R.id.send: //アップロード

                setBreadCrumb(acosysMode?6:8);

                HttpRequest request = new ApiCall(appGlobal2, 17);
                // The indicator is hidden either below when the check fails or in uploadImage's
                // response handler.
                appGlobal2.showLoading("@indicator"); //ロードイメージの追加


                request.getJson("https://mobile.docs.example/access.php",
                        new HttpRequest.ResponseListener() {
                            @Override
                            public void onEvent(HttpRequest.HttpResult result) {
                                String text = result.getText(); //テキスト取得
                                LogWrapper.logDebug("@@ V3 : " + text);
                                // Only the exact text "1" proceeds; null or any other text shows
                                // the error and hides the indicator.
                                if (text!= null&&text.equals("1")) {
                                    //ユーザ認証成功
                                    uploadImage();
                                } else
                                {
                                    appGlobal2.hideLoading("@indicator"); //ロードイメージの削除
                                    ApiCall.showError((Activity) context, result);
                                }
                            }
                        }
                );
                break;
        }

    }

    /**
     * Direction 2 shrinks the container from 1.0 to 0.9, and any other value grows it back and
     * hides the notice. Fill-after keeps the final scale. When it ends, direction 1 removes this
     * view, and direction 2 shows the notice in acosys mode only.
     */
    public void playScaleAnimation(final int direction)
    {
        final ImageView noticeResult = (ImageView) findViewById(R.id.notice_result);

        // Pivot is the photo's centre, computed with integer division. Example: a 1001x800 photo
        // gives px 500 and py 400.
        float px = photo.getWidth()/2;
        float py = photo.getHeight()/2;
        ScaleAnimation animation = null;
        if (direction == 2)
        {
            animation = new ScaleAnimation(
                    1.0f,
                    0.9f,
                    1.0f,
                    0.9f,
                    px,
                    py);
        } else
        {
            noticeResult.setVisibility(View.GONE);
            animation = new ScaleAnimation(
                    0.9f,
                    1.0f,
                    0.9f,
                    1.0f,
                    px,
                    py);
        }

        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(500);
        photoContainer.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (direction == 1)
                {
                    removeFromParent();
                }else if(acosysMode){
                    noticeResult.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }

    /**
     * Called from outside once the base64 data is stored; until then onClick ignores both buttons.
     */
    public void onBase64Saved()
    {
        LogWrapper.logDebug("Base64保存完了");
        saveReady = true;
    }

    public void showPhoto()
    {
        photoView = new ImageView(context);
        photoView.setImageBitmap(photo);

        photoContainer = (RelativeLayout)findViewById(R.id.photo_container);
        photoContainer.addView(photoView);
        // Shrinks the new photo into place; in acosys mode the result notice appears when the
        // animation ends.
        playScaleAnimation(2);
    }
}
