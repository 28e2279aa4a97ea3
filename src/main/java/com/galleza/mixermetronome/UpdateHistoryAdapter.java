/*
 * Backs the update-history list: addItem stores a title, date, image and description per row, and
 * getView fills a row layout with them for the given position. Unlike PresetAdapter it reuses
 * convertView when the list supplies one and inflates only when it is null; reuse works because
 * every call sets all four views, so nothing from an earlier row remains.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class UpdateHistoryAdapter extends BaseAdapter {

    final String tag = " ";

    /* list item data */
    private ArrayList<UpdateItem> items = new ArrayList<UpdateItem>();

    /* constructor */
    public UpdateHistoryAdapter() {
    }

    /**
     * Removes from the last index down to zero; getCount is then 0 until addItem is called again.
     */
    public void clear() {
        for (int i = items.size() - 1; i >= 0; --i) {
            items.remove(i);
        }
    }

    public void addItem(String title, String date, Drawable image, String desc) {
        UpdateItem item = new UpdateItem();

        item.setTitle(title);
        item.setDate(date);
        item.setImage(image);
        item.setDescription(desc);

        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        Log.d(tag, "getView convertView = " + convertView);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.popup_update_history_list_item, parent, false);
        }

        convertView.setTag(position);

        TextView title = convertView.findViewById(R.id.update_list_item_text_title);
        TextView date = convertView.findViewById(R.id.update_list_item_text_date);
        ImageView image = convertView.findViewById(R.id.update_list_item_image);
        TextView desc = convertView.findViewById(R.id.update_list_item_description);

        // position must be below getCount(), or ArrayList.get throws.
        UpdateItem item = items.get(position);

        title.setText(item.getTitle());
        date.setText(item.getDate());
        image.setImageDrawable(item.getImage());
        desc.setText(item.getDescription());

        return convertView;
    }
}
