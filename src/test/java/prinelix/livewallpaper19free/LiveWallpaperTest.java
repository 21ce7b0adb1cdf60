/*
 * Runs the wallpaper service's engine under Robolectric with native graphics and checks its
 * drawing, its handling of settings and touch, its frame timing and its particle rules. engine()
 * builds the service and takes its engine. Through HostSurface it gives the engine a surface that
 * draws into the test's own screen bitmap, so the tests read drawn pixels with at(), which maps a
 * point of the 854-row background image onto the screen. Settings are written to the
 * shared-preferences file the engine reads, and private engine state is read by reflection through
 * get(). idle() moves the main looper's clock forward so the frames the engine has posted run.
 */
package prinelix.livewallpaper19free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The qualifiers give a 640 × 360 dp screen at xhdpi, twice the base density, which is the 1280 ×
 * 720 pixels of W and H. Native graphics mode makes Canvas draw real pixels into screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {
    /**
     * SCALE works out 720 * 100 / 90 in int arithmetic, giving 800, and then divides by 854.0,
     * about 0.937 screen pixels per image row.
     */
    static final int W = 1280, H = 720;
    /** The engine fits fondo's 854 rows to 100/90 of the screen's height; the whole width shows. */
    static final double SCALE = H * 100 / 90 / 854.0;

    /**
     * JUnit makes a new instance for each test, so every test starts with a blank screen.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = context.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, 0);
    final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    @Before
    public void hostPlaysSounds() {
        // ShadowMediaPlayer plays only data sources it has media info for. Each song gets a 500 ms
        // duration and no preparation delay, keyed by the same resource Uri that the player's data
        // source is later checked against.
        for (int song : new int[] {R.raw.jinglebells, R.raw.wewishyou})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(song)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The picked-photo path is static and outlives a test, so it is cleared before each one.
        LiveWallpaperSettings.filePathSeleccionFoto1 = "";
    }

    // ---- the host's part: the service's engine on a surface whose canvas draws into `screen`

    LiveWallpaper.TestPatternEngine engine() throws Exception {
        // setupService creates the service through its lifecycle. The engine then gets a surface
        // over screen, is created and is told the surface size, so it can draw before the test
        // begins.
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        LiveWallpaper.TestPatternEngine e = (LiveWallpaper.TestPatternEngine) service.onCreateEngine();
        HostSurface.attach(e, screen);
        return e;
    }

    String uri(int res) {
        return "android.resource://" + context.getPackageName() + "/" + res;
    }

    void settings(String... keysAndValues) {
        SharedPreferences.Editor edit = prefs.edit();
        // Arguments alternate key and value. commit writes synchronously, and the tests read the
        // engine's fields right after it expecting the change to have taken effect.
        for (int i = 0; i < keysAndValues.length; i += 2) edit.putString(keysAndValues[i], keysAndValues[i + 1]);
        edit.commit();
    }

    /** A green photo in the cache, its path saved in pathcf1 as the settings save a picked photo's. */
    File savedPhoto(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        // A solid green image encoded at quality 90 in the cache dir; its absolute path is written
        // to pathcf1 as raw bytes.
        File photo = new File(context.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(format, 90, out);
        }
        try (FileOutputStream out = context.openFileOutput("pathcf1", Context.MODE_PRIVATE)) {
            out.write(photo.getPath().getBytes());
        }
        return photo;
    }

    /** The screen's pixel at a point of the background image (column 643 is the middle). */
    int at(double x, double y) {
        // Example: at(175, 149) reads the screen at (640 + (175 − 643) × 0.937, 149 × 0.937),
        // which truncates to (201, 139).
        return screen.getPixel((int) (W / 2 + (x - 643) * SCALE), (int) (y * SCALE));
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up from the runtime class so that private fields declared in a superclass are
        // found; once Object has been searched, the lookup gives up and rethrows.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException next) {
                if (c == Object.class) throw next;
            }
        }
    }

    static Bitmap sprite(Object e, int slot) throws Exception {
        return ((Bitmap[]) get(e, "Sprites"))[slot];
    }

    static int middleColour(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Counts the particles whose creada flag is set. It works on any owner with a particula array,
     * here the snow and the fairy dust.
     */
    static int live(Object owner) throws Exception {
        int n = 0;
        for (Object p : (Object[]) get(owner, "particula")) if ((Boolean) get(p, "creada")) n++;
        return n;
    }

    static void touch(WallpaperService.Engine e, int action, float x, float y) {
        // Down time and meta state are 0; only the action, the event time and the position vary.
        e.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void tap(WallpaperService.Engine e, float x, float y) {
        touch(e, MotionEvent.ACTION_DOWN, x, y);
        touch(e, MotionEvent.ACTION_UP, x, y);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due,
        // including the engine's posted frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Margins that tell the light colours apart without relying on exact blended values: for
     * reddish, red must exceed blue by 60; for bluish, blue must exceed red by 100.
     */
    static boolean reddish(int c) {
        return Color.red(c) > Color.blue(c) + 60;
    }

    static boolean bluish(int c) {
        return Color.blue(c) > Color.red(c) + 100;
    }

    // ---- the scene

    @Test
    public void buildingTheEngineLoadsEverythingAndAppliesTheSavedSettings() throws Exception {
        // A tree-lights value of 3 is kept as 3, while a snow-speed value of 3 becomes the factor
        // 1.7.
        settings("livewallpaper_treelights", "3", "livewallpaper_snow_speed", "3");
        LiveWallpaper.TestPatternEngine e = engine();
        // The test requires only the listed slots, plus 14 to 38 except 31, to be loaded.
        for (int slot : new int[] {0, 2, 3, 5, 6, 7, 8, 11, 40, 41, 42}) assertNotNull("slot " + slot, sprite(e, slot));
        for (int slot = 14; slot <= 38; slot++) if (slot != 31) assertNotNull("slot " + slot, sprite(e, slot));
        // The Music table holds the two song ids at indexes 1 and 2 and zeros elsewhere.
        assertArrayEquals(new int[] {0, R.raw.jinglebells, R.raw.wewishyou, 0, 0}, (int[]) get(e, "Music"));
        assertNotNull(e.fuente);
        assertEquals(3, get(e, "treeLights"));
        assertEquals(1.7f, get(e, "snowSpeed"));
        // Slot 0 is the background photo; its middle pixel has the colour the frame test finds at
        // the photo's place on screen.
        assertEquals(Color.parseColor("#E07B39"), middleColour(sprite(e, 0)));
    }

    @Test
    public void aFrameShowsEveryLayerOfTheScene() throws Exception {
        settings("livewallpaper_day", "1", "livewallpaper_texto1", "Ann", "livewallpaper_treelights", "2",
                "livewallpaper_snow_cantidad", "1");
        LiveWallpaper.TestPatternEngine e = engine();
        // Draws again until the minute is the same before and after a frame, so the hand angle
        // computed from now matches the one drawn.
        Calendar now;
        do {
            now = Calendar.getInstance();
            e.drawFrame();
        } while (now.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));

        assertEquals("back wall", Color.parseColor("#2E3A6E"), at(643, 60));
        assertEquals("photo", Color.parseColor("#E07B39"), at(175, 149));
        assertEquals("front layer", Color.parseColor("#8B3A2E"), at(760, 700));
        // The minute hand, 30 px out from the clock's centre along the hand's own axis.
        double turn = Math.toRadians(now.get(Calendar.MINUTE) * 6);
        double ax = 2.64, ay = -30;
        assertEquals("minute hand", Color.parseColor("#333333"), at(767 + ax * Math.cos(turn) - ay * Math.sin(turn),
                278 + ax * Math.sin(turn) + ay * Math.cos(turn)));
        assertTrue("red tree light", reddish(at(430, 207)));
        assertEquals("ornament 3, an_5", Color.parseColor("#E6E6FA"), at(510, 536 + 30));
        // The flame is checked by range rather than by exact colour: red above 200, blue below 40.
        int flame = at(947, 616 - 40);
        assertTrue("flame", Color.red(flame) > 200 && Color.blue(flame) < 40);
        assertEquals("letter", Color.parseColor("#F2E8C9"), at(404, 690));
        // Image row 734 lands on screen row 687. More than three dark pixels across image columns
        // 360 to 439 show that the name Ann is drawn on the letter.
        int dark = 0;
        for (int x = 360; x < 440; x++) if (Color.red(at(x, 734)) < 60) dark++;
        assertTrue("name on the letter", dark > 3);
        assertEquals("cookies", Color.parseColor("#B8804A"), at(492, 716));
        // The sparks only need a green channel above 90 somewhere in the box, sampled on every
        // other row.
        boolean spark = false;
        for (int x = 745; x < 825; x++)
            for (int y = 400; y < 540; y += 2) spark |= Color.green(at(x, y)) > 90;
        assertTrue("sparks", spark);
    }

    @Test
    public void snowFallsByItsAmount() throws Exception {
        // Each amount gets its own engine on the same screen and 30 frames. Exact flake-colour
        // pixels are then counted on a 2-pixel grid: amount 4 gives more than 500 of them and
        // amount 1 gives none.
        int[] flakes = new int[2];
        String[] amounts = {"4", "1"};
        for (int k = 0; k < 2; k++) {
            settings("livewallpaper_snow_cantidad", amounts[k], "livewallpaper_snow_shape", "2");
            LiveWallpaper.TestPatternEngine e = engine();
            for (int i = 0; i < 30; i++) e.drawFrame();
            for (int x = 0; x < W; x += 2)
                for (int y = 0; y < H; y += 2) if (screen.getPixel(x, y) == Color.parseColor("#E0F4FF")) flakes[k]++;
        }
        assertTrue(flakes[0] > 500);
        assertEquals(0, flakes[1]);
    }

    @Test
    public void whileVisibleOneFrameFollowsEvery20ms() throws Exception {
        // At 20 ms per frame, 200 ms of looper time adds exactly 10 frames. After them, one frame
        // is queued 20 ms ahead, and the next and last scheduled times are equal, so frames do not
        // pile up.
        LiveWallpaper.TestPatternEngine e = engine();
        e.onVisibilityChanged(true);
        long frames = e.contadorCiclos;
        idle(200);
        assertEquals(frames + 10, e.contadorCiclos);
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 20),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime(),
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());

        // Once hidden, the engine queues no more frames; a destroyed surface also stops them, even
        // while the engine is visible.
        e.onVisibilityChanged(false);
        idle(200);
        assertEquals(frames + 10, e.contadorCiclos);
        e.onVisibilityChanged(true);
        e.onSurfaceDestroyed(e.getSurfaceHolder());
        frames = e.contadorCiclos;
        idle(200);
        assertEquals(frames, e.contadorCiclos);
    }

    @Test
    public void aPickedPhotoIsTurnedByItsExifAndSubsampled() throws Exception {
        // A 1400 × 800 JPEG tagged with EXIF orientation 6, a 90-degree turn, becomes 800 × 1400
        // and is decoded at half size, 400 × 700.
        File photo = savedPhoto("tree.jpeg", 1400, 800, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        settings("livewallpaper_background", "2");

        LiveWallpaper.TestPatternEngine e = engine();
        assertEquals(photo.getPath(), LiveWallpaperSettings.filePathSeleccionFoto1);
        assertEquals(400, sprite(e, 0).getWidth());
        assertEquals(700, sprite(e, 0).getHeight());

        // A path to a missing file empties slot 0 on the next frame. The back wall then shows
        // where the photo was, while the front layer is still drawn.
        LiveWallpaperSettings.filePathSeleccionFoto1 = "/no/such/photo.jpg";
        e.drawFrame();
        assertNull(sprite(e, 0));
        assertEquals(Color.parseColor("#2E3A6E"), at(175, 149 - 40));
        assertEquals(Color.parseColor("#8B3A2E"), at(760, 700));
    }

    @Test
    public void aNewEngineKeepsTheExamplePhotoOverASavedGalleryPhoto() throws Exception {
        // A gallery photo is saved, but with background 0 the sprite keeps the width and middle
        // colour of the bundled fotoejemplo.
        savedPhoto("picked.png", 180, 120, Bitmap.CompressFormat.PNG);
        settings("livewallpaper_background", "0");

        LiveWallpaper.TestPatternEngine e = engine();
        e.drawFrame();
        Bitmap example = BitmapFactory.decodeResource(context.getResources(), R.drawable.fotoejemplo);
        assertEquals(example.getWidth(), sprite(e, 0).getWidth());
        assertEquals(middleColour(example), middleColour(sprite(e, 0)));
    }

    // ---- the settings reach the running engine

    @Test
    public void theRunningEngineFollowsTheSettingsFile() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        // A tap in the middle starts the music, and the settings change below stops it.
        tap(e, W / 2, H / 2);
        MediaPlayer playing = (MediaPlayer) get(e, "mPlayer");
        assertTrue(playing.isPlaying());

        // The assertions show these mappings: snow shape 4 to 3, speed 1 to 0.6, size 3 to 1.6,
        // amount 2 to 1, and shape 3 to graficoParticula 2. Scroll, music and text keep their
        // values, with music kept as a string.
        settings("livewallpaper_decoration2", "1", "livewallpaper_day", "2", "livewallpaper_treelights", "1",
                "livewallpaper_shape", "3", "livewallpaper_snow_shape", "4", "livewallpaper_snow_speed", "1",
                "livewallpaper_snow_size", "3", "livewallpaper_snow_cantidad", "2", "livewallpaper_scroll", "3",
                "music2", "3", "livewallpaper_texto1", "Ann");
        prefs.edit().putBoolean("livewallpaper_fairies1", true).putBoolean("livewallpaper_fairies2", true).commit();

        assertFalse(playing.isPlaying());
        // Decoration 1 makes slots 32 to 35 red and slots 36 to 38 green.
        for (int slot = 32; slot <= 38; slot++)
            assertEquals(Color.parseColor(slot < 36 ? "#E11D1D" : "#1DB31D"), middleColour(sprite(e, slot)));
        // The first eight luzRota1 values become 5, 3, 2, 5, 4, 3, 4 and 1.5, and day 2 makes
        // pintaEfecto equal to pintaEfect2.
        assertArrayEquals(new float[] {5, 3, 2, 5, 4, 3, 4, 1.5f}, java.util.Arrays.copyOf((float[]) get(e, "luzRota1"), 8), 0);
        assertArrayEquals((boolean[]) get(e, "pintaEfect2"), (boolean[]) get(e, "pintaEfecto"));
        assertEquals(1, get(e, "treeLights"));
        assertEquals(2, e.myFairies.graficoParticula);
        assertEquals(3, get(e, "snowShape"));
        assertEquals(0.6f, get(e, "snowSpeed"));
        assertEquals(1.6f, get(e, "snowSize"));
        assertEquals(1, get(e, "snowCantidad"));
        assertEquals(3, get(e, "tipoScroll"));
        assertEquals("3", get(e, "tipoMusic"));
        assertEquals(true, get(e, "fairies1"));
        assertEquals(true, get(e, "fairies2"));
        assertEquals("Ann", get(e, "miTexto1"));

        // A value outside the listed ones leaves the setting as it was.
        settings("livewallpaper_day", "7", "livewallpaper_treelights", "9", "livewallpaper_snow_speed", "0");
        assertArrayEquals((boolean[]) get(e, "pintaEfect2"), (boolean[]) get(e, "pintaEfecto"));
        assertEquals(1, get(e, "treeLights"));
        assertEquals(0.6f, get(e, "snowSpeed"));

        // With tree lights 3 and day 0, the light that showed red in the frame test now shows
        // blue.
        settings("livewallpaper_treelights", "3", "livewallpaper_day", "0");
        e.drawFrame();
        assertTrue("blue tree light", bluish(at(430, 207)));
    }

    // ---- touch

    @Test
    public void touchSpawnsFairyDustOnlyWhenItIsOn() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        e.onVisibilityChanged(true);
        // While fairy dust is off, touches create no particles.
        touch(e, MotionEvent.ACTION_DOWN, 100, 100);
        touch(e, MotionEvent.ACTION_MOVE, 110, 100);
        assertEquals(0, live(e.myFairies));

        prefs.edit().putBoolean("livewallpaper_fairies2", true).commit();
        // fairies2 adds one particle on the down and one on each move.
        touch(e, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(1, live(e.myFairies));
        touch(e, MotionEvent.ACTION_MOVE, 110, 100);
        assertEquals(2, live(e.myFairies));

        // With fairies1 on, showing the engine again raises the count from 2 to 27, that is 25
        // more particles. A few frames later more than 50 pixels carry the dust colour.
        prefs.edit().putBoolean("livewallpaper_fairies1", true).commit();
        e.onVisibilityChanged(false);
        e.onVisibilityChanged(true);
        assertEquals(27, live(e.myFairies));
        int dust = 0;
        for (int i = 0; i < 8; i++) e.drawFrame();
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++) if (screen.getPixel(x, y) == Color.parseColor("#FFFFCC")) dust++;
        assertTrue("fairy dust drawn", dust > 50);
    }

    @Test
    public void aDragScrollsTheSceneInModeOneOnly() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        // A 640 px drag to the left, half the screen width, puts the offset at 0.6. Full-width
        // drags then clamp it: four to the right pin it at 0, six to the left pin it at 1.
        touch(e, MotionEvent.ACTION_DOWN, 800, 300);
        touch(e, MotionEvent.ACTION_MOVE, 160, 300);
        assertEquals(0.6f, e.MiXOffset, 1e-4);
        for (int i = 0; i < 4; i++) {
            touch(e, MotionEvent.ACTION_DOWN, 0, 300);
            touch(e, MotionEvent.ACTION_MOVE, 1280, 300);
        }
        assertEquals(0f, e.MiXOffset, 0);
        for (int i = 0; i < 6; i++) {
            touch(e, MotionEvent.ACTION_DOWN, 1280, 300);
            touch(e, MotionEvent.ACTION_MOVE, 0, 300);
        }
        assertEquals(1f, e.MiXOffset, 0);

        // With the offset at 1, scroll modes 2 and 3 give MiXOffsetAux values of 0.24 and 0.64 on
        // the next frame.
        settings("livewallpaper_scroll", "2");
        e.drawFrame();
        assertEquals(0.24f, e.MiXOffsetAux, 0);
        settings("livewallpaper_scroll", "3");
        e.drawFrame();
        assertEquals(0.64f, e.MiXOffsetAux, 0);
    }

    @Test
    public void draggingOverAnOrnamentSwingsItHarderThenItSettles() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        e.drawFrame();
        float[] swing = (float[]) get(e, "luzRota1aux");
        // The ornament's image point (425, 287), mapped the same way as in at(), lands on screen
        // at (435, 268).
        int x = (int) (W / 2 + (425 - 643) * SCALE), y = (int) ((247 + 40) * SCALE);
        touch(e, MotionEvent.ACTION_DOWN, x - 5, y);
        touch(e, MotionEvent.ACTION_MOVE, x, y);
        // A 5 px drag across the ornament sets the first swing to 1 × 4 + 5 = 9 and leaves the
        // second at 0. The next frame brings it to 8.8, and 40 more bring it to 1 or less.
        assertEquals(1 * 4 + 5, swing[0], 0);
        assertEquals(0f, swing[1], 0);
        touch(e, MotionEvent.ACTION_UP, x, y);
        // An up that ends a drag does not count as a tap, so no music starts.
        assertFalse("a drag plays no music", (Boolean) get(e, "musicplaying"));
        e.drawFrame();
        assertEquals(8.8f, swing[0], 1e-4);
        for (int i = 0; i < 40; i++) e.drawFrame();
        assertTrue(swing[0] <= 1);
    }

    @Test
    public void aTapInTheMiddleTogglesTheChosenMusic() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        // Each row holds a music2 value followed by the song expected in rounds 1 and 2: value 4
        // alternates between the songs, the others repeat one song. The second tap of each round
        // ends the player, which reaches state END.
        String[][] plays = {{"2", uri(R.raw.jinglebells), uri(R.raw.jinglebells)},
                {"3", uri(R.raw.wewishyou), uri(R.raw.wewishyou)},
                {"4", uri(R.raw.jinglebells), uri(R.raw.wewishyou)}};
        for (String[] music : plays) {
            settings("music2", music[0]);
            for (int round = 1; round <= 2; round++) {
                tap(e, W / 2, H / 2);
                MediaPlayer player = (MediaPlayer) get(e, "mPlayer");
                assertTrue(player.isPlaying());
                assertEquals(DataSource.toDataSource(music[round]), shadowOf(player).getDataSource());
                tap(e, W / 2, H / 2);
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        }
        // Music 1 plays nothing, and a tap near the left edge, at x 50, plays nothing even with a
        // song chosen.
        settings("music2", "1");
        tap(e, W / 2, H / 2);
        assertFalse((Boolean) get(e, "musicplaying"));
        settings("music2", "2");
        tap(e, 50, H / 2);
        assertFalse((Boolean) get(e, "musicplaying"));
    }

    // ---- home-screen paging

    @Test
    public void pagingRedrawsAndScrollsOnlyWithOldOffsets() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        long frames = e.contadorCiclos;
        // The arguments are xOffset 0.25, yOffset 0, x step 0.25, y step 0, x pixels −320 and y
        // pixels 0. The call draws one frame. Unless usaOldOffset is set the scene offset stays at
        // 0.5; with it set, the offset follows xOffset to 0.25.
        e.onOffsetsChanged(0.25f, 0, 0.25f, 0, -320, 0);
        assertEquals(frames + 1, e.contadorCiclos);
        assertEquals(0.5f, e.MiXOffset, 0);
        e.usaOldOffset = true;
        e.onOffsetsChanged(0.25f, 0, 0.25f, 0, -320, 0);
        assertEquals(0.25f, e.MiXOffset, 0);
    }

    // ---- the rules they rest on

    @Test
    public void lightsFadeInATriangleClampedToTheirRange() throws Exception {
        LiveWallpaper.TestPatternEngine e = engine();
        // The two fade helpers are private, so they are called by reflection.
        Method a1 = e.getClass().getDeclaredMethod("alphaCiclico1", int.class);
        Method a2 = e.getClass().getDeclaredMethod("alphaCiclico2", int.class);
        a1.setAccessible(true);
        a2.setAccessible(true);
        // alphaCiclico1 rises by 8 per step to 240 at 30 and falls again, so 59 gives 8; below 0
        // it clamps to 0. alphaCiclico2 is 120 at 0, 255 at both 28 and 32 and 245 at 35, and
        // below 0 it clamps to 120.
        assertEquals(0, a1.invoke(e, 0));
        assertEquals(240, a1.invoke(e, 30));
        assertEquals(8, a1.invoke(e, 59));
        assertEquals(0, a1.invoke(e, -7));
        assertEquals(120, a2.invoke(e, 0));
        assertEquals(255, a2.invoke(e, 28));
        assertEquals(255, a2.invoke(e, 32));
        assertEquals(245, a2.invoke(e, 35));
        assertEquals(120, a2.invoke(e, -30));
    }

    @Test
    public void snowIsFreedPastSeventyPercentAndWrapsAtTheSides() throws Exception {
        // A single flake started at (0, 0) survives 40 moves and is freed by 120. Here flakes wrap
        // between x 0 and 100: one pushed about 11 past either side reappears near the opposite
        // edge.
        Snow snow = new Snow(context.getResources());
        snow.setCoordenadas(100, 1000, 100, 1000);
        snow.generaParticulas(0, 0);
        for (int i = 0; i < 40; i++) snow.mueveParticulas(0, 1);
        assertEquals(1, live(snow));
        for (int i = 0; i < 80; i++) snow.mueveParticulas(0, 1);
        assertEquals(0, live(snow));

        snow.generaParticulas(0, 0);
        Object flake = ((Object[]) get(snow, "particula"))[2];
        Field x = flake.getClass().getDeclaredField("x");
        x.setAccessible(true);
        x.setFloat(flake, -11);
        snow.mueveParticulas(0, 1);
        assertTrue(x.getFloat(flake) > 98);
        x.setFloat(flake, 111);
        snow.mueveParticulas(0, 1);
        assertTrue(x.getFloat(flake) < 2);
    }

    @Test
    public void fairyDustDropsAParticleWhenAllHundredSlotsAreInUse() throws Exception {
        // Filling all MAXIMO_PARTICULAS slots, 100 of them, at x 10 and then asking for one more
        // at 77 drops the extra particle: the count stays at 100 and no particle sits at 77. Fifty
        // moves free them all.
        Fairies fairies = new Fairies(context.getResources());
        fairies.setCoordenadas(100, 100, 100, 100);
        for (int i = 0; i < Fairies.MAXIMO_PARTICULAS; i++) fairies.creaParticula(1, 50, 0, 10, 10, 0, 0, 1);
        fairies.creaParticula(1, 50, 0, 77, 77, 0, 0, 1);
        assertEquals(100, live(fairies));
        for (Object p : (Object[]) get(fairies, "particula")) assertEquals(10f, get(p, "x"));
        for (int i = 0; i < 50; i++) fairies.mueveParticulas(i);
        assertEquals(0, live(fairies));
    }
}
