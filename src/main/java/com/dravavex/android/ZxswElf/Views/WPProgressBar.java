/*
 * Draws five dots that sweep left to right across the view's width with staggered starts, in two
 * alternate ways. StartAnimation runs a java.util.Timer that posts a message to a Handler every 40
 * ms. The handler calls CalcDotPosition with the elapsed time and then advances it, so dot
 * positions are set as left margins on the handler's thread. StartAnimation2 instead gives each
 * dot a framework TranslateAnimation with its own easing curve, and StopAnimation2 clears those
 * animations.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravavex.android.ZxswElf.R;

import java.util.Timer;
import java.util.TimerTask;

public class WPProgressBar extends FrameLayout {
    ImageView imgDot1, imgDot2, imgDot3, imgDot4, imgDot5;

    Timer timer;
    /**
     * Elapsed milliseconds since StartAnimation reset it to 0; it is read and advanced only inside
     * handleMessage.
     */
    int time;

    /**
     * Created without a Looper argument, so messages are handled on the thread that constructed
     * the view, which keeps view changes off the Timer thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Positions are drawn for the current time before it advances, so the first
                    // tick draws time 0 and each later tick is arg1 (40 ms) further on.
                    CalcDotPosition(time);
                    time += msg.arg1;
                    break;
            }
        }
    };

    public WPProgressBar(Context context) {
        super(context);
        InitialComponents(context);
    }

    public WPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitialComponents(context);
    }

    public WPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitialComponents(context);
    }

    private void InitialComponents(Context context) {
        View.inflate(context, R.layout.view_wpprogressbar, this);

        imgDot1 = (ImageView)findViewById(R.id.img_dot1);
        imgDot2 = (ImageView)findViewById(R.id.img_dot2);
        imgDot3 = (ImageView)findViewById(R.id.img_dot3);
        imgDot4 = (ImageView)findViewById(R.id.img_dot4);
        imgDot5 = (ImageView)findViewById(R.id.img_dot5);

    }

    public void StartAnimation()
    {
        // Cancelling the previous timer first keeps a repeated call from running two tickers that
        // would both advance time.
        if (timer != null)
            timer.cancel();

        timer = new Timer();
        time = 0;
        // With delay 0 and period 40 ms, the first tick fires at once and about 25 follow each
        // second.
        timer.schedule(new Task(40), 0, 40);
    }

    public void StopAnimation()
    {
        timer.cancel();
    }

    /**
     * Runs on the Timer's background thread, so it only posts a message carrying its step size in
     * arg1 and touches no view.
     */
    private class Task extends TimerTask {
        private int ms = 0;
        public Task(int ms) {
            this.ms = ms;
        }

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = ms;
            handler.sendMessage(msg);
        }
    }

    /**
     * Dot i starts i*150 ms after dot 0 and then loops every 3000 ms; its left margin is the
     * curve's value times this view's width. For example, at ms 1150 dot 1 has time 1000 and
     * percent 1000/3000, about 0.333. The curve gives 0.4, so on a 300 px wide bar its margin is
     * 120 px.
     */
    private void CalcDotPosition(int ms)
    {
        ImageView[] views = {imgDot1, imgDot2, imgDot3, imgDot4, imgDot5};
        int start_margin = -10;
        int duration = 3000;
        int start_delay = 150;
        for (int i=0; i<views.length; i++) {
            ImageView img = views[i];
            int time = ms - i * start_delay;
            // Dots not yet due are held at a -10 margin, just left of the start, instead of
            // staying where a previous run left them.
            if (time < 0) { //尚未轮到对应的小点动画
                FrameLayout.LayoutParams layoutParams = (LayoutParams) img.getLayoutParams();
                layoutParams.setMargins(start_margin, 0, 0, 0);
                img.setLayoutParams(layoutParams);
                continue;
            }

            // The modulo makes each dot repeat its sweep, and the stagger survives because each
            // dot's offset is subtracted first.
            time = time % duration;
            double percent = 1.0f * time / duration;
            LayoutParams layoutParams = (LayoutParams) img.getLayoutParams();
            int width = (int)(interpolator.getInterpolation((float)percent) * getWidth());
            layoutParams.setMargins(width, 0, 0, 0);
            img.setLayoutParams(layoutParams);
        }
        forceLayout();
    }

    /**
     * Maps the cycle fraction 0..1 to a position 0..1 in three thirds: a sine rise to 0.4, a
     * straight run from 0.4 to 0.6, and a mirrored sine from 0.6 to 1. Dots therefore move fast
     * near the edges and slowly through the middle, and the pieces meet at 1/3 (0.4) and 2/3
     * (0.6).
     */
    Interpolator interpolator = new Interpolator() { //插值器
        @Override
        public float getInterpolation(float v) {
            double result = 0d;
            if (v <= 1f / 3f) {
                double xMax = Math.sin(0.8);
                // asin(sin(0.8)) gives back 0.8 because 0.8 lies within asin's range, so the sine
                // spans 0 to 0.8 radians.
                xMax = Math.asin(xMax);
                result = sinInterpolator(xMax, 0.4, 0, 1f/3f, v);
            }
            else if (v <= 2f / 3f) {
                result = linearInterpolator(1f / 3f, 2f / 3f, 0.4, 0.6, v);
            }
            else {
                double xMax = Math.sin(0.8);
                xMax = Math.asin(xMax);
                // Passing 1 as valFrom and 2/3 as valTo runs the sine backwards from the right
                // end. At v=2/3 it gives 0.4, so the result is 1-0.4 = 0.6; at v=1 it gives 0, so
                // the result is 1.
                result = sinInterpolator(xMax, 0.4, 1, 2f/3f, v);
                result = 1 - result;
            }
            return (float)result;
        }
    };

    /**
     * Scales sin over 0..xMax so that val equal to valFrom yields 0 and val equal to valTo yields
     * exactly yMax; yFactor divides out sin(xMax) for that.
     */
    private static double sinInterpolator(double xMax, double yMax, double valFrom, double valTo, double val)
    {
        double yFactor = yMax / Math.sin(xMax);
        double xPercent = (val - valFrom) / (valTo - valFrom); //计算xPercent%
        val = xMax * xPercent;
        val = yFactor * Math.sin(val);
        return val;
    }

    /**
     * Straight line from (valFrom, yFrom) to (valTo, yTo); with the arguments used above, v = 0.5
     * gives 0.5.
     */
    private static double linearInterpolator(double valFrom, double valTo, double yFrom, double yTo, double val)
    {
        double xPercent = (val - valFrom) / (valTo - valFrom); //计算xPercent%
        return yFrom + (yTo-yFrom) * xPercent;
    }

    // *************************************************************
    // Animation Version
    // *************************************************************
    public void StartAnimation2()
    {
        // View-animation variant: each dot translates from 0 to the full parent width over 3000 ms
        // and repeats forever. Its inline curve has the same three-part shape, reaching 0.4 at
        // v=0.33, 0.6 at v=0.67 and 1 at v=1.
        ImageView[] views = {imgDot1, imgDot2, imgDot3, imgDot4, imgDot5};
        for (int i = 0; i < views.length; i++) {
            final ImageView pic = views[i];
            final TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            anim.setDuration(3000);
            anim.setRepeatMode(Animation.RESTART);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float v) {
                    if (v <= 0.33)
                        return (float)(0.4d*Math.sin(v/0.33*Math.PI/2));
                    else if (v <= 0.67)
                        return (float)(0.4 + 0.2 * (v - 0.33) / 0.34);
                    else
                        return (float)(0.6 + 0.4 * (1-Math.cos((v-0.67)/0.33*Math.PI/2)));
                }
            });

            // A motionless -10 px translation lasting i*150 ms serves as the start delay, and its
            // end listener attaches the looping animation to the dot; dot 0's delay lasts 0 ms.
            Animation animStart = new TranslateAnimation(-10, -10, 0, 0);
            animStart.setDuration(i * 150);
            animStart.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pic.setAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            pic.startAnimation(animStart);
        }
    }

    public void StopAnimation2()
    {
        // Stops only the view-animation variant by clearing each dot's current animation; the
        // Timer-driven version is not affected.
        ImageView[] views = {imgDot1, imgDot2, imgDot3, imgDot4, imgDot5};
        for (int i = 0; i < views.length; i++) {
            views[i].clearAnimation();
        }
    }
}
