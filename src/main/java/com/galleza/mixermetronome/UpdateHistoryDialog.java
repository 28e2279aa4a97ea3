/*
 * Shows a full-screen, untitled dialog listing six fixed update entries from string and drawable
 * resources, with an OK button that closes it and a checkbox whose state goes to MainActivity.
 * setContext must be called before the dialog is created: it sets the log tag, and the context
 * sizes the panel to 80% of the flash bar width and screen height and is read in
 * populateUpdateList. onCreateDialog builds and shows the dialog, wires the list, checkbox and
 * button to this fragment, then populateUpdateList fills the adapter. The fragment dismisses
 * itself whenever it pauses.
 */
package com.galleza.mixermetronome;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class UpdateHistoryDialog extends DialogFragment implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener, PresetAdapter.OnItemButtonListener, PresetAdapter.OnItemClickListener {

    /**
     * Set in setContext; stays null if setContext isn't called before onCreateDialog.
     */
    String tag;

    // property
    String title = "";
    String subtitle = "";

    /**
     * The dialog built in onCreateDialog; onClick and populateUpdateList look up views through it.
     */
    Dialog dialog = null;
    View contentView = null;

    /**
     * Cast to MainActivity wherever it is used, so it must be one.
     */
    Context context;
    /**
     * The list view's adapter, set in onCreateDialog before populateUpdateList runs.
     */
    UpdateHistoryAdapter adapter = null;
    ListView listView = null;

    Toaster toaster = null;
    ErrorNotifier errorNotifier = null;

    // CTOR
    public UpdateHistoryDialog() {
    }


    /**
     * Four parallel lists are filled in the same order, so index i in each belongs to one entry,
     * and entries appear in the order added.
     */
    private void populateUpdateList() {

        // Drawables are loaded through the application context.
        Context appCtx = getActivity().getApplicationContext();

        adapter.clear();

        ArrayList<String> arTitle = new ArrayList<>();
        ArrayList<String> arDate = new ArrayList<>();
        ArrayList<Drawable> arUpdateImage = new ArrayList<>();
        ArrayList<String> arDesc = new ArrayList<>();

        arTitle.add(getResources().getString(R.string.up_5_title));
        arDate.add(getResources().getString(R.string.up_5_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_new_feature_ui_update));
        arDesc.add(getResources().getString(R.string.up_5_desc));

        arTitle.add(getResources().getString(R.string.next_1_title));
        arDate.add(getResources().getString(R.string.next_1_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_new_feat_announce));
        arDesc.add(getResources().getString(R.string.next_1_desc));

        arTitle.add(getResources().getString(R.string.up_4_title));
        arDate.add(getResources().getString(R.string.up_4_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_new_feat_flash_style_resize));
        arDesc.add(getResources().getString(R.string.up_4_desc));

        arTitle.add(getResources().getString(R.string.up_3_title));
        arDate.add(getResources().getString(R.string.up_3_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_new_feat_flash_resize));
        arDesc.add(getResources().getString(R.string.up_3_desc));

        arTitle.add(getResources().getString(R.string.up_2_title));
        arDate.add(getResources().getString(R.string.up_2_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_bug_fix_div3_in_2meters));
        arDesc.add(getResources().getString(R.string.up_2_desc));

        arTitle.add(getResources().getString(R.string.up_1_title));
        arDate.add(getResources().getString(R.string.up_1_date));
        arUpdateImage.add(ContextCompat.getDrawable(appCtx, R.drawable.met_new_feat_moving_beat_bar));
        arDesc.add(getResources().getString(R.string.up_1_desc));

        ListView listview = dialog.findViewById(R.id.popup_update_history_list);
        listview.setAdapter(adapter);

        int i;
        // The bound 6 equals the number of entries added above; adding an entry needs this count
        // raised too.
        for (i = 0; i < 6; i++) {
            adapter.addItem(arTitle.get(i), arDate.get(i), arUpdateImage.get(i), arDesc.get(i));
        }
        // Only a true value is pushed to the checkbox; when false the box keeps its layout
        // default.
        boolean showUpdateHistory = ( (MainActivity)context ).isUpdateHistoryShown();
        if (showUpdateHistory == true) {
            CheckBox updateHistoryCheck = dialog.findViewById(R.id.popup_update_history_checkbox);
            updateHistoryCheck.setChecked(showUpdateHistory);
        }

    }

    /**
     * Only logs the index; the same holds for onItemClicked.
     */
    @Override
    public void onButtonClick(int index) {
        DebugLog.logDebug(tag, "List Item Button clicked "+index);

    }

    /**
     * Must run before onCreateDialog with a non-null context, since the tag is read from it here.
     */
    public void setContext(Context context) {
        this.context = context;
        this.tag = context.getString(R.string.PopupUpdate_TAG);
    }

    @Override
    public void onItemClicked(int index) {
        DebugLog.logDebug(tag, "List Item Clicked "+index);
    }

    /**
     * The OK button and the checkbox share this listener, so the source is found by comparing with
     * the views looked up in dialog. For the checkbox, the new checked state is passed to
     * MainActivity and saved; a null context is logged and skipped.
     */
    @Override
    public void onClick(View view) {
        DebugLog.logDebug(tag, " onClick");
        if (view == dialog.findViewById(R.id.popup_update_history_butt_ok)) {
            // click quit
            Log.d(tag,"Click OK");
            this.dismiss();
        }
        else if (view == dialog.findViewById(R.id.popup_update_history_checkbox)) {
            CheckBox cb =  (CheckBox) view;
            boolean isChecked = cb.isChecked();
            Log.d(tag, "isCheck =  " + isChecked);
            if (context == null) {
                Log.e(tag, "Error context is null");
            }

            if (context != null) {
                ((MainActivity)context).setUpdateHistoryShown(isChecked);
                ((MainActivity)context).saveUpdateHistoryVersion();
            }
        }
    }

    /**
     * The no-title feature is requested before setContentView, since Android requires window
     * features to be requested before content is set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DebugLog.logDebug(tag, "onCreateDialog");

        errorNotifier = new ErrorNotifier();
        toaster = new Toaster();

        final Dialog dlg = new Dialog(getActivity());
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dlg.setContentView(R.layout.popup_update_history);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The window itself is transparent, so only the panel layout draws a background.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.show();

        this.dialog = dlg;

        final UpdateHistoryAdapter listItemAdapter = new UpdateHistoryAdapter();

        int displayWidth = 0;
        int displayHeight = 0;
        LinearLayout ly = dlg.findViewById(R.id.popup_update_history_layout);

        // Without a context the panel keeps its layout size and background.
        if (context != null) {
            displayWidth = ((MainActivity) context).getFlashBarWidth();
            displayHeight = ((MainActivity) context).getScreenHeightPx();

            double wratio = 0.8;
            // A flash bar width of 1000 pixels gives a panel width of 800; the height is likewise
            // 80% of the screen height.
            int newWidth = (int) (displayWidth * wratio);
            double hratio = 0.8;
            int newHeight = (int) (displayHeight * hratio);

            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(newWidth, newHeight);
            para.gravity = Gravity.CENTER;
            ly.setLayoutParams(para);
            ly.setBackground(new ColorDrawable(Color.BLACK));
        }

        listView = dlg.findViewById(R.id.popup_update_history_list);
        listView.setAdapter(listItemAdapter);
        // adapter must be set before populateUpdateList, which clears and fills it.
        adapter = listItemAdapter;
        listView.setOnItemClickListener(this);

        CheckBox cb = dlg.findViewById(R.id.popup_update_history_checkbox);
        cb.setOnClickListener(this);

        dlg.findViewById(R.id.popup_update_history_butt_ok).setOnClickListener(this);


        populateUpdateList();

        return dlg;
    }

    /**
     * Row taps only log.
     */
    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
        DebugLog.logDebug(tag, "item click");
    }

    /**
     * Closes the dialog whenever the host pauses, without requiring fragment state to be saveable
     * at that point.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissAllowingStateLoss();
    }
}
