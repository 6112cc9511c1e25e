/*
 * Receives the home-screen widget's broadcasts and routes every redraw through
 * WidgetUpdater.updateWidgets. An update draws at once and arms a repeating RTC alarm that sends
 * ACTION_TICK back here each second. Disabling the last widget cancels that alarm. A
 * "tap_on_widget" broadcast goes to the shared WidgetUpdater.settings before the redraw.
 */
package com.style_7.watchlivewallpaper_7pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import clock.face.WidgetUpdater;

/**
 * The home-screen widget that Android starts. Every update goes through WidgetUpdater; a
 * repeating alarm ticks it each second while widgets exist, and the dial's tap broadcast
 * counts towards a double tap.
 */
public class AppWidgetProviderExtended extends AppWidgetProvider {

    public static final String ACTION_TICK = "tick";

    @Override
    public void onUpdate( final Context context, final AppWidgetManager manager, final int[] ids ){
        WidgetUpdater.updateWidgets( context );
        final AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        // Each update re-arms with an equal PendingIntent, which replaces the earlier alarm, so
        // only one stays scheduled however many updates arrive.
        am.setRepeating( AlarmManager.RTC, System.currentTimeMillis() + 1000, 1000, tick( context ) );
    }

    @Override
    public void onDisabled( final Context context ){
        final AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        am.cancel( tick( context ) );
    }

    @Override
    public void onReceive( final Context context, final Intent intent ){
        super.onReceive( context, intent );
        if( "tap_on_widget".equals( intent.getAction() ) ){
            WidgetUpdater.settings.onTap( context );
            WidgetUpdater.updateWidgets( context );
        } else if( ACTION_TICK.equals( intent.getAction() ) ){
            WidgetUpdater.updateWidgets( context );
        }
    }

    private static PendingIntent tick( final Context context ){
        // The same request code, class and action on every call let onDisabled's cancel match the
        // alarm set in onUpdate.
        return PendingIntent.getBroadcast( context, 0, new Intent( context, AppWidgetProviderExtended.class ).setAction( ACTION_TICK ), 0 );
    }
}
