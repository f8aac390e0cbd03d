/*
 * A full-size RelativeLayout that slides up from below the screen as soon as it is built and can
 * later slide back down out of view. Both slides translate by the screen height from
 * DeviceSizeUtil and last 500 ms. Subclasses react through the onSlideInStart and onSlideOutEnd
 * hooks, which are empty here. isAnimating reports true only while slideOut is running.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.DeviceSizeUtil;

public class SlidePanel extends RelativeLayout
{
    public Context context = null;
    /**
     * Set only by slideOut's listener, so a running slide-in never reports as animating.
     */
    private boolean animating = false;

    public SlidePanel(Context context)
    {
        super(context);
        setContext(context);
    }

    /**
     * Moves from screenHeight pixels below to the resting position. Example: a 1920-pixel screen
     * starts the panel 1920 pixels down.
     */
    private void slideIn()
    {
        DeviceSizeUtil sizeUtil = new DeviceSizeUtil(context);
        int screenHeight = sizeUtil.getScreenHeight();
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0.0F, Animation.ABSOLUTE,
                0.0F, Animation.ABSOLUTE,
                screenHeight, Animation.ABSOLUTE,
                0.0F);

        animation.setDuration(500);
        setAnimation(animation);
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Fires as the slide-in begins, so subclasses can start their own work alongside
                // it.
                onSlideInStart();
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }

    /**
     * Empty hook for subclasses, called from slideIn's listener.
     */
    public void onSlideInStart()
    {
    }

    /**
     * Empty hook for subclasses; it runs after the panel has finished sliding off-screen.
     */
    public void onSlideOutEnd()
    {

    }

    public RelativeLayout.LayoutParams createLayoutParams(int width, int height)
    {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * The view's layout position does not change; fill-after is what keeps the panel drawn
     * off-screen once the animation ends.
     */
    public void slideOut()
    {
        int screenHeight = new DeviceSizeUtil(context).getScreenHeight();
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE,
                screenHeight);
        animation.setDuration(500);
        setAnimation(animation);
        startAnimation(animation);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
                onSlideOutEnd();
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }

    /**
     * Every call also runs initLayout, which resets the layout params and plays the slide-in
     * again.
     */
    public void setContext(Context context)
    {
        this.context = context;
        initLayout();
    }

    public boolean isAnimating()
    {
        return animating;
    }

    /**
     * Called from the constructor through setContext, so each new panel fills its parent and
     * starts sliding in at once.
     */
    public void initLayout()
    {
        setLayoutParams(createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        slideIn();
    }
}
