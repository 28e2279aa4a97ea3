/*
 * Backs the list of saved presets: each row shows tempo and meter text, either a beat image or
 * beat text, and a mix-volume image, plus move-up and delete buttons. Callers fill rows with
 * addItem and empty them with clear. getView builds each row and tags the row and both buttons
 * with the row position. A click on a button or on the row passes that position to the matching
 * listener given to the constructor, and a listener left null is skipped.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PresetAdapter extends BaseAdapter {

    final String tag = " ";

    /* Listener for button click event */
    public interface OnItemButtonListener {
        void onButtonClick(final int index);
    }

    public interface OnItemClickListener {
        void onItemClicked(final int index);
    }

    private OnItemButtonListener deleteListener;
    private OnItemButtonListener moveUpListener;
    private OnItemClickListener itemClickListener;

    /* list item data */
    private ArrayList<PresetItem> items = new ArrayList<PresetItem>();

    /* constructor */
    public PresetAdapter(OnItemButtonListener moveUpListener, OnItemButtonListener deleteListener, OnItemClickListener itemClickListener) {
        // Any of the three listeners may be null; each click handler checks for null before
        // calling.
        this.moveUpListener = moveUpListener;
        this.deleteListener = deleteListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Empties the row data by removing from the last index down to zero, so no removal shifts an
     * index still to be visited.
     */
    public void clear() {
        for (int i = items.size() - 1; i >= 0; --i) {
            items.remove(i);
        }
    }

    /**
     * A non-null beatImage wins and beatText is then not stored; only when beatImage is null is
     * the text kept and showBeatImage set false, which getView later uses to choose between image
     * and text.
     */
    public void addItem(String bpm, String meter, Drawable beatImage, String beatText, Drawable volMixImage) {
        boolean showBeatImage = true;
        PresetItem item = new PresetItem();
        item.setBpmText(bpm);
        item.setMeterText(meter);
        if (beatImage != null) {
            item.setBeatImage(beatImage);
        } else {
            item.setBeatText(beatText);
            showBeatImage = false;
        }
        item.setShowBeatImage(showBeatImage);
        item.setVolMixImage(volMixImage);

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

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row on every call instead of reusing convertView, so the zero-size
        // image params set for a text row never carry over to an image row.
        convertView = inflater.inflate(R.layout.popup_preset_list_item, parent, false);

        // The row click listener below reads this position back to report which row was tapped.
        convertView.setTag(position);

        TextView bpm = convertView.findViewById(R.id.popup_preset_list_item_bpm);
        TextView meter = convertView.findViewById(R.id.popup_preset_list_item_meter);
        ImageView beat = convertView.findViewById(R.id.popup_preset_list_item_beat);
        TextView beatText = convertView.findViewById(R.id.popup_preset_list_item_beat_text);
        ImageView volMix = convertView.findViewById(R.id.popup_preset_list_item_vol_mix);

        PresetItem item = items.get(position);

        bpm.setText(item.getBpmText());
        meter.setText(item.getMeterText());
        if (item.isShowBeatImage()) {
            beat.setImageDrawable(item.getBeatImage());
        } else {
            // Text mode: the image view gets a 0 by 0 size so it takes no room, and the text view
            // is widened to the full row width.
            LinearLayout.LayoutParams beat_image_zero_params = new LinearLayout.LayoutParams(0, 0);
            beat.setLayoutParams(beat_image_zero_params);
            LinearLayout.LayoutParams beat_text_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            beatText.setLayoutParams(beat_text_params);
            beatText.setText(item.getBeatText());
        }

        volMix.setImageDrawable(item.getVolMixImage());

        Button moveup = convertView.findViewById(R.id.popup_preset_list_item_moveup);
        // Each button carries its own position tag, read back in onClick, so the listener reports
        // the row the button belongs to.
        moveup.setTag(position);
        moveup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug(" ", "Click listener in adapter sub4");
                if (moveUpListener != null) {
                    moveUpListener.onButtonClick((int) view.getTag());
                }
            }
        });

        Button delete = convertView.findViewById(R.id.popup_preset_list_item_delete);
        delete.setTag(position);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug(" ", "Click listener in adapter sub5");
                if (deleteListener != null) {
                    deleteListener.onButtonClick((int) view.getTag());
                }
            }
        });

        // A tap elsewhere on the row goes to itemClickListener with the position taken from the
        // row's tag.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug(" ", "list item index : " + (int)view.getTag());
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked((int) view.getTag());
                }
            }
        });

        return convertView;
    }
}
