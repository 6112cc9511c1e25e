package clock.face;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.style_7.watchlivewallpaper_7.R;
import com.style_7.watchlivewallpaper_7pro.AppWidgetProviderExtended;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Manages rendering of the clock face into all widget instances on the home screen. Walks
 * the active widget list, creates/updates cached per-widget bitmaps, and
 * pushes pixel updates through the AppWidgetManager.
 */
public class WidgetUpdater {
    /**
     * Separate from the wallpaper's settings; size is forced to 100 on every reload below.
     */
    public static ClockSettings settings = new ClockSettings();
    
    public static ComponentName widget = new ComponentName( "com.example.watchlivewallpaper", AppWidgetProviderExtended.class.getName() );
    
    public static class WidgetState {
        
        // If false then the widget no longer exists.
        public boolean active;
        
        // The widget ID assigned by the widget framework.
        public int widgetId;
        
        // Target bitmap size for the dial.
        public int targetSize;
        
        // Dial bitmap for the widget snapshot. It is recreated when the widget size changes.
        public Bitmap dialBitmap;
        
        // Widget bitmap. Serves as a container for both clock face and second hand.
        public Bitmap widgetBitmap;
        
        public Canvas widgetCanvas;
        
        // True once the widget is bound to its tap action; after that a partial update is OK.
        public boolean clickBound;
    }
    
    public static ArrayList<WidgetState> widgetStates = new ArrayList<WidgetState>();
    
