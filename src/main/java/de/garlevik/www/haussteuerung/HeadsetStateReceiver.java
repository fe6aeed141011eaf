/*
 * Tracks headset broadcasts for an activity and keeps ThiemoParameter's Bluetooth input/output
 * flags and the audio routing in step with them. On a Bluetooth ACL connect, the device name is
 * compared against the configured name from getIpBluetooth, and SCO audio is started or stopped to
 * match; an ACL disconnect stops SCO. Wired plug events toggle headsetConnected and then look up
 * the configured device through a headset profile proxy, which the anonymous listener stores in
 * mBluetoothHeadset. State lives in the instance, so the same registered object must receive all
 * broadcasts for the plug toggle to work.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

public class HeadsetStateReceiver extends BroadcastReceiver {

    /**
     * Used only to obtain the AudioManager system service.
     */
    private Activity sourceActivity;
    /**
     * Last wired-plug state seen, so repeated plug broadcasts carrying the same state change
     * nothing.
     */
    private boolean headsetConnected = false;

    /**
     * Set and cleared by mProfileListener; null until the first proxy arrives.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private ThiemoParameter thiemoParameter;

    public HeadsetStateReceiver(Activity sourceActivity, ThiemoParameter thiemoParameter) {
        this.sourceActivity = sourceActivity;
        this.thiemoParameter = thiemoParameter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String name = "";

        // Any broadcast without a device extra, wired plug events included, clears both Bluetooth
        // flags before the action is examined.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(device != null) {
            name = device.getName();
        } else {
            thiemoParameter.setIpBluetoothOutput(false);
            thiemoParameter.setIpBluetoothInput(false);
        }

        // Only a device whose name equals the configured one turns output on and routes audio over
        // SCO; input is not set true here. Any other device clears both flags and stops SCO.
        if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
            //Bluetooth headset is now connected

            if(thiemoParameter.getIpBluetooth().equals(name)) {
                thiemoParameter.setIpBluetoothOutput(true);
                AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    // SCO is started only when the platform supports it outside of calls.
                    if(audioManager.isBluetoothScoAvailableOffCall()) {
                        try {
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        } catch(NullPointerException e) {
                            // ignored
                        }
                    }
                }
            } else {
                thiemoParameter.setIpBluetoothOutput(false);
                thiemoParameter.setIpBluetoothInput(false);
                AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
            }

        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){

            //Bluetooth headset is now disconnected
            thiemoParameter.setIpBluetoothOutput(false);
            // A disconnect clears only the output flag; the input flag keeps its previous value.
            AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            try {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } catch (NullPointerException ignored) {

            }
        }

        // Plug broadcasts carry "state" 0 for unplugged and 1 for plugged; a state equal to the
        // remembered one falls through without effect.
        if (intent.getAction().equalsIgnoreCase(android.content.Intent.ACTION_HEADSET_PLUG)) {
            if (intent.hasExtra("state")){
                if (headsetConnected && intent.getIntExtra("state", 0) == 0){
                    headsetConnected = false;
                    thiemoParameter.setIpBluetoothOutput(false);
                    AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {

                    headsetConnected = true;
                    // Output is set true at once and then overwritten below by the result of the
                    // device-name check.
                    thiemoParameter.setIpBluetoothOutput(true);
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        // The proxy requested here reaches mProfileListener later, so the lookup
                        // below uses whatever proxy an earlier request left behind, if any.
                        mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
                    }
                    String connected = "";
                    // the proxy is delivered asynchronously, so it may not be available yet
                    if (mBluetoothHeadset != null) {
                        List<BluetoothDevice> connectedBluetoothDevice = mBluetoothHeadset.getConnectedDevices();
                        // The configured device name wins; otherwise the last connected one.
                        for(BluetoothDevice bluetoothDevice:connectedBluetoothDevice){
                            connected = bluetoothDevice.getName();
                            if (thiemoParameter.getIpBluetooth().equals(connected)) break;
                        }
                    }
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,mBluetoothHeadset);
                    }
                    // Example: connected devices named A then B. With configured name A, the loop
                    // stops at A and SCO is started. With configured name C, connected ends as B
                    // and SCO is stopped.
                    if(thiemoParameter.getIpBluetooth().equals(connected)) {
                        thiemoParameter.setIpBluetoothOutput(true);
                        AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        if (audioManager.isBluetoothScoAvailableOffCall()) {
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        }
                    } else {
                        thiemoParameter.setIpBluetoothOutput(false);
                        AudioManager audioManager = (AudioManager) sourceActivity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                    }
                }
            }

        }
    }

    /**
     * Receives the headset proxy after getProfileProxy; only HEADSET profile events change
     * mBluetoothHeadset.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

}
