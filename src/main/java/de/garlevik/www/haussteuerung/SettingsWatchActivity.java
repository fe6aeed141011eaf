/*
 * Presents and edits the wearable-related settings, all backed by one ThiemoParameter instance
 * that fills every text field and switch at creation and receives each change. Text fields save
 * only when they lose focus, while switches save on every toggle. DoClearFocus ties the two
 * together: it forces the focused field to save, then calls sendNewDataWearable. Six image
 * buttons, left and right swipes on the scroll view, the options menu, the up arrow and the back
 * key all lead to other screens, and those paths finish this activity. A HeadsetStateReceiver
 * listens for Bluetooth ACL connect and disconnect broadcasts from onCreate until onDestroy.
 */
package de.garlevik.www.haussteuerung;

import android.bluetooth.BluetoothDevice;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

/**
 * Settings page for the wearable: ten quick-entry text fields and five switches, all read from and
 * written to ThiemoParameter. Every way off this page goes through DoClearFocus, so that pending
 * edits are stored and pushed to the wearable before finish().
 */
public class SettingsWatchActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Swipe gestures are detected on this view, so the swipe navigation covers the whole scrolling
     * content area.
     */
    private ScrollView scrollView;
    /**
     * The ten quick-entry fields are kept as fields, not locals, because both their focus
     * listeners and DoClearFocus need them after setup. They stay null until addListenerOnEditText
     * runs.
     */
    private EditText editTextIPWearQuick1;
    private EditText editTextIPWearQuick2;
    private EditText editTextIPWearQuick3;
    private EditText editTextIPWearQuick4;
    private EditText editTextIPWearQuick5;
    private EditText editTextIPWearQuick6;
    private EditText editTextIPWearQuick7;
    private EditText editTextIPWearQuick8;
    private EditText editTextIPWearQuick9;
    private EditText editTextIPWearQuick10;
    /**
     * Held so that onDestroy can unregister the same instance that addBluetoothWatcher registered.
     */
    private HeadsetStateReceiver receiver;
    /**
     * The single settings store shared by all listeners, the Bluetooth receiver and DoClearFocus.
     * It must exist before any add* method runs, because those methods read their initial values
     * from it.
     */
    private ThiemoParameter thiemoParameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the views are wired, since every field and switch below is filled from
        // this object.
        thiemoParameter = new ThiemoParameter(getApplicationContext(),2);
        setContentView(R.layout.activity_settingswatch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Picks the arrow size by the device's smallest width. A phone reporting 411dp gets
            // the 24dp icon, while a 600dp or wider device gets the 48dp icon.
            if(getResources().getConfiguration().smallestScreenWidthDp < 600){
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                if(upArrow!=null) {
                    // SRC_ATOP keeps the icon's shape and alpha but paints it in the primary text
                    // colour. The null check skips tinting if the drawable cannot be loaded,
                    // leaving the default indicator.
                    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            else{
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                if(upArrow!=null) {
                    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }

            }
            // Both flags are needed for the up arrow to show and to report clicks as
            // android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollViewWatch);
        // The order matters: scrollView must be assigned before the swipe listener is attached,
        // and the edit texts must be assigned before any switch toggle can call DoClearFocus,
        // which touches all ten of them.
        addSwipeListener();
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();
        // Registered last, after thiemoParameter exists, because the receiver is handed that same
        // instance.
        addBluetoothWatcher();
    }

    private void addSwipeListener() {
        // ThiemoSwipe turns touches on the scroll view into left and right swipe callbacks. Each
        // callback saves and pushes pending edits before leaving.
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            // A left swipe moves on to the start/stop screen. Finishing this activity keeps it off
            // the back stack.
            public void onSwipeLeft() {
                DoClearFocus();
                Intent intent = new Intent(getApplicationContext(), StartStopActivity.class);
                startActivity(intent);
                finish();
            }
            // A right swipe leads to the location settings, the same target as the location image
            // button.
            public void onSwipeRight() {
                DoClearFocus();
                Intent intent = new Intent(getApplicationContext(), SettingsLocationActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * All six buttons share this activity as their click listener, and onClick tells them apart by
     * view id.
     */
    private void addListenerOnButton() {
        ImageButton imageButtonSymcon = (ImageButton) findViewById(R.id.imageButtonSymcon);
        imageButtonSymcon.setOnClickListener(this);
        ImageButton imageButtonWidgetVoice = (ImageButton) findViewById(R.id.imageButtonWidgetVoice);
        imageButtonWidgetVoice.setOnClickListener(this);
        ImageButton imageButtonNFC = (ImageButton) findViewById(R.id.imageButtonNFC);
        imageButtonNFC.setOnClickListener(this);
        ImageButton imageButtonApp = (ImageButton) findViewById(R.id.imageButtonApp);
        imageButtonApp.setOnClickListener(this);
        ImageButton imageButtonServer = (ImageButton) findViewById(R.id.imageButtonServer);
        imageButtonServer.setOnClickListener(this);
        ImageButton imageButtonLocation = (ImageButton) findViewById(R.id.imageButtonLocation);
        imageButtonLocation.setOnClickListener(this);
    }

    /**
     * Every block follows the same three steps: find the view, show the stored value, then attach
     * a listener that writes back on focus loss. Adding an eleventh field would need the same
     * block plus a clearFocus call in DoClearFocus.
     */
    private void addListenerOnEditText(){
        editTextIPWearQuick1 = (EditText) findViewById(R.id.editTextIPWearQuick1);
        // Filling the text before attaching the listener does not trigger a save. Only focus
        // changes do.
        editTextIPWearQuick1.setText(thiemoParameter.getIpWearQuick1());
        editTextIPWearQuick1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving only when focus leaves avoids a write on every keystroke. Typing "abc"
                // causes one setter call, at the moment the field loses focus.
                if (!hasFocus) {
                    // The comparison skips the setter when nothing changed. Tapping into the field
                    // and leaving it without typing writes nothing.
                    if (!thiemoParameter.getIpWearQuick1().equals(editTextIPWearQuick1.getText().toString())) {
                        thiemoParameter.setIpWearQuick1(editTextIPWearQuick1.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick2 = (EditText) findViewById(R.id.editTextIPWearQuick2);
        editTextIPWearQuick2.setText(thiemoParameter.getIpWearQuick2());
        editTextIPWearQuick2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick2().equals(editTextIPWearQuick2.getText().toString())) {
                        thiemoParameter.setIpWearQuick2(editTextIPWearQuick2.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick3 = (EditText) findViewById(R.id.editTextIPWearQuick3);
        editTextIPWearQuick3.setText(thiemoParameter.getIpWearQuick3());
        editTextIPWearQuick3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick3().equals(editTextIPWearQuick3.getText().toString())) {
                        thiemoParameter.setIpWearQuick3(editTextIPWearQuick3.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick4 = (EditText) findViewById(R.id.editTextIPWearQuick4);
        editTextIPWearQuick4.setText(thiemoParameter.getIpWearQuick4());
        editTextIPWearQuick4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick4().equals(editTextIPWearQuick4.getText().toString())) {
                        thiemoParameter.setIpWearQuick4(editTextIPWearQuick4.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick5 = (EditText) findViewById(R.id.editTextIPWearQuick5);
        editTextIPWearQuick5.setText(thiemoParameter.getIpWearQuick5());
        editTextIPWearQuick5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick5().equals(editTextIPWearQuick5.getText().toString())) {
                        thiemoParameter.setIpWearQuick5(editTextIPWearQuick5.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick6 = (EditText) findViewById(R.id.editTextIPWearQuick6);
        editTextIPWearQuick6.setText(thiemoParameter.getIpWearQuick6());
        editTextIPWearQuick6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick6().equals(editTextIPWearQuick6.getText().toString())) {
                        thiemoParameter.setIpWearQuick6(editTextIPWearQuick6.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick7 = (EditText) findViewById(R.id.editTextIPWearQuick7);
        editTextIPWearQuick7.setText(thiemoParameter.getIpWearQuick7());
        editTextIPWearQuick7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick7().equals(editTextIPWearQuick7.getText().toString())) {
                        thiemoParameter.setIpWearQuick7(editTextIPWearQuick7.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick8 = (EditText) findViewById(R.id.editTextIPWearQuick8);
        editTextIPWearQuick8.setText(thiemoParameter.getIpWearQuick8());
        editTextIPWearQuick8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick8().equals(editTextIPWearQuick8.getText().toString())) {
                        thiemoParameter.setIpWearQuick8(editTextIPWearQuick8.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick9 = (EditText) findViewById(R.id.editTextIPWearQuick9);
        editTextIPWearQuick9.setText(thiemoParameter.getIpWearQuick9());
        editTextIPWearQuick9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick9().equals(editTextIPWearQuick9.getText().toString())) {
                        thiemoParameter.setIpWearQuick9(editTextIPWearQuick9.getText().toString());
                    }
                }
            }
        });

        editTextIPWearQuick10 = (EditText) findViewById(R.id.editTextIPWearQuick10);
        editTextIPWearQuick10.setText(thiemoParameter.getIpWearQuick10());
        editTextIPWearQuick10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWearQuick10().equals(editTextIPWearQuick10.getText().toString())) {
                        thiemoParameter.setIpWearQuick10(editTextIPWearQuick10.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * The five switches write their new state immediately and then push it through DoClearFocus.
     * This means a toggle also saves any half-edited text field.
     */
    private void addListenerOnSwitch() {
        SwitchCompat switchStart = (SwitchCompat) findViewById(R.id.switchIPWearStart);
        // setChecked runs before the listener is attached, so loading the stored state does not
        // fire onCheckedChanged and cause an extra write and send.
        switchStart.setChecked(thiemoParameter.getIpWearStart());
        switchStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWearStart(isChecked);
                // Called after the setter so that the value just stored is in place when
                // sendNewDataWearable runs.
                DoClearFocus();
            }
        });

        SwitchCompat switchKeep = (SwitchCompat) findViewById(R.id.switchIPWearKeep);
        switchKeep.setChecked(thiemoParameter.getIpWearKeep());
        switchKeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWearKeep(isChecked);
                DoClearFocus();
            }
        });

        SwitchCompat switchExit = (SwitchCompat) findViewById(R.id.switchIPWearExit);
        switchExit.setChecked(thiemoParameter.getIpWearExit());
        switchExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWearExit(isChecked);
                DoClearFocus();
            }
        });

        SwitchCompat switchOffline = (SwitchCompat) findViewById(R.id.switchIPWearOffline);
        switchOffline.setChecked(thiemoParameter.getIpWearOffline());
        switchOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWearOffline(isChecked);
                DoClearFocus();
            }
        });

        SwitchCompat switchSpeech = (SwitchCompat) findViewById(R.id.switchIPWearSpeech);
        switchSpeech.setChecked(thiemoParameter.getIpWearSpeech());
        switchSpeech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWearSpeech(isChecked);
                DoClearFocus();
            }
        });
    }

    /**
     * One receiver instance is registered under two filters, so it gets both connect and
     * disconnect events for any Bluetooth device.
     */
    private void addBluetoothWatcher() {
        receiver = new HeadsetStateReceiver(SettingsWatchActivity.this, thiemoParameter);
        IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registration is tied to the activity's context, which is why the receiver must be
        // unregistered in onDestroy.
        registerReceiver(receiver, connectFilter);
        registerReceiver(receiver, disconnectFilter);
    }

    /**
     * Nothing is reloaded here. Fields are filled only once in onCreate, so values changed
     * elsewhere while this screen is paused are not picked up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The ids are distinct, so at most one branch runs per click. Each branch saves and pushes
     * pending edits before switching screens.
     */
    @Override
    public void onClick(View v) {
        // Any id not listed below, such as a view from another listener, falls through every check
        // and does nothing.
        if (v.getId() == R.id.imageButtonSymcon) {
            DoClearFocus();
            startActivity(new Intent(this, SettingsIPSymconActivity.class));
            finish();
        }
        if (v.getId() == R.id.imageButtonWidgetVoice){
            DoClearFocus();
            startActivity(new Intent(this, SettingsVoiceActivity.class));
            finish();
        }
        if (v.getId() == R.id.imageButtonNFC){
            DoClearFocus();
            startActivity(new Intent(this, SettingsNFCActivity.class));
            finish();
        }
        if (v.getId() == R.id.imageButtonApp){
            DoClearFocus();
            startActivity(new Intent(this, SettingsAppActivity.class));
            finish();
        }
        if (v.getId() == R.id.imageButtonServer){
            DoClearFocus();
            startActivity(new Intent(this, SettingsServerActivity.class));
            finish();
        }
        // This button and a right swipe lead to the same screen.
        if (v.getId() == R.id.imageButtonLocation){
            DoClearFocus();
            startActivity(new Intent(this, SettingsLocationActivity.class));
            finish();
        }
    }

    /**
     * clearFocus on the field that currently holds focus fires its focus listener with hasFocus
     * false, which stores the typed text. Fields without focus are unaffected, so calling this on
     * all ten is harmless.
     */
    private void DoClearFocus(){
        editTextIPWearQuick1.clearFocus();
        editTextIPWearQuick2.clearFocus();
        editTextIPWearQuick3.clearFocus();
        editTextIPWearQuick4.clearFocus();
        editTextIPWearQuick5.clearFocus();
        editTextIPWearQuick6.clearFocus();
        editTextIPWearQuick7.clearFocus();
        editTextIPWearQuick8.clearFocus();
        editTextIPWearQuick9.clearFocus();
        editTextIPWearQuick10.clearFocus();
        // The push comes after all fields have given up focus, so any text still being edited has
        // already been written into thiemoParameter.
        thiemoParameter.sendNewDataWearable(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero limits this to the first event of a press. Holding the key does
        // not start MainActivity again and again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            DoClearFocus();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        // The event is still passed to the superclass after navigating, even for the back key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_smartwatch, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recolours every menu title white by wrapping it in a span over its full length.
        for (int i = 0; i<menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // Titles are read back as plain strings, so any styling already on a title is replaced
            // by the white span.
            String title = mi.getTitle().toString();
            Spannable newTitle = new SpannableString(title);
            // The span covers index 0 up to the full length. A seven-character title gets a span
            // over 0 to 7.
            newTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(newTitle);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every entry and the home arrow leave this screen, so pending edits are saved first.
        DoClearFocus();
        int id = item.getItemId();
        // The up arrow returns to MainActivity. This case does not return early, so it continues
        // through the remaining checks, none of which match, and ends in the superclass call.
        if (id == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        // Each menu entry starts its screen, finishes this one and reports the item as handled by
        // returning true.
        if (id == R.id.action_ipsymcon_settings) {
            startActivity(new Intent(this, SettingsIPSymconActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_voice_settings) {
            startActivity(new Intent(this, SettingsVoiceActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_nfc_settings) {
            startActivity(new Intent(this, SettingsNFCActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_app_settings) {
            startActivity(new Intent(this, SettingsAppActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_server_settings) {
            startActivity(new Intent(this, SettingsServerActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_location_settings) {
            startActivity(new Intent(this, SettingsLocationActivity.class));
            finish();
            return true;
        }
        // Choosing this screen's own entry starts a fresh instance and finishes the current one.
        // The new instance reloads every field from thiemoParameter.
        if (id == R.id.action_wear_settings) {
            startActivity(new Intent(this, SettingsWatchActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_startstop_settings) {
            startActivity(new Intent(this, StartStopActivity.class));
            finish();
            return true;
        }
        if (id == R.id.action_webcam_settings) {
            startActivity(new Intent(this, SettingsWebCamActivity.class));
            finish();
            return true;
        }
        // Ids not matched above are left to the superclass. DoClearFocus has already run for them
        // as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // A single unregisterReceiver call removes the receiver for both filters it was registered
        // with in addBluetoothWatcher.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
