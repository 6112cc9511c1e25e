/*
 * Checks the time being spoken on a double tap of the widget, using Robolectric's shadow
 * TextToSpeech. A double tap before the engine reports success is held and spoken once
 * onInit(SUCCESS) runs, and later double taps speak at once. With the tts_double_tap preference
 * off, nothing is said.
 */
package clock.face;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;

import com.style_7.watchlivewallpaper_7pro.AppWidgetProviderExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class SpeechTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess(){
        // Otherwise ttsReady or ttsPending left by an earlier test would carry over.
        WidgetTest.resetStatics();
    }

    /** The time as it should be heard, a minute either side of the call allowed for. */
    static void assertSpokeTheTime(){
        final String said = shadowOf( ClockSettings.tts ).getLastSpokenText();
        final boolean is24 = DateFormat.is24HourFormat( RuntimeEnvironment.getApplication() );
        final long now = System.currentTimeMillis();
        boolean matches = false;
        // Tries the current minute and the one before, so crossing a minute boundary between
        // speaking and checking still matches; at 14:05 on a 12-hour setting the expected text is
        // "2:05PM".
        for( long t = now - 60000; t <= now; t += 60000 ){
            final Date d = new Date( t );
            final String expected = new SimpleDateFormat( is24 ? "H:mm" : "h:mm" ).format( d )
                    + ( is24 ? "" : new SimpleDateFormat( "a" ).format( d ) );
            matches |= expected.equals( said );
        }
        assertTrue( said, matches );
    }

    void doubleTapOnWidget(){
        for( int i = 0; i < 2; i++ ){
            app.sendBroadcast( new Intent( app, AppWidgetProviderExtended.class ).setAction( "tap_on_widget" ) );
            // Idling delivers each broadcast before the next is sent, so the two taps arrive in
            // order.
            shadowOf( Looper.getMainLooper() ).idle();
        }
    }

    @Test
    public void doubleTapBeforeTheEngineIsReadyIsSpokenOnceItIs(){
        doubleTapOnWidget();
        // The engine has not reported ready, so the request must only be held.
        assertNull( shadowOf( ClockSettings.tts ).getLastSpokenText() );

        // Calls the listener that ClockApplication registered, as the engine would on success.
        shadowOf( ClockSettings.tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
        assertSpokeTheTime();

        shadowOf( ClockSettings.tts ).clearLastSpokenText();
        doubleTapOnWidget();
        assertSpokeTheTime();
    }

    @Test
    public void nothingIsSpokenWithSpeechOnDoubleTapOff(){
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( "tts_double_tap", false ).commit();
        shadowOf( ClockSettings.tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
        doubleTapOnWidget();
        assertNull( shadowOf( ClockSettings.tts ).getLastSpokenText() );
    }
}
