/*
 * Robolectric tests that drive the app's secondary screens from the main screen and check what
 * each one stores, shows or starts: the beat bar colour setting, the update history dialog, the
 * about and help buttons, the pro purchase, safe volume and the native ad holder. openFromDrawer
 * builds each drawer screen from the intent MainActivity started, so a test holds both activities
 * at once and can check one after acting on the other. BillingHelper keeps the bought SKU in a
 * static field. tearDown clears that field after every test so that one test's purchase never
 * carries into the next.
 */
package com.galleza.mixermetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galleza.mixermetronome.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // The SKU is static and outlives each test, so without this reset a test that ran after
        // the pro purchase test would start with pro already bought.
        BillingHelper.setTestPurchase(null);
    }

    /**
     * Opens a drawer item's screen with the intent the main screen started.
     */
    private static <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // A drawer click only records the intent. Robolectric does not launch the screen, so the
        // test builds it from that same intent, and setup() takes it through create, start and
        // resume.
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return activity;
    }

    @Test
    public void choosingABeatBarColourStoresItShowsItAndColoursTheFlashBar() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        SettingsActivity settings = openFromDrawer(controller.get(), R.id.nav_settings, SettingsActivity.class);
        // Main is paused and stopped the way it is when settings covers it. The later
        // restart().resume() then takes the path the app uses when the user comes back, which is
        // where the new colour must be read.
        controller.pause().stop();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Setting_ListPreference_1Image_1Text colour =
                (Setting_ListPreference_1Image_1Text) fragment.findPreference("pref_key_setting_beat_bar_color");
        // The summary before any choice is "blue".
        assertEquals("blue", colour.getSummary().toString());

        colour.performClick(fragment.getPreferenceScreen());
        AppDriver.idle();
        // The list offers three colours. Item index 2 is the third entry, which the next asserts
        // expect to be "green".
        assertEquals(3, colour.adapter.getCount());
        AppDriver.clickLatestDialogItem(2);

        // The choice is stored as the colour name under the same key that the preference uses.
        assertEquals("green", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_key_setting_beat_bar_color", null));
        assertEquals("green", colour.getSummary().toString());
        MainActivity main = controller.restart().resume().get();
        AppDriver.idle();
        // The first child of progressiveBar must carry an SRC_IN filter made from the stored name,
        // so Color.parseColor("green") gives the tint that is compared.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("green"), PorterDuff.Mode.SRC_IN),
                ((ImageView) main.progressiveBar.getChildAt(0)).getColorFilter());
    }

    @Test
    public void updateHistoryShowsSixEntriesAndItsCheckboxSurvivesARestart() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        UpdateHistoryDialog history = AppDriver.fragment(controller.get(), "UpdateHistoryDialog");
        assertEquals(6, history.adapter.getCount());
        CheckBox showAtStart = (CheckBox) history.dialog.findViewById(R.id.popup_update_history_checkbox);
        // The box starts unchecked on a first launch.
        assertFalse(showAtStart.isChecked());
        showAtStart.performClick();

        // recreate destroys and rebuilds the activity, so the checked state can only come back
        // from what the click stored. The old dialog reference belongs to the dead activity, so
        // the test fetches the fragment again.
        controller.recreate();
        history = AppDriver.fragment(controller.get(), "UpdateHistoryDialog");
        assertTrue(((CheckBox) history.dialog.findViewById(R.id.popup_update_history_checkbox)).isChecked());
    }

    @Test
    public void rateAndEmailStartTheirIntentsAndCloseGoesBack() {
        MainActivity main = AppDriver.launch().get();
        AboutActivity about = openFromDrawer(main, R.id.nav_about, AboutActivity.class);
        about.findViewById(R.id.button_rate_app).performClick();
        // The intent is read through main's shadow even though the about screen started it.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.galleza.mixermetronome"), rate.getData());
        // From now on Robolectric throws ActivityNotFoundException for any intent that nothing
        // resolves. The market: link has no handler here, so the second click takes the app's
        // failure path and shows the toast, whose leading space is part of the expected text.
        shadowOf(about.getApplication()).checkActivities(true);
        about.findViewById(R.id.button_rate_app).performClick();
        assertEquals(" Sorry, Not able to open!", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.button_close).performClick();
        assertTrue(about.isFinishing());

        HelpFeedbackAcivity help = openFromDrawer(main, R.id.nav_help_feedback, HelpFeedbackAcivity.class);
        // checkActivities is still on, so the email intent needs a registered handler or its click
        // would fail too. This intent must match the one the button builds: SENDTO to mailto: plus
        // the help address.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + help.getString(R.string.email_address_help_feedback)));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(help.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        help.findViewById(R.id.button_email).performClick();
        Intent sent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(help.getString(R.string.email_title_help_feedback), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void getProReportsUnpaidUntilTheStandInReportsThePurchase() {
        MainActivity main = AppDriver.launch().get();
        View ad = main.findViewById(R.id.ad_view);
        MoreFeaturesActivity more = openFromDrawer(main, R.id.nav_more_features, MoreFeaturesActivity.class);

        more.findViewById(R.id.button_get_pro).performClick();
        // No SKU has been set yet, so the purchase flow reports failure. The toast says the
        // purchase was not completed, the app stays unpaid and the ad stays visible.
        assertEquals(main.getString(R.string.pro_purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProVersion());
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Naming SKU_PRO makes the next purchase flow succeed. The asserts then check that main,
        // not just the more-features screen, switched to pro and hid its ad.
        BillingHelper.setTestPurchase(MainActivity.SKU_PRO);
        more.findViewById(R.id.button_get_pro).performClick();
        assertTrue(main.isProVersion());
        assertEquals(View.GONE, ad.getVisibility());
        more.findViewById(R.id.button_not_now).performClick();
        assertTrue(more.isFinishing());
    }

    @Test
    public void safeVolumeBringsTheMaximumBackToHalf() {
        // The preference is set before launch so that MainActivity reads it when it starts.
        AppDriver.setPreference("pref_key_settings_switch_safe_volume", true);
        MainActivity main = AppDriver.launch().get();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // setStreamVolume on its own sends no change notice here, so the test fires the change for
        // the music speaker volume setting itself.
        main.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        AppDriver.idle();
        // Integer division applies, so a maximum of 15 would expect 7.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nativeAdHolderRegistersItsViewAndForwardsTheAd() throws Exception {
        View container = new View(AppDriver.context());
        com.google.android.gms.a.a wrapper = new com.google.android.gms.a.a() { };
        java.util.List<com.google.android.gms.a.a> forwarded = new java.util.ArrayList<>();
        com.google.android.gms.ads.b.f holder = new com.google.android.gms.ads.b.f(container, forwarded::add);
        holder.a(() -> wrapper);
        // The holder must be findable through the static map a, keyed by the view it was built
        // with.
        assertEquals(holder, com.google.android.gms.ads.b.f.a.get(container));
        // The lambda is the only source of wrapper, so a one-element list means it was handed on
        // exactly once.
        assertEquals(java.util.Collections.singletonList(wrapper), forwarded);
    }
}
