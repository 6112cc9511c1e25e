/*
 * Checks ClockSettings under Robolectric. Preferences loaded, saved to a Bundle and restored into
 * a fresh instance keep their values, with colours made opaque. The dial bitmap is a square on the
 * shorter side, and it is replaced, resetting the cached minute, only when that side changes.
 */
package clock.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class ClockSettingsTest {

    @Test
    public void settingsSurviveABundle(){
        PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit()
                .putString( "logo_text", "TEST" ).putInt( "size", 80 ).putInt( "color_back", 0x102030 )
                .putBoolean( "show_digital_clock", false ).commit();
        final ClockSettings s = new ClockSettings();
        s.loadPreferences( RuntimeEnvironment.getApplication() );
        s.cachedMinute = 7;
        final Bundle state = new Bundle();
        s.saveState( state );

        final ClockSettings restored = new ClockSettings();
        restored.restoreState( state );
        assertEquals( "TEST", restored.logoText );
        assertEquals( 80, restored.size );
        // Stored as 0x102030, the colour comes back as 0xFF102030 because the alpha byte is set to
        // opaque.
        assertEquals( 0xFF102030, restored.backColor );
        assertFalse( restored.showDigitalClock );
        // Keys never written come back with their defaults: second hand shown, secondary colour
        // red.
        assertTrue( restored.showSecondHand );
        assertEquals( 0xFFFF0000, restored.secondaryColor );
        // slots are not saved; the dial is redrawn for what was restored
        assertArrayEquals( new int[]{ 0, 0, 0, 0 }, restored.slots );
        assertEquals( -1, restored.cachedMinute );
    }

    @Test
    public void dialBitmapIsASquareOfTheShorterSideReplacedOnlyWhenThatChanges(){
        final ClockSettings s = new ClockSettings();
        s.resizeBitmap( 400, 600 );
        final Bitmap first = s.dialBitmap;
        assertEquals( 400, first.getHeight() );
        s.cachedMinute = 7;
        // 700 by 400 has the same shorter side, 400, so both the bitmap and the cached minute
        // survive.
        s.resizeBitmap( 700, 400 );
        assertSame( first, s.dialBitmap );
        assertEquals( 7, s.cachedMinute );

        // A zero width makes the shorter side 0, so the bitmap falls back to 480 px and the old
        // one is recycled.
        s.resizeBitmap( 0, 600 );
        assertTrue( first.isRecycled() );
        assertEquals( 480, s.dialBitmap.getWidth() );
        assertEquals( -1, s.cachedMinute );
    }
}
