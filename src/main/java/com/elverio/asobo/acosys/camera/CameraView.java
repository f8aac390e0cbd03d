/*
 * Builds a full-screen camera view that slides into a parent, drives a CameraRecorder through
 * photo or video capture, and lets the user accept, retake, mirror or rotate the result. Taps on
 * the inflated buttons go to clickListener, which calls into the recorder; the recorder reports
 * back through cameraEventListener, whose state events run updateState to show, hide and enable
 * the controls. show() must be called first: it stores the parent and its size, attaches the view,
 * and after the slide-in initializes the recorder, registers sensors and begins the preview.
 * slideOut() or close() detach the view and run cleanup(), which releases listeners, the
 * keep-screen-on flag and temporary files.
 */
package com.elverio.asobo.acosys.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.acosys.components.CustomCheckBox;
import com.elverio.asobo.acosys.data.GuideBtnStatus;
import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.io.File;
import java.util.List;

//==============================================================================================================================
//
// class CameraView
//
//==============================================================================================================================
public class CameraView extends RelativeLayout {

  /**
   * Created in the constructor with cameraEventListener as its callback, so every state change and
   * result the recorder reports arrives in that listener.
   */
  protected CameraRecorder   cameraController;
  protected Context          context;

  /**
   * Set by show(); slideOut() and close() remove this view from it, so both depend on show()
   * having run first.
   */
  protected ViewGroup        parentView;
  /**
   * Looked up only when the tutorial has not yet been dismissed with its checkbox ticked;
   * otherwise it stays null and updateState skips it.
   */
  protected RelativeLayout   tutorialContainer;

  protected ImageView        okButton;
  protected ImageView        retryButton;
  protected ImageView        reverseButton;
  protected ImageView        roteButton;

  protected ImageView        capImage;

  protected RelativeLayout   shutterButton;
  protected ImageView        changeButton;
  protected ImageView        sizeButton;
  protected ProgressBar      progressBar;
  protected TextView         shutterText;

  protected RelativeLayout   buttonPanel;
  protected RelativeLayout   basePanel;
  protected RelativeLayout   viewPanel;
  protected RelativeLayout   capPanel;

  /**
   * Always 0 here; show() subtracts twice this value from the width passed to the recorder.
   */
  protected int              padding;

  /**
   * Video file path delivered by recorder event 4 and handed to the caller by the OK button in
   * mode 1.
   */
  protected String           filePath;

  protected RelativeLayout     focusView;
  protected SensorManager      sensorManager;
  /**
   * Set when startSensors registers a sensor of that type; cleanup unregisters only if one of
   * these two flags is set, then clears both.
   */
  protected boolean            magneticRegistered;
  protected boolean            accelRegistered;

  /**
   * Copied from the parent's size in show(); the margins in updateButtonMargins, layoutPreview and
   * refreshLayout are all computed from these.
   */
  protected int              viewWidth;
  protected int              viewHeight;

  /**
   * 1 records video and any other value takes photos; set by show().
   */
  protected int              mode;
  /**
   * Set once by the constructor: 2 selects the front-camera flag and shows mirror and rotate after
   * a capture, and 1 lets the size button appear.
   */
  public int                 layoutMode;

  /**
   * Latest photo; replaced by each capture, flip or rotate, recycled on retry or recorder event 1,
   * and handed to the caller by OK and by slideOut.
   */
  protected Bitmap           capturedBitmap;

  protected float                      density;

  protected CommonEvents.CommonEventListener        eventListener;

  // クリックフラグ
  protected boolean          clickBusy;

  //--------------------------------------------------------------------------------------------------------------------------
  //this
  //--------------------------------------------------------------------------------------------------------------------------
  public CameraView(Context c, AttributeSet attrs, int layoutMode) {
    // Java runs field initializers before this body, so clickListener and cameraEventListener are
    // already set when the buttons and the recorder are wired below.
    super(c, attrs);
    this.layoutMode = layoutMode;
    context = c;

    padding = 0;

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.camera_pnl, this);

    viewPanel = (RelativeLayout)view.findViewById(R.id.view_pnl);
    basePanel = (RelativeLayout)view.findViewById(R.id.base_pnl);
    buttonPanel = (RelativeLayout)view.findViewById(R.id.btn_pnl);
    capPanel = (RelativeLayout)view.findViewById(R.id.cap_pnl);

