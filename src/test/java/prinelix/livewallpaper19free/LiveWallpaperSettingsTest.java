package prinelix.livewallpaper19free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {

    /** Plays the gallery's part: any Uri's MediaStore DATA column holds PICKED. */
    public static class Gallery extends ContentProvider {
        static final String PICKED = "/sdcard/DCIM/tree.jpg";

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {PICKED});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private LiveWallpaperSettings open() {
        return Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
    }

    private ListPreference list(LiveWallpaperSettings s, String key) {
        return (ListPreference) s.findPreference(key);
    }

    @Test
    public void listsEverySettingAndStoresItWhereTheWallpaperListens() {
        LiveWallpaperSettings s = open();
        String[] keys = {"livewallpaper_background", "livewallpaper_day", "livewallpaper_texto1",
                "livewallpaper_scroll", "livewallpaper_treelights", "livewallpaper_decoration2",
                "livewallpaper_snow_cantidad", "livewallpaper_snow_shape", "livewallpaper_snow_speed",
                "livewallpaper_snow_size", "music2", "livewallpaper_fairies1", "livewallpaper_fairies2",
                "livewallpaper_shape"};
        ListAdapter shown = s.getListView().getAdapter();
        assertEquals(keys.length, shown.getCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], ((android.preference.Preference) shown.getItem(i)).getKey());
        assertArrayEquals(new CharSequence[] {"1", "2", "3", "4", "5"},
                list(s, "livewallpaper_treelights").getEntryValues());

        list(s, "livewallpaper_treelights").setValue("3");
        assertEquals("3", s.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("livewallpaper_treelights", null));

        assertEquals(View.VISIBLE, s.findViewById(R.id.botondemo).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.textofijo1).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.boton_compartir).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.boton_puntuar).getVisibility());
    }
}
