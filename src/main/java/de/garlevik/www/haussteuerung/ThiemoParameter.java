/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and a setter per
 * setting that read from and write through to that file while caching the last value in a field.
 * Each getter falls back to a default taken from a string resource, and each setter persists at
 * once with apply(). When the encryption flag is on, most string settings are stored XORed with a
 * master string and then Base64-encoded, and the master itself is stored XORed with a fixed key.
 * The constructor either loads only the flag and the master or rewrites every setting. One method
 * mirrors a subset of settings to a paired wearable through the Wearable Data Layer.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Instances hold nothing but caches, because every getter rereads the file. getSharedPreferences
 * hands out one shared object per file name within a process, so two instances built from the same
 * Context see each other's writes right after apply(). Encoded string getters and setters depend
 * on ipEncryption, ipMaster and stringXorer being prepared by the constructor first.
 */
public class ThiemoParameter {
    /**
     * Bound once in the constructor to the file named by R.string.preference_file_key. Every read
     * and write goes through it, and the keys are also looked up from string resources on each
     * call, so renaming a key resource moves the setting to a new, empty key.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Resolves every key and every default text from resources and opens the preference file. It
     * is held for the lifetime of the instance.
     */
    private Context context;
    /**
     * Cached encryption flag that every encoded string getter and setter branches on. It is loaded
     * only through getIpEncryption or changed by setIpEncryption. Until one of them runs, the
     * field keeps Java's default of false, so encoded text would be returned undecoded and new
     * values would be written in plain text.
     */
    private boolean ipEncryption;
    /**
     * Key text for StringXORer. Its bytes are taken again at every encode and decode call, so
     * replacing this field changes how all later values are read and written. It stays null until
     * getIpMaster or doEncryption assigns it.
     */
    private String ipMaster;
    private String ipServer;
    private String ipPort;
    private String ipUser;
    private String ipPassword;
    private String ipApi;
    private String ipSpeed;
    private String ipLanguage;
    private String ipCertificate;
    private String ipBluetooth;
    /**
     * Plain int, float and long settings such as this one are never encoded. They pass straight
     * through getInt, getFloat or getLong, with defaults parsed from resource text.
     */
    private int ipSend;
    private int ipReceive;
    /**
     * Boolean wrapper fields like this one receive autoboxed values from their getters. A setter
     * given null stores null here and then throws NullPointerException when the value is unboxed
     * for putBoolean, after the field has already changed.
     */
    private Boolean ipSsl;
    private int ipBattery;
    private Boolean ipVoiceMode;
    private Boolean ipSpeech;
    private Boolean ipVoiceShow;
    private Boolean ipReadResponse;
    private Boolean ipBluetoothOutput;
    private Boolean ipBluetoothInput;
    private Boolean ipBluetoothEndCall;
    private int ipBluetoothOldMode;
    private int ipBluetoothWait;
    private Boolean ipVoiceOffline;
    private String ipVoiceKeyword;
    /**
     * Float settings use putFloat and getFloat. Their defaults are parsed from resource text with
     * Float.valueOf, so a resource of "0.5" gives 0.5f.
     */
    private float ipVoiceThreshold;
    private Boolean ipVoiceAuto;
    private Boolean ipVoiceStandbyMode;
    private Boolean ipVoiceDeactivateStandby;
    private Boolean ipVisual;
    private Boolean ipResult;
    private Boolean ipDebug;
    private Boolean ipClose;
    private Boolean ipTextShow;
    private Boolean ipQrShow;
    private Boolean ipInfoShow;
    private Boolean ipWebFrontShow;
    private Boolean ipWebFrontMode;
    private Boolean ipWebFrontBack;
    private Boolean ipWebFrontVoice;
    private float ipWebFrontScale;
    private String ipWebFrontUser;
    private String ipWebFrontPassword;
    private Boolean ipNfcMode;
    private Boolean ipNfcActive;
    private int ipDelay;
    private String ipSocketPort;
    private String ipSocketPw;
    private Boolean ipSocketAuto;
    private Boolean ipFirst;
    private Boolean ipWearStart;
    private Boolean ipWearKeep;
    private Boolean ipWearExit;
    private Boolean ipWearOffline;
    private Boolean ipWearSpeech;
    private String ipWearQuick1;
    private String ipWearQuick2;
    private String ipWearQuick3;
    private String ipWearQuick4;
    private String ipWearQuick5;
    private String ipWearQuick6;
    private String ipWearQuick7;
    private String ipWearQuick8;
    private String ipWearQuick9;
    private String ipWearQuick10;
    private int ipLocMinDistance;
    private int ipLocUpdateTime;
    private int ipLocIdLatitude;
    private int ipLocIdLongitude;
    private int ipLocIdAddress;
    private Boolean ipLocGpsTracking;
    private Boolean ipLocationAuto;
    private Boolean ipLocationStarted;
    private Boolean ipWifiTracking;
    private Boolean ipAlwaysLogon;
    private Boolean ipAlwaysLogoff;
    /**
     * Holds the raw IEEE 754 bit pattern of a double, not the number itself, because
     * SharedPreferences has no double type. For example, 1.0 is kept as the long
     * 0x3FF0000000000000 and turned back into 1.0 by Double.longBitsToDouble.
     */
    private long ipFixLatitudeWifi;
    private long ipFixLongitudeWifi;
    /**
     * Previous WiFi SSID and BSSID texts. They are stored encoded like the other string settings
     * whenever the flag is on.
     */
    private String ipOldWifiSsid;
    private String ipOldWifiBssid;
    /**
     * Floating button coordinates. The L-suffixed group is a second, separately stored set of four
     * values with its own keys and defaults.
     */
    private float ipButtonBackX;
    private float ipButtonBackY;
    private float ipButtonVoiceX;
    private float ipButtonVoiceY;
    private float ipButtonBackXL;
    private float ipButtonBackYL;
    private float ipButtonVoiceXL;
    private float ipButtonVoiceYL;
    /**
     * Filled only by its private getter, which initializeParameters calls. The annotation silences
     * the hint that a local variable would do.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean ipReceiveFinished;
    /**
     * Received result text, encoded with the master like the other strings. Its getter is private
     * and used only to rewrite the value during initialization.
     */
    private String ipReceiveResult;
    private Boolean ipSendFinished;
    /**
     * The three audio ints are stored independently. Nothing shown keeps current below max or
     * relates wanted to either one.
     */
    private int ipAudioMax;
    private int ipAudioCurrent;
    private int ipAudioWanted;
    private String ipWebCamPort;
    private String ipWebCamQuality;
    private String ipWebCamFrontSize;
    private String ipWebCamBackSize;
    /**
     * The only string setting that neither doEncryption nor its own setter ever encodes. It is
     * always stored and read back as plain text.
     */
    private String ipWebCamAngle;
    private Boolean ipWebCamFront;
    private Boolean ipWebCamAuto;
    private Boolean ipWebCamRemoteControl;
    private Boolean ipWebCamSsl;
    private int ipWebCamDelay;

    /**
     * Master-keyed codec. Both constructor paths create it before any string getter decodes with
     * it. Because it reads ipMaster at call time rather than at construction, creating it before
     * or after the master is loaded makes no difference.
     */
    private StringXORer stringXorer;
    /**
     * Fixed-key codec used only for the master string. It is created at field initialization,
     * which runs ahead of the constructor body. That order matters because both constructor paths
     * reach getIpMaster, and getIpMaster decodes with this codec.
     */
    private StringXORerOnce stringXorerOnce=new StringXORerOnce();

