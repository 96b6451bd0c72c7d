/*
 * Tab header view that inflates a layout holding one text label and attaches a BadgeView to that
 * label. Callers can set the tab text and show, hide or count up a badge in the label's top-right
 * corner.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.dravavex.android.ZxswElf.R;

public class TabLayout extends RelativeLayout {
    private TextView textView1;
    private BadgeView badgeView;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_layout, this);
        textView1 = (TextView) findViewById(R.id.textView1);
        badgeView = new BadgeView(context, textView1);
    }

    public void SetText(String text)
    {
        textView1.setText(text);
    }

    public void SetBadge(String text)
    {
        badgeView.setText(text);
        // A null text hides the badge, and any non-null text, even an empty one, shows it at the
        // top right.
        if (text != null) {
            badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeView.show();
        }
        else
            badgeView.hide();
    }

    public void IncreaseBadge(int n)
    {
        // Adds n to the badge's number and shows it; the badge position is set only in SetBadge.
        badgeView.increment(n);
        badgeView.show();
    }

}
