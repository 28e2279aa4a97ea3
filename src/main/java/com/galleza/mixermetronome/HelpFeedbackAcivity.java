/*
 * Shows the help and feedback screen: one button goes back, another opens an email app with the
 * address and subject taken from string resources, and the up arrow also goes back.
 */
package com.galleza.mixermetronome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class HelpFeedbackAcivity extends android.support.v7.app.AppCompatActivity {

    //-------------------------------------------------------------------------------------------------
    // Button Actions
    public void onBtnClickClose(View view)
    {
        onBackPressed();
    }

    public void onBtnClickEmailToUs(View view)
    {
        sendFeedbackEmail();
    }
    //-------------------------------------------------------------------------------------------------

    private void sendFeedbackEmail()
    {
        // ACTION_SENDTO with a mailto URI narrows the choice to apps that handle email addresses,
        // not every app that accepts shared content.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String sendTo = getString(R.string.email_address_help_feedback);
        intent.setData(Uri.parse("mailto:" + sendTo));
        // The same address also goes in the CC list, and the null check puts an empty string there
        // so the array never holds null.
        intent.putExtra(Intent.EXTRA_CC, new String[] {(sendTo==null)?(""):(sendTo)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title_help_feedback));
        // resolveActivity gives null when no installed app can take the intent; the tap then does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_feedback_acivity);

        // set enbale go home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
