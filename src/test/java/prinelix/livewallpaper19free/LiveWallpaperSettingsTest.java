/*
 * Drives the settings activity under Robolectric and checks what it lists, what it writes to the
 * shared preferences and which activities its buttons start. Gallery acts as a content provider so
 * the photo-picker round trip can finish. Choosing background 2 starts an ACTION_PICK and a
 * storage-permission request. The returned Uri is resolved through Gallery's DATA column, and the
 * path is written to the pathcf1 file that leerPathFoto reads back. The picked path and the picker
 * state are static fields on LiveWallpaperSettings, so the tests read them and reset them
 * directly.
 */
package prinelix.livewallpaper19free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        /**
         * The path every query answers with; the photo test compares the activity's stored path
         * against it.
         */
        static final String PICKED = "/sdcard/DCIM/tree.jpg";

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order and returns a one-row cursor with only
         * the DATA column, which is what the activity reads to turn a picked Uri into a file path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {PICKED});
            return c;
        }
        /**
         * The remaining operations play no part in the picker flow and return empty answers.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * setup() takes the activity through create, start and resume, so the preference list and the
     * buttons exist before a test touches them.
     */
    private LiveWallpaperSettings open() {
        return Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
    }

    /** The gallery picker among the activities started for a result (the permission request is another). */
    private ShadowActivity.IntentForResult picker(ShadowActivity shadow) {
        // Takes started-for-result intents off the shadow's queue until an ACTION_PICK turns up or
        // the queue is empty. Intents passed over are consumed, so a later call only sees what
        // started after this one.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) return started;
        return null;
    }

    private ListPreference list(LiveWallpaperSettings s, String key) {
        return (ListPreference) s.findPreference(key);
    }

    @Test
    public void listsEverySettingAndStoresItWhereTheWallpaperListens() {
        LiveWallpaperSettings s = open();
        // The preference keys in the order the list shows them; the count check catches any extra
        // or missing entry.
        String[] keys = {"livewallpaper_background", "livewallpaper_day", "livewallpaper_texto1",
                "livewallpaper_scroll", "livewallpaper_treelights", "livewallpaper_decoration2",
                "livewallpaper_snow_cantidad", "livewallpaper_snow_shape", "livewallpaper_snow_speed",
                "livewallpaper_snow_size", "music2", "livewallpaper_fairies1", "livewallpaper_fairies2",
                "livewallpaper_shape"};
        ListAdapter shown = s.getListView().getAdapter();
        assertEquals(keys.length, shown.getCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], ((android.preference.Preference) shown.getItem(i)).getKey());
        // The tree-lights list offers the values 1 to 5.
        assertArrayEquals(new CharSequence[] {"1", "2", "3", "4", "5"},
                list(s, "livewallpaper_treelights").getEntryValues());

        // Setting a list value stores it in the shared-preferences file named by
        // LiveWallpaper.SHARED_PREFS_NAME, the same file the engine tests write their settings to.
        list(s, "livewallpaper_treelights").setValue("3");
        assertEquals("3", s.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("livewallpaper_treelights", null));

        // The demo, fixed-text, share and rate views are all visible.
        assertEquals(View.VISIBLE, s.findViewById(R.id.botondemo).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.textofijo1).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.boton_compartir).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.boton_puntuar).getVisibility());
    }

    @Test
    public void fullVersionShareAndRateOpenTheirPages() {
        LiveWallpaperSettings s = open();
        ShadowActivity shadow = shadowOf(s);
        // Each click starts one activity, read back in order from the shadow's queue. The demo and
        // rate buttons open store pages for two different package ids, and share wraps a
        // plain-text ACTION_SEND in a chooser.
        s.findViewById(R.id.botondemo).performClick();
        assertEquals("market://details?id=prinelix.livewallpaper19", shadow.getNextStartedActivity().getDataString());

        s.findViewById(R.id.boton_compartir).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=prinelix.livewallpaper19free"));

        s.findViewById(R.id.boton_puntuar).performClick();
        assertEquals("market://details?id=prinelix.livewallpaper19free", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSavedAndReadBack() {
        // Registers Gallery under the authority "gallery", so the Uri handed back below resolves
        // to it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        LiveWallpaperSettings s = open();
        ShadowActivity shadow = shadowOf(s);
        // Choosing background 2 starts the picker on the external images Uri and also requests
        // READ_EXTERNAL_STORAGE, leaving the picker state at waiting.
        list(s, "livewallpaper_background").setValue("2");

        ShadowActivity.IntentForResult pick = picker(shadow);
        assertNotNull(pick);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_ESPERANDO, LiveWallpaperSettings.estadoSeleccionFoto);

        // An OK result carrying a gallery Uri makes the activity query it, store the DATA path in
        // filePathSeleccionFoto1 and mark success.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
        assertEquals(Gallery.PICKED, LiveWallpaperSettings.filePathSeleccionFoto1);
        assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_EXITO, LiveWallpaperSettings.estadoSeleccionFoto);
        // Blanking the field before leerPathFoto shows the path was also written to storage, not
        // only kept in memory.
        LiveWallpaperSettings.filePathSeleccionFoto1 = "";
        assertTrue(s.leerPathFoto());
        assertEquals(Gallery.PICKED, LiveWallpaperSettings.filePathSeleccionFoto1);

        // Going through 1 first makes the second 2 a real change, so a new picker starts.
        // Cancelling that picker with no data marks the selection as failed.
        list(s, "livewallpaper_background").setValue("1");
        list(s, "livewallpaper_background").setValue("2");
        pick = picker(shadow);
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_FALLO, LiveWallpaperSettings.estadoSeleccionFoto);

        // A denied storage permission, on request code 1, is reported with a toast.
        s.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherBackgroundsOpenNoPicker() {
        LiveWallpaperSettings s = open();
        // Backgrounds 0 and 1 start no picker and request no permission.
        list(s, "livewallpaper_background").setValue("0");
        list(s, "livewallpaper_background").setValue("1");
        assertNull(picker(shadowOf(s)));
        assertNull(shadowOf(s).getLastRequestedPermission());
    }

    /**
     * Writes the raw path bytes to the private pathcf1 file, the same file a successful pick
     * leaves for leerPathFoto.
     */
    private void savePath(Context c, String path) throws IOException {
        try (FileOutputStream out = c.openFileOutput("pathcf1", Context.MODE_PRIVATE)) {
            out.write(path.getBytes());
        }
    }

    @Test
    public void theSavedPathIsReadBackWhole() throws IOException {
        LiveWallpaperSettings s = open();
        // With no pathcf1 file, leerPathFoto returns false and leaves the field as it was.
        LiveWallpaperSettings.filePathSeleccionFoto1 = "before";
        assertFalse("no file", s.leerPathFoto());
        assertEquals("before", LiveWallpaperSettings.filePathSeleccionFoto1);

        // A path with a dot in a directory name is read back whole.
        savePath(s, "/sdcard/a.b/photo.jpeg");
        assertTrue(s.leerPathFoto());
        assertEquals("/sdcard/a.b/photo.jpeg", LiveWallpaperSettings.filePathSeleccionFoto1);

        // With no dot in the path the method returns false, yet the field still changes: it now
        // holds 300 characters that start with the path and a NUL.
        savePath(s, "/sdcard/photo");
        assertFalse("no dot", s.leerPathFoto());
        assertEquals(300, LiveWallpaperSettings.filePathSeleccionFoto1.length());
        assertTrue(LiveWallpaperSettings.filePathSeleccionFoto1.startsWith("/sdcard/photo\0"));
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsRefused() {
        LiveWallpaperSettings s = open();
        // Empty permission and result arrays, as when a request is interrupted, count as a refusal
        // and raise the same toast.
        s.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts lets the granted case show that it raises none.
        ShadowToast.reset();
        s.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
    }
}
