/*
 * Offers the pro upgrade: the get-pro button hands off to the main activity reached through
 * MainApplication, while the not-now button and the up arrow both go back.
 */
package com.galleza.mixermetronome;

import android.os.Bundle;
import android.view.View;

public class MoreFeaturesActivity extends android.support.v7.app.AppCompatActivity {

    public void btnClickGetPro(View view)
    {
        MainApplication app = (MainApplication)getApplication();
        MainActivity activity = app.getMainActivity();
        // The main activity may not be registered yet, and then the tap does nothing.
        if (activity!=null) {
            activity.onProUpgradeClick();
        }
    }

    public void btnClickNotNow(View view)
    {
        onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_features);

        // set enbale go home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
