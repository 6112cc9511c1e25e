/*
 * Holds one set of watch-face options plus some drawing state; loadPreferences fills it from the
 * default SharedPreferences and DialRenderer reads it. Methods that change what the dial shows
 * reset cachedMinute to -1, and that is how the renderer learns its cached dial bitmap must be
 * repainted. saveState and restoreState copy instance fields to and from a Bundle by reflection,
 * keyed by field name. Tap handling and spoken time go through the static TextToSpeech fields, so
 * all instances speak through the same engine.
 */
package clock.face;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shared state used by both the live wallpaper and the widget renderer. Owns all
 * the currently-active watch-face settings (size, position, colours, flags, etc.), as well
 * as the cached dial bitmap. Primitive and String fields can be saved to and restored
 * from a Bundle.
 */
public class ClockSettings {

    // minute the dial was last drawn for; -1 forces a redraw
    public int cachedMinute = -1;
    
    // the bitmap that will be used to draw the dial
    public Bitmap dialBitmap;
    
    // the interval for intermediate speaking
    public int ttsInterval;
    
    public boolean showDigitalClock;

    /**
     * When set, a double tap in onTap hides the hands for three hideCount steps.
     */
    public boolean hideHandsByDoubleTap;
    
    public int backColor;
    public boolean keepScreenOn;
    public boolean showSecondHand;
    public String logoText;
    public int secondaryColor;
    public boolean showWidgetSecondHand;
    public boolean ttsDoubleTap;
    /**
     * When set, drawDial leaves out the hour and minute hands and drawSecondHand pins the seconds
     * to 0; loadPreferences does not read it.
     */
    public boolean staticTime;
    public int widgetAction;
    
    // dial size in percent of the bitmap width
    public int size;
    // dial offset from the centre
    public int dx;
    public int dy;
    
    // logo font index
    public int fontIndex;
    
    /**
     * Label codes for the four dial positions; the length must match DialRenderer.LABEL_OFFSETS.
     */
    public int[] slots = {0, 0, 0, 0};
    
    // number of updates the hands stay hidden after a double tap
    public int hideCount;
    
    // util methods
    
    public int computeDiameter( Bitmap bitmap ) {
        // Leaves a pixel of margin on each side, scales by the size percent and keeps the result
        // odd: width 482 at size 100 gives 480, lowered to 479.
        final int w = bitmap.getWidth() - 2;
        final int sz = w * size / 100;
        return (sz&1) == 0 ? (sz-1) : sz;
    }

    /**
     * Keeps dialBitmap a square whose side is the shorter of w and h, so 1080 by 1920 gives 1080
     * by 1080. The bitmap is replaced only when that side changes, and resetting cachedMinute
     * makes the next drawWatch paint the new one.
     */
    public void resizeBitmap( final int w, final int h ){
        int min = Math.min( w, h );
        if( dialBitmap == null || min != dialBitmap.getWidth() ) {
            if( dialBitmap != null ){
                dialBitmap.recycle();
                dialBitmap = null;
            }
            // A zero size still yields a 480 by 480 bitmap, so later drawing has a target.
            if( min == 0 ) min = 480;
            dialBitmap = Bitmap.createBitmap( min, min, Bitmap.Config.ARGB_8888 );
            cachedMinute = -1;
        }
    }

    /**
     * Counts down once per widget update, and each step forces a dial redraw, so the hands return
     * on the update where the count reaches zero.
     */
    public void decrementHideCount() {
        if( hideCount > 0 ) {
            hideCount--;
            cachedMinute = -1;
        }
    }    
    
