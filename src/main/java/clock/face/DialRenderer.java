/*
 * Paints the clock in two layers. drawDial renders the rings, ticks, logo, digital time, four
 * status labels and, unless hidden, the hour and minute hands into an offscreen square bitmap,
 * while drawSecondHand paints straight onto the target canvas. drawWatch joins them: it repaints
 * the dial bitmap only when the minute differs from ClockSettings.cachedMinute, then fills the
 * background, copies the bitmap at the dx/dy offset and adds the second hand with the same offset.
 * All sizes scale from computeDiameter, so the face keeps its proportions at any bitmap size.
 */
package clock.face;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Draws the watch dial, labels, and hands onto a Bitmap using the supplied ClockSettings.
 * The result is used both by the wallpaper drawing and by the widget RemoteViews bitmap.
 */
public class DialRenderer {

    // horizontal offsets of the four status labels, as fractions of the outer radius
    public static final float[] LABEL_OFFSETS = { -0.58f, -0.28f, 0.28f, 0.58f };

    /**
     * Half-transparent black used for the drop shadow of the hands.
     */
    public static final int SHADOW_COLOR = Color.argb( 0x80, 0, 0, 0 );
    
    /** Returns an x coordinate given the center and the length and the angle of a vector */
    public static float pointX( final float angle, final float length, final float center ){
        // Angle 0 points to twelve o'clock and positive angles turn clockwise, because pointY
        // subtracts the cosine on a y-down canvas; a quarter turn gives (center + length, center).
        return center + length * (float)Math.sin( angle );
    }
    /** Returns a y coordinate given the center and the length and the angle of a vector */
    public static float pointY( final float angle, final float length, final float center ){
        return center - length * (float)Math.cos( angle );
    }
    
