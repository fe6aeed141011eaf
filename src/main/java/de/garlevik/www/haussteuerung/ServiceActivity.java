/*
 * Shows a short-lived window that wakes the device: it dismisses the keyguard, shows over the lock
 * screen, turns the screen on and keeps it on, then finishes itself from a background task after a
 * brief sleep. When destroyed, it clears ThiemoRunningActivity.activityDeactivateStandby.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

public class ServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finishes this activity again right after a short delay
        AsyncTaskActivity asyncTaskActivity = new AsyncTaskActivity(this);
        asyncTaskActivity.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThiemoRunningActivity.activityDeactivateStandby = false;
    }

    private class AsyncTaskActivity extends AsyncTask<String, Void, String> {
        Activity mActivity;

        AsyncTaskActivity(Activity activity){
            mActivity = activity;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String...sText) {
            int divisor = 1;
            // 1/divisor is 1, so the loop runs once and sleeps 5 ms; an interrupt only prints the
            // trace and the task still returns normally.
            for (int i=0; i< 1/divisor; i++ ) {
                try {
                    Thread.sleep(5);
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread after the sleep; finishing here leads to onDestroy and its
            // flag reset.
            mActivity.finish();
        }
    }
}
