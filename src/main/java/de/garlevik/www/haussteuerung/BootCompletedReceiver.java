/*
 * On boot, reads the stored settings and starts each background service whose auto-start option is
 * enabled: socket server, location, speech and webcam. From Android O on, services are started
 * with startForegroundService. The platform then requires each such service to call
 * startForeground shortly after it starts, or the system stops it.
 */
package de.garlevik.www.haussteuerung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.garlevik.www.haussteuerung.webcam.ServiceWebCam;
import de.garlevik.www.haussteuerung.webcam.ServiceWebCamOld;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored rather than compared.
        if(action != null) {
            if (action.equals("android.intent.action.BOOT_COMPLETED")){
                ThiemoParameter thiemoParameter = new ThiemoParameter(context.getApplicationContext(), 2);
                if (thiemoParameter.getIpSocketAuto()) {
                    // Below O a plain startService is enough; O and newer restrict background
                    // starts, hence the foreground variant.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(new Intent(context, ServiceSocketServer.class));
                    } else {
                        context.startForegroundService(new Intent(context, ServiceSocketServer.class));
                    }
                }
                if (thiemoParameter.getIpLocationAuto()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(new Intent(context, ServiceLocation.class));
                    } else {
                        context.startForegroundService(new Intent(context, ServiceLocation.class));
                    }
                }
                // Speech starts at boot only when auto-start is on and standby mode is off; with
                // standby on it is left for later.
                if (thiemoParameter.getIpVoiceAuto() && !thiemoParameter.getIpVoiceStandbyMode()) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(new Intent(context, ServiceSpeech.class));
                    } else {
                        context.startForegroundService(new Intent(context, ServiceSpeech.class));
                    }
                }
                if(thiemoParameter.getIpWebCamAuto()) {
                    // Lollipop and newer get ServiceWebCam with the version-dependent start call.
                    // Older devices get ServiceWebCamOld through plain startService, which also
                    // covers them because they are always below O.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            context.startService(new Intent(context, ServiceWebCam.class));
                        } else {
                            context.startForegroundService(new Intent(context, ServiceWebCam.class));
                        }
                    } else {
                        context.startService(new Intent(context, ServiceWebCamOld.class));
                    }
                }
            }
        }
    }

}
