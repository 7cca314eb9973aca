/*
 * Builds one page view per slide on demand, adds it to the pager's container and returns that same
 * view as the page key. isViewFromObject matches the key by identity and destroyItem removes it.
 * Taps route through HomeAdapter.openContent with the slide's type and id, so unknown types open
 * the movie screen.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.app.item.ItemSlider;
import com.app.truefutv.R;
import com.app.util.ImageLoader;

import java.util.ArrayList;

/** Hero pages: the slide's image and premium tag; a tap opens the title as a card would. */
public class SliderAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<ItemSlider> sliderList;

    public SliderAdapter(Context context, ArrayList<ItemSlider> sliderList) {
        this.context = context;
        // Held by reference, so getCount always reports the list's current size.
        this.sliderList = sliderList;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ItemSlider slider = sliderList.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.row_home_slide, container, false);
        ImageLoader.loadBanner(page.findViewById(R.id.ivSlide), slider.getSliderImage(), R.drawable.default_video_artwork);
        page.findViewById(R.id.tvSlidePremium).setVisibility(slider.isPremium() ? View.VISIBLE : View.GONE);
        page.setOnClickListener(v -> HomeAdapter.openContent(context, slider.getSliderType(), slider.getId()));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key returned by instantiateItem is the page view itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sliderList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
