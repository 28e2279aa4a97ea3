/*
 * Robolectric checks of a first launch. The launcher opens the main activity, the application
 * records it, all four beat sounds load, and the main screen renders to a PNG. A second test
 * checks that each drawer item opens its screen, and that the update history shown at first start
 * can be closed and then reopened from the drawer.
 */
package com.galleza.mixermetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.galleza.mixermetronome.MainActivity.BeatSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics make the drawing below produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Also the README's start command: it writes the main screen to target/main-screen.png.
     */
    @Test
    public void launcherStartsMainScreenWithTheFourSoundsLoaded() throws Exception {
        MainActivity activity = AppDriver.launch().get();

        assertEquals(activity, ((MainApplication) activity.getApplication()).getMainActivity());
        // Every BeatSound must have a nonzero length, so a missing or empty sound fails here by
        // name.
        for (BeatSound sound : BeatSound.values()) {
            assertTrue(sound + " loaded", activity.player.getSoundLength(sound) > 0);
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size from the layout done during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the test's working folder.
        File picture = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(picture.length() > 0);
    }

    @Test
    public void eachNavigationItemOpensItsScreen() {
        MainActivity activity = AppDriver.launch().get();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // Parallel arrays: the item at i must open the screen at i.
        int[] items = {R.id.nav_settings, R.id.nav_more_features, R.id.nav_help_feedback, R.id.nav_about};
        Class<?>[] screens = {SettingsActivity.class, MoreFeaturesActivity.class, HelpFeedbackAcivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own start.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The history opened at the first start is closed before the drawer opens it again.
        UpdateHistoryDialog atStart = AppDriver.fragment(activity, "UpdateHistoryDialog");
        // OK dismisses the dialog shown at start; the idle lets the removal commit.
        atStart.dialog.findViewById(R.id.popup_update_history_butt_ok).performClick();
        AppDriver.idle();
        navigation.getMenu().performIdentifierAction(R.id.nav_update_history, 0);
        UpdateHistoryDialog fromDrawer = AppDriver.fragment(activity, "UpdateHistoryDialog");
        assertNotNull(fromDrawer);
        // It must be a new fragment, not the old one, with its dialog on screen.
        assertTrue(fromDrawer != atStart && fromDrawer.getDialog().isShowing());
    }
}
