/*
 * Backs a list of icon-and-label rows. Callers fill it with addItem in the order the rows should
 * appear. The list widget then asks for the count and for each row's view, reusing a recycled view
 * when one is given.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of an image beside a label, for the settings' image list preferences.
 */
public class ImageListAdapter extends BaseAdapter {

    /**
     * Row order is insertion order; nothing here removes or reorders entries.
     */
    private ArrayList<IconEntry> items = new ArrayList<>();

    public void addItem(Drawable icon, String label) {
        IconEntry item = new IconEntry();
        item.setIcon(icon);
        item.setLabel(label);
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when there is no recycled row. A reused row's image and text are always
        // overwritten below, so no old content shows through.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent, false);
        }
        IconEntry item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.setting_list_item_image)).setImageDrawable(item.getIcon());
        ((TextView) convertView.findViewById(R.id.setting_list_item_text)).setText(item.getLabel());
        return convertView;
    }
}
