/*
 * Plays the host's part for each entry point the package declares, finding every target through
 * PackageManager rather than by class name. It resolves the launcher activity from the launch
 * intent, the settings activity from the wallpaper service's metadata, and the service itself.
 * Each one runs under Robolectric, the main looper is advanced so delayed work lands, and a PNG of
 * what shows is written.
 */
package prinelix.livewallpaper19free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part, as the launcher and the wallpaper picker would, under
 * Robolectric, and saves what shows in target/start. Run by `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final int WIDTH = 720, HEIGHT = 1280;
    final File dir = new File("target/start");

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();

        // This is null when no activity has a MAIN/LAUNCHER filter, and the next line then throws.
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle(Duration.ofMillis(1500));
        save(launcher.getWindow().getDecorView(), "launcher.png");

        // get(0) throws if the package declares no wallpaper service; GET_META_DATA is needed
        // because WallpaperInfo reads the service's meta-data.
        ResolveInfo service = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA).get(0);
        String settingsName = new WallpaperInfo(context, service).getSettingsActivity();
        Activity settings = Robolectric.buildActivity(
                Class.forName(settingsName).asSubclass(Activity.class)).setup().get();
        idle(Duration.ofMillis(100));
        save(settings.getWindow().getDecorView(), "settings.png");

        WallpaperService wallpaper = Robolectric.setupService(
                Class.forName(service.serviceInfo.name).asSubclass(WallpaperService.class));
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // The frame bitmap handed to HostSurface.attach is what gets saved below.
        HostSurface.attach(engine, frame);
        engine.onVisibilityChanged(true);
        idle(Duration.ofMillis(1500));
        save(frame, "wallpaper.png");
    }

    private void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private void save(View view, String name) throws Exception {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        save(b, name);
    }

    private void save(Bitmap b, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(f.getAbsolutePath());
    }
}
