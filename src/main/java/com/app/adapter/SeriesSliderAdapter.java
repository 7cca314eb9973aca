package com.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.app.item.ItemSlider;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.util.ImageLoader;

import java.util.ArrayList;

/** Hero banners of the series tab; a tap opens the show's details. */
public class SeriesSliderAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<ItemSlider> items;

    public SeriesSliderAdapter(Context context, ArrayList<ItemSlider> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_series_slider_item, container, false);
        ItemSlider item = items.get(position);
        ImageView image = view.findViewById(R.id.imageSlider);
        image.setContentDescription(item.getSliderTitle());
        ImageLoader.loadBanner(image, item.getSliderImage(), R.drawable.place_holder_show);
        view.setOnClickListener(v -> context.startActivity(
                new Intent(context, ShowDetailsActivity.class).putExtra("Id", item.getId())));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt on notifyDataSetChanged, so hydrated slides show their new data. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
