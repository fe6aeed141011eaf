/*
 * Speaks text through the platform text-to-speech engine and captures spoken input through the
 * platform speech recognizer, routing audio either over the normal media path or over a Bluetooth
 * headset link (SCO), as ThiemoParameter settings decide. speak() holds text back until onInit
 * reports the engine ready, then picks a stream and audio focus, sets the speed and queues the
 * text. The progress callbacks flip speakInProgress and speakHasFinished and, when the caller
 * asked for bluetoothStop, tear the headset link down and call StopBluetooth.
 * callSpeechRecognition() polls those flags until speech ends, looks up the headset through
 * SetupBluetooth, prepares routing, then launches either the system recognition activity (decision
 * 1) or the in-process SpeechRecognizer (decision 2), whose listener writes the phrase or an error
 * code into thiemovoiceinput. ThiemoParameter acts as shared state: SetupBluetooth writes the
 * Bluetooth input and output flags that speak and the listener read later.
 */
package de.garlevik.www.haussteuerung;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnInitListener so the TextToSpeech built in the constructor reports readiness to
 * onInit on this object; the View.OnClickListener method has an empty body.
 */
public class ThiemoVoice implements TextToSpeech.OnInitListener, View.OnClickListener {

    /**
     * sourceActivity supplies system services, permission checks, recognition activities, profile
     * proxies and UI-thread toasts; context supplies resource strings, the engines and the
     * telephony lookups.
     */
    private Activity sourceActivity;
    private Context context;
    /**
     * Created in the constructor, given a new listener and started only by decision 2 of
     * callSpeechRecognition, and destroyed in onDestroy.
     */
    private SpeechRecognizer sr;
    private TextToSpeech tts;
    /**
     * Configuration and shared flags: language, speed, Bluetooth device name, wait time, saved
     * audio mode, and the Bluetooth input and output flags that SetupBluetooth rewrites.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Text for the next speak call; it must be set through the setter before speak, because speak
     * and a replay from onInit both read this field, not a parameter.
     */
    private String thiemovoiceoutput = "";
    /**
     * Result of in-process recognition: empty while listening, the last recognized phrase after
     * onResults, or the error code as a decimal string after onError.
     */
    private String thiemovoiceinput = "";
    /**
     * Request code for startActivityForResult in decision 1; the activity's onActivityResult has
     * to compare against the same value to pick out the recognition result.
     */
    private final static int checkspeech = 1111;
    /**
     * False from the start of an utterance until onDone or onError; callSpeechRecognition polls it
     * to know when it may start listening.
     */
    private boolean speakHasFinished;
    /**
     * Set only by onInit on success; until then speak stores the request in queuedText instead of
     * speaking.
     */
    private boolean initialized = false;
    /**
     * Non-null means speak was called before the engine was ready. onInit only tests it for null;
     * the replayed speak reads thiemovoiceoutput again, so it speaks whatever that field holds at
     * init time.
     */
    private String queuedText;
    /**
     * Assigned in speak and read by the progress callbacks, which therefore rely on speak having
     * run before any utterance finishes.
     */
    private AudioManager am;
    /**
     * Copied from the speak argument; when true, the progress callbacks release the headset link
     * and audio focus once nothing is left speaking.
     */
    private boolean bluetoothStop;
    /**
     * Both fields are reset by SetupBluetooth and StopBluetooth; the headset proxy arrives later
     * through a ServiceListener and is closed inside that callback.
     */
    private BluetoothAdapter btAdapter;
    private BluetoothHeadset btHeadset;
    /**
     * Set true by speak before queuing and by onStart; callSpeechRecognition waits only while it
     * is true.
     */
    private boolean speakInProgress;
    /**
     * Registered in the constructor. On Lollipop and later every speak call installs a replacement
     * listener with the same flag handling right after queuing the text.
     */
    private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            speakInProgress = true;
            speakHasFinished = false;
        }

        @Override
        public void onDone(String utteranceId) {
            speakHasFinished = true;
            speakInProgress = false;
            // Pauses 100 ms on this listener's own monitor; the teardown below then runs only if
            // the engine reports nothing speaking, so an utterance already queued behind this one
            // keeps the headset route.
            try {
                synchronized (this) {
                    this.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Teardown order: SCO off, mode back to normal, speakerphone on, focus released, then
            // the headset's voice recognition stopped through StopBluetooth.
            if (bluetoothStop && !tts.isSpeaking()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
                // Before O focus is released with a null listener; from O on abandonment takes an
                // AudioFocusRequest, so one is built with voice-communication attributes and the
                // inert AudioFocusHelper listener.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocus(null);
                } else {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                    Handler mMyHandler = new Handler();
                    AudioFocusRequest mFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(audioAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                    .build();
                    am.abandonAudioFocusRequest(mFocusRequest);
                }
                StopBluetooth();
            }
        }

        @Override
        public void onError(String utteranceId) {
            // Only speakHasFinished changes here, which is enough to end the wait loop in
            // callSpeechRecognition; speakInProgress keeps its value.
            speakHasFinished = true;
            try {
                synchronized (this) {
                    this.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Same teardown as onDone, after the same 100 ms pause, so a failed utterance still
            // frees the headset link when bluetoothStop was requested.
            if (bluetoothStop && !tts.isSpeaking()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocus(null);
                } else {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                    Handler mMyHandler = new Handler();
                    AudioFocusRequest mFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(audioAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                    .build();
                    am.abandonAudioFocusRequest(mFocusRequest);
                }
                StopBluetooth();
            }
        }
    };

    /**
     * Building TextToSpeech starts binding the engine asynchronously, so onInit may run after the
     * first speak call; the constructor therefore cannot speak itself.
     */
    public ThiemoVoice(Context context, Activity sourceActivity, ThiemoParameter thiemoParameter) {
        this.context = context;
        this.sourceActivity = sourceActivity;
        this.tts = new TextToSpeech(this.context, this);
        tts.setOnUtteranceProgressListener(mProgressListener);
        sr = SpeechRecognizer.createSpeechRecognizer(this.context);
        this.thiemoParameter = thiemoParameter;
    }

    /**
     * Has an empty body; clicks on a view using this listener have no effect.
     */
    public void onClick(View v) {

    }

    public void setThiemovoiceoutput(String thiemovoiceoutput) {
        this.thiemovoiceoutput = thiemovoiceoutput;
    }

    /**
     * Callers read this after recognition; see the field for the three possible kinds of content.
     */
    String getThiemovoiceinput() {
        return thiemovoiceinput;
    }

    void setThiemovoiceinput(String thiemovoiceinput) {
        this.thiemovoiceinput = thiemovoiceinput;
    }

    /**
     * True once the current utterance has ended or failed; false while one is playing.
     */
    boolean isSpeakHasFinished() {
        return speakHasFinished;
    }

    public void setSpeakHasFinished(boolean speakHasFinished) {
        this.speakHasFinished = speakHasFinished;
    }

    /**
     * Reached once the engine has bound. A failed status leaves initialized false, so every later
     * speak call only queues.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            initialized = true;
            // German when the configured language equals the R.string.german text; any other
            // value, including an unknown one, selects English.
            if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {
                tts.setLanguage(Locale.GERMAN);
            } else {
                tts.setLanguage(Locale.ENGLISH);
            }
            // speak stored bluetoothStop before queuing, so the replay uses the value the earlier
            // caller passed.
            if (queuedText != null) {
                // if there is queued text, that wasn't spoken until now
                speak(bluetoothStop);
            }
        }
    }

    /**
     * Releases both engines; this object cannot speak or listen afterwards, because neither field
     * is recreated.
     */
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        sr.destroy();
    }

    /**
     * Chooses a stream and audio focus by output route and platform version, sets the speech rate
     * and queues thiemovoiceoutput with QUEUE_ADD, so consecutive calls play in order.
     */
    public void speak(boolean bluetoothStop) {
        // Stored before the readiness test so both the queued replay and the progress callbacks
        // see the caller's choice.
        this.bluetoothStop = bluetoothStop;
        if (!initialized) {
            // tts isn't ready, queue the text
            queuedText = thiemovoiceoutput;
        } else {
            // Clearing the queue marker keeps onInit from replaying text already spoken.
            queuedText = null;
            setTtsListener();
            // Collects the utterance id and optionally the stream as strings; before Lollipop the
            // map goes to the engine directly, later it is converted into a Bundle.
            HashMap<String, String> myHashAlarm = new HashMap<>();
            // Kept in the field because the progress callbacks use the same manager after speak
            // returns.
            am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);

            // Output not routed to Bluetooth: speech goes to the music stream with the headset
            // link switched off.
            if (!thiemoParameter.getIpBluetoothOutput()) {
                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
                // Before O, focus on the music stream is requested and released again here, before
                // the text is queued, and any SCO link is stopped.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                    am.abandonAudioFocus(null);
                } else {
                    // From O on, media usage attributes are used for the music path.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                    Handler mMyHandler = new Handler();
                    AudioFocusRequest mFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(audioAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                    .build();
                    final Object mFocusLock = new Object();
                    // The result is REQUEST_FAILED (0), REQUEST_GRANTED (1) or REQUEST_DELAYED
                    // (2), delayed being allowed by setAcceptsDelayedFocusGain. AUDIOFOCUS_GAIN
                    // also equals 1, so a grant takes the second branch; a delayed result takes
                    // neither and the engine uses its default stream.
                    int result = am.requestAudioFocus(mFocusRequest);
                    synchronized (mFocusLock) {
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                            // no focus granted, speak with the default stream
                        } else if (result == AudioManager.AUDIOFOCUS_GAIN) {
                            // On grant: music stream, SCO stopped, and the request abandoned at
                            // once, before speaking starts.
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                            am.setBluetoothScoOn(false);
                            am.stopBluetoothSco();
                            am.abandonAudioFocusRequest(mFocusRequest);
                        }
                    }
                }
            } else {
                // Output routed to Bluetooth: speech goes to the voice-call stream, which SCO
                // carries to the headset.
                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    // SCO is started only when the device supports it outside a call; the
                    // voice-call stream is chosen either way.
                    if (am.isBluetoothScoAvailableOffCall()) {
                        am.setBluetoothScoOn(true);
                        am.startBluetoothSco();
                    }
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                    // Before O the voice-call focus requested here stays held until a progress
                    // callback releases it with bluetoothStop true.
                    am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } else {
                    if (am.isBluetoothScoAvailableOffCall()) {
                        am.setBluetoothScoOn(true);
                        am.startBluetoothSco();
                    }
                    // From O on, voice-communication attributes match the voice-call stream used
                    // on grant.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                    Handler mMyHandler = new Handler();
                    AudioFocusRequest mFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(audioAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                    .build();
                    final Object mFocusLock = new Object();
                    // Same result handling as the media branch: on grant (value 1) the voice-call
                    // stream is set and the request abandoned; failed or delayed leave the stream
                    // unset.
                    int result = am.requestAudioFocus(mFocusRequest);
                    synchronized (mFocusLock) {
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                            // no focus granted, speak with the default stream
                        } else if (result == AudioManager.AUDIOFOCUS_GAIN) {
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                            am.abandonAudioFocusRequest(mFocusRequest);
                        }
                    }
                }
            }
            // Set before queuing, not only in onStart, so a callSpeechRecognition call right after
            // speak already waits even if the engine has not yet reported the start.
            speakInProgress = true;
            speakHasFinished = false;
            // Compared ignoring case against resource strings: fast gives rate 1.5, slow 0.7,
            // normal 1.0, and any other value also 1.0. A value differing only in case from
            // R.string.fast still yields 1.5.
            String speed = thiemoParameter.getIpSpeed();
            if (speed.equalsIgnoreCase(context.getString(R.string.fast))) {
                tts.setSpeechRate(1.5f);
            } else if (speed.equalsIgnoreCase(context.getString(R.string.slow))) {
                tts.setSpeechRate(.7f);
            } else if (speed.equalsIgnoreCase(context.getString(R.string.normal))) {
                tts.setSpeechRate(1f);
            } else {
                tts.setSpeechRate(1f);
            }
            // Before Lollipop the parameter map carries the utterance id and stream; later
            // versions pass the id directly and the chosen stream in a bundle. Every utterance
            // uses the same id, "MessageID", so the callbacks cannot tell utterances apart.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_ADD appends behind anything still playing instead of interrupting it.
                tts.speak(thiemovoiceoutput, TextToSpeech.QUEUE_ADD, myHashAlarm);
            } else {
                // The stream string stored earlier is parsed back into an int; without a stream
                // key the Bundle stays empty and the engine picks its default stream.
                String speakText = thiemovoiceoutput;
                Bundle params = new Bundle();
                if (myHashAlarm.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM)) {
                    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(myHashAlarm.get(TextToSpeech.Engine.KEY_PARAM_STREAM)));
                }
                tts.speak(speakText, TextToSpeech.QUEUE_ADD, params, "MessageID");
                // Installed after the text is queued; its callbacks mirror mProgressListener
                // except that focus abandonment from O on is posted to the main thread.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        speakInProgress = true;
                        speakHasFinished = false;
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        speakHasFinished = true;
                        speakInProgress = false;
                        // Same 100 ms pause as the constructor-registered listener before checking
                        // whether anything is still speaking.
                        try {
                            synchronized (this) {
                                this.wait(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (bluetoothStop && !tts.isSpeaking()) {
                            am.setBluetoothScoOn(false);
                            am.stopBluetoothSco();
                            am.setMode(AudioManager.MODE_NORMAL);
                            am.setSpeakerphoneOn(true);
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                am.abandonAudioFocus(null);
                            } else {
                                // The Handler is bound to the main looper so the focus request has
                                // a looper-backed handler whatever thread this callback runs on.
                                // Because the abandonment is posted, it can run after
                                // StopBluetooth below has started.
                                final Handler mMyHandler = new Handler(Looper.getMainLooper());
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                                .build();
                                        AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                                        AudioFocusRequest mFocusRequest =
                                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                        .setAudioAttributes(audioAttributes)
                                                        .setAcceptsDelayedFocusGain(true)
                                                        .setWillPauseWhenDucked(true)
                                                        .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                                        .build();
                                        am.abandonAudioFocusRequest(mFocusRequest);
                                    }
                                };
                                mMyHandler.post(r);
                            }
                            // Ends voice recognition on the configured headset and, if configured,
                            // the current phone call.
                            StopBluetooth();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // Sets only speakHasFinished, then follows the same teardown path as
                        // onDone.
                        speakHasFinished = true;
                        try {
                            synchronized (this) {
                                this.wait(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (bluetoothStop && !tts.isSpeaking()) {
                            am.setBluetoothScoOn(false);
                            am.stopBluetoothSco();
                            am.setMode(AudioManager.MODE_NORMAL);
                            am.setSpeakerphoneOn(true);
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                am.abandonAudioFocus(null);
                            } else {
                                // As in onDone, the focus abandonment is posted to the main looper
                                // rather than run here.
                                final Handler mMyHandler = new Handler(Looper.getMainLooper());
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                                .build();
                                        AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                                        AudioFocusRequest mFocusRequest =
                                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                        .setAudioAttributes(audioAttributes)
                                                        .setAcceptsDelayedFocusGain(true)
                                                        .setWillPauseWhenDucked(true)
                                                        .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                                        .build();
                                        am.abandonAudioFocusRequest(mFocusRequest);
                                    }
                                };
                                mMyHandler.post(r);
                            }
                            StopBluetooth();
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks the calling thread while speech is running and for the configured Bluetooth wait,
     * then sets up routing. Decision 1 opens the system recognition activity, 2 listens
     * in-process; any other value only changes routing.
     */
    void callSpeechRecognition(int decision) {
        // Polls every 100 ms and exits only once a progress callback sets speakHasFinished; an
        // utterance of 2.3 s costs about 23 polls.
        if (speakInProgress) {
            while (true) {
                try {
                    synchronized (this) {
                        this.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (speakHasFinished) {
                    break;
                }
            }
        }
        // The headset lookup finishes later in a callback, so the Bluetooth input flag tested next
        // is the one set by earlier calls or configuration.
        SetupBluetooth();
        // Without Bluetooth input, routing is forced to the normal microphone and speaker: SCO
        // off, normal mode, speakerphone on, focus released.
        if (!thiemoParameter.getIpBluetoothInput()) {
            AudioManager am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                try {
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setSpeakerphoneOn(true);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        am.abandonAudioFocus(null);
                    } else {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .build();
                        AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                        Handler mMyHandler = new Handler();
                        AudioFocusRequest mFocusRequest =
                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                        .setAudioAttributes(audioAttributes)
                                        .setAcceptsDelayedFocusGain(true)
                                        .setWillPauseWhenDucked(true)
                                        .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                        .build();
                        am.abandonAudioFocusRequest(mFocusRequest);
                    }
                } catch (NullPointerException ignored) {
                }
            }
        } else {
            // Bluetooth input: the current mode is saved in ThiemoParameter so the recognition
            // listener can restore it afterwards.
            AudioManager am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                thiemoParameter.setIpBluetoothOldMode(am.getMode());
                if (am.isBluetoothScoAvailableOffCall()) {
                    try {
                        am.setBluetoothScoOn(true);
                        am.startBluetoothSco();
                    } catch (NullPointerException ignored) {
                    }
                }
                // Communication mode with the speakerphone off lets the SCO link carry microphone
                // audio from the headset.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(false);
                }
                // getIpBluetoothWait is in milliseconds. startBluetoothSco connects
                // asynchronously, and this pause holds recognition back while the link comes up.
                // 0 means no pause; wait(0) would block until a notify that never comes.
                try {
                    // A setting of 1500 holds recognition back for 1.5 s after SCO is started.
                    synchronized (this) {
                        if (thiemoParameter.getIpBluetoothWait() > 0) {
                            this.wait(thiemoParameter.getIpBluetoothWait());
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The result comes back to sourceActivity's onActivityResult under request code
        // checkspeech, not through thiemovoiceinput.
        if (decision == 1) {
            try {
                // ServiceSpeech is stopped first when offline voice is configured; both decisions
                // do this before recognition starts.
                if (thiemoParameter.getIpVoiceOffline()) {
                    context.stopService(new Intent(sourceActivity, ServiceSpeech.class));
                }
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // German recognition when the configured language equals R.string.german, US
                // English for every other value.
                if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.GERMAN.toString());
                } else {
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
                }
                i.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speakNow));
                sourceActivity.startActivityForResult(i, checkspeech);
            } catch (ActivityNotFoundException a) {
                try {
                    sourceActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                } catch (ActivityNotFoundException e) {
                    sourceActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                }
            }
        }
        // In-process recognition; results arrive asynchronously in the listener class, and callers
        // read them through getThiemovoiceinput.
        if (decision == 2) {
            if (thiemoParameter.getIpVoiceOffline()) {
                context.stopService(new Intent(sourceActivity, ServiceSpeech.class));
            }
            // Cleared before listening so a caller polling the field sees an empty string until a
            // result or error is written.
            thiemovoiceinput = "";
            sr.setRecognitionListener(new listener());
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.GERMAN.toString());
            } else {
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
            }
            // One result is requested, so onResults normally receives a single phrase.
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            if (thiemoParameter.getIpBluetoothInput()) {
                // The calling-package extra is added only when input comes from the Bluetooth
                // headset.
                i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.thiemo");
            }
            // Platform rules require SpeechRecognizer methods to be called on the main application
            // thread.
            sr.startListening(i);
        }
    }

    /**
     * When the configured device equals the default string, both Bluetooth flags are cleared at
     * once. Otherwise the headset profile proxy is requested and the flags are set in its
     * callback.
     */
    private void SetupBluetooth() {
        if (thiemoParameter.getIpBluetooth().equals(context.getString(R.string.ipBluetoothDefault))) {
            thiemoParameter.setIpBluetoothOutput(false);
            thiemoParameter.setIpBluetoothInput(false);
        } else {
            this.btAdapter = BluetoothAdapter.getDefaultAdapter();
            btHeadset = null;
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Only the headset profile is requested below, so this becomes true whenever
                    // the callback fires for that request.
                    Boolean profile_found = false;
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                        profile_found = true;
                    }
                    String bluetoothDevice = "";
                    // Each matching device overwrites the name until the configured device is met,
                    // so with several headsets it is found wherever it is listed. The flags below
                    // are set only when the name equals the configured device.
                    for (BluetoothDevice device : btHeadset.getConnectedDevices()) {
                        if (btHeadset.isAudioConnected(device)) {
                            bluetoothDevice = device.getName();
                        }
                        if (btHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            bluetoothDevice = device.getName();
                        }
                        if (thiemoParameter.getIpBluetooth().equals(bluetoothDevice)) break;
                    }
                    // The proxy is closed as soon as the connected devices have been checked;
                    // nothing keeps it open between calls.
                    btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
                    // A name match enables Bluetooth output, and input as well when the headset
                    // profile answered; no match disables both.
                    if (thiemoParameter.getIpBluetooth().equals(bluetoothDevice)) {
                        thiemoParameter.setIpBluetoothOutput(true);
                        if (profile_found) {
                            thiemoParameter.setIpBluetoothInput(true);
                        }
                    } else {
                        thiemoParameter.setIpBluetoothOutput(false);
                        thiemoParameter.setIpBluetoothInput(false);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };
            // With no Bluetooth adapter no callback ever fires, so the flags keep their previous
            // values.
            if (btAdapter != null) {
                btAdapter.getProfileProxy(sourceActivity, profileListener, BluetoothProfile.HEADSET);
            }
        }
    }

    /**
     * Does nothing when the default device string is configured; otherwise stops headset voice
     * recognition on the configured device and, if configured, ends the current call.
     */
    private void StopBluetooth() {
        if (!thiemoParameter.getIpBluetooth().equals(context.getString(R.string.ipBluetoothDefault))) {
            this.btAdapter = BluetoothAdapter.getDefaultAdapter();
            btHeadset = null;
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                    // A device both audio-connected and connected matches both tests, so
                    // stopVoiceRecognition can be called twice for it.
                    for (BluetoothDevice device : btHeadset.getConnectedDevices()) {
                        if (btHeadset.isAudioConnected(device)) {
                            if (thiemoParameter.getIpBluetooth().equals(device.getName())) {
                                btHeadset.stopVoiceRecognition(device);
                            }
                        }
                        if (btHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            if (thiemoParameter.getIpBluetooth().equals(device.getName())) {
                                btHeadset.stopVoiceRecognition(device);
                            }
                        }
                    }
                    // The proxy is closed after the stop requests, as in SetupBluetooth.
                    btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };
            btAdapter.getProfileProxy(sourceActivity, profileListener, BluetoothProfile.HEADSET);
            // The hang-up runs right after the proxy request, without waiting for its callback.
            if (thiemoParameter.getIpBluetoothEndCall()) {
                checkPermission();
            }
        }
    }

    /**
     * Before M permissions are granted at install, so the old reflective hang-up is used directly.
     * From M on, a missing CALL_PHONE permission only shows a toast, and only when the platform
     * says a rationale should be shown; no permission request is made here.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both tests check the same permission, so the branch depends only on whether
            // CALL_PHONE is granted.
            final boolean phoneRequestAllowed = sourceActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            if (sourceActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || !phoneRequestAllowed) {
                if (sourceActivity.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    // Reached from text-to-speech progress callbacks too, so the toast is posted to
                    // the UI thread.
                    sourceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(sourceActivity, context.getString(R.string.accessPhoneNeeded), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // Version dispatch: below O the reflective path, O and O_MR1 the TelephonyManager
                // path, P and later TelecomManager.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    hangup_preo();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    hangup_o();
                } else {
                    hangup_p();
                }
            }
        } else {
            hangup_preo();
        }
    }

    /**
     * Devices without the telephony feature do nothing. endCall needs ANSWER_PHONE_CALLS; without
     * it a long toast is shown on the UI thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void hangup_p() {
        TelecomManager telecomManager = null;
        // Always true under the P requirement; only the telephony feature test can leave
        // telecomManager null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            }
        }
        if (telecomManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)
                    == PackageManager.PERMISSION_GRANTED) {
                telecomManager.endCall();
            } else {
                sourceActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(sourceActivity.getApplicationContext(),
                                context.getString(R.string.answer_phone_calls_not_granted), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Calls endCall on TelephonyManager by reflection; any failure, including a missing telephony
     * feature, falls back to hangup_preo and is then logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void hangup_o() {
        TelephonyManager tm = null;
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        try {
            if (tm == null) {
                // Thrown so a missing telephony service takes the same fallback path as a
                // reflection failure.
                throw (new NullPointerException("tm == null"));
            }
            @SuppressLint("PrivateApi") Method m_tm = tm.getClass().getMethod("endCall");
            m_tm.invoke(tm);
        } catch (Exception e) {
            hangup_preo();
            Log.e("TelephonyAnswer", "Unable to use the Telephony Manager directly.", e);
        }
    }

    /**
     * Reaches the phone service through reflection on internal classes and calls endCall. Any
     * exception is printed and swallowed, and nothing reports whether the call ended.
     */
    private void hangup_preo() {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // ends the call through the internal ITelephony interface via reflection
                @SuppressLint("PrivateApi") Class telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                // The first nested class of the interface is used as its stub when turning the
                // service binder into an interface object.
                Class telephonyStubClass = telephonyClass.getClasses()[0];
                @SuppressLint("PrivateApi") Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class serviceManagerNativeClass;
                serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");
                // asInterface receives a locally created Binder, and the returned object is used
                // to look up the service registered under the phone name.
                Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
                IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
                Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
                Object telephonyObject = serviceMethod.invoke(null, retbinder);
                Method endCall = telephonyClass.getMethod("endCall");
                endCall.invoke(telephonyObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created anew for each decision 2; its callbacks write thiemovoiceinput and, for Bluetooth
     * input, restore the routing that callSpeechRecognition changed.
     */
    private class listener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle bundle) {
            // Cleared again when the recognizer is ready, so a previous phrase or error never
            // shows during a new session.
            thiemovoiceinput = "";
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float v) {
        }

        @Override
        public void onBufferReceived(byte[] bytes) {
        }

        @Override
        public void onEndOfSpeech() {
            // Restores routing only for Bluetooth input when getIpSpeech is false: SCO off,
            // microphone unmuted, the mode saved in callSpeechRecognition put back, speakerphone
            // on, focus released.
            if (thiemoParameter.getIpBluetoothInput() && !thiemoParameter.getIpSpeech()) {
                final AudioManager am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMicrophoneMute(false);
                am.setMode(thiemoParameter.getIpBluetoothOldMode());
                if (!am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(true);
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocus(null);
                } else {
                    // The focus abandonment is posted to the main looper, as in the speech
                    // progress callbacks.
                    final Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                            AudioFocusRequest mFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(audioAttributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                            .build();
                            am.abandonAudioFocusRequest(mFocusRequest);
                        }
                    };
                    mMyHandler.post(r);
                }
            }
        }

        @Override
        public void onError(int error) {
            // The error code becomes the text result; SpeechRecognizer.ERROR_NO_MATCH (7) yields
            // "7".
            thiemovoiceinput = Integer.toString(error);
            // Unlike onEndOfSpeech and onResults, routing is restored here for Bluetooth input
            // whatever getIpSpeech says.
            if (thiemoParameter.getIpBluetoothInput()) {

                final AudioManager am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMicrophoneMute(false);
                am.setMode(thiemoParameter.getIpBluetoothOldMode());
                if (!am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(true);
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocus(null);
                } else {
                    final Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                            AudioFocusRequest mFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(audioAttributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                            .build();
                            am.abandonAudioFocusRequest(mFocusRequest);
                        }
                    };
                    mMyHandler.post(r);
                }
            }
        }

        @Override
        public void onResults(Bundle results) {
            // A null list leaves the empty string set in onReadyForSpeech; otherwise each entry
            // overwrites the field in turn.
            ArrayList<String> thiemovoiceinputs = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (thiemovoiceinputs != null) {
                for (int i = 0; i < thiemovoiceinputs.size(); i++) {
                    // the last recognized result is kept
                    thiemovoiceinput = thiemovoiceinputs.get(i);
                }
            }
            // Same restoration as onEndOfSpeech, including the getIpSpeech condition.
            if (thiemoParameter.getIpBluetoothInput() && !thiemoParameter.getIpSpeech()) {
                final AudioManager am = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMicrophoneMute(false);
                am.setMode(thiemoParameter.getIpBluetoothOldMode());
                if (!am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(true);
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocus(null);
                } else {
                    final Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper mAudioFocusListener = new AudioFocusHelper();
                            AudioFocusRequest mFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(audioAttributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(mAudioFocusListener, mMyHandler)
                                            .build();
                            am.abandonAudioFocusRequest(mFocusRequest);
                        }
                    };
                    mMyHandler.post(r);
                }
            }
        }

        @Override
        public void onPartialResults(Bundle bundle) {
        }

        @Override
        public void onEvent(int i, Bundle bundle) {
        }
    }

    /**
     * Called by speak before each utterance; its body is empty.
     */
    private void setTtsListener() {
    }

    /**
     * Focus listener for the builders, which require one; focus changes are ignored, so losing
     * focus never pauses speech.
     */
    private final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }

    }

}
