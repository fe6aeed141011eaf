package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;

/**
 * Shown over the lock screen from the lock widget. It runs one speech recognition, waits for the
 * result off the UI thread, then speaks an error or forwards the recognised text.
 */
public class WidgetVoiceLockActivity extends Activity {
    private Context context;
    private ThiemoVoice thiemoVoice;
    private ThiemoParameter thiemoParameter;
    private ServiceSpeech mServiceSpeech;
    private boolean mBounded;
    private WaitResult waitResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Auch über dem Sperrbildschirm anzeigen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        thiemoParameter = new ThiemoParameter(getApplicationContext(),2);
        ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(), this);
        // The locale is switched only when the stored language differs from the default resource
        // string.
        if (!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
            thiemoLanguage.setLocale(thiemoParameter.getIpLanguage(), false);
        }
        context = getApplicationContext();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.widget_voicelock);
        ComponentName thisWidget = new ComponentName(this, WidgetVoiceLock.class);
        // The widget text is updated before recognition starts, so it changes as soon as the
        // activity opens.
        updateViews.setTextViewText(R.id.textViewWidgetVoiceLock, getString(R.string.widgetResultSymcon));
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
        // Runs before ThiemoVoice is created with the same parameter object, so the Bluetooth
        // flags are already set by then.
        checkBluetooth();
        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);
        if (thiemoParameter.getIpFirst()) {
            if (mServiceSpeech != null) {
                //Permanent Listening sofort ausschalten
                mServiceSpeech.cancelRequest();
            }
            // WaitResult polls for the input this call produces; onPostExecute then decides
            // whether the activity finishes.
            thiemoVoice.callSpeechRecognition(2);
            waitResult = new WaitResult();
            waitResult.execute("");
        } else {
            // When getIpFirst is false, no recognition runs and the activity closes at once, before
            // the engine is ready, so nothing speaks and the flag is set for onDestroy.
            thiemoVoice.setThiemovoiceoutput(getString(R.string.second));
            thiemoVoice.speak(true);
            thiemoVoice.setSpeakHasFinished(true);
            finish();
        }
    }

    private void checkBluetooth () {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a disabled adapter both clear input and output, so neither flag
        // stays on from an earlier run.
        if (mBluetoothAdapter == null) {
            //Device does not support Bluetooth oder sound transfer over bluetooth is not possible
            //Set to the defaults (0 - no bluehtooth is possible)
            thiemoParameter.setIpBluetoothOutput(false);
            thiemoParameter.setIpBluetoothInput(false);
        }else {
            if (!mBluetoothAdapter.isEnabled()) {
                //Bluetooth is not activated
                //Set to the defaults (0 - no bluehtooth is possible)
                thiemoParameter.setIpBluetoothOutput(false);
                thiemoParameter.setIpBluetoothInput(false);
            } else {
                //Bluetooth is possible and activated - We use the BluetoothProfile.HEADSET crossover profile
                BluetoothProfile.ServiceListener mProfileListener;
                mProfileListener = new BlueToothListener(mBluetoothAdapter, thiemoParameter);
                //a - ProxyObtained. Now we can try to establish a connection to a Bluetooth Device which has the same profile
                //b - We need the Application Context and the Profile Service Listener
                mBluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds in onResume and unbinds in onPause, and only when getIpVoiceOffline is set.
        // Otherwise mServiceSpeech stays null and every startListening call below is skipped.
        bindPermanentListening();
    }

    private void bindPermanentListening() {
        if (thiemoParameter.getIpVoiceOffline()){
            Intent mIntent = new Intent(this, ServiceSpeech.class);
            mBounded = bindService(mIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mBounded is set by a successful bindService, so a binding whose connection has not
        // arrived yet is unbound as well.
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mServiceSpeech here is why every caller checks it for null before use.
            mBounded = false;
            mServiceSpeech = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            ServiceSpeech.LocalBinder mLocalBinder = (ServiceSpeech.LocalBinder)service;
            mServiceSpeech = mLocalBinder.getService();
            // The connection comes after onCreate: permanent listening is cancelled here while the
            // recognition still waits for input, and onPostExecute starts it again.
            if (thiemoVoice.getThiemovoiceinput().equals("") && !isFinishing()) {
                mServiceSpeech.cancelRequest();
            }
        }
    };

    /**
     * Runs on the AsyncTask thread, never the UI thread. It polls once per second for at most 59
     * ticks (about 59 s) and returns "" if nothing arrived. An interrupted wait does not advance
     * ticks, so interrupts lengthen the wait.
     */
    protected String waitForResult() {
        int ticks = 0;
        while (thiemoVoice.getThiemovoiceinput().equals("") && ticks < 59) {
            try {
                synchronized (this) {
                    wait (1000);
                    ticks = ticks + 1;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return thiemoVoice.getThiemovoiceinput();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down counts, not auto-repeats. Setting speakHasFinished lets
        // onDestroy skip its wait loop.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            thiemoVoice.setSpeakHasFinished(true);
            if (mServiceSpeech != null) {
                mServiceSpeech.startListening();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // A result that comes after the activity is gone is neither spoken nor sent, so with
        // onPostExecute not run, nothing of this activity speaks.
        if (waitResult != null && waitResult.getStatus() != AsyncTask.Status.FINISHED) {
            waitResult.cancel(false);
            thiemoVoice.setSpeakHasFinished(true);
        }
        //Warten bis TTS fertig gesprochen hat, sonst wird gesprochen, wenn die Activity nicht mehr existiert
        // The wait runs on a worker thread, so the main thread can still deliver the speech
        // callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!thiemoVoice.isSpeakHasFinished()) {
                    try {
                        synchronized (this) {
                            wait(300);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //TTS engine Freigabe
                thiemoVoice.onDestroy();

                // The saved application context is used because the broadcast is sent while this activity
                // is being torn down.
                Intent intent= new Intent(context, WidgetVoiceLock.class);
                intent.setAction("ACTION_FROM_ACTIVITY");
                context.sendBroadcast(intent);
            }
        }).start();

        super.onDestroy();
    }

    private class WaitResult extends AsyncTask <String, Void, String>{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return waitForResult();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // "1" to "9" each select one error message resource. It is spoken only if getIpSpeech
            // is set; otherwise speakHasFinished is set so onDestroy does not wait. Every case
            // resumes listening and finishes.
            switch (result) {
                case "1":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNetworkTimeout));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "2":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNetwork));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "3": if (thiemoParameter.getIpSpeech()) {
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.errorAudio));
                    thiemoVoice.speak(true);
                }else {
                    thiemoVoice.setSpeakHasFinished(true);
                }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "4":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorServer));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "5":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorClient));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "6":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorSpeechTimeout));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "7":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNoMatch));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "8":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorRecognizerBusy));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                case "9":
                    if (thiemoParameter.getIpSpeech()) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorInsufficientPermissions));
                        thiemoVoice.speak(true);
                    }else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    //Weitermachen mit Permanent Listening
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    finish();
                    break;
                default:
                    // "" is also what waitForResult returns on timeout. The message here needs
                    // both speech and read-response to be enabled.
                    if (result.isEmpty()) {
                        //Es wurde nix gefunden
                        if (thiemoParameter.getIpSpeech() && thiemoParameter.getIpReadResponse()) {
                            thiemoVoice.setThiemovoiceoutput(getString(R.string.noVoiceDetection));
                            thiemoVoice.speak(true);
                        }else {
                            thiemoVoice.setSpeakHasFinished(true);
                        }
                        //Weitermachen mit Permanent Listening
                        if (mServiceSpeech != null) {
                            mServiceSpeech.startListening();
                        }
                        finish();
                    } else {
                        // The recognised text is read back only when both getIpSpeech and
                        // getIpReadResponse are set. This branch does not call finish().
                        if (thiemoParameter.getIpSpeech()) {
                            if (thiemoParameter.getIpReadResponse()) {
                                //Was wurde erkannt
                                thiemoVoice.setThiemovoiceoutput(result);
                                thiemoVoice.speak(true);
                            }
                        } else {
                            thiemoVoice.setSpeakHasFinished(true);
                        }
                        // Stored as input because the "sendinput" call below reads it back from
                        // thiemoVoice.
                        thiemoVoice.setThiemovoiceinput(result);
                        //Send to Symcon
                        if (thiemoParameter.getIpFirst()) {
                            //Am Anfang wird der Verbindungscheck gestartet
                            SymconSendVariables.send(WidgetVoiceLockActivity.this, getApplicationContext(), R.layout.widget_voicelock, "checkconnection", 0, 0, "", false, 0, thiemoParameter, thiemoVoice, null, "", R.id.textViewWidgetVoiceLock, WidgetVoiceLock.class, null);
                            SymconSendVariables.send(WidgetVoiceLockActivity.this, getApplicationContext(), R.layout.widget_voicelock, "sendinput", thiemoParameter.getIpReceive(), 0, thiemoVoice.getThiemovoiceinput(), false, 0, thiemoParameter, thiemoVoice, null, "", R.id.textViewWidgetVoiceLock, WidgetVoiceLock.class, null);
                            SymconSendVariables.send(WidgetVoiceLockActivity.this, getApplicationContext(), R.layout.widget_voicelock, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0, thiemoParameter, thiemoVoice, null, "close", R.id.textViewWidgetVoiceLock, WidgetVoiceLock.class, null);
                            if (mServiceSpeech != null) {
                                mServiceSpeech.startListening();
                            }
                        }
                    }
                    break;
            }
        }
    }
}
