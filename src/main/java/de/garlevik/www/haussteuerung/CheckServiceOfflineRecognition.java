/*
 * Reports whether the app's ServiceSpeech appears among the services that ActivityManager lists as
 * running. It returns false when the manager is unavailable or no entry matches both package and
 * class name.
 */
package de.garlevik.www.haussteuerung;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

class CheckServiceOfflineRecognition {
    public static Boolean getServiceStatus(Context context) {
        Boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            // Integer.MAX_VALUE asks for every running service; since Android O this call only
            // lists the caller's own services.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (int i = 0; i < services.size(); i++) {
                if ("de.garlevik.www.haussteuerung".equals(services.get(i).service.getPackageName())) {
                    if ("de.garlevik.www.haussteuerung.ServiceSpeech".equals(services.get(i).service.getClassName())) {
                        serviceRunning = true;
                    }
                }
            }
        }
        return serviceRunning;
    }
}
