/*
 * Drives the Preview activity under Robolectric, building it fresh in each test and checking its
 * window, the loading dialog's timing, its ad slots and the intents its buttons start. Clicks run
 * synchronously, so a started intent can be read from the activity's shadow right after
 * performClick. Time moves only when the main looper is idled on purpose.
 */
package prinelix.livewallpaper19free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * setup() runs create, start, resume and visible in order, so views are inflated and delayed
     * work posted during creation waits on the paused main looper.
     */
    private Preview open() {
        ActivityController<Preview> c = Robolectric.buildActivity(Preview.class).setup();
        return c.get();
    }

    @Test
    public void opensWithoutTitleAndClosesLoadingAfterOneSecond() {
        Preview p = open();
        assertTrue(p.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.GONE, p.findViewById(R.id.botonyour).getVisibility());
        // The loading dialog is taken as the most recently shown dialog, so no other dialog may
        // open during setup.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Two half-second steps bracket the delay: the dialog still shows at 500 ms and is gone by
        // 1000 ms, so any dismiss delay in (500, 1000] ms passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(loading.isShowing());
        // Play services are absent here: no interstitial, no banner.
        assertNull(Preview.mInterstitialAd);
        assertEquals(0, ((LinearLayout) p.findViewById(R.id.para_banner_2)).getChildCount());
    }

    @Test
    public void setWallpaperOpensTheLiveWallpaperPreview() {
        Preview p = open();
        p.findViewById(R.id.botonset).performClick();
        // The picker is read from the for-result queue because it is started for a result.
        Intent started = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.getAction());
        assertEquals(new ComponentName(p, LiveWallpaper.class),
                started.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        Preview p = open();
        p.findViewById(R.id.botonsettings).performClick();
        Intent started = shadowOf(p).getNextStartedActivity();
        assertEquals(new ComponentName(p, LiveWallpaperSettings.class), started.getComponent());
        // The captured intent is replayed into a new settings activity so its preference list can
        // be counted.
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class, started).setup().get();
        assertEquals(14, settings.getListView().getAdapter().getCount());
    }

    @Test
    public void privacyButtonOpensThePrivacyPage() {
        Preview p = open();
        p.findViewById(R.id.botonprivacy).performClick();
        Intent started = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://privacy.example/policy/home", started.getDataString());
    }
}
