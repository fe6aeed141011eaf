/*
 * Wraps Android text-to-speech and speech recognition, sending audio either to the device speaker
 * or to a Bluetooth headset over SCO, according to flags held in a shared ThiemoParameter. Callers
 * set text with setThiemovoiceoutput and call speak. speak either defers the text until the engine
 * reports onInit or queues it, and the utterance callbacks then flip the speakInProgress and
 * speakHasFinished flags. callSpeechRecognition polls those flags until speaking ends, asks
 * SetupBluetooth to resolve the configured headset, switches the audio mode and starts the
 * recognizer. The recognizer's listener writes the recognized text or an error code into
 * thiemovoiceinput, which callers read through getThiemovoiceinput. After Bluetooth speaking or
 * listening, callbacks switch SCO off, reset mode and speakerphone, and release audio focus.
 * StopBluetooth then tells the headset to stop voice recognition and may end a phone call through
 * version-specific telephony calls.
 */
package de.garlevik.www.haussteuerung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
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

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * ThiemoVoiceService
 * Diese Klasse übernimmt die Sprachausgabe als auch die Sprachverarbeitung
 */
class ThiemoVoiceService implements TextToSpeech.OnInitListener, View.OnClickListener {
    /**
     * Used for system services, string resources, permission checks and Bluetooth profile proxies.
     */
    private Context context;
    /**
     * Holds the user's settings and also serves as shared state: SetupBluetooth writes the
     * Bluetooth input/output flags into it, and callSpeechRecognition stores the previous audio
     * mode there for the recognizer callbacks to restore.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Text that speak hands to the engine; it is read again on every call, including the deferred
     * call from onInit.
     */
    private String thiemovoiceoutput = "";
    /**
     * Empty while recognition is pending; afterwards it holds either the last recognized phrase or
     * a recognizer error code as a decimal string.
     */
    private String thiemovoiceinput = "";
    private TextToSpeech tts;
    /**
     * Becomes true only in onInit on SUCCESS; while false, speak only records that text is
     * waiting.
     */
    private boolean initialized;
    /**
     * Acts as a pending marker: onInit only tests it for null, and the replayed speak reads
     * thiemovoiceoutput again rather than this value.
     */
    private String queuedText;
    private SpeechRecognizer sr;
    /**
     * Set by speak and onStart, and cleared only by onDone; onError leaves it untouched.
     */
    private boolean speakInProgress;
    /**
     * Set by onDone and onError; callSpeechRecognition waits on this flag alone once
     * speakInProgress has been seen.
     */
    private boolean speakHasFinished;
    /**
     * Remembers the argument of the last speak call so that onInit can replay it and the utterance
     * callbacks know whether to tear the headset down.
     */
    private boolean bluetoothStop;
    private BluetoothAdapter btAdapter;
    /**
     * Filled asynchronously by the profile proxy callbacks in SetupBluetooth and StopBluetooth,
     * and reset to null before each proxy request.
     */
    private BluetoothHeadset btHeadset;
    /**
     * Assigned in speak; the utterance callbacks use this field, so they depend on speak having
     * run at least once.
     */
    private AudioManager audioManager;

