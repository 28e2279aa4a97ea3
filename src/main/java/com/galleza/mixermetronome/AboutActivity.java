/*
 * Shows the about screen with two actions wired to buttons: closing, which goes back just as the
 * up arrow does, and rating, which builds a market URI from this app's package name and starts it
 * through the main activity held by MainApplication.
 */
package com.galleza.mixermetronome;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {

    // ------------------------------------------------------------------------------------
    // Button Actions
    public void onBtnClickClose(View view) { onBackPressed(); }
    public void onBtnClickRateApp(View view)
    {
        openMarketPage();
    }
    // ------------------------------------------------------------------------------------

    private void openMarketPage()
    {
        // The market scheme plus this app's own package name picks the store listing, so no
        // listing address is written into the code.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
        try {
            // The intent is started from the activity stored in MainApplication, not from this
            // screen.
            MainApplication app = (MainApplication)getApplication();
            app.getMainActivity().startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {
            // Devices with no app for the market scheme throw ActivityNotFoundException, and the
            // user gets this short toast instead of a crash.
            Toast.makeText(this, " Sorry, Not able to open!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // set enbale go home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Up navigation reuses back handling, so both paths close the screen the same way.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
