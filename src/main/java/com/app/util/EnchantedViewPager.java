package com.app.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The hero pager. Pages are drawn flat here: there is no scale or alpha effect to remove. */
public class EnchantedViewPager extends ViewPager {

    public EnchantedViewPager(Context context) {
        super(context);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeScale() {
    }

    public void removeAlpha() {
    }
}
