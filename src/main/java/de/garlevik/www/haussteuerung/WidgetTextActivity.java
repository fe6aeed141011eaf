/*
 * Takes a typed command from the text widget, sends it to the server and shows or speaks the
 * reply. WidgetText starts this activity on a tap, and the activity first puts a waiting text on
 * every WidgetText instance. If getIpFirst holds, a prompt collects the input, the input may be
 * read back, and three SymconSendVariables.send calls target the widget's text view. Every exit
 * sets the speech-finished flag, because onDestroy hands the release of ThiemoVoice to a thread
 * that waits for it.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RemoteViews;

/**
 * <p>
 * Diese Klasse repräsentiert die Activity für das Text-Widget.
 * </p>
 */
public class WidgetTextActivity extends Activity
{
  /**
   * Shared by the dialog callbacks, the back key and the onDestroy thread; its speech-finished
   * flag is how they coordinate.
   */
  private ThiemoVoice thiemoVoice;
  private ThiemoParameter thiemoParameter;

  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
    ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(), this);
    if (!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
      thiemoLanguage.setLocale(thiemoParameter.getIpLanguage(),false);
    }

    setContentView(R.layout.widget_text_activity);

    context = getApplicationContext();

    // These RemoteViews carry only the waiting text and no click intent; the full update that the
    // onDestroy broadcast triggers in WidgetText attaches the click intent again.
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_text);
    ComponentName thisWidget = new ComponentName(this, WidgetText.class);
    String widgetResultLong = getString(R.string.widgetResultSymconLong);
    remoteViews.setTextViewText(R.id.textViewWidgetText, widgetResultLong);
    appWidgetManager.updateAppWidget(thisWidget, remoteViews);

    // Created before checkBluetooth and before the prompt, because every branch below uses it.
    thiemoVoice = new ThiemoVoice(this.getApplicationContext(), this, thiemoParameter);
    checkBluetooth();
    // Only when getIpFirst holds is a text prompt shown. Otherwise the activity closes at once.
    if (thiemoParameter.getIpFirst()) {
      PromptDialog promptDialog = new PromptDialog(this, R.string.textInput, R.string.textInputText) {
        @Override
        public boolean onOkClicked(final String input)
        {
          // The input is read back only when both speech and read-response are on. For example,
          // with speech on and read-response off, nothing is spoken and the flag is set to
          // finished, so onDestroy does not wait.
          thiemoVoice.setThiemovoiceinput(input);
          if (thiemoParameter.getIpSpeech().equals(true) && thiemoParameter.getIpReadResponse().equals(true)) {
            thiemoVoice.setThiemovoiceoutput(input);
            thiemoVoice.speak(false);
          } else {
            thiemoVoice.setSpeakHasFinished(true);
          }
          // getIpFirst is read again at the moment of the click; if it has become false, no
          // request is sent.
          if (thiemoParameter.getIpFirst()) {
            // The same three-step order as the stack activity, but the voice object, the view id
            // and WidgetText.class are passed, and the input comes back from getThiemovoiceinput.
            // onOkClicked does not call finish itself.
            SymconSendVariables.send(WidgetTextActivity.this, WidgetTextActivity.this.getApplicationContext(), R.layout.widget_text, "checkconnection", 0, 0, "", false, 0, thiemoParameter, thiemoVoice, null, "", R.id.textViewWidgetText, WidgetText.class, null);
            SymconSendVariables.send(WidgetTextActivity.this, WidgetTextActivity.this.getApplicationContext(), R.layout.widget_text, "sendinput", thiemoParameter.getIpReceive(), 0, thiemoVoice.getThiemovoiceinput(), false, 0, thiemoParameter, thiemoVoice, null, "", R.id.textViewWidgetText, WidgetText.class, null);
            SymconSendVariables.send(WidgetTextActivity.this, WidgetTextActivity.this.getApplicationContext(), R.layout.widget_text, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0, thiemoParameter, thiemoVoice, null, "close", R.id.textViewWidgetText, WidgetText.class, null);
          }
          return true;
        }
        @Override
        public void onCancelClicked(DialogInterface dialog)
        {
          // The cancel button and the dialog's own cancel each set the flag and finish, so neither
          // path leaves the onDestroy thread waiting.
          super.onCancelClicked(dialog);
          thiemoVoice.setSpeakHasFinished(true);
          WidgetTextActivity.this.finish();
        }
      };
      // A Dialog calls this on back or on an outside touch, which bypasses onCancelClicked.
      promptDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          thiemoVoice.setSpeakHasFinished(true);
          WidgetTextActivity.this.finish();
        }
      });
      promptDialog.show();
    } else {
      // Spoken before the engine is ready, so nothing speaks and the flag is set for onDestroy.
      thiemoVoice.setThiemovoiceoutput(getString(R.string.second));
      thiemoVoice.speak(true);
      thiemoVoice.setSpeakHasFinished(true);
      finish();
    }
  }

  /**
   * Bluetooth überprüfen.
   */
  private void checkBluetooth()
  {
    // The same Bluetooth check as in the stack activity: both flags are cleared without an enabled
    // adapter, or else the headset profile is handed to BlueToothListener.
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
      // Marks speech finished so the onDestroy thread can release the voice at once.
      thiemoVoice.setSpeakHasFinished(true);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDestroy()
  {
    // A worker thread polls every 300 ms until speech is marked finished. The voice is released
    // and WidgetText notified only afterwards.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Polls every 300 ms with nothing to wake it early; an interrupt is only printed, and the
        // loop continues until the flag is set.
        while (!thiemoVoice.isSpeakHasFinished()) {
          try {
            synchronized (this) {
              wait(300);
            }
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Released only after speech ends, so any reading-back is not cut off.
        thiemoVoice.onDestroy();

        // Explicitly addressed, so only WidgetText refreshes its instances.
        Intent intent = new Intent(context, WidgetText.class);
        intent.setAction(WidgetText.ACTION_FROM_ACTIVITY);
        context.sendBroadcast(intent);
      }
    }).start();

    super.onDestroy();
  }
}
