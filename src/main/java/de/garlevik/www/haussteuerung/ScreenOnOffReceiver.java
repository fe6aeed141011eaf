/*
 * Reacts to screen-off and screen-on broadcasts by starting ServiceSpeechStandby with a boolean
 * "screen_state" extra, true when the screen went off and false when it came on, but only while
 * the voice standby mode setting is enabled.
 */
package de.garlevik.www.haussteuerung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/*
 * Screen on off receiver
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ThiemoParameter thiemoParameter = new ThiemoParameter(context.getApplicationContext(), 2);
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && thiemoParameter.getIpVoiceStandbyMode())
        {
            Intent serviceIntent = new Intent(context, ServiceSpeechStandby.class);
            serviceIntent.putExtra("screen_state", true);
            // Android O and later restrict starting services from the background, so
            // startForegroundService is used there; older releases use plain startService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                context.startService(serviceIntent);
            }else{
                context.startForegroundService(serviceIntent);
            }
        }

        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON) && thiemoParameter.getIpVoiceStandbyMode())
        {
            Intent serviceIntent = new Intent(context, ServiceSpeechStandby.class);
            serviceIntent.putExtra("screen_state", false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                context.startService(serviceIntent);
            }else{
                context.startForegroundService(serviceIntent);
            }
        }
    }
}
