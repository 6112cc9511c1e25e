/*
 * Tests the widget path end to end under Robolectric. Widgets are bound through the shadow
 * AppWidgetManager with size options, and the update broadcast and the repeating alarm drive
 * WidgetUpdater. Its static widgetStates list is then read for each widget's bitmaps and click
 * binding. Helpers reset the shared statics, fire the single scheduled alarm and count bright hand
 * pixels in a drawn dial. The tests cover per-widget dial sizes, dropping a widget no longer
 * listed with its bitmap recycled, the alarm cancelled on disable, and hands hidden for three
 * updates.
 */
package clock.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.style_7.watchlivewallpaper_7pro.AppWidgetProviderExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager aw = AppWidgetManager.getInstance( app );
    private final ShadowAppWidgetManager shadowAw = shadowOf( aw );
    private final ComponentName provider = new ComponentName( app, AppWidgetProviderExtended.class );

    @Before
    public void freshProcess(){
        resetStatics();
        shadowAw.setAllowedToBindAppWidgets( true );
    }

    /** What a new process starts with: the tests share one class loader, and so these statics. */
    static void resetStatics(){
        // A fresh instance drops any tap or hide state the previous test left in the shared
        // settings.
        WidgetUpdater.settings = new ClockSettings();
        WidgetUpdater.widgetStates.clear();
        ClockSettings.ttsReady = false;
        ClockSettings.ttsPending = false;
    }

    /** Binds a widget as a launcher does, with its max size in dp, and lets Android send the update. */
    void addWidget( final int id, final int maxWidth, final int maxHeight ){
        final Bundle options = new Bundle();
        options.putInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth );
        options.putInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight );
        aw.bindAppWidgetIdIfAllowed( id, provider, options );
        // The update names only this id and reaches onUpdate, which draws and arms the alarm.
        app.sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setComponent( provider )
                .putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ id } ) );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /**
     * Linear search by id, returning null when WidgetUpdater holds no state for it.
     */
    static WidgetUpdater.WidgetState state( final int id ){
        for( WidgetUpdater.WidgetState s : WidgetUpdater.widgetStates ){
            if( s.widgetId == id ) return s;
        }
        return null;
    }

    ShadowAlarmManager alarms(){
        return shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) );
    }

    void tick(){
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Every update re-arms an equal PendingIntent, so exactly one alarm is expected however
        // many widgets were added.
        assertEquals( 1, scheduled.size() );
        alarms().fireAlarm( scheduled.get( 0 ) );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void eachWidgetShowsItsOwnOddSizedDialAndTicksEachSecond(){
        addWidget( 1, 200, 150 );
        addWidget( 2, 300, 250 );
        // no options: the 256 dp fallback
        aw.bindAppWidgetIdIfAllowed( 3, provider );
        // Widget 3 got no update broadcast, but the tick redraws every widget listed for the
        // provider, so it has a dial too.
        tick();

        // Each width is one less than the widget's shorter max side: min(200,150)=150 gives 149,
        // min(300,250)=250 gives 249, and the 256 fallback gives 255.
        final int[] px = { 149, 249, 255 };
        for( int id = 1; id <= 3; id++ ){
            final WidgetUpdater.WidgetState s = state( id );
            assertEquals( px[id-1], s.dialBitmap.getWidth() );
            assertEquals( px[id-1], s.widgetBitmap.getWidth() );
            final ImageView dial = (ImageView) shadowAw.getViewFor( id );
            // The view must show the very bitmap WidgetUpdater keeps, not a copy.
            assertSame( s.widgetBitmap, ( (BitmapDrawable) dial.getDrawable() ).getBitmap() );
            assertTrue( s.clickBound );
        }
        assertEquals( 1000, alarms().getScheduledAlarms().get( 0 ).interval );
    }

    @Test
    public void removedWidgetIsDroppedAndLastOneStopsTheTick(){
        addWidget( 1, 200, 150 );
        addWidget( 2, 300, 250 );
        final Bitmap dial = state( 2 ).dialBitmap;
        // the launcher's id now belongs to another provider: this app no longer lists it
        aw.bindAppWidgetIdIfAllowed( 2, new ComponentName( app, Object.class ) );
        tick();

        // Only widget 1's state remains, and the dropped widget's dial bitmap has been recycled.
        assertEquals( 1, WidgetUpdater.widgetStates.size() );
        assertNotNull( state( 1 ) );
        assertTrue( dial.isRecycled() );

        app.sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_DISABLED ).setComponent( provider ) );
        shadowOf( Looper.getMainLooper() ).idle();
        // The disabled broadcast runs onDisabled, whose cancel matches the repeating alarm.
        assertTrue( alarms().getScheduledAlarms().isEmpty() );
    }

    @Test
    public void doubleTapOnWidgetHidesHandsForThreeUpdates(){
        // Hiding is on and speech is off, so the double tap affects only the hands.
        PreferenceManager.getDefaultSharedPreferences( app ).edit()
                .putBoolean( "hide_hands_by_double_tap", true ).putBoolean( "tts_double_tap", false ).commit();
        addWidget( 1, 200, 150 );
        final ImageView view = (ImageView) shadowAw.getViewFor( 1 );
        assertTrue( handPixels( state( 1 ).dialBitmap ) > 0 );

        view.performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // the second tap within 300 ms is the double tap; its own update is the first hidden one
        view.performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // The update sent by the second tap is the first hidden one, so two more ticks stay hidden
        // and the third shows the hands.
        assertEquals( 0, handPixels( state( 1 ).dialBitmap ) );
        tick();
        assertEquals( 0, handPixels( state( 1 ).dialBitmap ) );
        tick();
        assertEquals( 0, handPixels( state( 1 ).dialBitmap ) );
        tick();
        assertTrue( handPixels( state( 1 ).dialBitmap ) > 0 );
    }

    /**
     * Counts near-white pixels in a ring around the centre of a dial drawn into bm, between the
     * hub and the labels' brightest part: only the hour and minute hands are that bright there.
     */
    static int handPixels( final Bitmap bm ){
        // For a 149 px dial the centre is (74, 74) and the unit is (149 - 2) / 2 = 73.
        return handPixels( bm, bm.getWidth()/2, bm.getHeight()/2, ( bm.getWidth() - 2 ) / 2 );
    }

    static int handPixels( final Bitmap bm, final int cx, final int cy, final int unit ){
        int n = 0;
        for( int y = cy - unit; y <= cy + unit; y++ ){
            for( int x = cx - unit; x <= cx + unit; x++ ){
                final double r = Math.hypot( x - cx, y - cy );
                // Only the ring from 0.1 to 0.3 units out counts; with unit 73 that is radii 7.3
                // to 21.9 px.
                if( r < 0.1 * unit || r > 0.3 * unit ) continue;
                final int c = bm.getPixel( x, y );
                // A pixel counts when its smallest RGB channel exceeds 176, so bright coloured
                // pixels are excluded; the masks ignore alpha.
                if( Math.min( Math.min( ( c >> 16 ) & 0xFF, ( c >> 8 ) & 0xFF ), c & 0xFF ) > 176 ) n++;
            }
        }
        return n;
    }
}
