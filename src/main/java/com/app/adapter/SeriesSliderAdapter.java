package com.app.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.app.item.ItemSlider;

import java.util.ArrayList;

/** Hero banners of the series tab: the home slider's pages, rebuilt when hydrated slides change. */
public class SeriesSliderAdapter extends SliderAdapter {

    public SeriesSliderAdapter(Context context, ArrayList<ItemSlider> items) {
        super(context, items);
    }

    /** Pages are rebuilt on notifyDataSetChanged, so hydrated slides show their new data. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