    /**
     * Only boolean, int, float and String instance fields are read back. A key missing from the
     * Bundle yields the Bundle default (false, 0 or null), while slots, dialBitmap and the long
     * lastTapTime keep their current values.
     */
    public void restoreState( final Bundle state ){
        if( state != null ){
            try {
                final Field fields[] = ClockSettings.class.getDeclaredFields();
                
                for( Field f : fields ){
                    if( Modifier.isStatic(f.getModifiers()) ) continue;
                    final String k = f.getName();
                    if( f.getType() == boolean.class ){
                        f.setBoolean( this, state.getBoolean(k) );
                    } else if( f.getType() == int.class ){
                        f.setInt( this, state.getInt(k) );
                    } else if( f.getType() == float.class ){
                        f.setFloat( this, state.getFloat(k) );
                    } else if( f.getType() == String.class ){
                        f.set( this, state.getString(k) );
                    }
                }
    
                // Reset after the loop because cachedMinute is itself an int field and would
                // otherwise return with the saved minute, which could skip the repaint of the
                // dial.
                cachedMinute = -1;
                
            } catch( IllegalAccessException e ){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes each boolean, int, float and String instance field under its own field name, the same
     * keys restoreState reads, so renaming a field loses its saved value.
     */
    public void saveState( final Bundle state ){
        try {
            final Field fields[] = ClockSettings.class.getDeclaredFields();
            
            for( Field f : fields ){
                if( Modifier.isStatic(f.getModifiers()) ) continue;
                final String k = f.getName();
                if( f.getType() == boolean.class ){
                    state.putBoolean( k, f.getBoolean(this) );
                } else if( f.getType() == int.class ){
                    state.putInt( k, f.getInt(this) );
                } else if( f.getType() == float.class ){
                    state.putFloat( k, f.getFloat(this) );
                } else if( f.getType() == String.class ){
                    state.putString( k, (String)f.get(this) );
                }
            }
        } catch( IllegalAccessException e ){
            e.printStackTrace();
        }
    }

    public static boolean ttsPending;
    public static boolean ttsReady;
    
    public static TextToSpeech tts; 
    
    /**
     * Reads every setting with a first-run default and resets cachedMinute so the dial is
     * repainted with the new values.
     */
    public void loadPreferences( Context context ){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        
        cachedMinute = -1;
        
        showSecondHand = prefs.getBoolean( "show_second_hand", true );
        showDigitalClock = prefs.getBoolean( "show_digital_clock", true );
        fontIndex = prefs.getInt( "font_index", 0 );
        // The stored colour is forced fully opaque, so a stored 0x123456 becomes 0xFF123456.
        backColor = 0xFF000000 | prefs.getInt( "color_back", 0 );

        logoText = prefs.getString( "logo_text", "WATCH\u202FFACE" );
        
        keepScreenOn = prefs.getBoolean( "keep_screen_on", false );
        
        size = prefs.getInt( "size", 100 );
        
        dx = prefs.getInt( "dx", 0 );
        dy = prefs.getInt( "dy", 0 );
        
        ttsDoubleTap = prefs.getBoolean( "tts_double_tap", true );
        ttsInterval = prefs.getInt( "tts_by_interval", 0 );
        
        // Keys slot_0 to slot_3 default to codes 1 to 4, which drawDial shows as weekday, battery
        // level, month and day of month.
        for( int i = 0; i < slots.length; i++ ){
            final String key = "slot_" + i;
            slots[i] = prefs.getInt( key, 1+i );
        }

        secondaryColor = 0xFF000000 | prefs.getInt( "color_secondary", 0xFF0000 );

        showWidgetSecondHand = prefs.getBoolean( "show_second_hand_widget", true );
        widgetAction = prefs.getInt( "widget_action", 1 );
        
        ttsDoubleTap = prefs.getBoolean( "tts_double_tap", true );
        hideHandsByDoubleTap = prefs.getBoolean( "hide_hands_by_double_tap", false );
    }

    public void onTap( final Context context ){
        // Two taps less than 300 ms apart count as a double tap.
        if( System.currentTimeMillis() - lastTapTime < 300 ){
            if( ttsDoubleTap ) {
                speakTime(context);
            }
            if( hideHandsByDoubleTap ){
                // Resetting cachedMinute repaints the dial at once without the hands.
                hideCount = 3;
                cachedMinute = -1;
            }
        }
        // Stored after the check, so a third quick tap is compared with the second one and
        // triggers again.
        lastTapTime = System.currentTimeMillis();
    }
    
    public long lastTapTime = 0;

    /**
     * Builds the spoken time from the device 12/24-hour setting. If the engine exists but is not
     * ready yet, the request is only flagged in ttsPending and not spoken.
     */
    public static void speakTime( final Context context ) {
        final Calendar cal = Calendar.getInstance();
        
        final boolean is24 = DateFormat.is24HourFormat( context );
        // In 12-hour mode the marker is appended without a space, so 3:07 PM is spoken from the
        // text 3:07PM.
        final String ampm = is24 ? "" : new SimpleDateFormat( "a" ).format( cal.getTime() );
        final String format = is24 ? "H:mm" : "h:mm";
        final String s = new SimpleDateFormat( format ).format( cal.getTime() ) + ampm;
        if( tts != null ){
            if( ttsReady ) {
                try {
                    tts.speak( s, TextToSpeech.QUEUE_FLUSH, null );
                } catch( IllegalArgumentException e ){
                    // ignored
                }
            } else {
                ttsPending = true;
            }
        }
    }
}