    /**
     * Opens the preference file, then prepares the flag, the master and the codec. Mode 2 loads
     * only those. Mode 1, and any other value, also rewrites every setting so that each key holds
     * a value, defaults included.
     */
    public ThiemoParameter(Context context, int mode) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app's user id. The file name itself comes from a
        // resource, so every instance shares the same file.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Example: new ThiemoParameter(ctx, 2) reads two keys and writes nothing. new
        // ThiemoParameter(ctx, 0) falls through to the default case and behaves exactly like mode
        // 1.
        switch (mode) {
            case 1:
                initializeParameters();
                break;
            case 2:
                fetchIpEncryption();
                break;
            default:
                initializeParameters();
                break;
        }
    }

    /**
     * Lightweight start for callers that only need getters and setters afterwards. The flag is
     * read first on purpose: getIpMaster decodes the stored master only when the flag field is
     * true. Reversing the two calls would leave the stored, still-encoded master text in use as
     * the key.
     */
    private void fetchIpEncryption() {
        this.getIpEncryption();
        this.getIpMaster();

        // StringXORer reads ipMaster at each call, so it uses the master loaded just above without
        // needing it passed in.
        stringXorer = new StringXORer();
    }

    /**
     * Switches stored strings from plain to encoded form. Precondition: the string fields already
     * hold plain values matching the file, as after initializeParameters ran with the flag off,
     * and ipMaster is non-null, since equals is called on it. A string field still null would make
     * encode throw when getBytes is called. Each value is committed with its own apply(), and the
     * flag is set only at the end.
     */
    void doEncryption() {
        // An empty master means none was ever stored. A new random 10-character master is then
        // created and saved right away, before any value is encoded with it.
        if (this.ipMaster.equals("")) {
            this.ipMaster = getRandomString(10);
            // The master goes through the fixed-key codec rather than StringXORer, so getIpMaster
            // can recover it later without needing the master itself as a key.
            sharedPreferences.edit().putString(context.getString(R.string.ipMaster), stringXorerOnce.encode(this.ipMaster)).apply();
        }
        // Fresh master-keyed codec. It picks up the master from the field on each call, including
        // one generated just above.
        stringXorer = new StringXORer();
        // Each value comes from the cached field, not from a fresh read of the file, so the fields
        // must reflect the file at this moment. Example with master "k": server text "ab" is XORed
        // to bytes 0x0A 0x09 and stored as "Cgk=".
        sharedPreferences.edit().putString(context.getString(R.string.ipServer), stringXorer.encode(this.ipServer)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipPort), stringXorer.encode(this.ipPort)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipUser), stringXorer.encode(this.ipUser)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipPassword), stringXorer.encode(this.ipPassword)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipApi), stringXorer.encode(this.ipApi)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipCertificate), stringXorer.encode(this.ipCertificate)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipSpeed), stringXorer.encode(this.ipSpeed)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipLanguage), stringXorer.encode(this.ipLanguage)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipBluetooth), stringXorer.encode(this.ipBluetooth)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipVoiceKeyword), stringXorer.encode(this.ipVoiceKeyword)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipSocketPort), stringXorer.encode(this.ipSocketPort)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipSocketPw), stringXorer.encode(this.ipSocketPw)).apply();
        // The webcam port, quality and sizes are encoded here, while the webcam angle is
        // deliberately left out, matching its getter, which never decodes.
        sharedPreferences.edit().putString(context.getString(R.string.ipWebCamPort), stringXorer.encode(this.ipWebCamPort)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWebCamQuality), stringXorer.encode(this.ipWebCamQuality)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWebCamFrontSize), stringXorer.encode(this.ipWebCamFrontSize)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWebCamBackSize), stringXorer.encode(this.ipWebCamBackSize)).apply();
        // The ten quick entries are encoded one by one under their own keys, in the same order
        // initializeParameters writes them.
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick1), stringXorer.encode(this.ipWearQuick1)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick2), stringXorer.encode(this.ipWearQuick2)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick3), stringXorer.encode(this.ipWearQuick3)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick4), stringXorer.encode(this.ipWearQuick4)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick5), stringXorer.encode(this.ipWearQuick5)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick6), stringXorer.encode(this.ipWearQuick6)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick7), stringXorer.encode(this.ipWearQuick7)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick8), stringXorer.encode(this.ipWearQuick8)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick9), stringXorer.encode(this.ipWearQuick9)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick10), stringXorer.encode(this.ipWearQuick10)).apply();

        // The WiFi texts and the received result are encoded like the other strings. An empty
        // field stays empty, because XOR over zero bytes yields zero bytes.
        sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiSsid), stringXorer.encode(this.ipOldWifiSsid)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiBssid), stringXorer.encode(this.ipOldWifiBssid)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipReceiveResult), stringXorer.encode(this.ipReceiveResult)).apply();

        // Web front credentials are encoded last among the strings. Nothing shown runs between
        // these writes and the flag change below.
        sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontUser), stringXorer.encode(this.ipWebFrontUser)).apply();
        sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontPassword), stringXorer.encode(this.ipWebFrontPassword)).apply();

        // Set only after every value has been rewritten. It also updates the field, so later
        // setters encode and later getters decode without reloading anything.
        setIpEncryption(true);
    }

    private void initializeParameters() {
        // Setzen der Grundeinstellungen
        stringXorer = new StringXORer();
        // One editor batches all of the puts below into a single apply() instead of one write per
        // key as in the setters.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Loads the flag into the field before any string getter below runs, because each of those
        // getters decodes only when the field is true.
        editor.putBoolean(context.getString(R.string.ipEncryption), getIpEncryption());

        // With the flag on, each string is decoded by its getter and then re-encoded with the same
        // master, so the stored text stays in encoded form. For example, "Cgk=" decodes to "ab"
        // with master "k" and encodes back to "Cgk=".
        if (this.ipEncryption) {
            // getIpMaster both loads the field that StringXORer keys on and returns the plain
            // master, which is re-encoded with the fixed key here.
            editor.putString(context.getString(R.string.ipMaster), stringXorerOnce.encode(getIpMaster()));
            // These getters decode with the master loaded just before. If the master were read
            // later, ipMaster would still be null here and getBytes on the key would throw.
            editor.putString(context.getString(R.string.ipServer), stringXorer.encode(getIpServer()));
            editor.putString(context.getString(R.string.ipPort), stringXorer.encode(getIpPort()));
            editor.putString(context.getString(R.string.ipUser), stringXorer.encode(getIpUser()));
            editor.putString(context.getString(R.string.ipPassword), stringXorer.encode(getIpPassword()));
            editor.putString(context.getString(R.string.ipApi), stringXorer.encode(getIpApi()));
            editor.putString(context.getString(R.string.ipCertificate), stringXorer.encode(getIpCertificate()));
            editor.putString(context.getString(R.string.ipSpeed), stringXorer.encode(getIpSpeed()));
            editor.putString(context.getString(R.string.ipLanguage), stringXorer.encode(getIpLanguage()));
            editor.putString(context.getString(R.string.ipBluetooth), stringXorer.encode(getIpBluetooth()));
            editor.putString(context.getString(R.string.ipVoiceKeyword), stringXorer.encode(getIpVoiceKeyword()));

            editor.putString(context.getString(R.string.ipSocketPort), stringXorer.encode(getIpSocketPort()));
            editor.putString(context.getString(R.string.ipSocketPw), stringXorer.encode(getIpSocketPw()));

            editor.putString(context.getString(R.string.ipWebCamPort), stringXorer.encode(getIpWebCamPort()));
            editor.putString(context.getString(R.string.ipWebCamQuality), stringXorer.encode(getIpWebCamQuality()));
            editor.putString(context.getString(R.string.ipWebCamFrontSize), stringXorer.encode(getIpWebCamFrontSize()));
            editor.putString(context.getString(R.string.ipWebCamBackSize), stringXorer.encode(getIpWebCamBackSize()));
            // The webcam angle is written in plain text even in this branch, consistent with its
            // getter, which never decodes it.
            editor.putString(context.getString(R.string.ipWebCamAngle), getIpWebCamAngle());

            editor.putString(context.getString(R.string.ipWearQuick1), stringXorer.encode(getIpWearQuick1()));
            editor.putString(context.getString(R.string.ipWearQuick2), stringXorer.encode(getIpWearQuick2()));
            editor.putString(context.getString(R.string.ipWearQuick3), stringXorer.encode(getIpWearQuick3()));
            editor.putString(context.getString(R.string.ipWearQuick4), stringXorer.encode(getIpWearQuick4()));
            editor.putString(context.getString(R.string.ipWearQuick5), stringXorer.encode(getIpWearQuick5()));
            editor.putString(context.getString(R.string.ipWearQuick6), stringXorer.encode(getIpWearQuick6()));
            editor.putString(context.getString(R.string.ipWearQuick7), stringXorer.encode(getIpWearQuick7()));
            editor.putString(context.getString(R.string.ipWearQuick8), stringXorer.encode(getIpWearQuick8()));
            editor.putString(context.getString(R.string.ipWearQuick9), stringXorer.encode(getIpWearQuick9()));
            editor.putString(context.getString(R.string.ipWearQuick10), stringXorer.encode(getIpWearQuick10()));
            editor.putString(context.getString(R.string.ipOldWifiSsid), stringXorer.encode(getIpOldWifiSsid()));
            editor.putString(context.getString(R.string.ipOldWifiBssid), stringXorer.encode(getIpOldWifiBssid()));
            editor.putString(context.getString(R.string.ipReceiveResult), stringXorer.encode(getIpReceiveResult()));

            editor.putString(context.getString(R.string.ipWebFrontUser), stringXorer.encode(getIpWebFrontUser()));
            editor.putString(context.getString(R.string.ipWebFrontPassword), stringXorer.encode(getIpWebFrontPassword()));
        } else {
            // With the flag off, the master and all strings are stored as plain text. The master
            // is still written so that its key exists for a later doEncryption.
            editor.putString(context.getString(R.string.ipMaster), getIpMaster());
            editor.putString(context.getString(R.string.ipServer), getIpServer());
            editor.putString(context.getString(R.string.ipPort), getIpPort());
            editor.putString(context.getString(R.string.ipUser), getIpUser());
            editor.putString(context.getString(R.string.ipPassword), getIpPassword());
            editor.putString(context.getString(R.string.ipApi), getIpApi());
            editor.putString(context.getString(R.string.ipCertificate), getIpCertificate());
            editor.putString(context.getString(R.string.ipSpeed), getIpSpeed());
            editor.putString(context.getString(R.string.ipLanguage), getIpLanguage());
            editor.putString(context.getString(R.string.ipBluetooth), getIpBluetooth());
            editor.putString(context.getString(R.string.ipVoiceKeyword), getIpVoiceKeyword());

            editor.putString(context.getString(R.string.ipSocketPort), getIpSocketPort());
            editor.putString(context.getString(R.string.ipSocketPw), getIpSocketPw());

            editor.putString(context.getString(R.string.ipWebCamPort), getIpWebCamPort());
            editor.putString(context.getString(R.string.ipWebCamQuality), getIpWebCamQuality());
            editor.putString(context.getString(R.string.ipWebCamFrontSize), getIpWebCamFrontSize());
            editor.putString(context.getString(R.string.ipWebCamBackSize), getIpWebCamBackSize());
            editor.putString(context.getString(R.string.ipWebCamAngle), getIpWebCamAngle());

            editor.putString(context.getString(R.string.ipWearQuick1), getIpWearQuick1());
            editor.putString(context.getString(R.string.ipWearQuick2), getIpWearQuick2());
            editor.putString(context.getString(R.string.ipWearQuick3), getIpWearQuick3());
            editor.putString(context.getString(R.string.ipWearQuick4), getIpWearQuick4());
            editor.putString(context.getString(R.string.ipWearQuick5), getIpWearQuick5());
            editor.putString(context.getString(R.string.ipWearQuick6), getIpWearQuick6());
            editor.putString(context.getString(R.string.ipWearQuick7), getIpWearQuick7());
            editor.putString(context.getString(R.string.ipWearQuick8), getIpWearQuick8());
            editor.putString(context.getString(R.string.ipWearQuick9), getIpWearQuick9());
            editor.putString(context.getString(R.string.ipWearQuick10), getIpWearQuick10());
            editor.putString(context.getString(R.string.ipOldWifiSsid), getIpOldWifiSsid());
            editor.putString(context.getString(R.string.ipOldWifiBssid), getIpOldWifiBssid());
            editor.putString(context.getString(R.string.ipReceiveResult), getIpReceiveResult());

            editor.putString(context.getString(R.string.ipWebFrontUser), getIpWebFrontUser());
            editor.putString(context.getString(R.string.ipWebFrontPassword), getIpWebFrontPassword());
        }

        // Connections
        editor.putInt(context.getString(R.string.ipSend), getIpSend());
        // Send and receive counts are ints parsed from resource defaults. Like all non-string
        // settings, they are written the same way whichever encryption branch ran above.
        editor.putInt(context.getString(R.string.ipReceive), getIpReceive());
        // The SSL flag comes from getIpSsl, which auto-unboxes into putBoolean.
        editor.putBoolean(context.getString(R.string.ipSsl), getIpSsl());

        // Voice
        editor.putInt(context.getString(R.string.ipBattery), getIpBattery());
        // Voice settings are re-put from their getters. Each getter call also refreshes its cached
        // field as a side effect.
        editor.putBoolean(context.getString(R.string.ipVoiceMode), getIpVoiceMode());
        editor.putBoolean(context.getString(R.string.ipSpeech), getIpSpeech());
        editor.putBoolean(context.getString(R.string.ipVoiceShow), getIpVoiceShow());
        editor.putBoolean(context.getString(R.string.ipReadResponse), getIpReadResponse());
        editor.putBoolean(context.getString(R.string.ipBluetoothOutput), getIpBluetoothOutput());
        editor.putBoolean(context.getString(R.string.ipBluetoothInput), getIpBluetoothInput());
        editor.putBoolean(context.getString(R.string.ipBluetoothEndCall), getIpBluetoothEndCall());
        // The Bluetooth mode and wait values are ints with their own resource defaults. A
        // non-numeric default resource would throw NumberFormatException while building this
        // batch.
        editor.putInt(context.getString(R.string.ipBluetoothOldMode), getIpBluetoothOldMode());
        editor.putInt(context.getString(R.string.ipBluetoothWait), getIpBluetoothWait());
        editor.putBoolean(context.getString(R.string.ipVoiceOffline), getIpVoiceOffline());
        // The threshold is stored as a float. Floats are never encoded, whatever the flag says.
        editor.putFloat(context.getString(R.string.ipVoiceThreshold), getIpVoiceThreshold());
        editor.putBoolean(context.getString(R.string.ipVoiceAuto), getIpVoiceAuto());
        editor.putBoolean(context.getString(R.string.ipVoiceStandbyMode), getIpVoiceStandbyMode());
        editor.putBoolean(context.getString(R.string.ipVoiceDeactivateStandby), getIpVoiceDeactivateStandby());
        editor.putBoolean(context.getString(R.string.ipVisual), getIpVisual());
        editor.putBoolean(context.getString(R.string.ipResult), getIpResult());

        // General
        editor.putBoolean(context.getString(R.string.ipDebug), getIpDebug());
        editor.putBoolean(context.getString(R.string.ipClose), getIpClose());
        editor.putBoolean(context.getString(R.string.ipTextShow), getIpTextShow());
        editor.putBoolean(context.getString(R.string.ipQrShow), getIpQrShow());
        editor.putBoolean(context.getString(R.string.ipInfoShow), getIpInfoShow());
        editor.putBoolean(context.getString(R.string.ipWebFrontShow), getIpWebFrontShow());
        editor.putBoolean(context.getString(R.string.ipWebFrontMode), getIpWebFrontMode());
        editor.putBoolean(context.getString(R.string.ipWebFrontBack), getIpWebFrontBack());
        editor.putBoolean(context.getString(R.string.ipWebFrontVoice), getIpWebFrontVoice());
        // The web front scale is a float with a resource default parsed through Float.valueOf.
        editor.putFloat(context.getString(R.string.ipWebFrontScale), getIpWebFrontScale());

        // NFC
        editor.putBoolean(context.getString(R.string.ipNfcMode), getIpNfcMode());
        editor.putBoolean(context.getString(R.string.ipNfcActive), getIpNfcActive());
        // The delay int belongs to this group. It is also sent to the wearable.
        editor.putInt(context.getString(R.string.ipDelay), getIpDelay());

        // SOCKET-Verbindung
        editor.putBoolean(context.getString(R.string.ipSocketAuto), getIpSocketAuto());

        // WebCam
        editor.putBoolean(context.getString(R.string.ipWebCamAuto), getIpWebCamAuto());
        // The webcam flags and delay sit next to the webcam strings written above. Only the
        // strings depend on the encryption flag.
        editor.putBoolean(context.getString(R.string.ipWebCamFront), getIpWebCamFront());
        editor.putInt(context.getString(R.string.ipWebCamDelay), getIpWebCamDelay());

        // Smartwatch
        editor.putBoolean(context.getString(R.string.ipFirst), getIpFirst());
        // The wearable flags are re-put here. receivedNewDataWearable overwrites the same five
        // keys whenever the watch sends them.
        editor.putBoolean(context.getString(R.string.ipWearStart), getIpWearStart());
        editor.putBoolean(context.getString(R.string.ipWearKeep), getIpWearKeep());
        editor.putBoolean(context.getString(R.string.ipWearExit), getIpWearExit());
        editor.putBoolean(context.getString(R.string.ipWearOffline), getIpWearOffline());
        editor.putBoolean(context.getString(R.string.ipWearSpeech), getIpWearSpeech());

        // Location
        editor.putLong(context.getString(R.string.ipFixLongitudeWifi), Double.doubleToRawLongBits(getIpFixLongitudeWifi()));
        // Location id ints. The longitude counterpart above and the latitude below are stored as
        // raw double bits rather than as numbers.
        editor.putInt(context.getString(R.string.ipLocIdLatitude), getIpLocIdLatitude());
        editor.putInt(context.getString(R.string.ipLocIdLongitude), getIpLocIdLongitude());
        editor.putInt(context.getString(R.string.ipLocIdAddress), getIpLocIdAddress());
        editor.putInt(context.getString(R.string.ipLocMinDistance), getIpLocMinDistance());
        editor.putInt(context.getString(R.string.ipLocUpdateTime), getIpLocUpdateTime());
        editor.putBoolean(context.getString(R.string.ipLocGpsTracking), getIpLocGpsTracking());
        editor.putBoolean(context.getString(R.string.ipLocationAuto), getIpLocationAuto());
        editor.putBoolean(context.getString(R.string.ipLocationStarted), getIpLocationStarted());
        editor.putBoolean(context.getString(R.string.ipWifiTracking), getIpWifiTracking());
        editor.putBoolean(context.getString(R.string.ipAlwaysLogon), getIpAlwaysLogon());
        editor.putBoolean(context.getString(R.string.ipAlwaysLogoff), getIpAlwaysLogoff());
        // The getter returns a double, so it is turned back into its raw bit pattern before
        // storing. Example: 0.0 is stored as 0L and read back as 0.0.
        editor.putLong(context.getString(R.string.ipFixLatitudeWifi), Double.doubleToRawLongBits(getIpFixLatitudeWifi()));

        // Floating Buttons
        editor.putFloat(context.getString(R.string.ipButtonBackX), getIpButtonBackX());
        // The button coordinates are floats, each with its own resource default. The two groups of
        // four are written separately.
        editor.putFloat(context.getString(R.string.ipButtonBackY), getIpButtonBackY());
        editor.putFloat(context.getString(R.string.ipButtonVoiceX), getIpButtonVoiceX());
        editor.putFloat(context.getString(R.string.ipButtonVoiceY), getIpButtonVoiceY());
        editor.putFloat(context.getString(R.string.ipButtonBackXL), getIpButtonBackXL());
        editor.putFloat(context.getString(R.string.ipButtonBackYL), getIpButtonBackYL());
        editor.putFloat(context.getString(R.string.ipButtonVoiceXL), getIpButtonVoiceXL());
        editor.putFloat(context.getString(R.string.ipButtonVoiceYL), getIpButtonVoiceYL());

        // Send/Receive
        editor.putBoolean(context.getString(R.string.ipReceiveFinished), getIpReceiveFinished());
        // Both finished flags come from private getters that exist only to support this rewrite.
        editor.putBoolean(context.getString(R.string.ipSendFinished), getIpSendFinished());

        // Audio
        editor.putInt(context.getString(R.string.ipAudioMax), getIpAudioMax());
        // The audio ints are written as read. No range check ties them together.
        editor.putInt(context.getString(R.string.ipAudioCurrent), getIpAudioCurrent());
        editor.putInt(context.getString(R.string.ipAudioWanted), getIpAudioWanted());

        //WebCam
        editor.putBoolean(context.getString(R.string.ipWebCamRemoteControl), getIpWebCamRemoteControl());
        // The webcam remote-control and SSL flags end the batch. Everything queued so far becomes
        // visible in memory together once apply() runs.
        editor.putBoolean(context.getString(R.string.ipWebCamSsl), getIpWebCamSsl());

        // apply() updates the shared in-memory map at once and writes the file to disk in the
        // background. Callers reading through any instance see the new values immediately.
        editor.apply();
    }

    // Encryption
    Boolean getIpEncryption() {
        // Boolean.valueOf yields true only for the text "true" in any letter case. Any other
        // resource text, including "1" or "yes", gives false.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipEncryptionDefault));
        // getBoolean returns the default only when the key is absent, so a stored false wins over
        // a default of true. Updating the field here is how every encoded getter learns the flag.
        this.ipEncryption = sharedPreferences.getBoolean(context.getString(R.string.ipEncryption), defaultValue);
        return ipEncryption;
    }
    /**
     * Private. Only doEncryption calls it, and only with true, so nothing shown turns encryption
     * back off.
     */
    private void setIpEncryption(Boolean aEncryption) {
        this.ipEncryption = aEncryption;
        // Written through its own apply(), separately from the values doEncryption has already
        // committed.
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipEncryption), this.ipEncryption).apply();
    }

    /**
     * Loads the master into the field that StringXORer keys on and returns it. When nothing is
     * stored, the empty default comes back, which doEncryption takes as the sign that a master
     * must be created.
     */
    private String getIpMaster() {
        // Chained assignment: the field first holds the stored text, and it is replaced only when
        // the flag says that text is encoded.
        String encoded = this.ipMaster = sharedPreferences.getString(context.getString(R.string.ipMaster), "");
        if (this.ipEncryption) {
            // Decoded with the fixed key, never with the master, since the master is what is being
            // recovered.
            this.ipMaster= stringXorerOnce.decode(encoded);
        }

        return ipMaster;
    }

    // Server
    String getIpServer() {
        // Same read pattern as every encoded string getter. The stored text goes into both the
        // local and the field, and with the flag on the field is overwritten by the decoded value.
        // Base64.decode throws IllegalArgumentException when the stored text is not valid Base64
        // in the URL-safe alphabet.
        String encoded = this.ipServer = sharedPreferences.getString(context.getString(R.string.ipServer), "");
        if (this.ipEncryption) {
            // Decodes with the current master. This getter rereads neither the flag nor the
            // master, so both must have been loaded by the constructor.
            this.ipServer = stringXorer.decode(encoded);
        }

        return ipServer;
    }
    /**
     * Setter pattern used by every encoded string: the value is trimmed, cached, and stored
     * encoded or plain according to the cached flag. Example: " host " is stored as "host". A null
     * argument throws NullPointerException from trim before anything is written.
     */
    void setIpServer(String aServer) {
        this.ipServer = aServer.trim();
        if (this.ipEncryption) {
            // Each setter commits its own edit with apply(), so the change is visible in memory at
            // once and reaches disk in the background.
            sharedPreferences.edit().putString(context.getString(R.string.ipServer), stringXorer.encode(this.ipServer)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipServer), this.ipServer).apply();
        }
    }

    // Port
    String getIpPort() {
        // The default port text comes from a resource and is used only when the key is absent.
        String defaultValue = context.getString(R.string.ipPortDefault);
        String encoded = this.ipPort = sharedPreferences.getString(context.getString(R.string.ipPort), defaultValue);
        if (this.ipEncryption) {
            this.ipPort = stringXorer.decode(encoded);
        }

        return ipPort;
    }
    /**
     * The port is kept as text, not parsed. trim removes only the outer whitespace, so " 80 "
     * becomes "80" while "8 0" is stored as is.
     */
    void setIpPort(String aPort) {
        this.ipPort = aPort.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipPort), stringXorer.encode(this.ipPort)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipPort), this.ipPort).apply();
        }
    }

    // USER
    String getIpUser() {
        // No resource default here: a missing user key yields the empty text, which decodes to
        // empty text because XOR over zero bytes yields zero bytes.
        String encoded = this.ipUser = sharedPreferences.getString(context.getString(R.string.ipUser), "");
        if (this.ipEncryption) {
            this.ipUser = stringXorer.decode(encoded);
        }

        return ipUser;
    }
    void setIpUser(String aUser) {
        this.ipUser = aUser.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipUser), stringXorer.encode(this.ipUser)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipUser), this.ipUser).apply();
        }
    }

    // PASSWORD
    String getIpPassword() {
        // The password follows the same decode rule as the user. The cached field holds the
        // decoded text once the flag is on.
        String encoded = this.ipPassword = sharedPreferences.getString(context.getString(R.string.ipPassword), "");
        if (this.ipEncryption) {
            this.ipPassword = stringXorer.decode(encoded);
        }

        return ipPassword;
    }
    /**
     * Trimming also strips leading and trailing spaces that were meant to be part of a password.
     */
    void setIpPassword(String aPassword) {
        this.ipPassword = aPassword.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipPassword), stringXorer.encode(this.ipPassword)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipPassword), this.ipPassword).apply();
        }
    }

    // SEND
    @SuppressWarnings("WeakerAccess")
    public int getIpSend() {
        // Integer.valueOf parses the resource text and the result is unboxed. A non-numeric
        // resource throws NumberFormatException on every call, because the default is parsed
        // before the stored value is read.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipSendDefault));
        this.ipSend = sharedPreferences.getInt(context.getString(R.string.ipSend), defaultValue);
        return ipSend;
    }
    /**
     * Int setters store the value exactly as given, with no range check.
     */
    void setIpSend(int aSend) {
        this.ipSend = aSend;
        sharedPreferences.edit().putInt(context.getString(R.string.ipSend), this.ipSend).apply();
    }

    // RECEIVE
    @SuppressWarnings("WeakerAccess")
    public int getIpReceive() {
        // Same int pattern as send, with its own default resource.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipReceiveDefault));
        this.ipReceive = sharedPreferences.getInt(context.getString(R.string.ipReceive), defaultValue);
        return ipReceive;
    }
    void setIpReceive(int aReceive) {
        this.ipReceive = aReceive;
        sharedPreferences.edit().putInt(context.getString(R.string.ipReceive), this.ipReceive).apply();
    }

    // API
    String getIpApi() {
        // The API text has a resource default. With the flag on, it is decoded like any stored
        // value.
        String defaultValue = context.getString(R.string.ipApiDefault);
        String encoded = this.ipApi = sharedPreferences.getString(context.getString(R.string.ipApi), defaultValue);
        if (this.ipEncryption) {
            this.ipApi = stringXorer.decode(encoded);
        }

        return ipApi;
    }
    void setIpApi(String aApi) {
        this.ipApi = aApi.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipApi), stringXorer.encode(this.ipApi)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipApi), this.ipApi).apply();
        }
    }

    // SSL
    Boolean getIpSsl() {
        // The SSL flag is not encoded, even though it is sent to the wearable together with the
        // encoded connection strings.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipSslDefault));
        this.ipSsl = sharedPreferences.getBoolean(context.getString(R.string.ipSsl), defaultValue);
        return ipSsl;
    }
    void setIpSsl(Boolean aSsl) {
        this.ipSsl = aSsl;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipSsl), this.ipSsl).apply();
    }

    // BATTERY
    int getIpBattery() {
        // The battery int has a resource default. Nothing shown limits its range.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipBatteryDefault));
        this.ipBattery = sharedPreferences.getInt(context.getString(R.string.ipBattery), defaultValue);
        return ipBattery;
    }
    void setIpBattery(int aBattery) {
        this.ipBattery = aBattery;
        sharedPreferences.edit().putInt(context.getString(R.string.ipBattery), this.ipBattery).apply();
    }

    // Certificate
    String getIpCertificate() {
        // Certificate text can span many lines. It is encoded as a whole when the flag is on.
        String encoded = this.ipCertificate = sharedPreferences.getString(context.getString(R.string.ipCertificate), "");
        if (this.ipEncryption) {
            this.ipCertificate = stringXorer.decode(encoded);
        }

        return ipCertificate;
    }
    /**
     * trim also removes trailing newlines from pasted certificate text, since every character at
     * or below a space counts as whitespace.
     */
    void setIpCertificate(String aCertificate) {
        this.ipCertificate = aCertificate.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipCertificate), stringXorer.encode(this.ipCertificate)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipCertificate), this.ipCertificate).apply();
        }
    }

    // Voice-Mode
    Boolean getIpVoiceMode() {
        // Boolean getters share the same shape: parse the default, read the key, cache the value,
        // return it.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceModeDefault));
        this.ipVoiceMode = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceMode), defaultValue);
        return ipVoiceMode;
    }
    void setIpVoiceMode(Boolean aVoice) {
        this.ipVoiceMode = aVoice;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceMode), this.ipVoiceMode).apply();
    }

    // Speech
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpSpeech() {
        // Public only for callers outside this package. It behaves like the package-private
        // boolean getters.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipSpeechDefault));
        this.ipSpeech = sharedPreferences.getBoolean(context.getString(R.string.ipSpeech), defaultValue);
        return ipSpeech;
    }
    void setIpSpeech(Boolean aSpeech) {
        this.ipSpeech = aSpeech;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipSpeech), this.ipSpeech).apply();
    }

    // VoiceShow
    Boolean getIpVoiceShow() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceShowDefault));
        this.ipVoiceShow = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceShow), defaultValue);
        return ipVoiceShow;
    }
    void setIpVoiceShow(Boolean aVoiceShow) {
        this.ipVoiceShow = aVoiceShow;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceShow), this.ipVoiceShow).apply();
    }

    // ReadResponse
    Boolean getIpReadResponse() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipReadResponseDefault));
        this.ipReadResponse = sharedPreferences.getBoolean(context.getString(R.string.ipReadResponse), defaultValue);
        return ipReadResponse;
    }
    void setIpReadResponse(Boolean aReadResponse) {
        this.ipReadResponse = aReadResponse;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipReadResponse), this.ipReadResponse).apply();
    }

    // Speed
    String getIpSpeed() {
        // The speed is kept as text, not as a number, so it follows the encoded string path.
        String defaultValue = context.getString(R.string.ipSpeedDefault);
        String encoded = this.ipSpeed = sharedPreferences.getString(context.getString(R.string.ipSpeed), defaultValue);
        if (this.ipEncryption) {
            this.ipSpeed = stringXorer.decode(encoded);
        }

        return ipSpeed;
    }
    void setIpSpeed(String aSpeed) {
        this.ipSpeed = aSpeed.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipSpeed), stringXorer.encode(this.ipSpeed)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipSpeed), this.ipSpeed).apply();
        }
    }

    // Language
    public String getIpLanguage() {
        // A public getter; it still depends on the flag and master prepared by the constructor.
        String defaultValue = context.getString(R.string.ipLanguageDefault);
        String encoded = this.ipLanguage = sharedPreferences.getString(context.getString(R.string.ipLanguage), defaultValue);
        if (this.ipEncryption) {
            this.ipLanguage = stringXorer.decode(encoded);
        }

        return ipLanguage;
    }
    void setIpLanguage(String aLanguage) {
        this.ipLanguage = aLanguage.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipLanguage), stringXorer.encode(this.ipLanguage)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipLanguage), this.ipLanguage).apply();
        }
    }

    // Bluetooth
    String getIpBluetooth() {
        // The Bluetooth text has a resource default and is encoded like the others.
        String defaultValue = context.getString(R.string.ipBluetoothDefault);
        String encoded = this.ipBluetooth = sharedPreferences.getString(context.getString(R.string.ipBluetooth), defaultValue);
        if (this.ipEncryption) {
            this.ipBluetooth = stringXorer.decode(encoded);
        }

        return ipBluetooth;
    }
    void setIpBluetooth(String aBluetooth) {
        this.ipBluetooth = aBluetooth.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipBluetooth), stringXorer.encode(this.ipBluetooth)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipBluetooth), this.ipBluetooth).apply();
        }
    }

    // BluetoothOutput
    Boolean getIpBluetoothOutput() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipBluetoothOutputDefault));
        this.ipBluetoothOutput = sharedPreferences.getBoolean(context.getString(R.string.ipBluetoothOutput), defaultValue);
        return ipBluetoothOutput;
    }
    /**
     * This public setter does not encode, because the value is a boolean.
     */
    public void setIpBluetoothOutput(Boolean aBluetoothOutput) {
        this.ipBluetoothOutput = aBluetoothOutput;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipBluetoothOutput), this.ipBluetoothOutput).apply();
    }

    // BluetoothInput
    Boolean getIpBluetoothInput() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipBluetoothInputDefault));
        this.ipBluetoothInput = sharedPreferences.getBoolean(context.getString(R.string.ipBluetoothInput), defaultValue);
        return ipBluetoothInput;
    }
    public void setIpBluetoothInput(Boolean aBluetoothInput) {
        this.ipBluetoothInput = aBluetoothInput;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipBluetoothInput), this.ipBluetoothInput).apply();
    }

    // BluetoothEndCall
    Boolean getIpBluetoothEndCall() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipBluetoothEndCallDefault));
        this.ipBluetoothEndCall = sharedPreferences.getBoolean(context.getString(R.string.ipBluetoothEndCall), defaultValue);
        return ipBluetoothEndCall;
    }
    public void setIpBluetoothEndCall(Boolean aBluetoothEndCall) {
        this.ipBluetoothEndCall = aBluetoothEndCall;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipBluetoothEndCall), this.ipBluetoothEndCall).apply();
    }

    // BluetoothOldMode
    int getIpBluetoothOldMode() {
        // The old-mode value is stored as an int. Its meaning is left to the callers.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipBluetoothOldModeDefault));
        this.ipBluetoothOldMode = sharedPreferences.getInt(context.getString(R.string.ipBluetoothOldMode), defaultValue);
        return ipBluetoothOldMode;
    }
    void setIpBluetoothOldMode(int aBluetoothOldMode) {
        this.ipBluetoothOldMode = aBluetoothOldMode;
        sharedPreferences.edit().putInt(context.getString(R.string.ipBluetoothOldMode), this.ipBluetoothOldMode).apply();
    }

    // BluetoothWait
    int getIpBluetoothWait() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipBluetoothWaitDefault));
        this.ipBluetoothWait = sharedPreferences.getInt(context.getString(R.string.ipBluetoothWait), defaultValue);
        return ipBluetoothWait;
    }
    void setIpBluetoothWait(int aBluetoothWait) {
        this.ipBluetoothWait = aBluetoothWait;
        sharedPreferences.edit().putInt(context.getString(R.string.ipBluetoothWait), this.ipBluetoothWait).apply();
    }

    // VoiceOffline
    Boolean getIpVoiceOffline() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceOfflineDefault));
        this.ipVoiceOffline = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceOffline), defaultValue);
        return ipVoiceOffline;
    }
    void setIpVoiceOffline(Boolean aVoiceOffline) {
        this.ipVoiceOffline = aVoiceOffline;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceOffline), this.ipVoiceOffline).apply();
    }

    // Voice-Keyword
    String getIpVoiceKeyword() {
        // The voice keyword has a resource default and is encoded when the flag is on.
        // doEncryption includes it.
        String defaultValue = context.getString(R.string.ipVoiceKeywordDefault);
        String encoded = this.ipVoiceKeyword = sharedPreferences.getString(context.getString(R.string.ipVoiceKeyword), defaultValue);
        if (this.ipEncryption) {
            this.ipVoiceKeyword = stringXorer.decode(encoded);
        }

        return ipVoiceKeyword;
    }
    void setIpVoiceKeyword(String aVoiceKeyword) {
        this.ipVoiceKeyword = aVoiceKeyword.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipVoiceKeyword), stringXorer.encode(this.ipVoiceKeyword)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipVoiceKeyword), this.ipVoiceKeyword).apply();
        }
    }

    // VoiceThreshold
    float getIpVoiceThreshold() {
        // Float.valueOf throws NumberFormatException on non-numeric resource text. For example,
        // "0.25" gives 0.25f.
        float defaultValue = Float.valueOf(context.getString(R.string.ipVoiceThresholdDefault));
        this.ipVoiceThreshold = sharedPreferences.getFloat(context.getString(R.string.ipVoiceThreshold), defaultValue);
        return ipVoiceThreshold;
    }
    /**
     * Floats are stored with putFloat at single precision, so a value carries no more precision
     * than a float.
     */
    void setIpVoiceThreshold(float aVoiceThreshold) {
        this.ipVoiceThreshold = aVoiceThreshold;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipVoiceThreshold), this.ipVoiceThreshold).apply();
    }

    // VoiceAuto
    Boolean getIpVoiceAuto() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceAutoDefault));
        this.ipVoiceAuto = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceAuto), defaultValue);
        return ipVoiceAuto;
    }
    void setIpVoiceAuto(Boolean aVoiceAuto) {
        this.ipVoiceAuto = aVoiceAuto;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceAuto), this.ipVoiceAuto).apply();
    }

    // VoiceStandbyMode
    Boolean getIpVoiceStandbyMode() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceStandbyModeDefault));
        this.ipVoiceStandbyMode = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceStandbyMode), defaultValue);
        return ipVoiceStandbyMode;
    }
    void setIpVoiceStandbyMode(Boolean aVoiceStandbyMode) {
        this.ipVoiceStandbyMode = aVoiceStandbyMode;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceStandbyMode), this.ipVoiceStandbyMode).apply();
    }

    // VoiceDeactivateStandby
    Boolean getIpVoiceDeactivateStandby() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVoiceDeactivateStandbyDefault));
        this.ipVoiceDeactivateStandby = sharedPreferences.getBoolean(context.getString(R.string.ipVoiceDeactivateStandby), defaultValue);
        return ipVoiceDeactivateStandby;
    }
    void setIpVoiceDeactivateStandby(Boolean aVoiceDeactivateStandby) {
        this.ipVoiceDeactivateStandby = aVoiceDeactivateStandby;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVoiceDeactivateStandby), this.ipVoiceDeactivateStandby).apply();
    }

    // Visual
    Boolean getIpVisual() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipVisualDefault));
        this.ipVisual = sharedPreferences.getBoolean(context.getString(R.string.ipVisual), defaultValue);
        return ipVisual;
    }
    void setIpVisual(Boolean aVisual) {
        this.ipVisual = aVisual;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipVisual), this.ipVisual).apply();
    }

    // Result
    Boolean getIpResult() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipResultDefault));
        this.ipResult = sharedPreferences.getBoolean(context.getString(R.string.ipResult), defaultValue);
        return ipResult;
    }
    void setIpResult(Boolean aResult) {
        this.ipResult = aResult;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipResult), this.ipResult).apply();
    }

    // Debug
    Boolean getIpDebug() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipDebugDefault));
        this.ipDebug = sharedPreferences.getBoolean(context.getString(R.string.ipDebug), defaultValue);
        return ipDebug;
    }
    void setIpDebug(Boolean aDebug) {
        this.ipDebug = aDebug;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipDebug), this.ipDebug).apply();
    }

    // CLOSE
    Boolean getIpClose() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipCloseDefault));
        this.ipClose = sharedPreferences.getBoolean(context.getString(R.string.ipClose), defaultValue);
        return ipClose;
    }
    void setIpClose(Boolean aClose) {
        this.ipClose = aClose;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipClose), this.ipClose).apply();
    }

    // TextShow
    Boolean getIpTextShow() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipTextShowDefault));
        this.ipTextShow = sharedPreferences.getBoolean(context.getString(R.string.ipTextShow), defaultValue);
        return ipTextShow;
    }
    void setIpTextShow(Boolean aTextShow) {
        this.ipTextShow = aTextShow;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipTextShow), this.ipTextShow).apply();
    }

    // QrShow
    Boolean getIpQrShow() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipQrShowDefault));
        this.ipQrShow = sharedPreferences.getBoolean(context.getString(R.string.ipQrShow), defaultValue);
        return ipQrShow;
    }
    void setIpQrShow(Boolean aQrShow) {
        this.ipQrShow = aQrShow;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipQrShow), this.ipQrShow).apply();
    }

    // InfoShow
    Boolean getIpInfoShow() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipInfoShowDefault));
        this.ipInfoShow = sharedPreferences.getBoolean(context.getString(R.string.ipInfoShow), defaultValue);
        return ipInfoShow;
    }
    void setIpInfoShow(Boolean aInfoShow) {
        this.ipInfoShow = aInfoShow;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipInfoShow), this.ipInfoShow).apply();
    }

    // WebFrontShow
    Boolean getIpWebFrontShow() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebFrontShowDefault));
        this.ipWebFrontShow = sharedPreferences.getBoolean(context.getString(R.string.ipWebFrontShow), defaultValue);
        return ipWebFrontShow;
    }
    void setIpWebFrontShow(Boolean aWebFrontShow) {
        this.ipWebFrontShow = aWebFrontShow;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebFrontShow), this.ipWebFrontShow).apply();
    }

    // WebFrontMode
    Boolean getIpWebFrontMode() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebFrontModeDefault));
        this.ipWebFrontMode = sharedPreferences.getBoolean(context.getString(R.string.ipWebFrontMode), defaultValue);
        return ipWebFrontMode;
    }
    void setIpWebFrontMode(Boolean aWebFrontMode) {
        this.ipWebFrontMode = aWebFrontMode;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebFrontMode), this.ipWebFrontMode).apply();
    }

    // WebFrontBack
    Boolean getIpWebFrontBack() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebFrontBackDefault));
        this.ipWebFrontBack = sharedPreferences.getBoolean(context.getString(R.string.ipWebFrontBack), defaultValue);
        return ipWebFrontBack;
    }
    void setIpWebFrontBack(Boolean aWebFrontBack) {
        this.ipWebFrontBack = aWebFrontBack;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebFrontBack), this.ipWebFrontBack).apply();
    }

    // WebFrontVoice
    Boolean getIpWebFrontVoice() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebFrontVoiceDefault));
        this.ipWebFrontVoice = sharedPreferences.getBoolean(context.getString(R.string.ipWebFrontVoice), defaultValue);
        return ipWebFrontVoice;
    }
    void setIpWebFrontVoice(Boolean aWebFrontVoice) {
        this.ipWebFrontVoice = aWebFrontVoice;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebFrontVoice), this.ipWebFrontVoice).apply();
    }

    // WebFrontScale
    float getIpWebFrontScale() {
        // The scale default is parsed the same way as the threshold default.
        float defaultValue = Float.valueOf(context.getString(R.string.ipWebFrontScaleDefault));
        this.ipWebFrontScale = sharedPreferences.getFloat(context.getString(R.string.ipWebFrontScale), defaultValue);
        return ipWebFrontScale;
    }
    void setIpWebFrontScale(float aWebFrontScale) {
        this.ipWebFrontScale = aWebFrontScale;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipWebFrontScale), this.ipWebFrontScale).apply();
    }

    // WebFrontUser
    String getIpWebFrontUser() {
        // The web front user has an empty default and is encoded when the flag is on.
        String encoded = this.ipWebFrontUser = sharedPreferences.getString(context.getString(R.string.ipWebFrontUser), "");
        if (this.ipEncryption) {
            this.ipWebFrontUser = stringXorer.decode(encoded);
        }

        return ipWebFrontUser;
    }
    void setIpWebFrontUser(String aWebFrontUser) {
        this.ipWebFrontUser = aWebFrontUser.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontUser), stringXorer.encode(this.ipWebFrontUser)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontUser), this.ipWebFrontUser).apply();
        }
    }

    // WebFrontPassword
    String getIpWebFrontPassword() {
        // The web front password follows the same pattern and is rewritten by both doEncryption
        // and initializeParameters.
        String encoded = this.ipWebFrontPassword = sharedPreferences.getString(context.getString(R.string.ipWebFrontPassword), "");
        if (this.ipEncryption) {
            this.ipWebFrontPassword = stringXorer.decode(encoded);
        }

        return ipWebFrontPassword;
    }
    void setIpWebFrontPassword(String aWebFrontPassword) {
        this.ipWebFrontPassword = aWebFrontPassword.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontPassword), stringXorer.encode(this.ipWebFrontPassword)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebFrontPassword), this.ipWebFrontPassword).apply();
        }
    }

    // Delay
    int getIpDelay() {
        // The delay int is also mirrored to the wearable by sendNewDataWearable.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipDelayDefault));
        this.ipDelay = sharedPreferences.getInt(context.getString(R.string.ipDelay), defaultValue);
        return ipDelay;
    }
    void setIpDelay(int aDelay) {
        this.ipDelay = aDelay;
        sharedPreferences.edit().putInt(context.getString(R.string.ipDelay), this.ipDelay).apply();
    }

    // NfcMode
    Boolean getIpNfcMode() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipNfcModeDefault));
        this.ipNfcMode = sharedPreferences.getBoolean(context.getString(R.string.ipNfcMode), defaultValue);
        return ipNfcMode;
    }
    void setIpNfcMode(Boolean aNfcMode) {
        this.ipNfcMode = aNfcMode;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipNfcMode), this.ipNfcMode).apply();
    }

    // NfcActive
    Boolean getIpNfcActive() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipNfcActiveDefault));
        this.ipNfcActive = sharedPreferences.getBoolean(context.getString(R.string.ipNfcActive), defaultValue);
        return ipNfcActive;
    }
    void setIpNfcActive(Boolean aNfcActive) {
        this.ipNfcActive = aNfcActive;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipNfcActive), this.ipNfcActive).apply();
    }

    // Port
    String getIpSocketPort() {
        // The socket port is kept as text with a resource default, and encoded when the flag is
        // on.
        String defaultValue = context.getString(R.string.ipSocketPortDefault);
        String encoded = this.ipSocketPort = sharedPreferences.getString(context.getString(R.string.ipSocketPort), defaultValue);
        if (this.ipEncryption) {
            this.ipSocketPort = stringXorer.decode(encoded);
        }

        return ipSocketPort;
    }
    void setIpSocketPort(String aSocketPort) {
        this.ipSocketPort = aSocketPort.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipSocketPort), stringXorer.encode(this.ipSocketPort)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipSocketPort), this.ipSocketPort).apply();
        }
    }

    // Password
    String getIpSocketPw() {
        // The socket password has an empty default and is encoded like the other credentials.
        String encoded = this.ipSocketPw = sharedPreferences.getString(context.getString(R.string.ipSocketPw), "");
        if (this.ipEncryption) {
            this.ipSocketPw = stringXorer.decode(encoded);
        }

        return ipSocketPw;
    }
    void setIpSocketPw(String aSocketPw) {
        this.ipSocketPw = aSocketPw.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipSocketPw), stringXorer.encode(this.ipSocketPw)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipSocketPw), this.ipSocketPw).apply();
        }
    }

    // SocketAuto
    Boolean getIpSocketAuto() {
        // The socket auto flag is never encoded.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipSocketAutoDefault));
        this.ipSocketAuto = sharedPreferences.getBoolean(context.getString(R.string.ipSocketAuto), defaultValue);
        return ipSocketAuto;
    }
    void setIpSocketAuto(Boolean aSocketAuto) {
        this.ipSocketAuto = aSocketAuto;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipSocketAuto), this.ipSocketAuto).apply();
    }

    // WebCamPort
    @SuppressWarnings("WeakerAccess")
    public String getIpWebCamPort() {
        // The webcam port is kept as text with a resource default.
        String defaultValue = context.getString(R.string.ipWebCamPortDefault);
        String encoded = this.ipWebCamPort = sharedPreferences.getString(context.getString(R.string.ipWebCamPort), defaultValue);
        if (this.ipEncryption) {
            this.ipWebCamPort = stringXorer.decode(encoded);
        }

        return ipWebCamPort;
    }
    public void setIpWebCamPort(String aWebCamPort) {
        this.ipWebCamPort = aWebCamPort.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamPort), stringXorer.encode(this.ipWebCamPort)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamPort), this.ipWebCamPort).apply();
        }
    }

    // WebCamQuality
    @SuppressWarnings("WeakerAccess")
    public String getIpWebCamQuality() {
        // Quality is kept as text and encoded, even though it is not a credential.
        String defaultValue = context.getString(R.string.ipWebCamQualityDefault);
        String encoded = this.ipWebCamQuality = sharedPreferences.getString(context.getString(R.string.ipWebCamQuality), defaultValue);
        if (this.ipEncryption) {
            this.ipWebCamQuality = stringXorer.decode(encoded);
        }

        return ipWebCamQuality;
    }
    public void setIpWebCamQuality(String aWebCamQuality) {
        this.ipWebCamQuality = aWebCamQuality.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamQuality), stringXorer.encode(this.ipWebCamQuality)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamQuality), this.ipWebCamQuality).apply();
        }
    }

    // WebCamFrontSize
    @SuppressWarnings("WeakerAccess")
    public String getIpWebCamFrontSize() {
        // The front size text is encoded under its own key, separate from the back size.
        String defaultValue = context.getString(R.string.ipWebCamFrontSizeDefault);
        String encoded = this.ipWebCamFrontSize = sharedPreferences.getString(context.getString(R.string.ipWebCamFrontSize), defaultValue);
        if (this.ipEncryption) {
            this.ipWebCamFrontSize = stringXorer.decode(encoded);
        }

        return ipWebCamFrontSize;
    }
    public void setIpWebCamFrontSize(String aWebCamFrontSize) {
        this.ipWebCamFrontSize = aWebCamFrontSize.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamFrontSize), stringXorer.encode(this.ipWebCamFrontSize)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamFrontSize), this.ipWebCamFrontSize).apply();
        }
    }

    // WebCamBackSize
    @SuppressWarnings("WeakerAccess")
    public String getIpWebCamBackSize() {
        String defaultValue = context.getString(R.string.ipWebCamBackSizeDefault);
        String encoded = this.ipWebCamBackSize = sharedPreferences.getString(context.getString(R.string.ipWebCamBackSize), defaultValue);
        if (this.ipEncryption) {
            this.ipWebCamBackSize = stringXorer.decode(encoded);
        }

        return ipWebCamBackSize;
    }
    public void setIpWebCamBackSize(String aWebCamBackSize) {
        this.ipWebCamBackSize = aWebCamBackSize.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamBackSize), stringXorer.encode(this.ipWebCamBackSize)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWebCamBackSize), this.ipWebCamBackSize).apply();
        }
    }

    // Richtung der WebCam
    @SuppressWarnings("WeakerAccess")
    public String getIpWebCamAngle() {
        // No decode step, unlike the neighbouring webcam strings, because this value is always
        // stored in plain text.
        String defaultValue = context.getString(R.string.ipWebCamAngleDefault);
        this.ipWebCamAngle = sharedPreferences.getString(context.getString(R.string.ipWebCamAngle), defaultValue);

        return ipWebCamAngle;
    }
    /**
     * Trimmed and stored plain whatever the flag says.
     */
    public void setIpWebCamAngle(String aWebCamAngle) {
        this.ipWebCamAngle = aWebCamAngle.trim();
        sharedPreferences.edit().putString(context.getString(R.string.ipWebCamAngle), this.ipWebCamAngle).apply();
    }

    // WebCamDelay
    @SuppressWarnings("WeakerAccess")
    public int getIpWebCamDelay() {
        // The webcam delay int is parsed from its resource default.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipWebCamDelayDefault));
        this.ipWebCamDelay = sharedPreferences.getInt(context.getString(R.string.ipWebCamDelay), defaultValue);
        return ipWebCamDelay;
    }
    public void setIpWebCamDelay(int aWebCamDelay) {
        this.ipWebCamDelay = aWebCamDelay;
        sharedPreferences.edit().putInt(context.getString(R.string.ipWebCamDelay), this.ipWebCamDelay).apply();
    }

    // WebCamAuto
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpWebCamAuto() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebCamAutoDefault));
        this.ipWebCamAuto = sharedPreferences.getBoolean(context.getString(R.string.ipWebCamAuto), defaultValue);
        return ipWebCamAuto;
    }
    public void setIpWebCamAuto(Boolean aWebCamAuto) {
        this.ipWebCamAuto = aWebCamAuto;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebCamAuto), this.ipWebCamAuto).apply();
    }

    // WebCamFront
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpWebCamFront() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebCamFrontDefault));
        this.ipWebCamFront = sharedPreferences.getBoolean(context.getString(R.string.ipWebCamFront), defaultValue);
        return ipWebCamFront;
    }
    public void setIpWebCamFront(Boolean aWebCamFront) {
        this.ipWebCamFront = aWebCamFront;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebCamFront), this.ipWebCamFront).apply();
    }

    // WebCamRemoteControl
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpWebCamRemoteControl() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebCamRemoteControlDefault));
        this.ipWebCamRemoteControl = sharedPreferences.getBoolean(context.getString(R.string.ipWebCamRemoteControl), defaultValue);
        return ipWebCamRemoteControl;
    }
    public void setIpWebCamRemoteControl(Boolean aWebCamRemoteControl) {
        this.ipWebCamRemoteControl = aWebCamRemoteControl;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebCamRemoteControl), this.ipWebCamRemoteControl).apply();
    }

    // WebCamSsl
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpWebCamSsl() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWebCamSslDefault));
        this.ipWebCamSsl = sharedPreferences.getBoolean(context.getString(R.string.ipWebCamSsl), defaultValue);
        return ipWebCamSsl;
    }
    public void setIpWebCamSsl(Boolean aWebCamSsl) {
        this.ipWebCamSsl = aWebCamSsl;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWebCamSsl), this.ipWebCamSsl).apply();
    }

    // First
    @SuppressWarnings("WeakerAccess")
    public Boolean getIpFirst() {
        // The first-run flag is a boolean read and written like the others.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipFirstDefault));
        this.ipFirst = sharedPreferences.getBoolean(context.getString(R.string.ipFirst), defaultValue);
        return ipFirst;
    }
    void setIpFirst(Boolean aFirst) {
        this.ipFirst = aFirst;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipFirst), this.ipFirst).apply();
    }

    // WearStart
    Boolean getIpWearStart() {
        // The wearable flags are read both by sendNewDataWearable and by initializeParameters.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWearStartDefault));
        this.ipWearStart = sharedPreferences.getBoolean(context.getString(R.string.ipWearStart), defaultValue);
        return ipWearStart;
    }
    void setIpWearStart(Boolean aWearStart) {
        this.ipWearStart = aWearStart;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWearStart), this.ipWearStart).apply();
    }

    // WearKeep
    Boolean getIpWearKeep() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWearKeepDefault));
        this.ipWearKeep = sharedPreferences.getBoolean(context.getString(R.string.ipWearKeep), defaultValue);
        return ipWearKeep;
    }
    void setIpWearKeep(Boolean aWearKeep) {
        this.ipWearKeep = aWearKeep;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWearKeep), this.ipWearKeep).apply();
    }

    // WearExit
    Boolean getIpWearExit() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWearExitDefault));
        this.ipWearExit = sharedPreferences.getBoolean(context.getString(R.string.ipWearExit), defaultValue);
        return ipWearExit;
    }
    void setIpWearExit(Boolean aWearExit) {
        this.ipWearExit = aWearExit;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWearExit), this.ipWearExit).apply();
    }

    // WearOffline
    Boolean getIpWearOffline() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWearOfflineDefault));
        this.ipWearOffline = sharedPreferences.getBoolean(context.getString(R.string.ipWearOffline), defaultValue);
        return ipWearOffline;
    }
    void setIpWearOffline(Boolean aWearOffline) {
        this.ipWearOffline = aWearOffline;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWearOffline), this.ipWearOffline).apply();
    }

    // WearSpeech
    Boolean getIpWearSpeech() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWearSpeechDefault));
        this.ipWearSpeech = sharedPreferences.getBoolean(context.getString(R.string.ipWearSpeech), defaultValue);
        return ipWearSpeech;
    }
    void setIpWearSpeech(Boolean aWearSpeech) {
        this.ipWearSpeech = aWearSpeech;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWearSpeech), this.ipWearSpeech).apply();
    }

    // WEARQUICKS
    String getIpWearQuick1() {
        // Quick entries have no resource default; a missing key reads as empty text.
        String encoded = this.ipWearQuick1 = sharedPreferences.getString(context.getString(R.string.ipWearQuick1), "");
        if (this.ipEncryption) {
            this.ipWearQuick1 = stringXorer.decode(encoded);
        }

        return ipWearQuick1;
    }
    /**
     * Each quick entry setter trims and stores under its own numbered key.
     */
    void setIpWearQuick1(String aWearQuick1) {
        this.ipWearQuick1 = aWearQuick1.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick1), stringXorer.encode(this.ipWearQuick1)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick1), this.ipWearQuick1).apply();
        }
    }
    String getIpWearQuick2() {
        String encoded = this.ipWearQuick2 = sharedPreferences.getString(context.getString(R.string.ipWearQuick2), "");
        if (this.ipEncryption) {
            this.ipWearQuick2 = stringXorer.decode(encoded);
        }

        return ipWearQuick2;
    }
    void setIpWearQuick2(String aWearQuick2) {
        this.ipWearQuick2 = aWearQuick2.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick2), stringXorer.encode(this.ipWearQuick2)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick2), this.ipWearQuick2).apply();
        }
    }
    String getIpWearQuick3() {
        String encoded = this.ipWearQuick3 = sharedPreferences.getString(context.getString(R.string.ipWearQuick3), "");
        if (this.ipEncryption) {
            this.ipWearQuick3 = stringXorer.decode(encoded);
        }

        return ipWearQuick3;
    }
    void setIpWearQuick3(String aWearQuick3) {
        this.ipWearQuick3 = aWearQuick3.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick3), stringXorer.encode(this.ipWearQuick3)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick3), this.ipWearQuick3).apply();
        }
    }
    String getIpWearQuick4() {
        String encoded = this.ipWearQuick4 = sharedPreferences.getString(context.getString(R.string.ipWearQuick4), "");
        if (this.ipEncryption) {
            this.ipWearQuick4 = stringXorer.decode(encoded);
        }

        return ipWearQuick4;
    }
    void setIpWearQuick4(String aWearQuick4) {
        this.ipWearQuick4 = aWearQuick4.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick4), stringXorer.encode(this.ipWearQuick4)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick4), this.ipWearQuick4).apply();
        }
    }
    String getIpWearQuick5() {
        String encoded = this.ipWearQuick5 = sharedPreferences.getString(context.getString(R.string.ipWearQuick5), "");
        if (this.ipEncryption) {
            this.ipWearQuick5 = stringXorer.decode(encoded);
        }

        return ipWearQuick5;
    }
    void setIpWearQuick5(String aWearQuick5) {
        this.ipWearQuick5 = aWearQuick5.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick5), stringXorer.encode(this.ipWearQuick5)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick5), this.ipWearQuick5).apply();
        }
    }
    String getIpWearQuick6() {
        String encoded = this.ipWearQuick6 = sharedPreferences.getString(context.getString(R.string.ipWearQuick6), "");
        if (this.ipEncryption) {
            this.ipWearQuick6 = stringXorer.decode(encoded);
        }

        return ipWearQuick6;
    }
    void setIpWearQuick6(String aWearQuick6) {
        this.ipWearQuick6 = aWearQuick6.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick6), stringXorer.encode(this.ipWearQuick6)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick6), this.ipWearQuick6).apply();
        }
    }
    String getIpWearQuick7() {
        String encoded = this.ipWearQuick7 = sharedPreferences.getString(context.getString(R.string.ipWearQuick7), "");
        if (this.ipEncryption) {
            this.ipWearQuick7 = stringXorer.decode(encoded);
        }

        return ipWearQuick7;
    }
    void setIpWearQuick7(String aWearQuick7) {
        this.ipWearQuick7 = aWearQuick7.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick7), stringXorer.encode(this.ipWearQuick7)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick7), this.ipWearQuick7).apply();
        }
    }
    String getIpWearQuick8() {
        String encoded = this.ipWearQuick8 = sharedPreferences.getString(context.getString(R.string.ipWearQuick8), "");
        if (this.ipEncryption) {
            this.ipWearQuick8 = stringXorer.decode(encoded);
        }

        return ipWearQuick8;
    }
    void setIpWearQuick8(String aWearQuick8) {
        this.ipWearQuick8 = aWearQuick8.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick8), stringXorer.encode(this.ipWearQuick8)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick8), this.ipWearQuick8).apply();
        }
    }
    String getIpWearQuick9() {
        String encoded = this.ipWearQuick9 = sharedPreferences.getString(context.getString(R.string.ipWearQuick9), "");
        if (this.ipEncryption) {
            this.ipWearQuick9 = stringXorer.decode(encoded);
        }

        return ipWearQuick9;
    }
    void setIpWearQuick9(String aWearQuick9) {
        this.ipWearQuick9 = aWearQuick9.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick9), stringXorer.encode(this.ipWearQuick9)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick9), this.ipWearQuick9).apply();
        }
    }
    /**
     * The last of the ten quick entries. sendNewDataWearable sends all ten in order.
     */
    String getIpWearQuick10() {
        String encoded = this.ipWearQuick10 = sharedPreferences.getString(context.getString(R.string.ipWearQuick10), "");
        if (this.ipEncryption) {
            this.ipWearQuick10 = stringXorer.decode(encoded);
        }

        return ipWearQuick10;
    }
    void setIpWearQuick10(String aWearQuick10) {
        this.ipWearQuick10 = aWearQuick10.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick10), stringXorer.encode(this.ipWearQuick10)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipWearQuick10), this.ipWearQuick10).apply();
        }
    }

    // Location
    int getIpLocMinDistance() {
        // Location ints are parsed from resource defaults. Distance and update time are stored
        // exactly as given.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipLocMinDistanceDefault));
        this.ipLocMinDistance = sharedPreferences.getInt(context.getString(R.string.ipLocMinDistance), defaultValue);
        return ipLocMinDistance;
    }
    void setIpLocMinDistance(int aLocMinDistance) {
        this.ipLocMinDistance = aLocMinDistance;
        sharedPreferences.edit().putInt(context.getString(R.string.ipLocMinDistance), this.ipLocMinDistance).apply();
    }
    int getIpLocUpdateTime() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipLocUpdateTimeDefault));
        this.ipLocUpdateTime = sharedPreferences.getInt(context.getString(R.string.ipLocUpdateTime), defaultValue);
        return ipLocUpdateTime;
    }
    void setIpLocUpdateTime(int aLocUpdateTime) {
        this.ipLocUpdateTime = aLocUpdateTime;
        sharedPreferences.edit().putInt(context.getString(R.string.ipLocUpdateTime), this.ipLocUpdateTime).apply();
    }
    int getIpLocIdLatitude() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipLocIdLatitudeDefault));
        this.ipLocIdLatitude = sharedPreferences.getInt(context.getString(R.string.ipLocIdLatitude), defaultValue);
        return ipLocIdLatitude;
    }
    void setIpLocIdLatitude(int aLocIdLatitude) {
        this.ipLocIdLatitude = aLocIdLatitude;
        sharedPreferences.edit().putInt(context.getString(R.string.ipLocIdLatitude), this.ipLocIdLatitude).apply();
    }
    int getIpLocIdLongitude() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipLocIdLongitudeDefault));
        this.ipLocIdLongitude = sharedPreferences.getInt(context.getString(R.string.ipLocIdLongitude), defaultValue);
        return ipLocIdLongitude;
    }
    void setIpLocIdLongitude(int aLocIdLongitude) {
        this.ipLocIdLongitude = aLocIdLongitude;
        sharedPreferences.edit().putInt(context.getString(R.string.ipLocIdLongitude), this.ipLocIdLongitude).apply();
    }
    int getIpLocIdAddress() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipLocIdAddressDefault));
        this.ipLocIdAddress = sharedPreferences.getInt(context.getString(R.string.ipLocIdAddress), defaultValue);
        return ipLocIdAddress;
    }
    void setIpLocIdAddress(int aLocIdAddress) {
        this.ipLocIdAddress = aLocIdAddress;
        sharedPreferences.edit().putInt(context.getString(R.string.ipLocIdAddress), this.ipLocIdAddress).apply();
    }
    /**
     * The GPS tracking flag is a boolean with its own resource default.
     */
    Boolean getIpLocGpsTracking() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipLocGpsTrackingDefault));
        this.ipLocGpsTracking = sharedPreferences.getBoolean(context.getString(R.string.ipLocGpsTracking), defaultValue);
        return ipLocGpsTracking;
    }
    void setIpLocGpsTracking(Boolean aLocGpsTracking) {
        this.ipLocGpsTracking = aLocGpsTracking;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipLocGpsTracking), this.ipLocGpsTracking).apply();
    }
    Boolean getIpLocationAuto() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipLocationAutoDefault));
        this.ipLocationAuto = sharedPreferences.getBoolean(context.getString(R.string.ipLocationAuto), defaultValue);
        return ipLocationAuto;
    }
    void setIpLocationAuto(Boolean aLocationAuto) {
        this.ipLocationAuto = aLocationAuto;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipLocationAuto), this.ipLocationAuto).apply();
    }
    Boolean getIpLocationStarted() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipLocationStartedDefault));
        this.ipLocationStarted = sharedPreferences.getBoolean(context.getString(R.string.ipLocationStarted), defaultValue);
        return ipLocationStarted;
    }
    void setIpLocationStarted(Boolean aLocationStarted) {
        this.ipLocationStarted = aLocationStarted;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipLocationStarted), this.ipLocationStarted).apply();
    }
    Boolean getIpWifiTracking() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipWifiTrackingDefault));
        this.ipWifiTracking = sharedPreferences.getBoolean(context.getString(R.string.ipWifiTracking), defaultValue);
        return ipWifiTracking;
    }
    void setIpWifiTracking(Boolean aWifiTracking) {
        this.ipWifiTracking = aWifiTracking;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipWifiTracking), this.ipWifiTracking).apply();
    }
    /**
     * Logon and logoff flags are stored independently. Both can be true at the same time.
     */
    Boolean getIpAlwaysLogon() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipAlwaysLogonDefault));
        this.ipAlwaysLogon = sharedPreferences.getBoolean(context.getString(R.string.ipAlwaysLogon), defaultValue);
        return ipAlwaysLogon;
    }

    void setIpAlwaysLogon(Boolean aAlwaysLogon) {
        this.ipAlwaysLogon = aAlwaysLogon;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipAlwaysLogon), this.ipAlwaysLogon).apply();
    }

    Boolean getIpAlwaysLogoff() {
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipAlwaysLogoffDefault));
        this.ipAlwaysLogoff = sharedPreferences.getBoolean(context.getString(R.string.ipAlwaysLogoff), defaultValue);
        return ipAlwaysLogoff;
    }
    void setIpAlwaysLogoff(Boolean aAlwaysLogoff) {
        this.ipAlwaysLogoff = aAlwaysLogoff;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipAlwaysLogoff), this.ipAlwaysLogoff).apply();
    }
    double getIpFixLatitudeWifi() {
        // The default text is parsed as a double and cast toward zero to a long, and that long is
        // then read as raw bits. A default of "0" yields 0.0.
        long defaultValue = (long) Double.parseDouble(context.getString(R.string.ipFixLatitudeWifiDefault));
        this.ipFixLatitudeWifi = sharedPreferences.getLong(context.getString(R.string.ipFixLatitudeWifi), defaultValue);
        // Converts the stored bits back into the double the caller sees.
        return Double.longBitsToDouble(ipFixLatitudeWifi);
    }
    void setIpFixLatitudeWifi(double aFixLatitudeWifi) {
        // doubleToRawLongBits keeps the exact bit pattern, so reading the value back returns the
        // same double.
        ipFixLatitudeWifi = Double.doubleToRawLongBits(aFixLatitudeWifi);
        sharedPreferences.edit().putLong(context.getString(R.string.ipFixLatitudeWifi), this.ipFixLatitudeWifi).apply();
    }
    double getIpFixLongitudeWifi() {
        // Same conversion as the latitude, under the longitude keys.
        long defaultValue = (long) Double.parseDouble(context.getString(R.string.ipFixLongitudeWifiDefault));
        this.ipFixLongitudeWifi = sharedPreferences.getLong(context.getString(R.string.ipFixLongitudeWifi), defaultValue);
        return Double.longBitsToDouble(ipFixLongitudeWifi);
    }
    void setIpFixLongitudeWifi(double aFixLongitudeWifi) {
        ipFixLongitudeWifi = Double.doubleToRawLongBits(aFixLongitudeWifi);
        sharedPreferences.edit().putLong(context.getString(R.string.ipFixLongitudeWifi), this.ipFixLongitudeWifi).apply();
    }
    /**
     * The SSID text has an empty default and is decoded when the flag is on.
     */
    String getIpOldWifiSsid() {
        String encoded = this.ipOldWifiSsid = sharedPreferences.getString(context.getString(R.string.ipOldWifiSsid), "");
        if (this.ipEncryption) {
            this.ipOldWifiSsid = stringXorer.decode(encoded);
        }

        return ipOldWifiSsid;
    }
    void setIpOldWifiSsid(String aOldWifiSsid) {
        this.ipOldWifiSsid = aOldWifiSsid.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiSsid), stringXorer.encode(this.ipOldWifiSsid)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiSsid), this.ipOldWifiSsid).apply();
        }
    }
    /**
     * The BSSID text follows the same pattern as the SSID.
     */
    String getIpOldWifiBssid() {
        String encoded = this.ipOldWifiBssid = sharedPreferences.getString(context.getString(R.string.ipOldWifiBssid), "");
        if (this.ipEncryption) {
            this.ipOldWifiBssid = stringXorer.decode(encoded);
        }

        return ipOldWifiBssid;
    }
    void setIpOldWifiBssid(String aOldWifiBssid) {
        this.ipOldWifiBssid = aOldWifiBssid.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiBssid), stringXorer.encode(this.ipOldWifiBssid)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipOldWifiBssid), this.ipOldWifiBssid).apply();
        }
    }

    // FloatingButtons
    float getIpButtonBackX() {
        // Button coordinates are floats with resource defaults. Each read refreshes its cached
        // field.
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonBackXDefault));
        this.ipButtonBackX= sharedPreferences.getFloat(context.getString(R.string.ipButtonBackX), defaultValue);
        return ipButtonBackX;
    }
    void setIpButtonBackX(float aButtonBackX) {
        this.ipButtonBackX = aButtonBackX;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonBackX), this.ipButtonBackX).apply();
    }

    float getIpButtonBackY() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonBackYDefault));
        this.ipButtonBackY= sharedPreferences.getFloat(context.getString(R.string.ipButtonBackY), defaultValue);
        return ipButtonBackY;
    }
    void setIpButtonBackY(float aButtonBackY) {
        this.ipButtonBackY = aButtonBackY;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonBackY), this.ipButtonBackY).apply();
    }

    float getIpButtonVoiceX() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonVoiceXDefault));
        this.ipButtonVoiceX= sharedPreferences.getFloat(context.getString(R.string.ipButtonVoiceX), defaultValue);
        return ipButtonVoiceX;
    }
    void setIpButtonVoiceX(float aButtonVoiceX) {
        this.ipButtonVoiceX = aButtonVoiceX;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonVoiceX), this.ipButtonVoiceX).apply();
    }

    float getIpButtonVoiceY() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonVoiceYDefault));
        this.ipButtonVoiceY= sharedPreferences.getFloat(context.getString(R.string.ipButtonVoiceY), defaultValue);
        return ipButtonVoiceY;
    }
    void setIpButtonVoiceY(float aButtonVoiceY) {
        this.ipButtonVoiceY = aButtonVoiceY;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonVoiceY), this.ipButtonVoiceY).apply();
    }


    /**
     * The L-suffixed coordinates use their own keys and defaults, separate from the four above.
     */
    float getIpButtonBackXL() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonBackXLDefault));
        this.ipButtonBackXL= sharedPreferences.getFloat(context.getString(R.string.ipButtonBackXL), defaultValue);
        return ipButtonBackXL;
    }
    void setIpButtonBackXL(float aButtonBackXL) {
        this.ipButtonBackXL = aButtonBackXL;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonBackXL), this.ipButtonBackXL).apply();
    }

    float getIpButtonBackYL() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonBackYLDefault));
        this.ipButtonBackYL= sharedPreferences.getFloat(context.getString(R.string.ipButtonBackYL), defaultValue);
        return ipButtonBackYL;
    }
    void setIpButtonBackYL(float aButtonBackYL) {
        this.ipButtonBackYL = aButtonBackYL;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonBackYL), this.ipButtonBackYL).apply();
    }

    float getIpButtonVoiceXL() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonVoiceXLDefault));
        this.ipButtonVoiceXL= sharedPreferences.getFloat(context.getString(R.string.ipButtonVoiceXL), defaultValue);
        return ipButtonVoiceXL;
    }
    void setIpButtonVoiceXL(float aButtonVoiceXL) {
        this.ipButtonVoiceXL = aButtonVoiceXL;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonVoiceXL), this.ipButtonVoiceXL).apply();
    }

    float getIpButtonVoiceYL() {
        float defaultValue = Float.valueOf(context.getString(R.string.ipButtonVoiceYLDefault));
        this.ipButtonVoiceYL= sharedPreferences.getFloat(context.getString(R.string.ipButtonVoiceYL), defaultValue);
        return ipButtonVoiceYL;
    }
    void setIpButtonVoiceYL(float aButtonVoiceYL) {
        this.ipButtonVoiceYL = aButtonVoiceYL;
        sharedPreferences.edit().putFloat(context.getString(R.string.ipButtonVoiceYL), this.ipButtonVoiceYL).apply();
    }

    // ReceiveFinished
    private Boolean getIpReceiveFinished() {
        // This private getter exists so initializeParameters can rewrite the key.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipReceiveFinishedDefault));
        this.ipReceiveFinished = sharedPreferences.getBoolean(context.getString(R.string.ipReceiveFinished), defaultValue);
        return ipReceiveFinished;
    }
    void setIpReceiveFinished(Boolean aReceiveFinished) {
        this.ipReceiveFinished = aReceiveFinished;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipReceiveFinished), this.ipReceiveFinished).apply();
    }

    // ReceiveResult
    private String getIpReceiveResult() {
        // Private getter. With the flag on, it decodes like the public string getters.
        String encoded = this.ipReceiveResult = sharedPreferences.getString(context.getString(R.string.ipReceiveResult), "");
        if (this.ipEncryption) {
            this.ipReceiveResult = stringXorer.decode(encoded);
        }

        return ipReceiveResult;
    }
    /**
     * Trims and stores the result, encoded or plain according to the cached flag.
     */
    void setIpReceiveResult(String aReceiveResult) {
        this.ipReceiveResult = aReceiveResult.trim();
        if (this.ipEncryption) {
            sharedPreferences.edit().putString(context.getString(R.string.ipReceiveResult), stringXorer.encode(this.ipReceiveResult)).apply();
        } else {
            sharedPreferences.edit().putString(context.getString(R.string.ipReceiveResult), this.ipReceiveResult).apply();
        }
    }

    // SendFinished
    private Boolean getIpSendFinished() {
        // Private, mirroring the receive-finished getter. The setter below is package-visible.
        Boolean defaultValue = Boolean.valueOf(context.getString(R.string.ipSendFinishedDefault));
        this.ipSendFinished = sharedPreferences.getBoolean(context.getString(R.string.ipSendFinished), defaultValue);
        return ipSendFinished;
    }
    void setIpSendFinished(Boolean aSendFinished) {
        this.ipSendFinished = aSendFinished;
        sharedPreferences.edit().putBoolean(context.getString(R.string.ipSendFinished), this.ipSendFinished).apply();
    }

    // AudioMax
    int getIpAudioMax() {
        // The audio max int is parsed from its resource default.
        int defaultValue = Integer.valueOf(context.getString(R.string.ipAudioMaxDefault));
        this.ipAudioMax = sharedPreferences.getInt(context.getString(R.string.ipAudioMax), defaultValue);
        return ipAudioMax;
    }
    void setIpAudioMax(int aAudioMax) {
        this.ipAudioMax = aAudioMax;
        sharedPreferences.edit().putInt(context.getString(R.string.ipAudioMax), this.ipAudioMax).apply();
    }

    // AudioCurrent
    int getIpAudioCurrent() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipAudioCurrentDefault));
        this.ipAudioCurrent = sharedPreferences.getInt(context.getString(R.string.ipAudioCurrent), defaultValue);
        return ipAudioCurrent;
    }
    void setIpAudioCurrent(int aAudioCurrent) {
        this.ipAudioCurrent = aAudioCurrent;
        sharedPreferences.edit().putInt(context.getString(R.string.ipAudioCurrent), this.ipAudioCurrent).apply();
    }

    // AudioWanted
    int getIpAudioWanted() {
        int defaultValue = Integer.valueOf(context.getString(R.string.ipAudioWantedDefault));
        this.ipAudioWanted = sharedPreferences.getInt(context.getString(R.string.ipAudioWanted), defaultValue);
        return ipAudioWanted;
    }
    void setIpAudioWanted(int aAudioWanted) {
        this.ipAudioWanted = aAudioWanted;
        sharedPreferences.edit().putInt(context.getString(R.string.ipAudioWanted), this.ipAudioWanted).apply();
    }

    /**
     * Copies five flags from a data map into the file, each through its setter and each with its
     * own apply(). DataMap.getBoolean returns false for a missing key, so a map lacking a flag
     * turns that setting off.
     */
    void receivedNewDataWearable(DataMap dataMap) {
        setIpWearStart(dataMap.getBoolean(context.getString(R.string.ipWearStart)));
        setIpWearKeep(dataMap.getBoolean(context.getString(R.string.ipWearKeep)));
        setIpWearExit(dataMap.getBoolean(context.getString(R.string.ipWearExit)));
        setIpWearOffline(dataMap.getBoolean(context.getString(R.string.ipWearOffline)));
        setIpWearSpeech(dataMap.getBoolean(context.getString(R.string.ipWearSpeech)));
    }

    /**
     * Sends connection and wearable settings to the paired watch at data path "/CONFIGWEAR". The
     * string getters decode first, so the map carries plain text. Each getter call also refreshes
     * its cached field.
     */
    void sendNewDataWearable(Activity aActivity) {
        // New Data to Smartwatch
        PutDataMapRequest mapRequest = PutDataMapRequest.create("/CONFIGWEAR");

        // Marks the request urgent so the Data Layer delivers it without its usual batching delay.
        mapRequest.setUrgent();
        DataMap dataMap = mapRequest.getDataMap();

        // Server, port, user and password go out decoded, because the getters return plain text
        // whatever the flag says.
        dataMap.putString(context.getString(R.string.ipServer), getIpServer());
        dataMap.putString(context.getString(R.string.ipPort), getIpPort());
        dataMap.putString(context.getString(R.string.ipUser), getIpUser());
        dataMap.putString(context.getString(R.string.ipPassword), getIpPassword());
        dataMap.putInt(context.getString(R.string.ipSend), getIpSend());
        dataMap.putInt(context.getString(R.string.ipReceive), getIpReceive());
        dataMap.putString(context.getString(R.string.ipApi), getIpApi());
        dataMap.putBoolean(context.getString(R.string.ipSsl), getIpSsl());
        dataMap.putString(context.getString(R.string.ipLanguage), getIpLanguage());
        dataMap.putInt(context.getString(R.string.ipDelay), getIpDelay());
        dataMap.putBoolean(context.getString(R.string.ipWearStart), getIpWearStart());
        dataMap.putBoolean(context.getString(R.string.ipWearKeep), getIpWearKeep());
        dataMap.putBoolean(context.getString(R.string.ipWearExit), getIpWearExit());
        dataMap.putBoolean(context.getString(R.string.ipWearOffline), getIpWearOffline());
        dataMap.putBoolean(context.getString(R.string.ipWearSpeech), getIpWearSpeech());

        // All ten quick entries follow in order under their own keys.
        dataMap.putString(context.getString(R.string.ipWearQuick1), getIpWearQuick1());
        dataMap.putString(context.getString(R.string.ipWearQuick2), getIpWearQuick2());
        dataMap.putString(context.getString(R.string.ipWearQuick3), getIpWearQuick3());
        dataMap.putString(context.getString(R.string.ipWearQuick4), getIpWearQuick4());
        dataMap.putString(context.getString(R.string.ipWearQuick5), getIpWearQuick5());
        dataMap.putString(context.getString(R.string.ipWearQuick6), getIpWearQuick6());
        dataMap.putString(context.getString(R.string.ipWearQuick7), getIpWearQuick7());
        dataMap.putString(context.getString(R.string.ipWearQuick8), getIpWearQuick8());
        dataMap.putString(context.getString(R.string.ipWearQuick9), getIpWearQuick9());
        dataMap.putString(context.getString(R.string.ipWearQuick10), getIpWearQuick10());

        // putDataItem returns a Task that is not awaited here, so this method returns before
        // delivery and any failure goes unobserved.
        Wearable.getDataClient(aActivity).putDataItem(mapRequest.asPutDataRequest().setUrgent());
    }

    /**
     * Use for Encryption
     */

    private class StringXORer {

        /**
         * Encodes by XORing the UTF-8 bytes, the Android default charset, with the master bytes
         * and Base64-encoding the result. Example with master "k": "ab" becomes "Cgk=".
         */
        String encode(String aString) {
            String key = ThiemoParameter.this.ipMaster;
            // getBytes uses the default charset, so a character such as § becomes two bytes, and
            // the byte length can exceed the character count.
            byte[] result = xorWithKey(aString.getBytes(), key.getBytes());
            return base64Encode(result);
        }

        /**
         * Reverses encode: Base64 back to bytes, XOR with the same master, then build the string.
         * Invalid Base64 throws IllegalArgumentException.
         */
        String decode(String aString) {
            String key = ThiemoParameter.this.ipMaster;
            byte[] decoded = base64Decode(aString);
            byte[] decodedHex = xorWithKey(decoded, key.getBytes());
            // The bytes equal the original encoding, so the default charset restores the original
            // text.
            return new String(decodedHex);
        }

        /**
         * XOR is its own inverse, so the same routine both encodes and decodes. The key repeats by
         * index modulo its length; with a 10-byte key, byte 12 uses key byte 2. The key must be
         * non-empty whenever the input is not.
         */
        private byte[] xorWithKey(byte[] aSentence, byte[] aKey) {
            byte[] secret = new byte[aSentence.length];
            for (int i = 0; i < aSentence.length; i++) {
                secret[i] = (byte) (aSentence[i] ^ aKey[i%aKey.length]);
            }
            return secret;
        }

        private byte[] base64Decode(String aString) {
            // The flags must match base64Encode: URL_SAFE uses '-' and '_' in place of '+' and
            // '/', and NO_WRAP omits line breaks.
            return Base64.decode(aString, Base64.URL_SAFE | Base64.NO_WRAP);
        }

        private String base64Encode(byte[] aBytes) {
            // The output keeps '=' padding, because NO_PADDING is not set.
            return Base64.encodeToString(aBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        }
    }

    /**
     * Same algorithm as StringXORer but with a key that never changes, so it can recover the
     * master without depending on the master.
     */
    private class StringXORerOnce {
        String encode(String aString) {
            // The same literal appears in decode below. Both must stay identical, or stored
            // masters can no longer be read.
            String key = "y2x3c4v5YX\u00a7C$V%";
            byte[] result = xorWithKey(aString.getBytes(), key.getBytes());
            return base64Encode(result);
        }

        String decode(String aString) {
            // Must equal the key in encode. Changing either one makes the stored master
            // unreadable.
            String key = "y2x3c4v5YX\u00a7C$V%";
            byte[] result = base64Decode(aString);
            byte[] decodedHex = xorWithKey(result, key.getBytes());
            return new String(decodedHex);
        }

        /**
         * Identical XOR routine. The key index wraps by modulo, just as in StringXORer.
         */
        private byte[] xorWithKey(byte[] aSentence, byte[] aKey) {
            byte[] secret = new byte[aSentence.length];
            for (int i = 0; i < aSentence.length; i++) {
                secret[i] = (byte) (aSentence[i] ^ aKey[i%aKey.length]);
            }
            return secret;
        }

        private byte[] base64Decode(String aString) {
            return Base64.decode(aString, Base64.URL_SAFE | Base64.NO_WRAP);
        }

        private String base64Encode(byte[] aBytes) {
            return Base64.encodeToString(aBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        }
    }

    /**
     * 45 candidate characters: ten digits, 26 letters in alternating case, and nine symbols. §
     * needs two bytes in UTF-8, so a 10-character master can produce between 10 and 20 key bytes.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789aBcDeFgHiJkLmNoPqRsTuVwXyZ!\u00a7$%&/()=";
    /**
     * Builds a string of the requested length from ALLOWED_CHARACTERS, with each position drawn
     * independently and uniformly. A size of zero returns empty text.
     */
    private static String getRandomString(final int sizeOfRandomString)
    {
        // SecureRandom supplies the index. nextInt(45) returns a value from 0 to 44, which always
        // lands inside the alphabet.
        Random random=new SecureRandom();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        // doEncryption calls this with 10 to produce a new master.
        return sb.toString();
    }
}