    /**
     * Konstruktor der Klasse
     *
     * @param cont      {@link Context}
     * @param parameter {@link ThiemoParameter}
     */
    ThiemoVoiceService(Context cont, ThiemoParameter parameter) {
        context = cont;
        // Engine setup is asynchronous; onInit on this object is called later, and speak before
        // that point only defers the text.
        tts = new TextToSpeech(context, this);
        // Registered before any speak, so on releases below Lollipop every utterance reports to
        // mProgressListener.
        tts.setOnUtteranceProgressListener(mProgressListener);
        // The recognizer is bound to one explicitly named service component instead of the system
        // default; SpeechRecognizer creation is expected on the main thread.
        sr = SpeechRecognizer.createSpeechRecognizer(cont, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        thiemoParameter = parameter;
    }

    /**
     * setThiemovoiceoutput - Setzt den zum Vorlesen gewünschten Text
     *
     * @param thiemovoiceoutput String mit dem zu sprechenden Text
     */
    public void setThiemovoiceoutput(String thiemovoiceoutput) {
        this.thiemovoiceoutput = thiemovoiceoutput;
    }

    /**
     * setThiemovoiceinput - Setzt den zurückgegebenen Text
     *
     * @param thiemovoiceinput String mjt dem Spracheingabetext
     */
    void setThiemovoiceinput(String thiemovoiceinput) {
        this.thiemovoiceinput = thiemovoiceinput;
    }

    /**
     * getThiemovoiceinput - Holt den gesetzten Text
     *
     * @return String mit dem Spracheingabetext
     */
    String getThiemovoiceinput() {
        return thiemovoiceinput;
    }

    /**
     * Ermittlung ob der Sprachausgabetext fertig gesprochen wurde
     *
     * @return garantert true wenn der gesamte Text gesprochen wurde
     */
    boolean isSpeakHasFinished() {
        // Polled by callers and by callSpeechRecognition to learn when the queued speech is over.
        return speakHasFinished;
    }

    /**
     * setSpeakHasFinished - Setzt die Variable ob der gesamte Sprachausgabetext gesprochen wurde
     *
     * @param fin true wenn der Text fertig gesprochen wurde
     */
    public void setSpeakHasFinished(boolean fin) {
        // Lets callers reset the flag, for example before queuing new text.
        speakHasFinished = fin;
    }

    /**
     * onInit - Initialisiert die Sprachausgabe
     *
     * @param status Status der initialisierung
     */
    @Override
    public void onInit(int status) {
        // On any other status initialized stays false, so every later speak only records pending
        // text and nothing is spoken.
        if (status == TextToSpeech.SUCCESS) {
            initialized = true;

            // The language setting is compared with a localized resource string; any value other
            // than the German one falls back to English.
            if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {
                tts.setLanguage(Locale.GERMAN);
            } else {
                tts.setLanguage(Locale.ENGLISH);
            }

            // Replays a speak request made before the engine was ready, using the Bluetooth flag
            // from that request.
            if (queuedText != null) {
                speak(bluetoothStop);
            }
        }
    }

    /**
     * onDestroy - Gibt die Instanz frei
     */
    protected void onDestroy() {
        // Releases the engine and the recognizer; both are used by speak and
        // callSpeechRecognition, so neither should be called afterwards.
        if (tts != null) {
            tts.shutdown();
        }
        sr.destroy();
    }

    /**
     * speak - Startet die Sprachausgabe auf dem Android Device
     *
     * @param bluetooth true, wenn Bluetooth beendet werden soll
     */
    public void speak(final boolean bluetooth) {
        // Stored before the init check so a deferred request can be replayed by onInit with the
        // same flag.
        bluetoothStop = bluetooth;
        if (!initialized) {
            // Only one pending request is remembered; two calls before initialization produce a
            // single utterance of whatever text is set when onInit fires.
            queuedText = thiemovoiceoutput;
            return;
        } else {
            queuedText = null;
        }

        // Has an empty body; the listener actually in use is installed further down.
        setTtsListener();
        HashMap<String, String> options = new HashMap<>();
        assert context != null;
        // Kept in the field rather than a local because the utterance callbacks reuse it after
        // speak returns.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The Bluetooth output flag, set by SetupBluetooth, chooses between the media stream on
        // the device speaker and the voice-call stream routed over SCO.
        if (!thiemoParameter.getIpBluetoothOutput()) {
            options.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
            int streamMusic;
            //noinspection deprecation
            streamMusic = AudioManager.STREAM_MUSIC;
            // Before Android O focus is requested with the legacy call, SCO is forced off so
            // speech plays on the device, and focus is abandoned right away before speaking
            // starts.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                assert audioManager != null;
                //noinspection deprecation
                audioManager.requestAudioFocus(null, streamMusic, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Before Lollipop the options map reaches the engine itself; from Lollipop on its
                // stream is passed in a bundle.
                options.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamMusic));
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                //noinspection deprecation
                audioManager.abandonAudioFocus(null);
            } else {
                // From Android O a focus request needs attributes; media usage with speech content
                // matches the stream chosen above.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                // The listener ignores focus changes; the builder needs one because delayed gain
                // and pause-when-ducked are enabled.
                AudioFocusHelper afChangeListener = new AudioFocusHelper();
                // Bound to the main looper, so speak may also be called from a worker thread.
                Handler h = new Handler(Looper.getMainLooper());
                AudioFocusRequest audioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(attributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(afChangeListener, h)
                                .build();
                final Object focusLock = new Object();

                // The result decides whether a stream is set: on FAILED, or on a delayed grant, no
                // stream key is added and the engine plays on its default stream.
                int res = audioManager.requestAudioFocus(audioFocusRequest);
                synchronized (focusLock) {
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        options.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamMusic));
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        // Focus is released immediately after the grant, before the utterance is
                        // queued, while SCO stays off.
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    }
                }
            }

        } else {
            // Same utterance ID as the speaker branch, so the progress callbacks fire on either
            // route.
            options.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
            int streamBluetooth;
            //noinspection deprecation
            streamBluetooth = AudioManager.STREAM_VOICE_CALL;
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                // SCO is started only where the device supports it outside calls; the voice-call
                // stream is chosen either way.
                if (audioManager.isBluetoothScoAvailableOffCall()) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
                options.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamBluetooth));
                //noinspection deprecation
                audioManager.requestAudioFocus(null, streamBluetooth, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            } else {
                // Same SCO start as above, done before the focus request so the link can come up
                // while focus is negotiated.
                if (audioManager.isBluetoothScoAvailableOffCall()) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                AudioFocusHelper afChangeListener = new AudioFocusHelper();
                Handler h = new Handler(Looper.getMainLooper());
                AudioFocusRequest audioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(attributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(afChangeListener, h)
                                .build();
                final Object focusLock = new Object();

                // As in the speaker branch, only an immediate grant adds the voice-call stream; a
                // failed or delayed request leaves the stream unset.
                int res = audioManager.requestAudioFocus(audioFocusRequest);
                synchronized (focusLock) {
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        options.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamBluetooth));
                        // Released right after the grant; SCO is left running for the utterance.
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    }
                }
            }
        }
        // Set before the engine reports onStart, so a callSpeechRecognition issued right after
        // speak already sees speech in progress and waits.
        speakInProgress = true;
        speakHasFinished = false;

        // The speed setting is compared case-insensitively with localized strings: fast gives 1.5,
        // slow gives 0.7, and normal or any unmatched value gives 1.0, so an unknown value like an
        // empty setting plays at normal speed.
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

        // The pre-Lollipop overload takes the utterance ID inside options, and without an ID no
        // progress callbacks arrive. From Lollipop the ID is passed directly and the chosen
        // stream in a bundle.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            tts.speak(thiemovoiceoutput, TextToSpeech.QUEUE_ADD, options);

        } else {
            // The bundle carries only the stream; when focus was not granted immediately it stays
            // empty.
            Bundle params = new Bundle();
            if (options.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM)) {
                // The stream travels as a string in the options map and is parsed back to an int
                // here, for example the voice-call constant written by String.valueOf above.
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(options.get(TextToSpeech.Engine.KEY_PARAM_STREAM)));
            }
            // QUEUE_ADD appends to whatever is already queued, which is why the callbacks below
            // check isSpeaking before tearing down Bluetooth.
            tts.speak(thiemovoiceoutput, TextToSpeech.QUEUE_ADD, params, "MessageID");
            // Each call installs a new listener with the same logic as mProgressListener,
            // replacing it on Lollipop and later; it is set after the text has been queued.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String s) {
                    // The engine confirms the start, restating the flags that speak already set.
                    speakInProgress = true;
                    speakHasFinished = false;
                }

                @Override
                public void onDone(String s) {
                    // Marks the end before the pause below, so a caller polling speakHasFinished
                    // may continue while teardown is still pending.
                    speakHasFinished = true;
                    speakInProgress = false;
                    //warte dass Speech kommt
                    try {
                        // Waits 100 ms on the listener object, blocking the engine's callback
                        // thread, so that a following queued utterance can start and make
                        // isSpeaking true.
                        synchronized (this) {
                            this.wait(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Teardown happens only when the caller asked for it and nothing else is still
                    // speaking, so a chain of QUEUE_ADD utterances keeps SCO up until the last
                    // one.
                    if (bluetoothStop && !tts.isSpeaking()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        // Returns the device to normal mode with the speakerphone on, undoing the
                        // voice-call routing used for Bluetooth output.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            //noinspection deprecation
                            audioManager.abandonAudioFocus(null);
                        } else {
                            // Focus is released from the main thread via a posted runnable, using
                            // a request built like the one in the Bluetooth branch of speak.
                            Handler mMyHandler = new Handler(Looper.getMainLooper());
                            final Runnable r = new Runnable() {
                                public void run() {
                                    AudioAttributes attributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                            .build();
                                    AudioFocusHelper afChangeListener = new AudioFocusHelper();
                                    AudioFocusRequest audioFocusRequest =
                                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                    .setAudioAttributes(attributes)
                                                    .setAcceptsDelayedFocusGain(true)
                                                    .setWillPauseWhenDucked(true)
                                                    .setOnAudioFocusChangeListener(afChangeListener, mMyHandler)
                                                    .build();
                                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                                }
                            };
                            mMyHandler.post(r);
                        }
                        // Finally asks the headset to stop voice recognition and, if configured,
                        // ends an active call.
                        StopBluetooth();
                    }
                }

                @Override
                public void onError(String s) {
                    // Only the finished flag is set; speakInProgress stays true, which does not
                    // block callSpeechRecognition because its loop checks speakHasFinished.
                    speakHasFinished = true;
                    //warte dass Speech kommt
                    try {
                        synchronized (this) {
                            this.wait(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Same teardown as onDone, so a failed last utterance also frees the headset
                    // when bluetoothStop is set.
                    if (bluetoothStop && !tts.isSpeaking()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            //noinspection deprecation
                            audioManager.abandonAudioFocus(null);
                        } else {
                            Handler mMyHandler = new Handler(Looper.getMainLooper());
                            final Runnable r = new Runnable() {
                                public void run() {
                                    AudioAttributes attributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                            .build();
                                    AudioFocusHelper afChangeListener = new AudioFocusHelper();
                                    AudioFocusRequest audioFocusRequest =
                                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                    .setAudioAttributes(attributes)
                                                    .setAcceptsDelayedFocusGain(true)
                                                    .setWillPauseWhenDucked(true)
                                                    .setOnAudioFocusChangeListener(afChangeListener, mMyHandler)
                                                    .build();
                                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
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

    /**
     * callSpeechRecognition - Ruft den Spracheingabemodus auf
     */
    void callSpeechRecognition() {
        // If speech is under way, this polls every 100 ms on the caller's thread until
        // speakHasFinished becomes true, so a 2.3 s utterance costs about 23 polls; nothing else
        // ends the loop.
        if (speakInProgress) {
            do {
                try {
                    synchronized (this) {
                        this.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!speakHasFinished);
        }

        // The headset lookup completes later in a profile proxy callback, so the input flag
        // checked next is the value stored at this moment, possibly from an earlier call.
        SetupBluetooth();
        // Speaker path: SCO is forced off and normal mode with the speakerphone is set, so the
        // recognizer uses the device microphone.
        if (!thiemoParameter.getIpBluetoothInput()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // A NullPointerException from the SCO calls is swallowed so the remaining mode changes
            // still run.
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (NullPointerException ignored) {
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                //noinspection deprecation
                audioManager.abandonAudioFocus(null);
            } else {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                AudioFocusHelper afChangeListener = new AudioFocusHelper();
                // A Handler built without a looper binds to the calling thread's looper, so on
                // Android O and later this branch needs to run on a looper thread.
                Handler h = new Handler();
                AudioFocusRequest audioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(attributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(afChangeListener, h)
                                .build();
                // Abandons focus using a freshly built request with voice-communication
                // attributes.
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            //AudioManager aufbauen
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Saves the current mode so the recognizer callbacks can restore it after Bluetooth
            // listening.
            thiemoParameter.setIpBluetoothOldMode(audioManager.getMode());
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                try {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } catch (NullPointerException ignored) {
                }
            }
            // Communication mode together with SCO routes the headset microphone to the
            // recognizer.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The speakerphone is turned off only if it is on; the callbacks turn it back on
            // afterwards.
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            //warte dass Bluetooth kommt
            long wait = thiemoParameter.getIpBluetoothWait();
            // Gives the SCO link time to come up before listening starts. The value is in
            // milliseconds. 0 means no wait (wait(0) would block until a notify that never
            // comes), and a negative value throws IllegalArgumentException.
            try {
                synchronized (this) {
                    if (wait > 0) {
                        this.wait(wait);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared so a caller polling getThiemovoiceinput sees an empty value until onResults or
        // onError writes one.
        thiemovoiceinput = "";
        // A new listener is set each time, replacing the one from the previous session.
        sr.setRecognitionListener(new listener());
        Intent sr_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        sr_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Uses German for the German setting and US English for every other value, matching the
        // choice made in onInit.
        if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {
            sr_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.GERMAN.toString());
        } else {
            sr_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
        }
        // Asks for one candidate, so onResults normally receives a single entry.
        sr_intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Bluetooth input sends a fixed calling package string; otherwise the app's own package
        // name is passed.
        if (thiemoParameter.getIpBluetoothInput()) {
            sr_intent.putExtra("calling_package", "voice.recognition.thiemo");
        } else {
            sr_intent.putExtra("calling_package", context.getPackageName());
        }
        // Listening starts asynchronously; the result arrives later through the listener, and
        // SpeechRecognizer calls are expected on the main thread.
        sr.startListening(sr_intent);
    }

    private void setTtsListener() {
    }

    /**
     * Listener registered by the constructor; on releases below Lollipop it handles every
     * utterance, and from Lollipop speak replaces it with an equivalent listener.
     */
    private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            speakInProgress = true;
            speakHasFinished = false;
        }

        @Override
        public void onError(String utteranceId) {
            // As in the Lollipop listener, only speakHasFinished is set on error.
            speakHasFinished = true;
            //warte dass Speech kommt
            try {
                // Waits 100 ms on this listener object so a following queued utterance can start
                // before isSpeaking is checked.
                synchronized (this) {
                    this.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Tears down SCO and focus only when the last speak asked for it and the engine has
            // gone quiet.
            if (bluetoothStop && !tts.isSpeaking()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);

                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    audioManager.abandonAudioFocus(null);
                } else {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper afChangeListener = new AudioFocusHelper();
                    // Unlike the other teardown paths, this Handler binds to the looper of the
                    // thread running the callback.
                    Handler h = new Handler();
                    AudioFocusRequest audioFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(attributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(afChangeListener, h)
                                    .build();
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }

                StopBluetooth();
            }
        }

        @Override
        public void onDone(String utteranceId) {
            // Marks the utterance finished before the pause, so callSpeechRecognition can proceed
            // while teardown is still pending.
            speakHasFinished = true;
            speakInProgress = false;
            //warte dass Speech kommt
            try {
                synchronized (this) {
                    this.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Same condition as in onError; with more text queued the headset stays connected for
            // the next utterance.
            if (bluetoothStop && !tts.isSpeaking()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    audioManager.abandonAudioFocus(null);
                } else {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                    AudioFocusHelper afChangeListener = new AudioFocusHelper();
                    Handler h = new Handler();
                    AudioFocusRequest audioFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(attributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setWillPauseWhenDucked(true)
                                    .setOnAudioFocusChangeListener(afChangeListener, h)
                                    .build();
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
                // Stops headset voice recognition and, if configured, the active call.
                StopBluetooth();
            }
        }
    };

    /**
     * Handles recognizer callbacks: it stores the outcome in thiemovoiceinput and, after Bluetooth
     * listening, undoes the SCO and mode changes made by callSpeechRecognition.
     */
    private class listener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle bundle) {
            // Clears any value left from an earlier session once the recognizer is ready.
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
            // Teardown runs only for Bluetooth input with the speech setting off; with that
            // setting on, SCO and communication mode are left as they are here.
            if (thiemoParameter.getIpBluetoothInput() && !thiemoParameter.getIpSpeech()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                // Unmutes the microphone, restores the mode saved before listening, and turns the
                // speakerphone back on.
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(thiemoParameter.getIpBluetoothOldMode());
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    audioManager.abandonAudioFocus(null);
                } else {
                    // Focus is released by a runnable posted to the main looper.
                    Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes attributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper afChangeListener = new AudioFocusHelper();
                            AudioFocusRequest audioFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(attributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(afChangeListener, mMyHandler)
                                            .build();
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        }
                    };
                    mMyHandler.post(r);
                }
            }
        }

        @Override
        public void onError(int error) {
            // The numeric error code becomes the result text, so SpeechRecognizer.ERROR_NO_MATCH
            // (7) leaves "7" for the caller.
            thiemovoiceinput = Integer.toString(error);
            // Unlike onEndOfSpeech and onResults, the error path tears Bluetooth down whatever the
            // speech setting is.
            if (thiemoParameter.getIpBluetoothInput()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(thiemoParameter.getIpBluetoothOldMode());

                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }

                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    audioManager.abandonAudioFocus(null);
                } else {
                    Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes attributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper afChangeListener = new AudioFocusHelper();
                            AudioFocusRequest audioFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(attributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(afChangeListener, mMyHandler)
                                            .build();
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        }
                    };
                    mMyHandler.post(r);
                }
            }
        }

        @Override
        public void onResults(Bundle bundle) {
            // The loop leaves the last entry in thiemovoiceinput; with EXTRA_MAX_RESULTS at 1 that
            // is the only one, and a missing or empty list keeps the value as it was.
            ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null) {
                for (int i = 0; i < matches.size(); i++) {
                    thiemovoiceinput = matches.get(i);
                }
            }
            // Same condition and teardown as onEndOfSpeech, so whichever of the two runs first
            // restores the audio state.
            if (thiemoParameter.getIpBluetoothInput() && !thiemoParameter.getIpSpeech()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(thiemoParameter.getIpBluetoothOldMode());
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    audioManager.abandonAudioFocus(null);
                } else {
                    Handler mMyHandler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        public void run() {
                            AudioAttributes attributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .build();
                            AudioFocusHelper afChangeListener = new AudioFocusHelper();
                            AudioFocusRequest audioFocusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(attributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setWillPauseWhenDucked(true)
                                            .setOnAudioFocusChangeListener(afChangeListener, mMyHandler)
                                            .build();
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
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

    @Override
    public void onClick(View view) {
    }

    /**
     * Decides whether the configured headset is usable. The default resource value disables
     * Bluetooth input and output at once; otherwise the flags are set later from the headset
     * profile.
     */
    private void SetupBluetooth() {
        if (thiemoParameter.getIpBluetooth().equals(context.getString(R.string.ipBluetoothDefault))) {
            thiemoParameter.setIpBluetoothOutput(false);
            thiemoParameter.setIpBluetoothInput(false);
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            btHeadset = null;

            BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Marks whether the proxy belongs to the headset profile; only then is
                    // Bluetooth input also enabled.
                    Boolean isHeadset = false;
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                        isHeadset = true;
                    }

                    // Holds the name taken from the last device checked; the comparison after the
                    // loop sets the flags from it.
                    String deviceAusgang = "";
                    assert btHeadset != null;
                    List<BluetoothDevice> devices = btHeadset.getConnectedDevices();
                    // Both checks overwrite deviceAusgang, and the loop ends at the configured
                    // device, so it is found wherever it is listed.
                    for (BluetoothDevice d : devices) {
                        if (btHeadset.isAudioConnected(d)) {
                            deviceAusgang = d.getName();
                        }
                        if (btHeadset.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) {
                            deviceAusgang = d.getName();
                        }
                        if (thiemoParameter.getIpBluetooth().equals(deviceAusgang)) break;
                    }

                    // The proxy is closed after this single read, so each SetupBluetooth call
                    // opens a new one.
                    btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);

                    // A match enables output, and input as well for the headset profile; any other
                    // outcome clears both flags.
                    if (thiemoParameter.getIpBluetooth().equals(deviceAusgang)) {
                        thiemoParameter.setIpBluetoothOutput(true);
                        if (isHeadset) {
                            thiemoParameter.setIpBluetoothInput(true);
                        }
                    } else {
                        thiemoParameter.setIpBluetoothOutput(false);
                        thiemoParameter.setIpBluetoothInput(false);
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };

            // Only the headset profile is requested; the listener above runs once the proxy
            // connects.
            btAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Stops voice recognition on the configured headset and, if call ending is enabled, hangs up.
     * Nothing happens when the setting is the default value.
     */
    private void StopBluetooth() {
        if (!thiemoParameter.getIpBluetooth().equals(context.getString(R.string.ipBluetoothDefault))) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            btHeadset = null;

            BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                    assert btHeadset != null;
                    List<BluetoothDevice> devices = btHeadset.getConnectedDevices();
                    // Both checks can match the same device, in which case stopVoiceRecognition is
                    // called twice for it.
                    for (BluetoothDevice d : devices) {
                        if (btHeadset.isAudioConnected(d)) {
                            if (thiemoParameter.getIpBluetooth().equals(d.getName())) {
                                btHeadset.stopVoiceRecognition(d);
                            }
                        }
                        if (btHeadset.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) {
                            if (thiemoParameter.getIpBluetooth().equals(d.getName())) {
                                btHeadset.stopVoiceRecognition(d);
                            }
                        }
                    }
                    // Closes the proxy once every connected device has been checked.
                    btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };

            // The proxy callback runs asynchronously, so the hang-up below may happen before voice
            // recognition is stopped.
            btAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);

            if (thiemoParameter.getIpBluetoothEndCall()) {
                checkPermission();
            }
        }
    }

    /**
     * Ends a call only when allowed. From Marshmallow it needs CALL_PHONE and then picks a method
     * by release: below O the internal telephony interface, below P TelephonyManager via
     * reflection, otherwise TelecomManager. Below Marshmallow the internal-interface route is used
     * without a runtime check.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    hangup_preo();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    hangup_o();
                } else {
                    hangup_p();
                }
            }
        } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            hangup_preo();
        }
    }

    /**
     * Ends the call through TelecomManager; it does nothing unless the device has telephony, runs
     * Android P or later, and ANSWER_PHONE_CALLS is granted.
     */
    private void hangup_p() {
        TelecomManager tm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        }
        if (tm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED)
                tm.endCall();
        }
    }

    /**
     * Calls endCall on TelephonyManager by reflection; any exception, including missing telephony,
     * falls back to hangup_preo and is logged.
     */
    private void hangup_o() {
        TelephonyManager tm = null;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        try {
            // Pushes the missing-telephony case into the catch block, so it also reaches the
            // fallback.
            if (tm == null) throw new NullPointerException("tm == null");
            tm.getClass().getMethod("endCall").invoke(tm);
        } catch (Exception e) {
            hangup_preo();
            Log.e("TelephonyAnswer", "Unable to use the Telephony Manager directly.", e);
        }
    }

    /**
     * Reaches the internal telephony service by reflection and invokes its endCall; without
     * telephony it does nothing, and any exception is printed and swallowed.
     */
    private void hangup_preo() {
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                // Takes the first nested class as the stub that offers asInterface for the
                // telephony binder.
                Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

                Method service = serviceManagerClass.getMethod("getService", String.class);
                Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

                // The local Binder is passed to ServiceManagerNative.asInterface to obtain an
                // object on which getService can be invoked.
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");

                Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
                // Looks up the binder registered under the name "phone" and wraps it through the
                // stub's asInterface.
                IBinder retbinder = (IBinder) service.invoke(serviceManagerObject, "phone");
                Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

                Object telephonyObject = serviceMethod.invoke(null, retbinder);

                Method telephonyEndCall = telephonyClass.getMethod("endCall");
                telephonyEndCall.invoke(telephonyObject);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus-change listener with an empty body. AudioFocusRequest.Builder requires a listener when
     * delayed gain or pause-when-ducked is set, so every request above passes one.
     */
    private final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int i) {
        }
    }
}
