/*
 * Feeds a popup list with rows of one of two kinds, fixed when the adapter is built: the free kind
 * holds FreeBeatItem rows showing two images, the pro kind ProBeatItem rows showing one. Callers
 * fill it through the add methods. Image adds that don't match the kind are silently dropped,
 * while text rows go to whichever list the kind selects. getCount, getItem and getView read only
 * the list for the current kind, and getView picks an image or text layout per row from the item's
 * enabled flag.
 */
package com.galleza.mixermetronome;

import static com.galleza.mixermetronome.BeatPopupAdapter.BeatPopupType.BEAT_POPUP_TYPE_FREE_VER;
import static com.galleza.mixermetronome.BeatPopupAdapter.BeatPopupType.BEAT_POPUP_TYPE_PRO_VER;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BeatPopupAdapter extends BaseAdapter {

    public enum BeatPopupType
    {
        BEAT_POPUP_TYPE_FREE_VER(0),
        BEAT_POPUP_TYPE_PRO_VER(1);

        private int value;

        private BeatPopupType (int value) {
            this.value = value;
        }
    }

    /**
     * The constructor overwrites this default. If null is passed in, the count is zero, every item
     * is null, and getView returns convertView unchanged.
     */
    private BeatPopupType popupType = BEAT_POPUP_TYPE_FREE_VER;
    /**
     * Only one of these two lists is ever filled for a given adapter, chosen by popupType.
     */
    private ArrayList<ProBeatItem> proItems = new ArrayList<ProBeatItem>();
    private ArrayList<FreeBeatItem> freeItems = new ArrayList<FreeBeatItem>();

    public BeatPopupAdapter(BeatPopupType type)
    {
        this.popupType = type;
    }

    /**
     * Ignored unless the adapter is the pro kind; the item keeps its default enabled state of
     * true, so getView shows it as an image row.
     */
    public void addProImage(Drawable image)
    {
        if (this.popupType == BEAT_POPUP_TYPE_PRO_VER) {
            ProBeatItem itemImage = new ProBeatItem();
            itemImage.setImage(image);
            proItems.add(itemImage);
        }
    }

    /**
     * Ignored unless the adapter is the free kind; enabled is set to true so getView inflates the
     * two-image layout for this row.
     */
    public void addFreeImagePair(Drawable image1, Drawable image2)
    {
        if (this.popupType ==BEAT_POPUP_TYPE_FREE_VER) {
            FreeBeatItem item = new FreeBeatItem();
            item.setEnabled(true);
            item.setFirstImage(image1);
            item.setSecondImage(image2);
            freeItems.add(item);
        }
    }

    /**
     * Text rows get enabled set to false, which is what makes getView choose the text layout; any
     * type other than free, a null type included, puts the row in the pro list.
     */
    public void addTextItem(String text)
    {
        if (this.popupType == BEAT_POPUP_TYPE_FREE_VER)
        {
            FreeBeatItem item = new FreeBeatItem();
            item.setEnabled(false);
            item.setText(text);
            freeItems.add(item);
        }
        else
        {
            ProBeatItem item = new ProBeatItem();
            item.setEnabled(false);
            item.setText(text);
            proItems.add(item);
        }
    }


    /**
     * For example, a free adapter given two image pairs and one text row reports 3 here.
     */
    @Override
    public int getCount() {
        if (this.popupType == BEAT_POPUP_TYPE_FREE_VER)
            return freeItems.size();
        else if (this.popupType == BEAT_POPUP_TYPE_PRO_VER)
            return proItems.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.popupType == BEAT_POPUP_TYPE_FREE_VER)
            return freeItems.get(position);
        else if (this.popupType == BEAT_POPUP_TYPE_PRO_VER)
            return proItems.get(position);
        return null;
    }

    /**
     * The row position doubles as its id; ids stay steady because items are only ever appended.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each branch below inflates a new layout instead of reusing convertView; convertView
        // comes back unchanged only when popupType matches neither kind.
        View v = convertView;
        LayoutInflater vi;
        Context c = parent.getContext();


        if (this.popupType == BEAT_POPUP_TYPE_FREE_VER) {

            FreeBeatItem item = freeItems.get(position);
            // Image pairs use the two-image layout, and text rows use the text layout with a
            // single TextView.
            if (item.enabled) {
                vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing parent with attachToRoot false gives the row the list's layout params
                // without adding it to the parent, which the list does itself.
                v = vi.inflate(R.layout.beat_list_item_two, parent, false);
                ImageView image1 = v.findViewById(R.id.imageView_beat_popup_list_item1);
                ImageView image2 = v.findViewById(R.id.imageView_beat_popup_list_item2);
                image1.setImageDrawable(item.getFirstImage());
                image2.setImageDrawable(item.getSecondImage());

            } else {
                vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.beat_list_item_text, parent, false);
                TextView textView = v.findViewById(R.id.textView_beat_popup_list_item);

                textView.setText(item.getText());
            }

        } // end freee verison

        else if (this.popupType == BEAT_POPUP_TYPE_PRO_VER)
        {
            ProBeatItem item = proItems.get(position);
            // Pro image rows use the single-image layout, and text rows share the same text layout
            // as the free branch.
            if (item.enabled) {
                vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.beat_list_item, parent, false);
                ImageView image = v.findViewById(R.id.imageView_beat_popup_list_item);
                image.setImageDrawable(item.getImage());
            }
            else {
                vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.beat_list_item_text, parent, false);
                TextView textView = v.findViewById(R.id.textView_beat_popup_list_item);

                textView.setText(item.getText());
            }
        }
        // ---------------------------------------------------------------------------


        return v;
    }
}
