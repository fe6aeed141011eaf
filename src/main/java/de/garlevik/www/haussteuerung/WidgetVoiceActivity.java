/*
 * Handles one voice request started from the voice widget: it can show over the lock screen, sets
 * the text of every WidgetVoice instance, then either runs a speech recognition or, when
 * getIpFirst is off, sets a message, marks speaking finished and closes. A recognized phrase may
 * be spoken back and, when getIpFirst is on, is passed through three SymconSendVariables.send
 * calls in a fixed order. While resumed it binds ServiceSpeech if offline voice is enabled; it
 * cancels that service's listening during recognition and calls startListening afterwards. The
 * speak-finished flag on thiemoVoice is the shared signal: onDestroy waits on it before releasing
 * the voice engine and notifying WidgetVoice.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Widget-launched activity that can open over the lock screen. It either runs one speech
 * recognition or closes at once. Either way, the speech engine is released once speech output
 * reports finished.
 */
public class WidgetVoiceActivity extends Activity {
    private ThiemoVoice thiemoVoice;
    private ThiemoParameter thiemoParameter;
    /**
     * Request code checked in onActivityResult; results with any other code fall through to super
     * untouched.
     */
    private final static int checkspeech = 1111;
    /**
     * Set and cleared only by mConnection and null until the service is bound, so each use below
     * is null-checked.
     */
    private ServiceSpeech mServiceSpeech;
    private boolean mBounded;
    /**
     * Application context kept so the thread started in onDestroy can still broadcast after the
     * activity itself is gone.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together these window flags let the widget open the activity over a locked screen and
        // wake the display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        thiemoParameter = new ThiemoParameter(getApplicationContext(),2);
        ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(),this);
        // The locale is switched only when the stored language differs from the default resource
        // string; otherwise the device locale stays.
        if(!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
            thiemoLanguage.setLocale(thiemoParameter.getIpLanguage(),false);
        }
        context = getApplicationContext();
        // update Widget display
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(),R.layout.widget_voice);
        ComponentName thisWidget = new ComponentName( this, WidgetVoice.class );
        // updateAppWidget with a ComponentName writes this text into all WidgetVoice instances,
        // not one widget id.
        remoteViews.setTextViewText(R.id.textViewWidgetVoice,getString(R.string.widgetResultSymcon));
        appWidgetManager.updateAppWidget(thisWidget,remoteViews);
        thiemoVoice = new ThiemoVoice(getApplicationContext(),this,thiemoParameter);
        // Runs before recognition so the Bluetooth input and output settings read later in
        // onActivityResult match the adapter; with no adapter or a disabled one both are forced
        // false.
        checkBluetooth();
        if(thiemoParameter.getIpFirst())
        {
            if (mServiceSpeech!=null)
            {
                // cancel permanent listening
                mServiceSpeech.cancelRequest();
            }
            thiemoVoice.callSpeechRecognition(1);
        }
        else
        {
            // In this branch the activity finishes at once, before the engine is ready, so nothing
            // speaks and the flag is set for onDestroy.
            thiemoVoice.setThiemovoiceoutput(getString(R.string.second));
            thiemoVoice.speak(true);
            thiemoVoice.setSpeakHasFinished(true);
            finish();
        }

    }
    private void checkBluetooth()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) {
            // device does not support Bluetooth
            thiemoParameter.setIpBluetoothOutput(false);
            thiemoParameter.setIpBluetoothInput(false);
        } else {
            if (bluetoothAdapter.isEnabled()) {
                BluetoothProfile.ServiceListener serviceListener = new BlueToothListener(bluetoothAdapter, thiemoParameter);
                bluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.HEADSET);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, null);
            } else
            {
                // Bluetooth adapter isn't enabled
                thiemoParameter.setIpBluetoothOutput(false);
                thiemoParameter.setIpBluetoothInput(false);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause ties the connection to the visible period, and it
        // is redone on each resume.
        bindPermanentListening();
    }
    private void bindPermanentListening(){
        // Only offline voice mode uses ServiceSpeech; otherwise mServiceSpeech stays null and
        // every startListening and cancelRequest call is skipped.
        if (thiemoParameter.getIpVoiceOffline()) {
            bindService(new Intent(this,ServiceSpeech.class),
                    mConnection, WidgetVoiceActivity.BIND_AUTO_CREATE);
        }
    }
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServiceSpeech = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            ServiceSpeech.LocalBinder mLocalBinder = (ServiceSpeech.LocalBinder)service;
            mServiceSpeech = mLocalBinder.getService();
            // The connection comes after onCreate: permanent listening is cancelled here while the
            // recognition still waits for its result, and onActivityResult starts it again.
            if (thiemoVoice.getThiemovoiceinput().equals("") && !isFinishing()) {
                mServiceSpeech.cancelRequest();
            }
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // The flag limits unbinding to a connection that actually completed, and clearing it keeps
        // a second pause from unbinding again.
        if(mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == checkspeech && resultCode == RESULT_OK) {
            // Restores phone audio after Bluetooth headset capture only when spoken output is off;
            // with speech output on, routing is left unchanged here.
            if (thiemoParameter.getIpBluetoothInput()&&!thiemoParameter.getIpSpeech()) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(thiemoParameter.getIpBluetoothOldMode());
                if(!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
            //! we have the text to check!
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer lists candidates best first, so only allvoice[0] is used below.
            String[] allvoice = (thingsYouSaid.toArray(new String[thingsYouSaid.size()]));
            // Empty list: with speech and read-response both on, the noVoiceDetection text is
            // spoken; otherwise the flag is set directly so onDestroy does not wait.
            if(thingsYouSaid.isEmpty())
            {
                if (thiemoParameter.getIpSpeech().equals(true)&&thiemoParameter.getIpReadResponse().equals(true))
                {
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.noVoiceDetection));
                    thiemoVoice.speak(true);
                }
                else
                {
                    thiemoVoice.setSpeakHasFinished(true);
                }
                finish();
            }
            else
            {
                if (thiemoParameter.getIpSpeech().equals(true)&&thiemoParameter.getIpReadResponse().equals(true))
                {
                    // send to sound and check voice input
                    thiemoVoice.setThiemovoiceoutput(allvoice[0]);
                    thiemoVoice.speak(false);
                }
                else thiemoVoice.setSpeakHasFinished(true);
                // The stored input is what the sendinput call below transmits.
                thiemoVoice.setThiemovoiceinput(allvoice[0]);
                if (thiemoParameter.getIpFirst())
                {
                    // more as 1 operation!
                    // do check connection
                    SymconSendVariables.send(this,getApplicationContext(),R.layout.widget_voice,"checkconnection",0,0,"",false,0,thiemoParameter,thiemoVoice,null,"",R.id.textViewWidgetVoice,WidgetVoice.class,null);
                    SymconSendVariables.send(this,getApplicationContext(),R.layout.widget_voice,"sendinput",thiemoParameter.getIpReceive(),0,thiemoVoice.getThiemovoiceinput(),false,0,thiemoParameter,thiemoVoice,null,"",R.id.textViewWidgetVoice,WidgetVoice.class,null);
                    SymconSendVariables.send(this,getApplicationContext(),R.layout.widget_voice,"receiveoutput",thiemoParameter.getIpSend(),0,"",false,0, thiemoParameter,thiemoVoice,null,"close", R.id.textViewWidgetVoice,WidgetVoice.class,null);
                    if (mServiceSpeech!=null)
                    {
                        // start permanent listening
                        mServiceSpeech.startListening();
                    }
                }
            }
        }
        // Cancel and no-match are handled alike: mark speaking done so onDestroy can proceed,
        // restart listening if bound, then close.
        if (requestCode == checkspeech && resultCode == RESULT_CANCELED) {
            thiemoVoice.setSpeakHasFinished(true);
            if (mServiceSpeech!=null)
            {
                // start permanent listening
                mServiceSpeech.startListening();
            }
            finish();
        }
        if (requestCode == checkspeech && resultCode == RecognizerIntent.RESULT_NO_MATCH) {
            thiemoVoice.setSpeakHasFinished(true);
            if (mServiceSpeech!=null)
            {
                // start permanent listening
                mServiceSpeech.startListening();
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a Back press ends the activity; repeats from holding the key
        // do not, and every event is still passed to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            thiemoVoice.setSpeakHasFinished(true);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy(){
        // A worker thread, not the main thread, polls every 300 ms. wait() needs the monitor of
        // the runnable, hence the synchronized block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Engine release and the widget broadcast run only once this loop sees the flag
                // set.
                while(!thiemoVoice.isSpeakHasFinished())
                {
                    // wait till speak has finished
                    try {
                        synchronized(this) {
                            wait(300);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                thiemoVoice.onDestroy();
                Intent intent = new Intent(context, WidgetVoice.class);
                // The explicit component means only WidgetVoice receives this action, the same
                // string WidgetVoiceLock declares as ACTION_FROM_ACTIVITY.
                intent.setAction("ACTION_FROM_ACTIVITY");
                context.sendBroadcast(intent);
            }
        }).start();
        // super.onDestroy returns at once while the thread keeps running past the activity, which
        // is why it uses the stored application context.
        super.onDestroy();
    }



}