    okButton = (ImageView)view.findViewById(R.id.ok_btn);
    okButton.setOnClickListener(clickListener);
    retryButton = (ImageView)view.findViewById(R.id.retry_btn);
    retryButton.setOnClickListener(clickListener);
    shutterButton = (RelativeLayout)view.findViewById(R.id.shutter);
    shutterButton.setOnClickListener(clickListener);
    reverseButton = (ImageView)view.findViewById(R.id.reverse_btn);
    reverseButton.setOnClickListener(clickListener);
    roteButton = (ImageView)view.findViewById(R.id.rote_btn);
    roteButton.setOnClickListener(clickListener);
    capImage = (ImageView)view.findViewById(R.id.cap_image);
    changeButton = (ImageView)view.findViewById(R.id.btn_change);
    changeButton.setOnClickListener(clickListener);
    sizeButton = (ImageView)view.findViewById(R.id.btn_size);
    sizeButton.setOnClickListener(clickListener);
    progressBar = (ProgressBar)view.findViewById(R.id.progress);
    shutterText = (TextView)view.findViewById(R.id.shutter_text);

    // The action buttons start disabled and every control starts hidden; updateState and
    // showCapturedImage turn them on once the recorder reports a state.
    okButton.setEnabled(false);
    retryButton.setEnabled(false);
    shutterButton.setEnabled(false);
    reverseButton.setEnabled(false);
    roteButton.setEnabled(false);


    okButton.setVisibility(GONE);
    retryButton.setVisibility(GONE);
    shutterText.setVisibility(GONE);
    reverseButton.setVisibility(GONE);
    roteButton.setVisibility(GONE);
    shutterButton.setVisibility(GONE);
    capImage.setVisibility(GONE);
    progressBar.setVisibility(GONE);
    changeButton.setVisibility(GONE);
    sizeButton.setVisibility(GONE);
    roteButton.setVisibility(GONE);
    basePanel.setVisibility(GONE);

    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

    // The recorder is told whether to use the front camera from layoutMode alone, before show()
    // supplies the preview panel.
    cameraController = CameraRecorder.create(context, cameraEventListener);
    cameraController.setCameraFacing (layoutMode == 2);
    //-----------------------------------------------------------------------
    //フォーカス関連の領域をロードしておく
    //-----------------------------------------------------------------------
    LayoutInflater focusInflater = LayoutInflater.from(context);
    // Inflated without a parent, so it is not part of the view hierarchy until some code adds it.
    focusView = (RelativeLayout)focusInflater.inflate(R.layout.camera_focus, null);
    DeviceSizeUtil deviceUtil = new DeviceSizeUtil(context);
    density = deviceUtil.getDensity();

