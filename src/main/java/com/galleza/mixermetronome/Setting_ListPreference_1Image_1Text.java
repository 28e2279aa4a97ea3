/*
 * A list preference whose dialog shows an image beside each entry's text. Image names come from a
 * string array named by a drawableList attribute, read in the XML constructor or set with
 * setDrawableListName. Each path in that array is cut down to a drawable resource name. Tapping a
 * row commits at once through the positive-button path, and onDialogClosed stores the matching
 * value once the change listener agrees.
 */
package com.galleza.mixermetronome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

class Setting_ListPreference_1Image_1Text extends ListPreference
{
    final String TAG = "Setting_ListPreference_1Image_1Text";

    ImageListAdapter adapter = null;
    private int selectedIndex;
    String drawableListName = null;
    public void setDrawableListName(String name ) {
        this.drawableListName = name;
    }

    public Setting_ListPreference_1Image_1Text(Context c) {
        super(c);
    }

    public Setting_ListPreference_1Image_1Text(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // The attribute is matched by name alone and case-insensitively; if it appears more than
        // once, the last value wins.
        for (int i=0; i<attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            if (attr.equalsIgnoreCase("drawableList")){
                Log.i(TAG, "val = " + val);
                this.drawableListName = val;
            }
        }

    }



    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entries = getEntryValues();
        // selectedIndex is -1 when the current value is not among the entry values, and then
        // nothing is saved.
        if (positiveResult && selectedIndex >= 0 && entries != null) {
            String entryValue = entries[selectedIndex].toString();
            // setValue runs only if the change listener, when one is set, accepts the new value.
            if (callChangeListener(entryValue)) {
                setValue(entryValue);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        adapter = new ImageListAdapter();
        CharSequence[] entries = getEntries();
        int size  = entries.length;

        // A name written as a reference, "@array/NAME", is looked up without its '@'.
        int id = getContext().getResources().getIdentifier(drawableListName.replaceFirst("^@", ""), "values", getContext().getPackageName());
        String[] imageNameList = getContext().getResources().getStringArray(id);
        // The image array is indexed by entry position, so it needs at least as many items as
        // there are entries.
        for(int i = 0; i<size; i++) {
            String item = imageNameList[i];
            // For example, an item res/drawable/beat_4.png becomes beat_4.png after the last
            // slash, then beat_4 before the last dot, the name looked up as a drawable.
            String fileName = item.substring(item.lastIndexOf('/') + 1);
            String name = fileName.substring(0, fileName.lastIndexOf('.'));
            // read to memory the image and add to user adapter
            int drawableResourceId = getContext().getResources().getIdentifier(name,
                    "drawable", getContext().getPackageName());
            Drawable image = android.support.v4.content.ContextCompat.getDrawable(getContext(), drawableResourceId);
            adapter.addItem(image, entries[i].toString());
        }
        // Entry values are replaced by the display entries, so the value stored and compared later
        // is the entry text itself.
        setEntryValues(entries);
        // The current value is searched among those texts; -1 means no row starts checked.
        selectedIndex = findIndexOfValue(getValue());
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // notifyChanged runs only when a different row is picked. The choice is then sent
                // through the positive-button path, so onDialogClosed receives true and saves it.
                if (selectedIndex != which) {
                    selectedIndex = which;
                    DebugLog.logDebug(TAG,"call notifyChanged()");
                    notifyChanged();
                }
                Setting_ListPreference_1Image_1Text.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        // With the OK button removed, tapping a row is the only way to commit a choice.
        builder.setPositiveButton(null, null);
    }

}
