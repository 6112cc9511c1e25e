/*
 * Drives a ClockWallpaperService engine through creation, a 400 by 600 surface and visibility. A
 * proxy SurfaceHolder's lockCanvas draws into a bitmap and counts frames. The main looper is
 * stepped a second at a time to check three things: the dial drawn from preferences, the hands
 * hidden for three frames after a double tap with the time spoken, and drawing stopped once
 * hidden.
 */
package clock.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class WallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // the screen: Android's surface, here a bitmap behind the holder handed to the Engine
    private final Bitmap screen = Bitmap.createBitmap( 400, 600, Bitmap.Config.ARGB_8888 );
    private int frames;
    /**
     * Every method but lockCanvas returns null, which covers void calls such as
     * unlockCanvasAndPost.
     */
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance( SurfaceHolder.class.getClassLoader(),
            new Class<?>[]{ SurfaceHolder.class }, ( proxy, method, args ) -> {
                if( method.getName().equals( "lockCanvas" ) ){
                    frames++;
                    return new Canvas( screen );
                }
                return null;
            } );

    private WallpaperService.Engine engine;

    @Before
    public void showWallpaper(){
        WidgetTest.resetStatics();
        // dial 199 px wide, its centre moved right by (400 - 199) * 100 / 200 = 100 px
        PreferenceManager.getDefaultSharedPreferences( app ).edit()
                .putInt( "size", 50 ).putInt( "dx", 100 )
                .putInt( "color_back", 0x123456 ).putInt( "color_secondary", 0x00FF00 )
                .putBoolean( "hide_hands_by_double_tap", true ).commit();
        // The engine comes from a created service and then receives the callbacks in the order
        // Android sends them.
        engine = Robolectric.buildService( ClockWallpaperService.class ).create().get().onCreateEngine();
        engine.onCreate( holder );
        engine.onSurfaceCreated( holder );
        engine.onSurfaceChanged( holder, PixelFormat.RGBA_8888, 400, 600 );
        engine.onVisibilityChanged( true );
    }

    int handPixels(){
        // Measures around (300, 300), the moved dial's centre, with 99, half the 199 px dial, as
        // the unit.
        return WidgetTest.handPixels( screen, 300, 300, 99 );
    }

    void tap(){
        engine.onCommand( WallpaperManager.COMMAND_TAP, 300, 300, 0, null, false );
    }

    void second(){
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
    }

    @Test
    public void drawsTheWatchFaceFromTheSettings(){
        assertEquals( 0xFF123456, screen.getPixel( 0, 0 ) );
        // the centre of the screen is off the moved dial
        assertEquals( 0xFF123456, screen.getPixel( 200, 300 ) );
        // the second hand's hub at the dial's centre
        assertEquals( 0xFF00FF00, screen.getPixel( 300, 300 ) );
        assertTrue( handPixels() > 0 );
    }

    @Test
    public void doubleTapHidesTheHandsForThreeFramesAndSpeaks(){
        // Reporting the engine ready first makes the double tap speak immediately.
        shadowOf( ClockSettings.tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
        tap();
        tap();
        // The taps draw nothing themselves, so the next three one-second frames are the hidden
        // ones and the fourth shows the hands again.
        for( int i = 0; i < 3; i++ ){
            second();
            assertEquals( 0, handPixels() );
        }
        second();
        assertTrue( handPixels() > 0 );
        SpeechTest.assertSpokeTheTime();
    }

    @Test
    public void drawsEachSecondOnlyWhileVisible(){
        final int before = frames;
        second();
        second();
        second();
        // Three idle seconds give exactly three frames, because each frame posts only one
        // successor.
        assertEquals( before + 3, frames );
        engine.onVisibilityChanged( false );
        second();
        second();
        // Hiding removed the queued frame and posts none, so the count holds.
        assertEquals( before + 3, frames );
    }
}
