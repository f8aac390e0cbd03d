/*
 * Hosts a slide-in camera panel that inflates its own controls, drives a CameraRecorder and shows
 * the captured, centre-cropped photo for retake, edit or upload. open adds the view to a parent
 * and animates it up. When that animation ends, it initialises the recorder, registers sensors and
 * starts capture. The recorder reports back through cameraEvents by event id, and taps on the
 * buttons arrive through clickListener. closeWithAnimation and closeImmediately clean up the
 * recorder, detach the view and call releaseResources. Only the animated close reports to the
 * caller's listener.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.browser4.BrowserActivity;
import com.elverio.asobo.browser4.R;
import com.elverio.photoedit.view.BaseDialog;
import com.elverio.photoedit.view.PhotoEditDialogs;
import com.elverio.util.LogWrapper;
import app.imagecache.ScreenMetrics;

import java.io.File;
import java.util.List;

public class CameraView extends RelativeLayout {
	/**
	 * Held as given and cast to Activity and BrowserActivity in several places, so the view must
	 * be created from a BrowserActivity.
	 */
	protected Context context;
	protected boolean accelerometerRegistered;
	protected SensorManager sensorManager;
	protected CameraRecorder controller;
	/**
	 * Set by open. Value 1 is passed to controller.init as true, and value 0 makes state 4 paint
	 * capPanel opaque black.
	 */
	protected int mode;
	/**
	 * Cleared for 2000 ms after a flash toggle. While false, both the flash and shutter taps are
	 * ignored.
	 */
	protected boolean flashReady = true;
	protected boolean magnetometerRegistered;
	/**
	 * Set for 2000 ms after a camera switch so that repeated taps do not switch again.
	 */
	protected boolean inOutBusy;
	protected RelativeLayout basePanel, capPanel, focusPanel;
	protected ImageView captureImage;
	protected ImageView shutterButton, cancelButton, flashButton, inOutButton;
	protected CommonEvents.CommonEventListener eventListener;
	protected ViewGroup parentView;
	/**
	 * Screen density from ScreenMetrics, used to size the focus frame in pixels.
	 */
	protected float focusScale;
	/**
	 * Latest cropped capture. It is replaced by showCaptureImage, recycled on reset or retake, and
	 * handed to the listener on edit and close.
	 */
	protected Bitmap captureBitmap;
	protected ImageView editButton;
	protected ImageView uploadButton;
	public PhotoEditDialogs photoEditDialogs = null;
	protected ImageView retakeButton;
	/**
	 * Horizontal inset. The camera width is parentWidth minus twice this value, so with padding 0
	 * the full parent width is used.
	 */
	protected int padding;
	/**
	 * Parent size recorded in open, before the slide-in, and later passed to controller.init.
	 */
	protected int parentWidth;
	protected int parentHeight;
	protected RelativeLayout viewPanel;
	
	public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        padding = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout to the view itself, so v and this hold
        // the same children.
        View v = inflater.inflate(R.layout.camera_pnl_ui ,this);
        
        // parts
        viewPanel = (RelativeLayout) v.findViewById(R.id.view_pnl);
        basePanel = (RelativeLayout) v.findViewById(R.id.base_pnl);
        capPanel = (RelativeLayout) v.findViewById(R.id.cap_pnl);
        captureImage = (ImageView) v.findViewById(R.id.cap_image);
        
        inOutButton = (ImageView) v.findViewById(R.id.inout);
        // The same clickListener serves every button and dispatches on the view id.
        inOutButton.setOnClickListener(clickListener);
        
        flashButton = (ImageView) v.findViewById(R.id.flash);
        flashButton.setOnClickListener(clickListener);
        
        cancelButton = (ImageView) v.findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(clickListener);
        
        shutterButton = (ImageView) v.findViewById(R.id.shutterbtn);
        shutterButton.setOnClickListener(clickListener);
        
        retakeButton = (ImageView) v.findViewById(R.id.retakebtn);
        retakeButton.setOnClickListener(clickListener);
        
        editButton = (ImageView) v.findViewById(R.id.editbtn);
        editButton.setOnClickListener(clickListener);
        
        uploadButton = (ImageView) v.findViewById(R.id.uploadbtn);
        uploadButton.setOnClickListener(clickListener);
        
        captureImage.setVisibility(View.GONE);
        
        basePanel.setVisibility(View.GONE);
        // Field initialisers such as cameraEvents and clickListener run before this constructor
        // body, so the listeners passed to the recorder and buttons here are non-null.
        sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        
        // コントローラ作成
        controller = CameraRecorder.create(this.context, cameraEvents);
        
        // Inflated with no parent. It is attached to viewPanel only while a shot is being taken.
        focusPanel = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.camera_focus, null);
        ScreenMetrics screenMatrix = new ScreenMetrics(context);
        focusScale = screenMatrix.getDensity();
        photoEditDialogs = new PhotoEditDialogs(this.context);
    }
    
    // 切りあり
	protected Bitmap cropBitmap(Bitmap bmp, Matrix matrix, int outputWidth, int outputHeight) {
		// Copies the whole source area through matrix with filtering on. The output size follows
		// the matrix, not outputWidth and outputHeight.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, outputWidth, outputHeight, matrix, true);
		return rotatedBitmap;
	}
    
	public void closeWithAnimation() {
		LogWrapper.logDebug("@@- v2 CameraView Close");
        ScreenMetrics sm = new ScreenMetrics(context);
        // Slides from the current place down by the screen height. Fill-after keeps it off screen
        // until it is removed.
        TranslateAnimation anim= new TranslateAnimation(0, 0, 0, sm.getHeight());
    	anim.setDuration(250);
    	setAnimation(anim);
        startAnimation(anim);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			// Order matters here. The listener receives event -1 with captureBitmap before
			// releaseResources clears that field.
			@Override
			public void onAnimationEnd(Animation arg0) {
				// カメラをクローズ
				controller.cleanup();
				LogWrapper.logDebug("@@- parent" + parentView + CameraView.this);
				parentView.removeView(CameraView.this);
				if(eventListener != null) {
					eventListener.onEvent(-1, captureBitmap);
				}
				
				releaseResources();
			}
		});
        
	}
	
	/**
	 * Unlike closeWithAnimation, this does not call the listener.
	 */
	public void closeImmediately() {
		LogWrapper.logDebug("@@- v2 close2");
		// Same teardown as the animated close, but with no animation and no event to
		// eventListener.
		controller.cleanup();
		parentView.removeView(this);
        releaseResources();
	}
	
	public void exit() {
		// The animation runs asynchronously, so the web view is made visible before the camera
		// panel has finished sliding away.
		closeWithAnimation();
		((BrowserActivity)context).setWebViewVisibility(View.VISIBLE);
	}
	
	protected void releaseResources() {
		if(null != captureBitmap) {
			captureBitmap = null;
		}
		
        // One unregister call removes the listener from both sensors, so it runs once if either
        // was registered.
        if(magnetometerRegistered || accelerometerRegistered) {
        	sensorManager.unregisterListener(sensorListener);
        	magnetometerRegistered = false;
        	accelerometerRegistered = false;
        }
        
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Drops the image reference. The bitmap itself is not recycled here.
        captureImage.setImageDrawable(null);
        
		shutterButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		flashButton.setOnClickListener(null);
		inOutButton.setOnClickListener(null);
		retakeButton.setOnClickListener(null);
		editButton.setOnClickListener(null);
		uploadButton.setOnClickListener(null);
		
		// tempディレクトリのファイルを削除
		File tempDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp");
		// listFiles returns null when the temp directory is missing, and that case skips deletion.
		// Only direct children are deleted.
		File[] files = tempDir.listFiles();
		if(files != null && files.length > 0){
			for (File file : files) {
				file.delete();
			}
		}
		
	}
	
	protected void updatePreviewLayout(){
		// The boolean picks the dimension: false gives the width and true gives the height. The
		// capture image is sized to it and centred.
		int widthPx = controller.getOutputSize(false);
		int heightPx = controller.getOutputSize(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LogWrapper.logDebug("@@- v2 カメラレイアウトサブビュー w: " + widthPx + " h : " + heightPx);
		captureImage.setLayoutParams(lp);
	}
	
	
	public void open(final ViewGroup parent, int initialCameraIndex, int mode, CommonEvents.CommonEventListener listener) {
		LogWrapper.logDebug("@@- V2 open");
		// Parent size is read before this view is added, so the parent must already be laid out or
		// both values are 0.
		parentView = parent;
		this.mode = mode;
		eventListener = listener;
		parentHeight = parent.getHeight();
		parentWidth = parent.getWidth();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parentView.addView(this, lp);
	    ScreenMetrics sm = new ScreenMetrics(context);
        // Starts one screen height below and slides up to its resting place over 250 ms.
        TranslateAnimation anim= new TranslateAnimation(0, 0, sm.getHeight(), 0);
    	anim.setDuration(250);
    	setAnimation(anim);
        startAnimation(anim);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
		        // Posting with delay 0 defers init to the next message-loop turn after the
		        // animation ends, instead of running inside the animation callback.
		        Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            public void run() {
		    			int w = parentWidth - (padding << 1);
		    			// The width passed is the padded width, while the height is the full
		    			// parent height.
		    			controller.init(viewPanel, w, parentHeight, CameraView.this.mode == 1);
		    			registerSensors();
		            }
		        }, 0);
			}
		});
	}
    
    protected void registerSensors() {
		((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Every magnetometer and accelerometer on the device is registered with the same listener
		// at UI rate.
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	    		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
	    		magnetometerRegistered = true;
	    	} else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	    		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
	    		accelerometerRegistered = true;
	    	}
		}
		// Started only after init and sensor registration, which sets the open-to-capture order.
		controller.start();
    }
    
    protected void onCameraStateChanged(int state) {
		LogWrapper.logDebug("@@- v2 カメラ状態変化に応じて、各Viewを制御する : " + state);
		int bgColor;
		// State 1 clears the background and shows the shutter row. State 4 paints it black only in
		// mode 0. Any other state leaves it transparent.
		switch(state) {
		case 1:
			bgColor = Color.argb(000, 000, 000, 000);
			setShutterBtnVisibility(View.VISIBLE);
			break;
		case 4:
			if(mode == 0) {
				bgColor = Color.argb(255, 000, 000, 000);
			} else {
				bgColor = Color.argb(000, 000, 000, 000);
			}
			break;
		default:
			bgColor = Color.argb(000, 000, 000, 000);
			break;
		}
		capPanel.setBackgroundColor(bgColor);
    }
	    
    protected void updateFlashIcon(Point flashInfo) {
		boolean flashOn, hasFlash;
		// flashInfo packs two flags: x == 1 means the camera has a flash, and y == 1 means it is
		// on. For example, (1,0) shows the button with the off icon.
		if (flashInfo.y == 1) {
			flashOn = true; 
		} else {
			flashOn = false;
		}
		if (flashInfo.x == 1) {
			hasFlash = true;
		} else {
			hasFlash = false;
		}
		
		// UI状態の変更
		if (hasFlash){
			// Without a flash the button is removed from layout, but its icon is still updated.
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.GONE);
		}

		flashButton.setImageResource(
				(flashOn) ? R.drawable.icon_flash_on : R.drawable.icon_flash_off);
    }
	    
    /**
     * Passing VISIBLE shows the shutter row and makes the result rows INVISIBLE. Any other value
     * shows the result rows. The swap button is touched only when showing the shutter while the
     * controller does not have both cameras.
     */
    protected void setShutterBtnVisibility(int visibility){
    	int reverseVisibility;
    	if(visibility == View.VISIBLE) reverseVisibility = View.INVISIBLE; else reverseVisibility = View.VISIBLE;
    	
    	// シャッターボタン表示状態を設定
		((RelativeLayout)findViewById(R.id.shutters)).setVisibility(visibility);
		((RelativeLayout)findViewById(R.id.flashes)).setVisibility(visibility);
		
		// 入替Btnは、シャッター表示時のみ制御
		if ( visibility == View.VISIBLE && !controller.hasBothCameras()) {
			ImageView cameraChange = (ImageView) findViewById(R.id.inout);
	    	cameraChange.setVisibility(View.INVISIBLE);
		}
		
		// 撮影結果表示状態を設定
		((RelativeLayout)findViewById(R.id.retakes)).setVisibility(reverseVisibility);
		((RelativeLayout)findViewById(R.id.uploads)).setVisibility(reverseVisibility);
    }
    
    /**
     * Crops the shot to the aspect of viewPanel, centred. If bitmap is null, the previous
     * captureBitmap is reused, so a null bitmap with no earlier capture throws on
     * captureBitmap.getHeight(). For example, a 3000x4000 image in a 1080x1920 panel has aspect
     * 1.333, which is below 1.778, so the sides are trimmed. heightScale is 2.083, scaledW is
     * 1440, the offset is (1440-1080)/2*2.083=375 and the width kept is 2250.
     */
    protected void showCaptureImage(Bitmap bitmap) {
		LogWrapper.logDebug("@@- v2 showCaptureImage");
		int outputWidth , outputHeight;
		// A null bitmap skips the matrix copy and reuses the previous captureBitmap.
		if (bitmap != null){
			outputWidth = bitmap.getWidth();
			outputHeight = bitmap.getHeight();
			captureBitmap = cropBitmap(bitmap, controller.getMatrix(), outputWidth, outputHeight);
		}
    	setShutterBtnVisibility(View.GONE);
		// Aspect is height over width. Its comparison with the panel's aspect decides which axis
		// is trimmed.
		int imgH = captureBitmap.getHeight();
		int imgW = captureBitmap.getWidth();
		int vpH = viewPanel.getHeight();
		int vpW = viewPanel.getWidth();
		int imgHCropped, imgWCropped;
		int imgHCropOff, imgWCropOff;
		   
		// オリジナル画像のアスペクトを計算
		float aspect = imgH / (float)imgW;
		boolean useSideWithTrim = ( aspect > vpH / (float)vpW);
		
		// 画像をクロップ
		float scale = imgW / (float)vpW;
		// scaledH is the image height when fitted to the panel width. scaledW is the image width
		// when fitted to the panel height.
		int scaledH = (int) (vpW * aspect);
		int scaledW = (int) (vpH / aspect);

		// 撮影した画像の長辺と短辺のどちらをフィットさせるか
		if (useSideWithTrim) {
			// Taller than the panel: trim top and bottom. For example, a 1000x2000 image in
			// 1080x1920 gives scale 0.926 and scaledH 2160. The offset is (240/2)*0.926=111 and
			// the height kept is 1777. The halving is integer division before scaling.
			imgHCropOff = (int) ((scaledH - vpH) / 2 * scale);
		    imgHCropped = (int) (scale * vpH);
			imgWCropOff = 0;
		    imgWCropped = imgW;
		} else {
			float heightScale = imgH / (float)vpH;
			// Wider case: the same centring runs along the width, with the pixel ratio taken from
			// the height instead.
			imgWCropOff = (int) ((scaledW - vpW) / 2 * heightScale);
		    imgWCropped = (int) (vpW * heightScale);
		    imgHCropOff = 0;
		    imgHCropped = imgH;
		}
		
		// Bitmapをクロップする
		captureBitmap = Bitmap.createBitmap(captureBitmap, imgWCropOff, imgHCropOff, imgWCropped, imgHCropped, null, true);

		captureImage.setImageBitmap(captureBitmap);
		// The view is then sized to exactly the panel, so the cropped image fills it at the
		// panel's aspect.
		LayoutParams lp = (LayoutParams) captureImage.getLayoutParams();
		lp.height = vpH;
		lp.width = vpW;
		captureImage.setLayoutParams(lp);
		captureImage.setVisibility(View.VISIBLE);
    }
    
    public void stopEditing(){
		// Null-checked, though the constructor always creates it.
		if(photoEditDialogs != null){
			photoEditDialogs.dismissDialog();
		}
    	
    }
    
    protected void showAlert(String title, String msg) {
    	AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(msg);
        b.setCancelable(false);
        b.setPositiveButton("OK", null);
        b.show();
    }
	
    protected void onCancel() {
		((BrowserActivity)context).setWebViewVisibility(View.VISIBLE);
		// Resets the recorder before the close animation, whose end then cleans it up.
		controller.reset();
		closeWithAnimation();
    }
    
    protected void showFocusView(){
    	// 80 density units in pixels. At density 2.0 this is 160 px, centred in the panel.
    	int sizePx = (int)(80 * focusScale);
	    LayoutParams lp = new RelativeLayout.LayoutParams(sizePx, sizePx);
	    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    ((RelativeLayout)focusPanel.findViewById(R.id.focus_frame)).setVisibility(View.INVISIBLE);
		// focusPanel must not already have a parent. It is removed again when event 3 delivers the
		// shot.
		viewPanel.addView(focusPanel, lp);
		controller.capture();
    }
    
    protected void removeFocusView(){
		viewPanel.removeView(focusPanel);
    }
	    
    /**
     * Dispatches recorder events by id: 11 is flash info, 9 an alert, 8 a state change, 3 a
     * captured bitmap, 1 a reset and 7 a preview-size update. Other ids are ignored.
     */
    protected CommonEvents.CommonEventListener cameraEvents = new CommonEvents.CommonEventListener() {
		public void onEvent(int eventId, Object data) {
			LogWrapper.logDebug("@@- v2 CameraCtrl イベントリスナ" + eventId);
			// The data cast in each case must match its id, or a ClassCastException is thrown.
			switch(eventId) {
			
				// フラッシュボタンの状態変化
				case 11:
				    updateFlashIcon((Point) data);
				    break;
				
				// カメラ制御保留
				case 9:
					showAlert("" , (String)data);
					break;
					
				// カメラ状態管理
				case 8:
				    onCameraStateChanged((Integer)data);
				    break;
				    
				// カメラ撮影画像設定
				case 3:
					showCaptureImage((Bitmap)data);
					removeFocusView();
					break;
					
				// カメラ撮影画像リセット
				case 1:
					// The image view is hidden even when no bitmap was held.
					if(captureBitmap != null) {
						captureBitmap.recycle();
						captureBitmap = null;
						captureImage.setImageBitmap(null);
					}
					captureImage.setVisibility(View.GONE);
					break;

				// プレビューサイズの更新
				case 7:
					updatePreviewLayout();
					break;
					
			}
		}
	}; 
	
	/* センサー系*/
    protected SensorEventListener sensorListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent arg0) {
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/* UIイベント*/ 
    protected OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            // Button ids are compared with switch, which needs them to be compile-time constants.
            switch (v.getId()) {
	            case R.id.cancelbtn:
	            	onCancel();
	                break;
	                
                case R.id.shutterbtn:
                	// 制御が保留中はロック
        			if(!flashReady) return;
        			
                	// A shot starts only when the recorder is ready and in state 1. Taps in any
                	// other state are dropped.
                	if(controller.isReady()) {
                		int state = controller.getState();
                		if (state == 1) {
                			showFocusView();
                		}
                	}
                	break;
    			
                case R.id.editbtn:
                	// Event 0 hands the current bitmap to the caller before the recorder is reset.
                	if(eventListener != null) {
                		eventListener.onEvent(0, captureBitmap);
                	}
                	// captureBitmap is kept here, so a later close still passes it to the
                	// listener.
                	controller.reset();
                	break;
    			
                case R.id.retakebtn:
                	// The old shot is recycled before the recorder restarts, and captureImage is
                	// hidden until a new event 3 arrives.
                	if(captureBitmap != null) {
                		captureBitmap.recycle();
                		captureBitmap = null;
                	}
                	captureImage.setVisibility(View.GONE);
                	controller.start();
                	break;
    			
                case R.id.uploadbtn:
                	// The upload uses captureBitmap as it is when the dialog answers OK, not as it
                	// was at the tap.
                	photoEditDialogs.showUploadConfirm(new BaseDialog.ChoiceListener(){

						@Override
						public void onEvent(int eventId) {
							switch (eventId) {
							// Only the positive button uploads. Any other choice does nothing.
							case DialogInterface.BUTTON_POSITIVE:
								((BrowserActivity)context).uploadBitmap(captureBitmap);
								break;
							}
						}
					});
                	break;
    			case R.id.inout:
    				// 入れ替え処理(Surfaceの破棄)
    				if(controller.isReady()) {
            			// The busy flag is set before the switch and cleared by a timer, not by
            			// the recorder, so at most one switch runs per 2000 ms.
            			if(!inOutBusy) {
            				// 封殺処理
            				inOutBusy = true;
            				Handler handler = new Handler();
            				handler.postDelayed(new Runnable() {
            					public void run() {
            						inOutBusy = false;
            		            }
            		        }, 2000);
            				controller.switchCamera();
            			}
                	}
    			break;
    			case R.id.flash:
    				// Taps before the recorder is ready are dropped without starting the lockout.
    				if(!controller.isReady()) return;
    				
    				// 連打判定
                	if(flashReady) {
                		// The lockout starts before the toggle. Until the timer fires, repeated
                		// flash taps and the shutter are both ignored.
                		flashReady = false;
                		Handler handler = new Handler();
                		handler.postDelayed(new Runnable() {
                            public void run() {
                            	flashReady = true;
            		        }
        		        }, 2000);
                		
                        // カメラ状態変更
                       	controller.toggleFlash();
                	}
    				
    				
    			break;
            }
       }

	};
}
