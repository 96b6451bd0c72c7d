// Stand-in for the android-viewbadger library (com.readystatesoftware.viewbadger), which no
// registry serves: a small working BadgeView with only the members the app calls.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A TextView that badges a target view: the target is replaced in its parent by a FrameLayout
 * holding the target and this badge. The badge starts hidden; its text is the number or word shown.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_RIGHT = 2;

    public BadgeView(Context context, View target) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(10);
        int padding = (int) (4 * density);
        setPadding(padding, 0, padding, 0);
        setVisibility(View.GONE);

        if (target != null && target.getParent() instanceof ViewGroup && target.getLayoutParams() != null) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeViewAt(index);
            FrameLayout container = new FrameLayout(context);
            // The container takes the target's place and layout params; the target keeps its size inside.
            container.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            parent.addView(container, index, lp);
        }
    }

    /** Only the top right corner is used: the badge is placed there from the start. */
    public void setBadgePosition(int position) {
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Adds offset to the number shown (text that is not a number counts as 0) and returns the sum.
     */
    public int increment(int offset) {
        int value;
        try {
            value = Integer.parseInt(getText().toString().trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        value += offset;
        setText(Integer.toString(value));
        return value;
    }
}