    public static Typeface typefaceFor( final int idx ){
        switch( idx ){
        case 0: return Typeface.SANS_SERIF;
        case 1: return Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD );
        case 2: return Typeface.SERIF;
        case 3: return Typeface.create( Typeface.SERIF, Typeface.BOLD );
        default: return Typeface.MONOSPACE;
        }
    }
    
    /**
     * Draws the complete watch dial into the supplied bitmap after clearing it to transparent.
     * The background colour is not drawn here.
     */
    public static void drawDial( final Context context, final Bitmap bm, final ClockSettings s ){
        
        final int sz = s.computeDiameter( bm );
        
        final float cx = bm.getWidth()/2;
        final float cy = bm.getHeight()/2;
        
        // Cleared first because the same bitmap is repainted every minute; drawWatch adds the
        // background colour later.
        bm.eraseColor( Color.TRANSPARENT );
        
        final Canvas c = new Canvas( bm );
        
        final Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
        
        // first circle
        final float r_1 = 0.95f * sz / 2;
        // The gradient runs diagonally from (0,0) to (sz,sz), light at top left, so the outer ring
        // looks lit from that corner. The black disc drawn next leaves a band of 0.0125 of the
        // diameter, about 6 px at sz 479.
        p.setShader( new LinearGradient( 0, 0, sz, sz, 0xFF808080, Color.BLACK, Shader.TileMode.CLAMP ) );
        c.drawCircle( cx, cy, r_1, p );
        p.setShader( null );
        p.setColor( Color.BLACK );
        c.drawCircle( cx, cy, 0.925f * sz / 2, p );
        
        // second circle
        final float r_2 = 0.875f * sz / 2;
        p.setShader( new LinearGradient( 0, 0, sz, sz, Color.BLACK, 0xFF808080, Shader.TileMode.CLAMP ) );
        c.drawCircle( cx, cy, r_2, p );
        p.setShader( null );
        p.setColor( Color.BLACK );
        c.drawCircle( cx, cy, 0.85f * sz / 2, p );
        
        // minute ticks
        final float r_3 = 0.83f * sz / 2;
        final float r_4 = 0.8f * sz / 2;
        final float r_5 = 0.73f * sz / 2;
        final float width1 = 0.003f * sz;
        final float width2 = 0.007f * sz;
        {
            p.setColor( Color.WHITE );
            p.setStrokeCap( Paint.Cap.ROUND );
            for( int i = 0; i < 60; i++ ) {
                // Ticks are 6 degrees apart, converted to radians. Every fifth tick runs further
                // inward to r_5 with the thicker width2 stroke to mark the hours.
                final float theta = i * 6 * 0.017453292f;
                final float x0;
                final float x1;
                final float y0;
                final float y1;
                if( i % 5 == 0 ) {
                    x0 = pointX( theta, r_3, cx );
                    y0 = pointY( theta, r_3, cy );
                    x1 = pointX( theta, r_5, cx );
                    y1 = pointY( theta, r_5, cy );
                    p.setStrokeWidth( width2 );
                } else {
                    x0 = pointX( theta, r_3, cx );
                    y0 = pointY( theta, r_3, cy );
                    x1 = pointX( theta, r_4, cx );
                    y1 = pointY( theta, r_4, cy );
                    p.setStrokeWidth( width1 );
                }
                c.drawLine( x0, y0, x1, y1, p );
            }
        }

        p.setTypeface( typefaceFor( s.fontIndex ) );
        
        // Integer half of the diameter, 239 for sz 479, and the base for the text and hub sizes.
        final float unit = sz/2;
        final float textSize = 0.25f * unit;
        final float digitalClockY = 0.47f * unit;
        
        { // logo text
            p.setTextAlign( Paint.Align.CENTER );
            p.setColor( 0x80FFFFFF );
            final float ts = textSize/3f;
            p.setTextSize( ts );
            c.drawText( s.logoText, cx, cy - 0.80f * digitalClockY, p );
        }
        
        { // digital clock
            final float ts2 = 0.15f * unit;

            final Calendar cal = Calendar.getInstance();
            
            final Rect rt = new Rect();
            
            if( s.showDigitalClock ) {
                final boolean is24HourToShow = DateFormat.is24HourFormat( context );
                final String timeString;
                if( is24HourToShow ) {
                    timeString = new SimpleDateFormat( "HH:mm" ).format( cal.getTime() );
                } else {
                    timeString = new SimpleDateFormat( "hh:mm" ).format( cal.getTime() );
                }
                p.setTextAlign( Paint.Align.CENTER );
                p.setColor( 0x80FFFFFF );
                p.setTextSize( textSize );
                final int offset = (int) ( digitalClockY + cy );
                c.drawText( timeString, cx, offset, p );
                
                if( ! is24HourToShow ) {
                    // calculate offset for AM/PM
                    p.getTextBounds( timeString, 0, timeString.length(), rt );
                    final String ampm = cal.get( Calendar.AM_PM ) == Calendar.AM ? "AM" : "PM";
                    final float len = p.measureText( timeString );
                    p.setTextSize( textSize/3f );
                    p.setTextAlign( Paint.Align.LEFT );
                    final Rect rt2 = new Rect();
                    p.getTextBounds( "A", 0, 1, rt2 );
                    // The AM/PM marker starts at the right edge of the centred time, len/2 right
                    // of cx. Its baseline is raised by the time's height minus the height of a
                    // capital A at one third size, so the small marker is top-aligned with the
                    // digits.
                    c.drawText( "\u202F" + ampm, len/2 + cx, offset - rt.height() + rt2.height(), p );
                    p.setTextAlign( Paint.Align.CENTER );
                }
            }
            
            p.setTextAlign( Paint.Align.CENTER );
            p.setColor( 0x80FFFFFF );
            p.setTextSize( ts2 );

            final Rect rt2 = new Rect();
            p.getTextBounds( "0", 0, 1, rt2 );
            // Each slot index also indexes LABEL_OFFSETS, so slots may hold at most four entries.
            for( int i = 0; i < s.slots.length; i++ ) {
                final int slot = s.slots[i];
                String label = "";
                SimpleDateFormat sdf = null;
                // Slot codes are 0 empty, 1 short weekday, 2 battery percent, 3 short standalone
                // month name and 4 two-digit day of month; any other code leaves the label empty
                // and nothing is drawn.
                switch( slot ) {
                case 0: break;
                case 1: sdf = new SimpleDateFormat( "EEE" ); break;
                case 2: 
                    label = "";
                    int scale = 0;
                    int level = 0;
                    try {
                        // A null receiver returns the last sticky battery broadcast without
                        // registering anything. Any failure leaves level and scale at 0, and the
                        // label then shows 0%; level 45 with scale 100 gives 45%.
                        Intent batteryStatus = context.registerReceiver(null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
                        level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
                        scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, 0 );
                    } catch( Exception e ){}
                    int batteryLevel = 0;
                    if( level != 0 && scale != 0 ) {
                        batteryLevel = level * 100 / scale;
                    }
                    label += batteryLevel + "%"; break;
                case 3: sdf = new SimpleDateFormat( "LLL" ); break;
                case 4: sdf = new SimpleDateFormat( "dd" ); break;
                }
                if( sdf != null ) {
                    label = sdf.format( cal.getTime() );
                }
                
                label = label.toUpperCase();
                if( label.length() > 0 && label.charAt(label.length()-1) == '.' ) {
                    label = label.substring( 0, label.length()-1 );
                }
                
                // A label may be at most 94% of the gap between the first two offsets, 0.30 of
                // r_1, which is about 64 px at sz 479 where r_1 is 227.5.
                final float maxWidth = ( LABEL_OFFSETS[1] - LABEL_OFFSETS[0] ) * r_1 * 0.94f;
                p.setTextSize( ts2 );
                final float len = p.measureText( label );
                if( len > 0 ) {
                    // Shrinks only: an 80 px label is scaled by 64/80 to fit, and a narrower one
                    // keeps size ts2.
                    p.setTextSize( Math.min( p.getTextSize()*(maxWidth/len), p.getTextSize() ) );
                    p.getTextBounds( "A", 0, 1, rt2 );
                    // Adding half the height of a capital A to cy centres upper-case labels on the
                    // dial's horizontal axis.
                    c.drawText( label, r_1 * LABEL_OFFSETS[i] + cx, cy + rt2.height()/2, p );
                }
            }
        }
        
        // The hour and minute hands are baked into the dial bitmap, which is repainted only when
        // the minute changes or cachedMinute is reset, so they need no per-frame drawing.
        if( s.hideCount == 0 && ! s.staticTime ){
            drawHand( true, c, bm, s );
            drawHand( false, c, bm, s );
        }

        // The paint still carries the label colour 0x80FFFFFF; full alpha makes the hub cap opaque
        // white, and a grey centre follows.
        p.setAlpha( 255 );
        p.clearShadowLayer();
        c.drawCircle( cx, cy, 0.05f * unit, p );
        p.setColor( Color.GRAY );
        c.drawCircle( cx, cy, 0.035f * unit, p );
    }
    
    public static void drawHand( boolean hour, Canvas c, Bitmap bitmap, ClockSettings s ) {
        final int sz = s.computeDiameter(bitmap);
        // The bitmap height serves as the centre for both x and y, so the bitmap must be square,
        // as resizeBitmap and the widget bitmaps make it.
        final float cy = bitmap.getHeight()/2;
        final float unit = 0.5f * sz;
        final float width, length;
        if( hour ) {
            width = sz * 0.025f;
            length = unit * 0.53f;
        }else{
            width = sz * 0.02f;
            length = unit * 0.73f;
        }
        
        Calendar cal = Calendar.getInstance();
        
        Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
        p.setStrokeCap( Paint.Cap.ROUND );
        p.setColor( Color.WHITE );
        p.setAlpha( 192 );
        if( ! s.staticTime ) {
            // These are integer divisions, so for sz 479 the shadow radius is 2 px and it is
            // offset 3 px right and down.
            p.setShadowLayer( sz/200, sz/150, sz/150, SHADOW_COLOR );
        }else{
            // With staticTime the clock is pinned to 00:00 and drawn without a shadow.
            cal.set( Calendar.HOUR_OF_DAY, 0 );
            cal.set( Calendar.MINUTE, 0 );
        }
        final float min = cal.get( Calendar.MINUTE );
        final float hrs = cal.get( Calendar.HOUR );
        final float theta;
        if( hour ) {
            // HOUR runs from 0 to 11 and the minutes add a fraction, so 3:30 gives 360 * 3.5 / 12
            // = 105 degrees.
            theta = (float) Math.toRadians( 360 * ( hrs + min/60 )/12 );
        }else{
            // The minute hand moves in whole 6-degree steps and ignores seconds, which matches the
            // once-a-minute dial repaint.
            theta = (float) Math.toRadians( 6 * min );
        }
        final float x = pointX( theta, length, cy );
        final float y = pointY( theta, length, cy );
        p.setStrokeWidth( width );
        c.drawLine( x, y, cy, cy, p );
    }

    public static void drawSecondHand( Canvas c, Bitmap bitmap, ClockSettings s ) {

        // No second hand is drawn while the hands are hidden after a double tap.
        if( s.hideCount > 0 ) {
            return;
        }
        
        final int sz = s.computeDiameter(bitmap);
        // The centre comes from the target canvas, not the bitmap, because this hand is drawn on
        // the canvas the dial was copied onto.
        int cx = c.getWidth()/2;
        int cy = c.getHeight()/2;
        // Shifts the center by dx/200 of the free width; with a canvas 1080 wide, a computeDiameter
        // of 479 and dx = 100 it moves 300 px right.
        cx += ( c.getWidth() - s.computeDiameter(bitmap) ) * s.dx / 200;
        cy += ( c.getHeight() - s.computeDiameter(bitmap) ) * s.dy / 200;
        final float width_1 = sz/100;
        final float width_2 = sz/50;
        final float unit = sz/2;
        final float r_1 = 0.73f * unit;
        final float r_2 = 0.30f * unit;
        final float r_3 = 0.035f * unit;
        
        final Calendar cal = Calendar.getInstance();
        if( s.staticTime ) {
            cal.set( Calendar.SECOND, 0 );
        }
        Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
        p.setStrokeCap( Paint.Cap.ROUND );
        if( ! s.staticTime ) {
            p.setShadowLayer( sz/200, sz/150, sz/150, SHADOW_COLOR );
        }
        p.setColor( s.secondaryColor );
        p.setAlpha( 192 );
        c.drawCircle( cx, cy, r_3, p );
        final float sec = cal.get( Calendar.SECOND );
        final float theta = sec * 6 * 0.017453292f;
        final float x0 = pointX( theta, r_1, cx );
        final float y0 = pointY( theta, r_1, cy );
        p.setStrokeWidth( width_1 );
        c.drawLine( x0, y0, cx, cy, p );
        // The short counterweight tail points the opposite way, theta plus half a turn, at 0.30 of
        // the half diameter.
        final float x1 = pointX( theta + (float) Math.PI, r_2, cx );
        final float y1 = pointY( theta + (float) Math.PI, r_2, cy );
        p.setStrokeWidth( width_2 );
        c.drawLine( x1, y1, cx, cy, p );
        p.clearShadowLayer();
        p.setAlpha( 255 );
        // The centre dot is drawn a second time, opaque and without shadow, over the translucent
        // shadowed first one.
        c.drawCircle( cx, cy, r_3, p );
    }
    
    /**
     * Requires s.dialBitmap to exist, for example from resizeBitmap; a cachedMinute of -1 never
     * matches a real minute, so it forces a repaint.
     */
    public static void drawWatch(Canvas canvas, ClockSettings s, Context context) {
        // check up cached digital clock minute
        final Calendar cal = Calendar.getInstance();
        if( cal.get( Calendar.MINUTE ) != s.cachedMinute ){
            s.cachedMinute = cal.get( Calendar.MINUTE );
            drawDial( context, s.dialBitmap, s );
        }
        canvas.drawColor( s.backColor );
        final int sz = s.dialBitmap.getHeight();
        // The dial moves by dx/200 of the free width. With canvas 1080, bitmap 481, diameter 479
        // and dx 100, x = 300 + 299 = 599, so the dial's right edge nearly reaches the canvas
        // edge; dx -100 brings it to the left edge.
        int x = ( ( canvas.getWidth() - s.computeDiameter( s.dialBitmap ) ) * s.dx / 200 ) + ( canvas.getWidth() - sz ) / 2;
        int y = ( ( canvas.getHeight() - s.computeDiameter( s.dialBitmap ) ) * s.dy / 200 ) + ( canvas.getHeight() - sz ) / 2;
        Paint paint = new Paint();
        paint.setAntiAlias( true );
        canvas.drawBitmap( s.dialBitmap, new Rect( 0, 0, sz, sz ), new Rect( x, y, sz + x, sz + y ), paint );
        if( s.showSecondHand ) {
            drawSecondHand( canvas, s.dialBitmap, s );
        }
    }
}
