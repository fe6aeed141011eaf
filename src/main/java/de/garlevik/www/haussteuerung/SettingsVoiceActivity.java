package de.garlevik.www.haussteuerung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.helper.SpinnerHelper;
import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Settings screen for the voice options: speech output, reading the response, automatic and
 * standby voice recognition, the keyword and threshold of the offline recognition, the Bluetooth
 * wait and end-call options, and the speed, language and Bluetooth device spinners. Each EditText
 * writes to thiemoParameter when it loses focus, each switch as it is toggled and each spinner as
 * an other entry is selected. Buttons, swipes and menu items move to sibling settings screens.
 */
public class SettingsVoiceActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Kept as a field so onDestroy can unregister the same instance that was registered.
     */
    private HeadsetStateReceiver receiver;
    private ScrollView svVertical;
    private EditText editTextIPVoiceKeyword;
    private EditText editTextIPVoiceThreshold;
    private EditText editTextIPBluetoothWait;
    private ThiemoParameter thiemoParameter;

    /**
     * Voice settings OnCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be created before the listener setup below, since every field, switch and spinner
        // reads its initial value from it.
        thiemoParameter = new ThiemoParameter(this.getApplicationContext(), 2);

        setContentView(R.layout.activity_settingsvoice);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Screens narrower than 600dp get the 24dp arrow, and wider ones get the 48dp arrow.
            // Both are tinted to textColorPrimary.
            if (this.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            else {
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        svVertical = (ScrollView) findViewById(R.id.scrollViewVoice);

        // register event listener
        addSwipeListener();
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();
        addListenerOnSpinner();
        addBluetoothWatcher();
    }

    /**
     * Swipe gesture setup
     *
     */
    private void addSwipeListener() {

        // Swiping left opens the NFC settings and swiping right opens the IP-Symcon settings. The
        // current screen is finished, so swiping between screens never builds up a back stack.
        svVertical.setOnTouchListener(new ThiemoSwipe(SettingsVoiceActivity.this.getApplicationContext()) {

            @Override
            public void onSwipeLeft() {

                // Clearing focus makes the focused EditText get onFocusChange(false), which writes
                // a pending edit to thiemoParameter before finish() closes the screen.
                SettingsVoiceActivity.this.DoClearFocus();

                Intent intent = new Intent(getApplicationContext(), SettingsNFCActivity.class);
                startActivity(intent);

                SettingsVoiceActivity.this.finish();
            }

            @Override
            public void onSwipeRight() {

                SettingsVoiceActivity.this.DoClearFocus();

                Intent intent = new Intent(getApplicationContext(), SettingsIPSymconActivity.class);
                startActivity(intent);

                SettingsVoiceActivity.this.finish();
            }
        } );
    }

    /**
     * OnClickListener
     *
     */
    private void addListenerOnButton() {
        //SettingsIPSymconActivity
        ImageButton imageButtonSymcon;
        imageButtonSymcon = (ImageButton)findViewById(R.id.imageButtonSymcon);
        imageButtonSymcon.setOnClickListener(this);

        //SettingsNFCActivity
        ImageButton imageButtonNFC;
        imageButtonNFC = (ImageButton)findViewById(R.id.imageButtonNFC);
        imageButtonNFC.setOnClickListener(this);

        //SettingsAppActivity
        ImageButton imageButtonApp;
        imageButtonApp = (ImageButton)findViewById(R.id.imageButtonApp);
        imageButtonApp.setOnClickListener(this);

        //SettingsServerActivity
        ImageButton imageButtonServer;
        imageButtonServer = (ImageButton)findViewById(R.id.imageButtonServer);
        imageButtonServer.setOnClickListener(this);

        //SettingsLocationActivity
        ImageButton imageButtonLocation;
        imageButtonLocation = (ImageButton)findViewById(R.id.imageButtonLocation);
        imageButtonLocation.setOnClickListener(this);

        //SettingsWatchActivity
        ImageButton imageButtonWatch;
        imageButtonWatch = (ImageButton)findViewById(R.id.imageButtonWatch);
        imageButtonWatch.setOnClickListener(this);
    }

    /**
     * OnFocusChangeListener
     *
     */
    private void addListenerOnEditText() {

        editTextIPVoiceKeyword = (EditText) findViewById(R.id.editTextIPVoiceKeyword);
        editTextIPVoiceKeyword.setText(thiemoParameter.getIpVoiceKeyword());
        editTextIPVoiceKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPVoiceKeyword.getText().toString();
                if (!hasFocus) {
                    // Writes only when focus leaves and the text differs from the stored value.
                    if (!thiemoParameter.getIpVoiceKeyword().equals(value)) {
                        thiemoParameter.setIpVoiceKeyword(editTextIPVoiceKeyword.getText().toString());
                    }
                }
            }
        });

        // Filled with the Float string form, for example "20.0", which is the form the listener
        // compares against.
        editTextIPVoiceThreshold = (EditText) findViewById(R.id.editTextIPVoiceThreshold);
        editTextIPVoiceThreshold.setText(Float.valueOf(thiemoParameter.getIpVoiceThreshold()).toString());
        editTextIPVoiceThreshold.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPVoiceThreshold.getText().toString();
                if (!hasFocus) {
                    if (!Float.valueOf(thiemoParameter.getIpVoiceThreshold()).toString().equals(value)) {
                        // An emptied field resets the threshold to its default.
                        if (value.equals("")) {
                            thiemoParameter.setIpVoiceThreshold(Float.valueOf(getString(R.string.ipVoiceThresholdDefault)));
                        }
                        else {
                            try {
                                thiemoParameter.setIpVoiceThreshold(Float.valueOf(editTextIPVoiceThreshold.getText().toString()));
                            } catch (NumberFormatException e) {
                                // Text that does not parse, such as "." or "-", keeps the stored
                                // value, which the field shows again.
                                editTextIPVoiceThreshold.setText(Float.valueOf(thiemoParameter.getIpVoiceThreshold()).toString());
                            }
                        }
                    }
                }
            }
        });

        editTextIPBluetoothWait = (EditText) findViewById(R.id.editTextIPBluetoothWait);
        editTextIPBluetoothWait.setText(Integer.valueOf(thiemoParameter.getIpBluetoothWait()).toString());
        editTextIPBluetoothWait.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPBluetoothWait.getText().toString();
                if (!hasFocus) {
                    if (!Integer.valueOf(thiemoParameter.getIpBluetoothWait()).toString().equals(value)) {
                        // An emptied field resets the wait to its default.
                        if (value.equals("")) {
                            thiemoParameter.setIpBluetoothWait(Integer.valueOf(getString(R.string.ipBluetoothWaitDefault)));
                        }
                        else {
                            try {
                                thiemoParameter.setIpBluetoothWait(Integer.valueOf(editTextIPBluetoothWait.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPBluetoothWait.setText(Integer.valueOf(thiemoParameter.getIpBluetoothWait()).toString());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Switch Listener
     */
    private void addListenerOnSwitch() {

        // The initial state is set before the listener is attached, so loading the stored value
        // does not trigger a write back to thiemoParameter. The same order is used for every
        // switch below.
        SwitchCompat switchCompatIPSpeech = (SwitchCompat) findViewById(R.id.switchIPSpeech);
        switchCompatIPSpeech.setChecked(thiemoParameter.getIpSpeech());
        switchCompatIPSpeech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpSpeech(isChecked);
            }
        });

        SwitchCompat switchCompatIPReadResponse = (SwitchCompat) findViewById(R.id.switchIPReadResponse);
        switchCompatIPReadResponse.setChecked(thiemoParameter.getIpReadResponse());
        switchCompatIPReadResponse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpReadResponse(isChecked);
            }
        });

        SwitchCompat switchCompatIPVoiceAuto = (SwitchCompat) findViewById(R.id.switchIPVoiceAuto);
        switchCompatIPVoiceAuto.setChecked(thiemoParameter.getIpVoiceAuto());
        switchCompatIPVoiceAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpVoiceAuto(isChecked);
            }
        });

        SwitchCompat switchCompatIPVoiceStandbyMode = (SwitchCompat) findViewById(R.id.switchIPVoiceStandbyMode);
        switchCompatIPVoiceStandbyMode.setChecked(thiemoParameter.getIpVoiceStandbyMode());
        switchCompatIPVoiceStandbyMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpVoiceStandbyMode(isChecked);
            }
        });

        SwitchCompat switchCompatIPVoiceDeactivateStandby = (SwitchCompat) findViewById(R.id.switchIPVoiceDeactivateStandby);
        switchCompatIPVoiceDeactivateStandby.setChecked(thiemoParameter.getIpVoiceDeactivateStandby());
        switchCompatIPVoiceDeactivateStandby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpVoiceDeactivateStandby(isChecked);
            }
        });

        SwitchCompat switchCompatIPBluetoothEndCall = (SwitchCompat) findViewById(R.id.switchIPBluetoothEndCall);
        switchCompatIPBluetoothEndCall.setChecked(thiemoParameter.getIpBluetoothEndCall());
        switchCompatIPBluetoothEndCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpBluetoothEndCall(isChecked);
            }
        });
    }

    /**
     * Spinner setup: speed, language and Bluetooth device
     *
     */
    private void addListenerOnSpinner() {

        // The tag of the master layout tells the tablet layout variant from the phone one, and
        // picks the spinner text size.
        View masterVoiceRelativLayout = findViewById(R.id.RelativeLayoutMasterVoice);
        String selectedMasterVoice = String.valueOf(masterVoiceRelativLayout.getTag());
        int spinnerLayout;
        if (selectedMasterVoice.equals(getString(R.string.voiceTablet))) {
            spinnerLayout = R.layout.spinner_layout_tablet;
        } else {
            spinnerLayout = R.layout.spinner_layout_phone;
        }

        // The helpers select the stored entries without the selection reaching onItemSelected, so
        // opening the screen writes nothing back.
        SpinnerHelper speedSpinner = new SpinnerHelper(findViewById(R.id.spinnerIPSpeed));
        List<String> listSpeed = new ArrayList<>();
        listSpeed.add(getString(R.string.fast));
        listSpeed.add(getString(R.string.normal));
        listSpeed.add(getString(R.string.slow));
        ArrayAdapter<String> speedAdapter = new ArrayAdapter<>(this, spinnerLayout, listSpeed);
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(speedAdapter);
        selectStored(speedSpinner, listSpeed, thiemoParameter.getIpSpeed());
        speedSpinner.setOnItemSelectedListener(this);

        SpinnerHelper languageSpinner = new SpinnerHelper(findViewById(R.id.spinnerIPLanguage));
        List<String> listLanguage = new ArrayList<>();
        listLanguage.add(getString(R.string.german));
        listLanguage.add(getString(R.string.english));
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, spinnerLayout, listLanguage);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        selectStored(languageSpinner, listLanguage, thiemoParameter.getIpLanguage());
        languageSpinner.setOnItemSelectedListener(this);

        SpinnerHelper connectedDevices = new SpinnerHelper(findViewById(R.id.spinnerIPBluetooth));
        List<String> listConnectedDevices = new ArrayList<>();
        // The default entry is always at index 0. onItemSelected treats position 0 as "no
        // Bluetooth output".
        listConnectedDevices.add(this.getString(R.string.ipBluetoothDefault));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    listConnectedDevices.add(device.getName());
                }
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, spinnerLayout, listConnectedDevices);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectedDevices.setAdapter(dataAdapter);
        selectStored(connectedDevices, listConnectedDevices, thiemoParameter.getIpBluetooth());
        connectedDevices.setOnItemSelectedListener(this);
    }

    /**
     * Selects the entry equal to the stored value, or index 0 when none is equal
     *
     */
    private void selectStored(SpinnerHelper spinnerHelper, List<String> entries, String stored) {
        int index = 0;
        spinnerHelper.setSelection(0, false);
        for (String entry : entries) {
            if (entry.equals(stored)) {
                spinnerHelper.setSelection(index, false);
            }
            index++;
        }
    }

    /**
     * Create BluetoothWatcher
     *
     */
    private void addBluetoothWatcher() {

        // One receiver instance is registered under two filters. A single unregisterReceiver in
        // onDestroy removes both registrations.
        receiver = new HeadsetStateReceiver(this, thiemoParameter);
        IntentFilter connectFilter    = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(receiver, connectFilter);
        registerReceiver(receiver, disconnectFilter);
    }

    /**
     * Spinner selection
     *
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.spinnerIPSpeed) {
            String selectedSpeed = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpSpeed(selectedSpeed);
        }

        if (spinner.getId() == R.id.spinnerIPLanguage) {
            String selectedLanguage = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpLanguage(selectedLanguage);
            // Pending edits are saved first, because setLocale restarts this screen.
            DoClearFocus();
            ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(), this);
            thiemoLanguage.setLocale(selectedLanguage, true);
        }

        if (spinner.getId() == R.id.spinnerIPBluetooth) {
            String selectedBluetooth = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpBluetooth(selectedBluetooth);
            // Position 0 is the default entry, so choosing it turns Bluetooth output off without
            // any adapter check.
            if (pos == 0) {
                thiemoParameter.setIpBluetoothOutput(false);
            } else {
                checkBluetooth();
            }
        }
    }

    // Check if a bluetooth device is connected with the tablet
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // no bluetooth adapter
            thiemoParameter.setIpBluetoothOutput(false);
        } else if (!bluetoothAdapter.isEnabled()) {
            // No bluetooth connections
            thiemoParameter.setIpBluetoothOutput(false);
        } else {
            // check bluetooth state
            BluetoothProfile.ServiceListener listener = new BlueToothListener(bluetoothAdapter, thiemoParameter);
            bluetoothAdapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * On Click
     * @param view
     */
    public void onClick(View view) {

        // Every branch finishes this activity after starting the target, so settings screens
        // replace each other instead of stacking.
        if (view.getId() == R.id.imageButtonSymcon) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonNFC) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonApp) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonServer) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonLocation) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonWatch) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Clear EditText Focus
     *
     */
    private void DoClearFocus() {

        // EditText Focus entfernen
        editTextIPVoiceKeyword.clearFocus();
        editTextIPVoiceThreshold.clearFocus();
        editTextIPBluetoothWait.clearFocus();
    }

    /**
     * Back key returns to MainActivity
     *
     * @return result of the default handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down event acts, so holding Back does not start MainActivity
                // repeatedly.
                if (event.getRepeatCount() == 0) {
                    DoClearFocus();
                    startActivity(new Intent(SettingsVoiceActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_voice, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each title is rebuilt as a span over its full length, so the whole text is drawn white.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            //change Menu text color
            SpannableString s = new SpannableString(mi.getTitle().toString());
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every entry and the home arrow leave this screen, so pending edits are saved first.
        DoClearFocus();

        // Leaves for MainActivity the same way the Back key does, clearing focus first so pending
        // edits are saved.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(SettingsVoiceActivity.this, MainActivity.class));
            finish();
        }

        if (item.getItemId() == R.id.action_ipsymcon_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        // Starts a new instance of this screen and finishes the current one, so every field,
        // switch and spinner is reloaded from thiemoParameter.
        if (item.getItemId() == R.id.action_voice_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_nfc_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_app_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_server_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_location_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_wear_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_startstop_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, StartStopActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_webcam_settings) {
            final Intent intent = new Intent(SettingsVoiceActivity.this, SettingsWebCamActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Destroy receiver
     *
     */
    @Override
    public void onDestroy() {

        // Pairs with the registration in addBluetoothWatcher.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
