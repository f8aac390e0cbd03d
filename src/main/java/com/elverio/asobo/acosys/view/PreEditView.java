/*
 * Runs the photo pre-edit screen: it inflates its layout, places a PhotoCropView on the photo,
 * wires the edit buttons, sets breadcrumb step 2 and shows a pinch hint. Mirror and rotate
 * transform the photo, the trim button toggles a panel that offers the rectangle and circle
 * choices, reset asks for confirmation before reloading the original photo, and decide passes the
 * cropped bitmap and circleMode to MenuActivity.showEditView. circleMode is set through the crop
 * view's tap listener, and every click opens a 500 ms window in which further clicks are ignored.
 * The constructor must inflate the layout before the lookups in setTrimView and bindButtons can
 * find their views.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class PreEditView extends RelativeLayout implements View.OnClickListener {
	
    public Context context = null;
	/**
	 * The bitmap passed to the constructor, reloaded into the crop view on reset and recycled by
	 * dismiss(true).
	 */
	private Bitmap originalBitmap = null;
	private PhotoCropView trimView = null;
	/**
	 * Length in milliseconds of the window after a click during which onClick ignores further
	 * clicks.
	 */
	private static int debounceMs = 500;
	private boolean clickable = true;
    private RelativeLayout trimContainer = null;
    private ImageView resetButton = null;
    private ImageView decideButton = null;
    private ImageView cutButton = null;
    /**
     * Sent with the cropped bitmap on decide; the tap listener sets it to true only for object
     * type 3, which is the value the circle button passes to setGestureObject.
     */
    private boolean circleMode = false;
    /**
     * Records whether the trim panel was showing when reset was pressed, so that cancelling the
     * dialog can show it again.
     */
    private boolean wasTrimVisible = false;

	public PreEditView(Context trimContext,Bitmap photoImage,boolean circle) {
		
		super(trimContext);
		this.attachArgs(trimContext,photoImage,circle);
		this.setUI(photoImage);
	}
	
	private int getScrWidth() {
		
		return getWidth();
	}
	
	private void attachArgs(Context trimContext,Bitmap photoImage,boolean circle) {
		
		this.context = trimContext;
		this.originalBitmap = photoImage;
        this.circleMode = circle;
	}
	
    /**
     * Registers this view as the click handler of all seven buttons. The trim panel is sized and
     * positioned 200 ms later because its width and height are still zero before the first layout.
     */
    private void bindButtons() {

    	ImageView mirror = (ImageView) this.findViewById(R.id.pre_edit_mirror);
    	ImageView rotate = (ImageView) this.findViewById(R.id.pre_edit_rotate);
    	cutButton = (ImageView) this.findViewById(R.id.pre_edit_trim);
    	resetButton = (ImageView) this.findViewById(R.id.pre_edit_reset);
    	decideButton = (ImageView) this.findViewById(R.id.pre_edit_decide);
    	ImageView recButton = (ImageView) this.findViewById(R.id.trim_rec);
    	ImageView circleButton = (ImageView) this.findViewById(R.id.trim_cir);
    	
    	mirror.setOnClickListener(this);
    	rotate.setOnClickListener(this);
    	cutButton.setOnClickListener(this);
    	resetButton.setOnClickListener(this);
    	decideButton.setOnClickListener(this);
    	recButton.setOnClickListener(this);
    	circleButton.setOnClickListener(this);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
                trimContainer = (RelativeLayout) findViewById(R.id.trim_con);
        		RelativeLayout.LayoutParams params = createLayoutParams(trimContainer.getWidth(), trimContainer.getHeight());
        		// Left margin equals half the screen width minus half the panel width, which
        		// centers the panel horizontally; for example, a width of 1080 and a panel of 400
        		// give 540 − 200 = 340.
        		params.setMargins((getScrWidth() * 5 / 10) - (trimContainer.getWidth() / 2), 0, 0, 0);
                params.addRule(RelativeLayout.ABOVE, R.id.pre_edit_editbtns);
                trimContainer.setLayoutParams(params);
			}
		}, 200);
    }
	
    private void addEditView() {
    	
    	LayoutInflater inflater = LayoutInflater.from(context);
    	RelativeLayout rel = (RelativeLayout) inflater.inflate(R.layout.pre_edit_view, null);
    	this.addView(rel);
    }
    
    /**
     * The crop view starts with gesture object 1. Its tap listener clears circleMode when status
     * is 1 and changes nothing else; for any other status it sets circleMode from the object type,
     * restores the normal cut and decide icons, and returns the gesture object to 1.
     */
    private void setTrimView(Bitmap bitmap) {

    	this.trimView = new PhotoCropView(context,bitmap);
		trimView.setGestureObject(1);
    	RelativeLayout trimContainer = (RelativeLayout) this.findViewById(R.id.trim_view_container);
		trimContainer.addView(trimView, createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		trimView.setOnTapListener(new PhotoCropView.OnTapListener() {
			public void onTap(int objectType, int status,Bitmap bitmap) {

				if (status == 1) {
					circleMode = false;
					return;
				}
				if (objectType == 3) circleMode = true;
				else circleMode = false;
				cutButton.setImageResource(R.drawable.icon_cut2x);
				trimView.setGestureObject(1);
				decideButton.setImageResource(R.drawable.selector_decide);
			}
		});
    }

    private void setUI(Bitmap photoImage) {

    	addEditView();
    	setTrimView(photoImage);
    	bindButtons();
		setBreadCrumb(2);
        Toast toast = Toast.makeText(context, getResources().getString(R.string.toast_pinch_out), Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
	}
    
    public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        
    	return new RelativeLayout.LayoutParams(width, height);
    }

	/**
	 * Detaches this view and destroys the crop view; if the view has no parent, nothing is
	 * destroyed or recycled. With imageRecycle true, the original bitmap is recycled, so callers
	 * must not use it afterwards.
	 */
	public void dismiss(boolean imageRecycle) {
		
        RelativeLayout parentView = (RelativeLayout)this.getParent();
        if (parentView == null) return;
        parentView.removeView(this);
        trimView.destroy();
        if (imageRecycle) {
        	this.originalBitmap.recycle();
        	this.originalBitmap = null;
        }
    }
    
    public void onClick(View view) {

		// The flag is cleared before any other check, so even a decide click that is then ignored
		// starts the 500 ms window.
		if (clickable == false) return;
		clickable = false;
		Handler handler = new Handler();		
		handler.postDelayed(new Runnable(){
		    public void run(){
				clickable = true;
		    }
		}, debounceMs);
    	int viewId = view.getId();
    	// While the crop view reports status 2 or 3, decide is ignored; any other button hides the
    	// crop handles instead.
    	if  (((trimView.getStatus() == 2) ||
    			(trimView.getStatus() == 3))
    			&& (viewId == R.id.pre_edit_decide)) return;
    	// The cut and decide icons are reset to normal on each click, and the cases that need
    	// highlighted icons set them again below.
    	cutButton.setImageResource(R.drawable.icon_cut2x);
    	if  ((trimView.getStatus() == 2) ||
        		(trimView.getStatus() == 3)) {
    		trimView.setHandlesVisibility(View.GONE);
    	}
    	decideButton.setImageResource(R.drawable.selector_decide);
    	switch (viewId) {
    		case R.id.pre_edit_decide:
    			trimView.applyCrop(1);
    			Bitmap trimBitmap = trimView.getTrimBitmap();
    			MenuActivity activity = (MenuActivity)context;
    			activity.showEditView(trimBitmap,this.circleMode);
    			break;
    		case R.id.pre_edit_reset:
    			resetButton.setImageResource(R.drawable.icon_reset_b2x);
    			// The panel's visibility is saved before the panel is hidden, because the cancel
    			// button puts it back only if it was showing.
    			trimView.applyCrop(1);
    			if (trimContainer.getVisibility() == View.VISIBLE) {
    				LogWrapper.logDebug("切り取り表示中");
    				wasTrimVisible = true;
    			}
    			else {
    				LogWrapper.logDebug("切り取り表示中じゃない");
    				wasTrimVisible = false;
    			}
    			trimContainer.setVisibility(View.INVISIBLE);
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setTitle(getResources().getString(R.string.dlg_title_confirm));
            	builder.setMessage(getResources().getString(R.string.dlg_body_reset));
            	// The dialog cannot be dismissed without a button, so exactly one of the two
            	// handlers runs. The negative button, labelled with the OK string, reloads the
            	// original bitmap; the positive button, labelled with the cancel string, restores
            	// the icons and the panel.
            	builder.setCancelable(false);
            	builder.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, final int which) {

        		    	trimView.setPicture(originalBitmap);
        		    	trimView.setGestureObject(1);
        		    	resetButton.setImageResource(R.drawable.icon_reset2x);
        		    }
        		});
            	builder.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		    	
		    	    	resetButton.setImageResource(R.drawable.icon_reset2x);
        		    	if (wasTrimVisible) {
        		    		cutButton.setImageResource(R.drawable.icon_cut_b2x);
        		    		trimContainer.setVisibility(View.VISIBLE);
        		    	}
        		    }
        		});
            	builder.show();
    			break;
    		case R.id.pre_edit_trim:
    			trimView.applyCrop(1);
    			// Opening the panel sets gesture object −1 and highlights the cut icon; closing it
    			// sets gesture object 1 and restores the icon.
    			if (trimContainer.getVisibility() != View.VISIBLE) {
    				trimContainer.setVisibility(View.VISIBLE);
    				cutButton.setImageResource(R.drawable.icon_cut_b2x);
    				trimView.setGestureObject(-1);
    			}
    			else {
    				trimContainer.setVisibility(View.INVISIBLE);
    				cutButton.setImageResource(R.drawable.icon_cut2x);
    				trimView.setGestureObject(1);
    			}
    			break;
    		case R.id.pre_edit_rotate:
    			trimContainer.setVisibility(View.INVISIBLE);
    			trimView.applyCrop(1);
    			trimView.rotate90();
        		trimView.setGestureObject(1);
    			break;
    		case R.id.pre_edit_mirror:
    			trimContainer.setVisibility(View.INVISIBLE);
    			trimView.applyCrop(1);
    			trimView.flipHorizontal();
        		trimView.setGestureObject(1);
    			break;
    		case R.id.trim_rec:
    			trimContainer.setVisibility(View.INVISIBLE);
            	// Selecting a shape sets gesture object 2 for a rectangle or 3 for a circle and
            	// switches the decide icon to bar_decide3.
            	trimView.setGestureObject(2);
            	cutButton.setImageResource(R.drawable.icon_cut_b2x);
            	decideButton.setImageResource(R.drawable.bar_decide3);
    			break;
    		case R.id.trim_cir:
    			trimContainer.setVisibility(View.INVISIBLE);
            	trimView.setGestureObject(3);
            	cutButton.setImageResource(R.drawable.icon_cut_b2x);
            	decideButton.setImageResource(R.drawable.bar_decide3);
    			break;
    	}
    }
    
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	LogWrapper.logDebug("オンレイアウトpre" + changed );
    }

   /**
    * All 11 steps start gray and inside a font tag; step current becomes blue and bold. current
    * must be between 0 and 10. Each step passes three format arguments (color, opening tag,
    * closing tag), so passing 2 makes the third step bold and blue.
    */
   public void setBreadCrumb(int current) {

        TextView text = (TextView) findViewById(R.id.bread_text);
        Resources res = getResources(); 
        int[] colors = new int[11];
        for (int index = 0;index < 11;index++) {
        	colors[index] = R.string.gray;
        }
    	String[] tags = new String[11];
    	for (int index = 0;index < 11;index++) {
    		tags[index] = "font";
    	}
   		colors[current] = R.string.blue;
   		tags[current] = "b";
        String breadCrumbString = null;
        MenuActivity activity = (MenuActivity)this.context;
        // uiType 1 fills the 11-step template; uiType 3 fills the in-app template with the first 7
        // steps of the same arrays. Any other uiType leaves the string null.
        if (activity.uiType == 1)  
        {
        	breadCrumbString = String.format(res.getString(R.string.step),res.getString(colors[0]),
					tags[0],tags[0],
					res.getString(colors[1]),
					tags[1],tags[1],res.getString(colors[2]),
					tags[2],tags[2],res.getString(colors[3]),
					tags[3],tags[3],res.getString(colors[4]),
					tags[4],tags[4],res.getString(colors[5]),
					tags[5],tags[5],res.getString(colors[6]),
					tags[6],tags[6],res.getString(colors[7]),
					tags[7],tags[7],res.getString(colors[8]),
					tags[8],tags[8],res.getString(colors[9]),
					tags[9],tags[9],res.getString(colors[10]),
					tags[10],tags[10]);
        }
        else if (activity.uiType == 3) {
        	
        	breadCrumbString = String.format(res.getString(R.string.step_in_app),res.getString(colors[0]),
					tags[0],tags[0],
					res.getString(colors[1]),
					tags[1],tags[1],res.getString(colors[2]),
					tags[2],tags[2],res.getString(colors[3]),
					tags[3],tags[3],res.getString(colors[4]),
					tags[4],tags[4],res.getString(colors[5]),
					tags[5],tags[5],res.getString(colors[6]),
					tags[6],tags[6]);
        	
        }
        Spanned source= Html.fromHtml(breadCrumbString);
		text.setText(source);
    }
}
