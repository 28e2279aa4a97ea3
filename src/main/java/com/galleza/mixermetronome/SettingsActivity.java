/*
 * Shows settings by putting a SettingsFragment into the window's content area, and treats the up
 * arrow as back.
 */
package com.galleza.mixermetronome;

import android.os.Bundle;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // set enbale go home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace, not add, means a fragment restored after a configuration change is swapped out
        // rather than stacked with a second one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
