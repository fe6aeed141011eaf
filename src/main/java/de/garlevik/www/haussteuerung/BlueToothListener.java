/*
 * Receives the headset profile proxy from the Bluetooth adapter and checks whether the device name
 * stored in ThiemoParameter (getIpBluetooth) is among the headset's connected devices. The result
 * is written into both the Bluetooth input and output flags. The proxy is closed right after this
 * single check, so every new check needs a fresh getProfileProxy request from whoever registered
 * this listener.
 */
package de.garlevik.www.haussteuerung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

class BlueToothListener implements BluetoothProfile.ServiceListener {
    private BluetoothHeadset headset;
    private BluetoothAdapter adapter;
    private ThiemoParameter thiemoParameter;

    BlueToothListener(BluetoothAdapter adapter, ThiemoParameter thiemoParameter) {
        this.adapter = adapter;
        this.thiemoParameter = thiemoParameter;
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Only the headset profile is tracked; disconnects of other profiles leave the stored
        // proxy untouched.
        if(profile == BluetoothProfile.HEADSET)
            headset = null;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {

        if(profile == BluetoothProfile.HEADSET){
            String connected = "";
            headset = (BluetoothHeadset) bluetoothProfile;
            List<BluetoothDevice> connectedBluetoothDevice = headset.getConnectedDevices();
            // If several devices qualify, the configured one wins, else the last one in the list.
            for(BluetoothDevice bluetoothDevice:connectedBluetoothDevice){
                if(headset.isAudioConnected(bluetoothDevice)){
                    connected = bluetoothDevice.getName();
                }
                if(headset.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED){
                    // connected
                    connected = bluetoothDevice.getName();
                }
                if(thiemoParameter.getIpBluetooth().equals(connected)) break;
            }
            // The proxy is released as soon as the device list has been read; the flags below
            // depend only on the locally collected name.
            adapter.closeProfileProxy(BluetoothProfile.HEADSET,headset);
            // Input and output are always set together, both true on a name match and both false
            // otherwise.
            if(thiemoParameter.getIpBluetooth().equals(connected)) {
                thiemoParameter.setIpBluetoothOutput(true);
                thiemoParameter.setIpBluetoothInput(true);
            } else {
                thiemoParameter.setIpBluetoothOutput(false);
                thiemoParameter.setIpBluetoothInput(false);
            }
        }
    }
}
