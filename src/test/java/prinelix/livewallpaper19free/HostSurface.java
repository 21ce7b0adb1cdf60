package prinelix.livewallpaper19free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;

/**
 * The host's part that Robolectric lacks: it never attaches a wallpaper engine to a window, so its
 * holder gives no canvas. This hands the engine what the host's surface would, a canvas over
 * `screen`, then creates it and reports the surface's size, as the host does. The tests and the
 * start use it.
 */
final class HostSurface extends Surface {
    private final Bitmap screen;

    private HostSurface(Bitmap screen) {
        this.screen = screen;
    }

    @Override public Canvas lockHardwareCanvas() { return new Canvas(screen); }
    @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public boolean isValid() { return true; }

    static void attach(WallpaperService.Engine engine, Bitmap screen) throws Exception {
        SurfaceHolder holder = engine.getSurfaceHolder();
        holder.getClass().getField("mSurface").set(holder, new HostSurface(screen));
        holder.getClass().getMethod("setSurfaceFrameSize", int.class, int.class)
                .invoke(holder, screen.getWidth(), screen.getHeight());
        Field allowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(engine, true);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
    }
}
