/*
 * Sends one quick text, chosen on the stack widget, to the server and handles the spoken reply.
 * WidgetStackQuick starts this activity with the chosen text in the extra "IpWearQuick". onCreate
 * applies the stored language and records Bluetooth headset availability in ThiemoParameter. It
 * then makes three SymconSendVariables.send calls in a fixed order, all sharing
 * thiemoVoiceService. onDestroy hands the release of that voice service to a thread that first
 * waits until speech is marked finished.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * <p>
 * Diese Klasse repräsentiert die Activity für das Quick-Widget.
 * </p>
 */
public class WidgetStackActivity extends Activity
{
  private ThiemoVoiceService thiemoVoiceService;
  private ThiemoParameter thiemoParameter;

  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Passed to the voice service, checkBluetooth and every send call, so all of them read and
    // write the same parameter object.
    thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
    ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(), this);
    if (!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
      thiemoLanguage.setLocale(thiemoParameter.getIpLanguage(),false);
    }

    setContentView(R.layout.widget_text_activity);

    context = getApplicationContext();

    thiemoVoiceService = new ThiemoVoiceService(context, thiemoParameter);
    // Nothing speaks the answer with speech off: mark speech finished, or onDestroy waits forever.
    thiemoVoiceService.setSpeakHasFinished(!thiemoParameter.getIpSpeech());

    checkBluetooth();

    // Empty when the tapped position matched no entry, and null when the activity is started
    // without this extra.
    String ipWearQuick = getIntent().getStringExtra("IpWearQuick");
    // The order is connection check, then the input sent using getIpReceive, then the output read
    // using getIpSend; only this last call passes "close".
    SymconSendVariables.send(this, context, R.layout.widget_text_activity, "checkconnection", 0, 0, "", false, 0, thiemoParameter, null, thiemoVoiceService, "", 0, null, null);
    SymconSendVariables.send(this, context, R.layout.widget_text_activity, "sendinput", thiemoParameter.getIpReceive(), 0, ipWearQuick, false, 0, thiemoParameter, null, thiemoVoiceService, "", 0, null, null);
    SymconSendVariables.send(this, context, R.layout.widget_text_activity, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0, thiemoParameter, null, thiemoVoiceService, "close", 0, null, null);
  }

  /**
   * Bluetooth überprüfen.
   */
  private void checkBluetooth()
  {
    // With no adapter or with Bluetooth off, both Bluetooth flags are cleared; otherwise
    // BlueToothListener gets the headset profile and the parameters to update.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      thiemoParameter.setIpBluetoothOutput(false);
      thiemoParameter.setIpBluetoothInput(false);
    } else if (!bluetoothAdapter.isEnabled()) {
      thiemoParameter.setIpBluetoothOutput(false);
      thiemoParameter.setIpBluetoothInput(false);
    } else {
      bluetoothAdapter.getProfileProxy(this, new BlueToothListener(bluetoothAdapter, thiemoParameter), BluetoothProfile.HEADSET);
      bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, null);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      // Marking speech finished lets the polling thread started in onDestroy end instead of
      // waiting for speech.
      thiemoVoiceService.setSpeakHasFinished(true);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDestroy()
  {
    // A worker thread polls every 300 ms until speech is marked finished. Only then is the voice
    // service released.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // wait(300) locks on the Runnable itself and nothing notifies it, so each pass simply
        // pauses 300 ms. An interrupt is printed and the loop continues.
        while (!thiemoVoiceService.isSpeakHasFinished()) {
          try {
            synchronized (this) {
              wait(300);
            }
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        thiemoVoiceService.onDestroy();

        // WidgetText.onReceive answers any broadcast with a full update of all its instances.
        Intent intent = new Intent(context, WidgetText.class);
        intent.setAction(WidgetText.ACTION_FROM_ACTIVITY);
        context.sendBroadcast(intent);
      }
    }).start();

    // Runs at once, while the thread may still be polling; the thread keeps its own references to
    // the voice service and the context.
    super.onDestroy();
  }
}
