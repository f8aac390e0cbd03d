/*
 * A full-screen RelativeLayout that shows one of five progress UIs, chosen by setUI: a small or
 * large centred spinner, a spinner ProgressDialog, a horizontal ProgressDialog, or a horizontal
 * bar with a blinking title above a counter line. For style 4, putSetting and setTexts must be
 * called before setUI, because setUI reads their values while it builds the views. Progress comes
 * in through setProgress, setBarProgress or a private countdown timer. Completion is reported to
 * ProgressListener along with the style number.
 */
package app.imagecache;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.browser4.R;

import java.util.HashMap;

public class ProgressOverlay extends RelativeLayout {


    private Context context = null;
    private ProgressDialog dialog = null;
    private ProgressBar progressBar = null;
    private ProgressListener listener = null;
    /**
     * These keys are read only when the bar UI is built. margin is the top margin in pixels for
     * the bar and the title. location is a RelativeLayout rule verb applied to the bar.
     */
    private HashMap<String, Integer> settings;
    private int style = 0;
    private TextView topText = null;
    private TextView bottomText = null;
    private int totalCount = 0;
    private String title = null;
    private String format = null;
    private ObjectAnimator alphaAnimator = null;

    public interface ProgressListener {
        void onComplete(int style);
    }

    public ProgressOverlay(Context context, Object listener) {
        super(context);
        this.context = context;
        // A non-null listener must implement ProgressListener, or the cast throws
        // ClassCastException. When the listener is null, the Context itself must implement it.
        if (listener != null) {
            this.listener = (ProgressListener) listener;
        } else {
            this.listener = (ProgressListener) context;
        }
        settings = new HashMap<>();
        settings.put("margin", 0);
        settings.put("location", ALIGN_PARENT_TOP);
        settings.put("second", 3000);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void addTopText() {
        LayoutParams p0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p0.addRule(CENTER_HORIZONTAL);
        topText = new TextView(context);
        topText.setTextColor(Color.WHITE);
        p0.setMargins(0, settings.get("margin"), 0, 0);
        topText.setTextSize(15);
        topText.setText(title);
        topText.setVisibility(VISIBLE);
        addView(topText, p0);
        // Alpha goes from 0 to 1 in 500 ms and then back again, repeating forever, so the title
        // blinks on a one-second cycle until stopAnimation cancels it.
        alphaAnimator = ObjectAnimator.ofFloat(topText, "alpha", 0f, 1f);
        alphaAnimator.setDuration(500);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.start();
    }

    private void addBottomText()
    {
        LayoutParams p0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p0.addRule(CENTER_HORIZONTAL);
        bottomText = new TextView(context);
        bottomText.setTextColor(Color.WHITE);
        // View id 1 is the id that addProgressBar gives the bar, so this rule places the counter
        // line under the bar.
        p0.addRule(BELOW,1);
        bottomText.setTextSize(15);
        bottomText.setVisibility(VISIBLE);
        addView(bottomText,p0);
        topText.setVisibility(GONE);
    }

    private void addProgressBar(int styleResID) {
        progressBar = new ProgressBar(context, null, styleResID);
        LayoutParams p0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p0.setMargins(0, settings.get("margin"), 0, 0);
        p0.addRule(settings.get("location"));
        progressBar.setMax(100);
        progressBar.setVisibility(INVISIBLE);
        progressBar.setId(1);
        setProgress(0);
        addView(progressBar, p0);
        p0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setBackgroundResource(R.color.black_alpha);
        setLayoutParams(p0);
        // A clickable view consumes touch events, so taps on the dimmed overlay do not reach the
        // views beneath it.
        setClickable(true);

        // The title must be added before the counter, because addBottomText hides topText and
        // needs that field to be set.
        addTopText();
        addBottomText();
    }

    private void initDialog(int style) {
        setBackgroundColor(Color.TRANSPARENT);
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        dialog.setMessage("Loading");
        dialog.setMax(100);
        dialog.setCancelable(false);
        setProgress(0);
        dialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dialog is shown again when the overlay is reattached, and the detach hook dismisses
        // it, so the dialog appears only while the view is in a window.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    private void addSpinner(int styleResId) {
        progressBar = new ProgressBar(context, null, styleResId);
        RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p0.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressBar, p0);
    }

    private void setProgessTimer(int millisecond) {
        // The timer ticks every 100 ms, and l is the time remaining.
        CountDownTimer timer = new CountDownTimer(millisecond, 100) {
            @Override
            public void onTick(long l) {
                // This equals (millisecond - l) * 100 / millisecond, computed in long arithmetic.
                // With 3000 ms total and 2100 ms left it gives 900 * 10000 / 300000 = 30.
                int progressNum = (int) ((millisecond - l) * 100 * 100 / (millisecond * 100));
                setProgress(progressNum);
            }

            @Override
            public void onFinish() {
                setProgress(100);
                listener.onComplete(style);
            }
        };
        timer.start();
    }

    private void setUnderBarText(int c)
    {
        // The format set by setTexts must accept two integers: the current count first, then the
        // total.
        String t = String.format(format,c,totalCount);
        bottomText.setVisibility(VISIBLE);
        bottomText.setText(t);
    }


    public void putSetting(String key, int value) {
        settings.put(key, value);
    }

    public void setTexts(String first,String second)
    {
        this.title = first;
        this.format = second;
    }

    public void stopAnimation()
    {
        if(alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
    }

    /**
     * Style 4 only, and setTotalCount must come first: totalCount 0 throws ArithmeticException.
     * Integer division means curr 3 of 40 gives 7, so the blinking title stays up.
     */
    public void setBarProgress(int curr)
    {
        int per = curr*100/totalCount;
        progressBar.setProgress(per);
        setUnderBarText(curr);
        // This fires on every call whose percentage is 100 or more, not only the first one, so
        // repeated calls at the total report completion again.
        if( per >= 100) {
            listener.onComplete(style);
        }
        // Below 10 percent only the blinking title shows. From 10 percent on, the bar and the
        // counter replace it.
        if( per < 10 ) {
            progressBar.setVisibility(GONE);
            topText.setVisibility(VISIBLE);
            bottomText.setVisibility(GONE);
        }
        else
        {
            progressBar.setVisibility(VISIBLE);
            topText.setVisibility(GONE);
            bottomText.setVisibility(VISIBLE);
        }
    }

    public void setTotalCount(int num)
    {
        totalCount = num;
    }

    /**
     * Updates whichever of the dialog and the bar has been created. With neither, as before setUI
     * or for an unknown style, it does nothing.
     */
    public void setProgress(int progressNum) {
        if (dialog != null)
            dialog.setProgress(progressNum);
        if (progressBar != null)
            progressBar.setProgress(progressNum);
    }

    public void setUI(int ui_type) {
        // The style is stored before the switch, so even a value outside 1 to 5, which builds
        // nothing, is passed back by onComplete.
        style = ui_type;
        switch (ui_type) {
            case 1:
                addSpinner(android.R.attr.progressBarStyleSmall);
                break;
            case 2:
                addSpinner(android.R.attr.progressBarStyleLarge);
                break;
            case 3:
                initDialog(ProgressDialog.STYLE_SPINNER);
                break;
            case 4:
                addProgressBar(android.R.attr.progressBarStyleHorizontal);
                break;
            case 5:
                initDialog(ProgressDialog.STYLE_HORIZONTAL);
                break;
            default:
                break;
        }
    }
}
