/*
 * Creates the one TextToSpeech engine in ClockSettings.tts when the process starts. When
 * initialisation succeeds, it sets ttsReady, and if ttsPending was set meanwhile it clears the
 * flag and speaks the time once through ClockSettings.speakTime. Any other status leaves ttsReady
 * false.
 */
package clock.face;

import android.app.Application;
import android.speech.tts.TextToSpeech;

/**
 * The app's process: creates the one speech engine that the wallpaper and the widget share,
 * and speaks a request that came before the engine was ready.
 */
public class ClockApplication extends Application {

    @Override
    public void onCreate(){
        super.onCreate();
        ClockSettings.tts = new TextToSpeech( this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit( final int status ){
                if( status == TextToSpeech.SUCCESS ){
                    ClockSettings.ttsReady = true;
                    if( ClockSettings.ttsPending ){
                        ClockSettings.ttsPending = false;
                        ClockSettings.speakTime( ClockApplication.this );
                    }
                }
            }
        } );
    }
}