    public static void updateWidgets( final Context c ) {
        final Calendar cal = Calendar.getInstance();
        
        // stays set for the remaining widgets once any dial has to be redrawn
        boolean needToUpdateBitmap = cal.get( Calendar.MINUTE ) != settings.cachedMinute;
        
        // Preferences are reloaded at most once per minute, or after invalidateCache.
        if( needToUpdateBitmap ) {
            settings.loadPreferences( c );
            // The widget dial always fills its bitmap, whatever size the wallpaper uses.
            settings.size = 100;
            settings.cachedMinute = cal.get( Calendar.MINUTE );
        }
        
        final AppWidgetManager aw = AppWidgetManager.getInstance( c );
        final int[] widgetIds =  aw.getAppWidgetIds( widget );
        
        // First, mark all widget states inactive (to cleanly handle deletions).
        for( int i = 0; i < widgetStates.size(); i++ ){
            widgetStates.get( i ).active = false;
        }
        for( int wid : widgetIds ) {
            WidgetState sWid = null;
            
            for( int i = 0; i < widgetStates.size(); i++ ){
                if( widgetStates.get( i ).widgetId == wid ){
                    sWid = widgetStates.get( i );
                    break;
                }
            }
            if( sWid == null ){
                sWid = new WidgetState();
                sWid.widgetId = wid;
                widgetStates.add( sWid );
            }
            sWid.active = true;
            
            // Fallback size in dp when the launcher reports no widget options.
            int minSize = 256;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                // Getting the best generated widget size (as a minimum for width and height) -- if supported by OS.
                final Bundle op = aw.getAppWidgetOptions( wid );
                if( op != null ){
                    // The smaller of the reported maximum dimensions in dp, so the square dial
                    // fits both ways; 0 keeps the fallback.
                    final int maxSize = Math.min( op.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH ), op.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT ) );
                    if( maxSize > 0 ){
                        minSize = maxSize;
                    }
                }
            }
            
            // Update bitmap of widget if needed.
            if( sWid.dialBitmap == null || sWid.targetSize != minSize ){
                sWid.targetSize = minSize;
                
                if( sWid.dialBitmap != null ){
                    sWid.dialBitmap.recycle();
                    sWid.dialBitmap = null;
                }
                
                // The dp size becomes pixels, rounded. 256 dp at density 2.0 gives 512, made odd as
                // 511.
                int px = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, minSize, c.getResources().getDisplayMetrics() ) + 0.5f);
                if( (px&1)==0 ) px--;
                
                sWid.dialBitmap = Bitmap.createBitmap( px, px, Bitmap.Config.ARGB_8888 );
                
                // The new bitmap is empty and has to be drawn.
                needToUpdateBitmap = true;
            }
            
            // Create canvas if needed and widget configuration changed.
            if( settings.showWidgetSecondHand && ( sWid.widgetBitmap == null || sWid.widgetBitmap.getWidth() != sWid.dialBitmap.getWidth() ) ){
                if( sWid.widgetBitmap != null ){
                    sWid.widgetBitmap.recycle();
                    sWid.widgetBitmap = null;
                }
                
                sWid.widgetBitmap = Bitmap.createBitmap( sWid.dialBitmap.getWidth(), sWid.dialBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
                // The canvas draws into widgetBitmap and is replaced together with it.
                sWid.widgetCanvas = new Canvas( sWid.widgetBitmap );
            }
            
            if( needToUpdateBitmap ) {
                DialRenderer.drawDial( c.getApplicationContext(), sWid.dialBitmap, settings );
            }
            
            if( settings.showWidgetSecondHand ) {
                // Redraw the second hand over the dial on every update.
                
                sWid.widgetBitmap.eraseColor( Color.TRANSPARENT );
                
                // Erased, then composited on every update: the dial copy first, the second hand on
                // top.
                sWid.widgetCanvas.drawBitmap( sWid.dialBitmap, 0, 0, null );
                DialRenderer.drawSecondHand( sWid.widgetCanvas, sWid.dialBitmap, settings );
                
                final RemoteViews views = new RemoteViews( "com.example.watchlivewallpaper", R.layout.widget_extended );
                views.setImageViewBitmap( R.id.dial, sWid.widgetBitmap );
                
                // The first push is a full update that binds the tap intent; later pushes only
                // merge the new image through a partial update.
                if( ! sWid.clickBound ) {
                    views.setOnClickPendingIntent( R.id.dial, 
                            PendingIntent.getBroadcast( c, 0, new Intent( c, AppWidgetProviderExtended.class ).setAction( "tap_on_widget" ), 0 ) );
                    
                    aw.updateAppWidget( wid, views );
                    
                    // Kept in memory only, so a fresh WidgetState binds the tap again.
                    sWid.clickBound = true;
                }else {
                    aw.partiallyUpdateAppWidget( wid, views );
                }
            }else{
                // Without a second hand, push the dial only when it was redrawn.
                
                if( needToUpdateBitmap ) {
                    final RemoteViews views = new RemoteViews( "com.example.watchlivewallpaper", R.layout.widget_extended );
                    views.setImageViewBitmap( R.id.dial, sWid.dialBitmap );
                    if( ! sWid.clickBound ) {
                        views.setOnClickPendingIntent( R.id.dial, 
                                PendingIntent.getBroadcast( c, 0, new Intent( c, AppWidgetProviderExtended.class ).setAction( "tap_on_widget" ), 0 ) );
                        
                        aw.updateAppWidget( wid, views );
                        
                        sWid.clickBound = true;
                    }else {
                        aw.partiallyUpdateAppWidget( wid, views );
                    }
                }
            }
        }

        // Reverse order so removing an entry does not skip the next one; bitmaps of widgets no
        // longer listed are recycled.
        for( int i = widgetStates.size() - 1; i >= 0; i-- ){
            if( widgetStates.get(i).active == false ) {
                final WidgetState sWid = widgetStates.get( i );
                if( sWid.widgetBitmap != null ){
                    sWid.widgetBitmap.recycle();
                    sWid.widgetBitmap = null;
                }
                if( sWid.dialBitmap != null ){
                    sWid.dialBitmap.recycle();
                    sWid.dialBitmap = null;
                }
                widgetStates.remove( i );
            }
        }
        
        // Called once per pass, so after a double tap the hands stay hidden for three widget
        // updates.
        settings.decrementHideCount();
        
        if( settings.ttsInterval > 0 ) {
            // Speaks only if an update lands on second 0; an interval of 15 speaks at :00, :15,
            // :30 and :45.
            if( cal.get( Calendar.SECOND ) == 0 && ( cal.get( Calendar.MINUTE ) % settings.ttsInterval ) == 0 ) {
                ClockSettings.speakTime( c );
            }
        }
    }
    
    public static void invalidateCache(){
        // The next updateWidgets call reloads preferences and redraws every dial.
        settings.cachedMinute = -1;
    }
}
