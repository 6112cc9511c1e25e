/*
 * Runs the watch face as a live wallpaper, where each Engine keeps its own ClockSettings, loaded
 * when it is created and again whenever it becomes visible. A surface change stores the holder and
 * resizes the settings' bitmap before drawing. drawFrame locks the canvas, has DialRenderer paint
 * the watch and reposts itself a second later while visible. Hiding the wallpaper or destroying
 * the surface removes the queued frame, and a tap command is passed to settings.onTap.
 */
package clock.face;

import android.app.WallpaperManager;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: its Engine draws the watch face with its own ClockSettings once a
 * second while visible, and counts taps towards a double tap.
 */
public class ClockWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine(){
        return new ClockEngine();
    }

    public class ClockEngine extends Engine {

        // separate from WidgetUpdater.settings
        public final ClockSettings settings = new ClockSettings();

        private final Handler handler = new Handler( Looper.getMainLooper() );

        private final Runnable frame = new Runnable() {
            @Override
            public void run(){
                drawFrame();
            }
        };

        // the holder Android handed over with the surface; null while there is none
        private SurfaceHolder holder;

        private boolean visible;

        @Override
        public void onCreate( final SurfaceHolder surfaceHolder ){
            super.onCreate( surfaceHolder );
            settings.loadPreferences( ClockWallpaperService.this );
        }

        @Override
        public void onVisibilityChanged( final boolean visible ){
            this.visible = visible;
            if( visible ){
                // Reloading here lets preference changes made while hidden show in the very next
                // frame.
                settings.loadPreferences( ClockWallpaperService.this );
                drawFrame();
            }else{
                handler.removeCallbacks( frame );
            }
        }

        @Override
        public void onSurfaceChanged( final SurfaceHolder holder, final int format, final int width, final int height ){
            super.onSurfaceChanged( holder, format, width, height );
            this.holder = holder;
            // The bitmap is resized before drawing so the first frame on the new surface already
            // uses its size.
            settings.resizeBitmap( width, height );
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed( final SurfaceHolder holder ){
            super.onSurfaceDestroyed( holder );
            this.holder = null;
            handler.removeCallbacks( frame );
        }

        @Override
        public Bundle onCommand( final String action, final int x, final int y, final int z, final Bundle extras, final boolean resultRequested ){
            if( WallpaperManager.COMMAND_TAP.equals( action ) ){
                settings.onTap( ClockWallpaperService.this );
            }
            return super.onCommand( action, x, y, z, extras, resultRequested );
        }

        private void drawFrame(){
            // Removing any queued frame first keeps at most one pending, even when a visibility or
            // surface change draws out of turn.
            handler.removeCallbacks( frame );
            if( holder == null ){
                return;
            }
            final Canvas canvas = holder.lockCanvas();
            if( canvas != null ){
                try {
                    DialRenderer.drawWatch( canvas, settings, ClockWallpaperService.this );
                } finally {
                    holder.unlockCanvasAndPost( canvas );
                }
                // This runs only when a canvas was obtained, so the countdown kept in settings
                // advances once per painted frame, not per attempt.
                settings.decrementHideCount();
            }
            // While hidden, nothing is reposted, which stops the one-second loop until visibility
            // returns.
            if( visible ){
                handler.postDelayed( frame, 1000 );
            }
        }
    }
}