    //-----------------------------------------------------------------------
    //チュートリアルを出す
    //-----------------------------------------------------------------------
      if(GuideBtnStatus.IsTapped(context,"message_tutorial")==false) {
          // The container is kept invisible here and made visible when updateState sees state 1,
          // so the tutorial appears only once the preview is ready.
          tutorialContainer = (RelativeLayout)findViewById(R.id.tutorial_con);
          tutorialContainer.setVisibility(View.INVISIBLE);
          final RelativeLayout tutorialView = (RelativeLayout)focusInflater.inflate(R.layout.camera_tutorial, null);

          final CustomCheckBox checkBox = (CustomCheckBox)tutorialView.findViewById(R.id.nomore_checkbox);
          checkBox.setImageResources(R.drawable.disable_check, R.drawable.nocheck, R.drawable.checkbox);
          checkBox.setText(getResources().getString(R.string.guide_nomore));
          checkBox.setTextColor(Color.BLACK);
          checkBox.setTextShadow(1.0f*5.0f * density, 1.0f*1.0f * density, 1.0f*1.0f * density, Color.WHITE);
          tutorialView.setClickable(true);

          tutorialView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Any tap on the tutorial dismisses it for this session; only a ticked checkbox
                  // records the key, so later views skip the tutorial entirely.
                  tutorialContainer.removeView(tutorialView);

                  if (checkBox.getStatus() == true) {
                      GuideBtnStatus.Tapped(context, "message_tutorial");
                  }
              }
          });

          tutorialContainer.addView(tutorialView);
      }
  }

  protected View.OnClickListener   clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int id = v.getId();

      switch (id) {
      case R.id.ok_btn:
        if (eventListener != null) {
          // In video mode the caller gets event type 1 with the recorded file path, otherwise type
          // 0 with the current photo bitmap; resetState runs afterwards whether or not a listener
          // is set.
          int eventType = mode == 1 ? 1 : 0;
          eventListener.onEvent(eventType, mode == 1 ? filePath : capturedBitmap);
        }
        cameraController.resetState();
        break;
      case R.id.retry_btn:
        // Retake recycles the shown photo and hides it before restarting the preview with begin().
        if (capturedBitmap != null) {
          capturedBitmap.recycle();
          capturedBitmap = null;
        }
        capImage.setVisibility(GONE);
        cameraController.begin();
        break;
      case R.id.shutter:
          // isReady gates every shutter action, so taps before the recorder is ready do nothing.
          if (cameraController.isReady()) {
            int cStat = cameraController.getState();
            // State 1 is idle-ready: video mode starts recording, photo mode calls capture().
            // State 6 is recording, where the same tap stops it. Taps in any other state are
            // ignored.
            if (cStat == 1) {
              if (mode == 1) {
                cameraController.startRecording();
              } else {
                capture();
              }
            } else if (cStat == 6) {
                cameraController.stopRecording();
            }
          }
          break;
        case R.id.reverse_btn:
            flipHorizontal();
            break;
        case R.id.rote_btn:
            rotateImage();
            break;
        case R.id.btn_size:
            onSizeClick(v);
            break;
            case R.id.btn_change:
                // Camera switching is locked for 2000 ms after a tap, so rapid taps call switchCamera()
                // only once per window; the flag is cleared on the main thread by the delayed
                // runnable.
                if(clickBusy == false){
                    clickBusy = true;
                    // ハンドラを使用してタイマーを実行
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickBusy = false;
                        }
                    }, 2000);
                    //カメラの切り替え
                    cameraController.switchCamera();
                }
            break;

      }
    }
  };

  /**
   * Both callbacks are empty; the listener gives startSensors something to register and cleanup
   * something to unregister.
   */
  protected SensorEventListener  sensorListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
  };

  protected CommonEvents.CommonEventListener  cameraEventListener = new CommonEvents.CommonEventListener() {
    @Override
      public void onEvent(int eventType, Object obj) {
      LogWrapper.logDebug("CameraCtrl イベントリスナ" + eventType); 
      // Recorder events: 2 disables the shutter, 3 delivers a photo, 8 carries a new state, 9 an
      // alert message, 4 a file path, 7 asks for a preview relayout, and 1 discards the shown
      // photo; other types are ignored.
      switch (eventType) {
      case 2:
        shutterButton.setEnabled(false);
        break;
      case 3:
          // The cast means event 3 must carry a Bitmap or null; the onCaptureDone hook runs only
          // after the image is shown.
          showCapturedImage((Bitmap) obj);
          onCaptureDone();
          break;
      case 8:
        // The cast unboxes the payload, so event 8 must carry a non-null Integer or a
        // NullPointerException is thrown.
        updateState((Integer) obj);
        break;
      case 9:
        showAlert("", (String)obj);
        break;
      case 4:
        filePath = (String) obj;
        break;
      case 7:
        layoutPreview();
        break;
      case 1:
        if(capturedBitmap != null) {
          capturedBitmap.recycle();
          capturedBitmap = null;
          capImage.setImageBitmap(null);
        }
        capImage.setVisibility(GONE);
        break;
      }
     }
  };

  //--------------------------------------------------------------------------------------------------------------------------
  //切替ボタンとサイズボタンのマージンを設定する
  //--------------------------------------------------------------------------------------------------------------------------
  protected void updateButtonMargins() {
    // Places the change button at the right and the size button at the left edge of the fitted
    // preview, each inset by half the unused width plus 10 dp. For example viewWidth 1080, fitted
    // width 810 and density 3 give (270 >> 1) + 30 = 165 px for both side margins and 30 px at the
    // bottom.
    float density = context.getResources().getDisplayMetrics().density;

    RelativeLayout.LayoutParams changeParams = (RelativeLayout.LayoutParams)changeButton.getLayoutParams();
    int iW = cameraController.getFittedSize(false);
    int rightMargin = (int)(((viewWidth - iW) >> 1) + (10 * density));
    int bottomMargin = (int)(10 * density);
    changeParams.setMargins(0, 0, rightMargin, bottomMargin);
    LogWrapper.logDebug("m_iViewW"+viewWidth+ "iW" + iW);
    RelativeLayout.LayoutParams sizeParams = (RelativeLayout.LayoutParams)sizeButton.getLayoutParams();
    int leftMargin = (int)((viewWidth - iW) / 2 + (10 * density));
    sizeParams.setMargins(leftMargin, 0, 0, bottomMargin);
  }
  //--------------------------------------------------------------------------------------------------------------------------
  //閉じる
  //--------------------------------------------------------------------------------------------------------------------------
  public void slideOut() {
    //////////////////////////////////////////////////////////////////
    //画面の高さ　Y座標可動アニメーション
    //////////////////////////////////////////////////////////////////
    DeviceSizeUtil deviceUtil = new DeviceSizeUtil(context);
    // Slides the view down by the full screen height over 250 ms; fill-after keeps it off-screen
    // until the end callback removes it.
    int screenHeight = deviceUtil.getScreenHeight();
    
    TranslateAnimation  anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, screenHeight);
    anim.setDuration(250);
    setAnimation(anim);
    startAnimation(anim);
    
    anim.setFillEnabled(true);
    anim.setFillAfter(true);
    
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        // The recorder is reset before detaching, and the caller gets event -1 with the photo
        // before cleanup drops the reference to it.
        cameraController.reset();
        LogWrapper.logDebug("parent" + parentView + CameraView.this);
        parentView.removeView(CameraView.this);
        if (eventListener != null) {
          eventListener.onEvent(-1, capturedBitmap);
        }
        cleanup();
      }
      @Override
      public void onAnimationRepeat(Animation animation) {}
      @Override
      public void onAnimationStart(Animation animation)  {}
      
    });
  }

  /**
   * Same teardown as slideOut without the animation and without notifying the event listener.
   */
  public void close() {
    cameraController.reset();
    parentView.removeView(CameraView.this);
    cleanup();
  }
    
  protected void cleanup() {
    // Only the reference is dropped here; the bitmap is not recycled, so a photo already handed to
    // the caller stays usable.
    if(capturedBitmap != null) {
      capturedBitmap = null;
    }

    if (magneticRegistered || accelRegistered) {
      sensorManager.unregisterListener(sensorListener);
      magneticRegistered = accelRegistered = false;
    }
    ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Detaching the click listeners makes any tap that arrives after teardown do nothing.
    capImage.setImageDrawable(null);
    okButton.setOnClickListener(null);
    retryButton.setOnClickListener(null);
    shutterButton.setOnClickListener(null);
    reverseButton.setOnClickListener(null);
    roteButton.setOnClickListener(null);
    changeButton.setOnClickListener(null);
    sizeButton.setOnClickListener(null);

    // Deletes each direct entry of the temp folder in external storage; listFiles gives null when
    // the folder is missing or unreadable, in which case nothing is deleted, and File.delete does
    // not remove a non-empty subfolder.
    String tempPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "temp";
                File fdFile = new File(tempPath);

                File[] files = fdFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
  }

  /**
   * ボタンや撮影画像の表示位置を調整する
   */
  protected void layoutPreview() {
    //-------------------
    //ボタンUIの位置まわり調整
    //-------------------
    updateButtonMargins();
    //-------------------
    //録画コメントの配置
    //-------------------
    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)shutterText.getLayoutParams();
    // measure(0, 0) uses unspecified specs so the text reports its natural height before layout;
    // the top margin then puts it one and a half heights above the bottom, e.g. viewHeight 1920
    // and h 40 give 1920 - 60 = 1860.
    shutterText.measure(0, 0);
    int h = shutterText.getMeasuredHeight();
    textParams.setMargins(0, viewHeight - (h + (h >> 1)), 0, 0);
    //-------------------
    //画像relativeの位置あわせ
    //-------------------
    int dispWidth = cameraController.getFittedSize(false);
    int dispHeight = cameraController.getFittedSize(true);
    RelativeLayout.LayoutParams capImageLayout = new RelativeLayout.LayoutParams(dispWidth, dispHeight);
    capImageLayout.addRule(CENTER_IN_PARENT);
    capImage.setLayoutParams(capImageLayout);
  }

  /**
   * カメラを担当するviewを表示させる
   * @param parent 親view
   * @param camId カメラID
   * @param mode 動画を撮る場合は1、写真の場合は0
   */
  public void show(ViewGroup parent, int camId, int mode,CommonEvents.CommonEventListener eventListener) {
      // viewWidth and viewHeight are read from the parent at this moment, so the parent should
      // already be laid out; a parent not yet measured reports 0.
      parentView = parent;
      this.mode = mode;
      this.eventListener = eventListener;
      if (mode == 1) {
        reverseButton.setVisibility(GONE);
      }

      viewHeight = parentView.getHeight();
      viewWidth = parentView.getWidth();

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      parentView.addView(this, params);

    DeviceSizeUtil deviceUtil = new DeviceSizeUtil(context);
    int screenHeight = deviceUtil.getScreenHeight();
    // Starts one screen height below its place and slides up in 250 ms.
    TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, screenHeight, 0.0f);
    anim.setDuration(250);

    setAnimation(anim);
    startAnimation(anim);
    anim.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Posting with zero delay runs the setup on a later turn of the main loop, after the
        // animation callback has returned; the recorder is initialized in the preview panel before
        // startSensors calls begin().
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            int iViewW = viewWidth - (padding << 1);

            cameraController.initialize(viewPanel, iViewW, viewHeight, CameraView.this.mode == 1);
            startSensors();
            }
          }, 0);
        }
      });
    }

  //--------------------------------------------------------------------------------------------------------------------------
  //ローカル関数
  //--------------------------------------------------------------------------------------------------------------------------
  public void onSizeClick(View p_view) {}

  /**
  * 画像を左右反転させる
  */
  protected void flipHorizontal() {
      // preScale(-1, 1) mirrors across the vertical axis; createBitmap returns a new bitmap of the
      // same size, which replaces capturedBitmap, so a photo must already be held.
      Matrix matrix = new Matrix();
      matrix.preScale(-1 , 1);

      int w = capturedBitmap.getWidth();
      int h = capturedBitmap.getHeight();

      capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, w, h, matrix, true);

      capImage.setImageBitmap(capturedBitmap);
  }

  /**
   * Rotates by 90 degrees on each tap, so width and height swap, e.g. 4000 x 3000 becomes 3000 x
   * 4000; four taps restore the starting orientation.
   */
  protected void rotateImage() {
    // 変形用Matrixの生成
    Matrix matrix = new Matrix();
    // 回転
    matrix.postRotate(90);

    // 回転をつけた画像を新たに生成
    int w = capturedBitmap.getWidth();
    int h = capturedBitmap.getHeight();
    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, w, h, matrix, true);

    // 画像の表示
    capImage.setImageBitmap(capturedBitmap);
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //カメラコントローラーから受け取った状態を反映させる
  //--------------------------------------------------------------------------------------------------------------------------
  protected void updateState(int state) {
    // Every state starts from hidden and disabled defaults, so a state not listed below hides the
    // shutter, hint and button panel and disables all action buttons.
    boolean rContrlVisibility = false;
    boolean osVisibility = false;
    int changeVisibility = View.GONE;
    // The capture panel stays transparent; only a photo result (state 4, mode 0)
    // gets a black backdrop.
    int surcolor = Color.TRANSPARENT;
    String sShText = null;

    switch (state) {
    case 1:
      // The change button is offered only when the device has both cameras, and the hint text
      // differs for video and photo mode.
      changeVisibility = cameraController.hasBothCameras() ? View.VISIBLE : View.GONE;
      sShText = mode == 1 ? "画面タップで録画開始" : "画面タップで撮影";
      //チュートリアル画面移動
      if(tutorialContainer != null) {

      tutorialContainer.setVisibility(View.VISIBLE);
      tutorialContainer.bringToFront();
      }
      rContrlVisibility = true;
      break;

    case 4:
      // A finished result shows the OK and retry panel and enables its buttons.
      osVisibility = true;
      if (mode == 0) {
        surcolor = Color.BLACK;
      }
      break;

    case 6:
      rContrlVisibility = true;
      // While recording, video mode shows a stop hint; in photo mode the hint text is left as it
      // was.
      sShText = mode == 1 ? "画面タップで録終了" : null;
      break;

    case 7:
      // If tap focus is supported and handleTouchFocus accepts the tap, the method returns before
      // touching any view; handleTouchFocus here always returns false, so the tap falls through to
      // the hidden defaults. Without tap focus a centred toast is shown and capture() runs at
      // once.
      PointF point = cameraController.getTouchOffset();
      boolean tapFocusSupported = cameraController.isTapFocusSupported();
      if (tapFocusSupported) {
        if (handleTouchFocus(point.x, point.y)) {
          return;
        }
      } else {
        Toast toast = Toast.makeText(context, getResources().getString(R.string.toast_touch_not_available), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        capture();
      }
      LogWrapper.logDebug("タッチ" + point.x + "x" + point.y + "y" + tapFocusSupported);
      break;
    }

    capPanel.setBackgroundColor(surcolor);

    if (sShText != null) {
      shutterText.setText(sShText);
    }
    shutterText.setVisibility(rContrlVisibility ? View.VISIBLE : View.GONE);
    shutterButton.setVisibility(rContrlVisibility ? View.VISIBLE : View.GONE);

    // The size button can appear only when layoutMode is 1, and then only together with the
    // shutter.
    if (layoutMode != 1) {
      sizeButton.setVisibility(View.GONE);
    } else {
      sizeButton.setVisibility(rContrlVisibility ? View.VISIBLE : View.GONE);
    }

      buttonPanel.setVisibility(osVisibility ? View.VISIBLE : View.GONE);

      LogWrapper.logDebug(cameraController.hasBothCameras() + "カメラ切替" + changeVisibility);
      // The change button is only updated once the controller reports both cameras; until then it
      // keeps whatever visibility it had.
      if (cameraController.hasBothCameras()) {
          changeButton.setVisibility(changeVisibility);
      }

      shutterButton.setEnabled(rContrlVisibility);
    okButton.setEnabled(osVisibility);
    retryButton.setEnabled(osVisibility);
    reverseButton.setEnabled(osVisibility);
    roteButton.setEnabled(osVisibility);
    // States 2 and 3 leave the progress bar as it is; every other state hides it.
    if (state == 2 || state == 3) {
      LogWrapper.logDebug("カメラ状態変化に応じて、各Viewを制御する");
    } else {
          progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * アラートダイアログを表示する
   * @param title タイトル
   * @param msg メッセージ
   */
  protected void showAlert(String title, String msg) {
    // Not cancelable, so the dialog closes only through its OK button, which has no action of its
    // own.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(msg);
    builder.setCancelable(false);
    builder.setPositiveButton("OK", null);
    builder.show();
  }

  /**
   * 撮れた写真データを画面に表示する
   * @param bitmap 撮影した画像
   */
  protected void showCapturedImage(Bitmap bitmap) {
    // A null bitmap still switches the screen to review mode but keeps the previous
    // capturedBitmap.
    if (bitmap != null) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();

      Matrix matrix = cameraController.getMatrix();

      capturedBitmap = transformBitmap(bitmap, matrix, w, h);

      LogWrapper.logDebug("撮影した画像を表示するw" + w + "h" + h);
    }
    progressBar.setVisibility(View.GONE);
    okButton.setVisibility(VISIBLE);
    // Mirror and rotate are offered only when layoutMode is 2.
    if (layoutMode == 2) {
      reverseButton.setVisibility(VISIBLE);
      roteButton.setVisibility(VISIBLE);
    } else {
        reverseButton.setVisibility(GONE);
        roteButton.setVisibility(View.GONE);
    }
    retryButton.setVisibility(View.VISIBLE);
    // Button layout params are rebuilt before the image is shown.
    refreshLayout();
    capImage.setImageBitmap(capturedBitmap);
    capImage.setVisibility(View.VISIBLE);
  }

  /**
   * 撮影した画像を行列で変形する
   * @param bitmap
   *          変形前の画像
   * @param matrix
   *          変形用の行列
   * @param bmpWidth
   *          変形前の画像の幅
   * @param bmpHeight
   *           変形前の画像の高さ
   * @return 変形後のビットマップ
   */
    protected Bitmap transformBitmap(Bitmap bitmap,Matrix matrix, int bmpWidth, int bmpHeight) {
        // With layoutMode 2 the recorder's matrix is always applied; otherwise only landscape
        // images are transformed, so 4000 x 3000 passes through the matrix and 3000 x 4000 is
        // returned as given.
        if (layoutMode == 2) {
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        } else if(bmpWidth > bmpHeight) {
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        }

      return bitmap;
    }

  /**
   * Registers the listener at UI rate for every magnetic-field and accelerometer sensor the device
   * lists, then calls begin() to start the preview, which show() runs right after initialize().
   */
  protected void startSensors() {
    // The context must be an Activity, or this cast throws. The keep-screen-on flag is added here
    // and cleared in cleanup().
    Window win = ((Activity)context).getWindow();
    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor sensor : sensors) {
      if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        magneticRegistered = true;
      } else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        accelRegistered = true;
      }
    }

    cameraController.begin();
  }

  public void refreshLayout() {
    // Sizes are in dp scaled by density: buttons are (224 - 66) / 2 = 79 dp wide and (224 + 66) /
    // 2 = 145 dp high, and the top margin centres a 172 dp block vertically. With density 3 and
    // viewHeight 1920 this gives 237 x 435 px buttons, a top margin of 960 - 258 = 702 px and a
    // side margin of 30 px.
    float factor = context.getResources().getDisplayMetrics().density;
    int diff = 224;
    int buttonWidth = (int)(((diff - 66) / 2) * factor);
    int buttonHeight = (int)((diff + 66) / 2 * factor);
    int topMargin = (int)(viewHeight / 2 - (172 / 2) * factor);
    int leftMargin = (int)(10 * factor);

    RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    // The button panel gets only a bottom margin, the same 10 dp as the side margin.
    aParams.setMargins(0, 0, 0, leftMargin);
    buttonPanel.setLayoutParams(aParams);
    aParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    aParams.topMargin = topMargin;
    aParams.rightMargin = leftMargin;
    aParams.addRule(ALIGN_PARENT_RIGHT);
    okButton.setLayoutParams(aParams);
    aParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    aParams.topMargin = topMargin;
    aParams.leftMargin = leftMargin;
    aParams.addRule(ALIGN_PARENT_LEFT);
    retryButton.setLayoutParams(aParams);
    aParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    aParams.topMargin = topMargin;
    aParams.leftMargin = leftMargin;
    aParams.addRule(ALIGN_PARENT_LEFT);
    reverseButton.setLayoutParams(aParams);
    aParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    aParams.topMargin = topMargin;
    // The rotate button starts at seven times the side margin, 70 dp from the left edge.
    aParams.leftMargin = leftMargin * 7;
    aParams.addRule(ALIGN_PARENT_LEFT);
    roteButton.setLayoutParams(aParams);
    // The base panel fills the width with a fixed height of 180 raw pixels, not scaled by density.
    aParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 180);

    basePanel.setLayoutParams(aParams);
  }
  //--------------------------------------------------------------------------------------------------------------------------
  //撮影完了後の処理
  //--------------------------------------------------------------------------------------------------------------------------
  protected void onCaptureDone() {
  }

  /**
   * 画面タッチでフォーカスの微調整
   */
  protected boolean handleTouchFocus(float x, float y) { return false;}
    /**
     * capture() and handleTouchFocus are empty hooks here; unchanged, a photo-mode shutter tap and
     * the no-tap-focus path do nothing beyond the view updates above.
     */
    protected void capture() {}
}
//==============================================================================================================================
//
// end of class CameraView
//
//==============================================================================================================================
