/*
 * Shows an app-settings screen that fills four text fields and eleven switches from one
 * ThiemoParameter instance and writes changes back through its setters. Switches write on every
 * toggle, but text fields write only when they lose focus. For that reason the swipe gestures,
 * image buttons, options menu, home arrow and back key all call DoClearFocus before starting
 * another activity and finishing this one, so a field still being edited is written first.
 * onCreate must assign the fields before any of those paths can run. A HeadsetStateReceiver is
 * registered for Bluetooth ACL connect and disconnect broadcasts in onCreate and unregistered in
 * onDestroy.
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
 * The activity is itself the click listener for the six image buttons, and onClick tells them
 * apart by view id.
 */
public class SettingsAppActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so onDestroy can unregister the same instance that addBluetoothWatcher
     * registered under two filters.
     */
    private HeadsetStateReceiver receiver;
    private ScrollView svVertical;
    /**
     * The four edit fields are stored rather than kept as locals because DoClearFocus and their
     * own focus listeners read them after onCreate has returned.
     */
    private EditText editTextIPDelay;
    private EditText editTextIPWebFrontScale;
    private EditText editTextIPWebFrontUser;
    private EditText editTextIPWebFrontPassword;
    /**
     * Every field, switch and the Bluetooth receiver reads and writes settings through this one
     * instance.
     */
    private ThiemoParameter thiemoParameter ;

    /**
     * App settings OnCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before addListenerOnEditText and addListenerOnSwitch run, because both read
        // the starting values shown in the views from it.
        thiemoParameter = new ThiemoParameter(this.getApplicationContext(), 2);

        setContentView(R.layout.activity_settingsapp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Picks the up-arrow size by the smallest screen width: a device reporting 360 dp gets
            // the 24dp icon, and one reporting 600 dp or more gets the 48dp icon. Both icons are
            // tinted with the primary text colour using SRC_ATOP.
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
            // Both flags are set so the tinted arrow is shown and a tap on it reaches
            // onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Swipes are caught on the scroll view that wraps the whole form, so a swipe anywhere over
        // the settings counts.
        svVertical = (ScrollView) findViewById(R.id.scrollViewApp);

        // register event listener
        addSwipeListener();
        // addListenerOnEditText assigns the four fields that DoClearFocus uses. The swipe listener
        // registered just above only calls DoClearFocus after onCreate has returned, so the fields
        // are set by then.
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();
        addBluetoothWatcher();
    }

    /**
     * Swipe gesture setup
     *
     */
    private void addSwipeListener() {

        // The anonymous subclass overrides only the two horizontal callbacks. A left swipe opens
        // the server settings and a right swipe opens the NFC settings.
        svVertical.setOnTouchListener(new ThiemoSwipe(SettingsAppActivity.this.getApplicationContext()) {

            @Override
            public void onSwipeLeft() {

                // Clearing focus first lets a field being edited write its text through its focus
                // listener before this activity finishes.
                SettingsAppActivity.this.DoClearFocus();

                Intent intent = new Intent(getApplicationContext(), SettingsServerActivity.class);
                startActivity(intent);

                // Finishing keeps this screen off the back stack, so Back on the next screen does
                // not return here.
                SettingsAppActivity.this.finish();
            }

            @Override
            public void onSwipeRight() {

                SettingsAppActivity.this.DoClearFocus();

                Intent intent = new Intent(getApplicationContext(), SettingsNFCActivity.class);
                startActivity(intent);

                SettingsAppActivity.this.finish();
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
        // All six buttons share this activity as their listener, and each id needs a matching
        // branch in onClick or a tap does nothing.
        imageButtonSymcon = (ImageButton)findViewById(R.id.imageButtonSymcon);
        imageButtonSymcon.setOnClickListener(this);

        //SettingsVoiceActivity
        ImageButton imageButtonWidgetVoice;
        imageButtonWidgetVoice = (ImageButton)findViewById(R.id.imageButtonWidgetVoice);
        imageButtonWidgetVoice.setOnClickListener(this);

        //SettingsNFCActivity
        ImageButton imageButtonNFC;
        imageButtonNFC = (ImageButton)findViewById(R.id.imageButtonNFC);
        imageButtonNFC.setOnClickListener(this);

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

        editTextIPDelay = (EditText) findViewById(R.id.editTextIPDelay);
        // Shows the stored delay as decimal text; a stored 500 appears as "500".
        editTextIPDelay.setText(Integer.valueOf(thiemoParameter.getIpDelay()).toString());
        editTextIPDelay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPDelay.getText().toString();
                // Only focus loss is acted on, so typing never writes a partial number such as "5"
                // on the way to "500".
                if (!hasFocus) {
                    // Writes only when the text differs from the stored value's string form. With
                    // 500 stored, "500" is skipped and "750" is written.
                    if (!Integer.valueOf(thiemoParameter.getIpDelay()).toString().equals(value)) {
                        // An emptied field stores 500. The field itself is not rewritten and stays
                        // empty until the screen is opened again.
                        if (value.equals("")) {
                            thiemoParameter.setIpDelay(500);
                        }
                        else {
                            try {
                                // Any text that parses as an int is passed on, including a
                                // negative one. "0750" parses to 750, so 750 is stored while the
                                // field keeps showing "0750".
                                thiemoParameter.setIpDelay(Integer.valueOf(editTextIPDelay.getText().toString()));
                            } catch (NumberFormatException e) {
                                // Text that does not parse, such as "3000000000" or ".", keeps the
                                // stored value, which the field shows again.
                                editTextIPDelay.setText(Integer.valueOf(thiemoParameter.getIpDelay()).toString());
                            }
                        }
                    }
                }
            }
        });

        editTextIPWebFrontScale = (EditText) findViewById(R.id.editTextIPWebFrontScale);
        // Float.toString always shows a decimal point, so a stored 1 appears as "1.0".
        editTextIPWebFrontScale.setText(Float.valueOf(thiemoParameter.getIpWebFrontScale()).toString());
        editTextIPWebFrontScale.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPWebFrontScale.getText().toString();
                if (!hasFocus) {
                    // The comparison is textual. "1" differs from "1.0", so the setter is called
                    // with the same 1.0 again, while unchanged "1.0" is skipped.
                    if (!Float.valueOf(thiemoParameter.getIpWebFrontScale()).toString().equals(value)) {
                        if (value.equals("")) {
                            // An emptied field stores a scale of 1.0 without rewriting the field's
                            // text.
                            thiemoParameter.setIpWebFrontScale((float)1);
                        }
                        else {
                            try {
                                // Float.valueOf also accepts exponent forms, so "1e1" stores 10.0
                                // while the field keeps showing "1e1".
                                thiemoParameter.setIpWebFrontScale(Float.valueOf(editTextIPWebFrontScale.getText().toString()));
                            } catch (NumberFormatException e) {
                                // Text that Float.valueOf rejects, such as "abc", is replaced with
                                // the stored value's string form.
                                editTextIPWebFrontScale.setText(Float.valueOf(thiemoParameter.getIpWebFrontScale()).toString());
                            }
                        }
                    }
                }
            }
        });

        editTextIPWebFrontUser = (EditText) findViewById(R.id.editTextIPWebFrontUser);
        editTextIPWebFrontUser.setText(thiemoParameter.getIpWebFrontUser());
        editTextIPWebFrontUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPWebFrontUser.getText().toString();
                if (!hasFocus) {
                    // User text is stored exactly as typed, with no trimming, so " admin" keeps
                    // its leading space and an empty field stores an empty string. The password
                    // field below follows the same compare-then-write rule.
                    if (!thiemoParameter.getIpWebFrontUser().equals(value)) {
                        thiemoParameter.setIpWebFrontUser(editTextIPWebFrontUser.getText().toString());
                    }
                }
            }
        });

        editTextIPWebFrontPassword = (EditText) findViewById(R.id.editTextIPWebFrontPassword);
        editTextIPWebFrontPassword.setText(thiemoParameter.getIpWebFrontPassword());
        editTextIPWebFrontPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPWebFrontPassword.getText().toString();
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWebFrontPassword().equals(value)) {
                        thiemoParameter.setIpWebFrontPassword(editTextIPWebFrontPassword.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Switch Listener
     */
    private void addListenerOnSwitch() {

        SwitchCompat switchCompatIPVisual = (SwitchCompat) findViewById(R.id.switchIPVisual);
        // Each switch is set from the stored value before its listener is attached, so this
        // initial setChecked does not call the setter back.
        switchCompatIPVisual.setChecked(thiemoParameter.getIpVisual());
        switchCompatIPVisual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles write at once, so switches need no focus handling and DoClearFocus
                // leaves them alone.
                thiemoParameter.setIpVisual(isChecked);
            }
        });

        SwitchCompat switchCompatIPResult = (SwitchCompat) findViewById(R.id.switchIPResult);
        switchCompatIPResult.setChecked(thiemoParameter.getIpResult());
        switchCompatIPResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpResult(isChecked);
            }
        });

        SwitchCompat switchCompatIPDebug = (SwitchCompat) findViewById(R.id.switchIPDebug);
        switchCompatIPDebug.setChecked(thiemoParameter.getIpDebug());
        switchCompatIPDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpDebug(isChecked);
            }
        });

        SwitchCompat switchCompatIPClose = (SwitchCompat) findViewById(R.id.switchIPClose);
        switchCompatIPClose.setChecked(thiemoParameter.getIpClose());
        switchCompatIPClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpClose(isChecked);
            }
        });

        SwitchCompat switchCompatIPTextShow = (SwitchCompat) findViewById(R.id.switchIPTextShow);
        switchCompatIPTextShow.setChecked(thiemoParameter.getIpTextShow());
        switchCompatIPTextShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpTextShow(isChecked);
            }
        });

        SwitchCompat switchCompatIPQRShow = (SwitchCompat) findViewById(R.id.switchIPQRShow);
        switchCompatIPQRShow.setChecked(thiemoParameter.getIpQrShow());
        switchCompatIPQRShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpQrShow(isChecked);
            }
        });

        SwitchCompat switchCompatIPInfoShow = (SwitchCompat) findViewById(R.id.switchIPInfoShow);
        switchCompatIPInfoShow.setChecked(thiemoParameter.getIpInfoShow());
        switchCompatIPInfoShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpInfoShow(isChecked);
            }
        });

        SwitchCompat switchCompatIPWebFrontShow = (SwitchCompat) findViewById(R.id.switchIPWebFrontShow);
        switchCompatIPWebFrontShow.setChecked(thiemoParameter.getIpWebFrontShow());
        switchCompatIPWebFrontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebFrontShow(isChecked);
            }
        });

        SwitchCompat switchCompatIPWebFrontMode = (SwitchCompat) findViewById(R.id.switchIPWebFrontMode);
        switchCompatIPWebFrontMode.setChecked(thiemoParameter.getIpWebFrontMode());
        switchCompatIPWebFrontMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebFrontMode(isChecked);
            }
        });

        SwitchCompat switchCompatIPWebFrontBack = (SwitchCompat) findViewById(R.id.switchIPWebFrontBack);
        switchCompatIPWebFrontBack.setChecked(thiemoParameter.getIpWebFrontBack());
        switchCompatIPWebFrontBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebFrontBack(isChecked);
            }
        });

        SwitchCompat switchCompatIPWebFrontVoice = (SwitchCompat) findViewById(R.id.switchIPWebFrontVoice);
        switchCompatIPWebFrontVoice.setChecked(thiemoParameter.getIpWebFrontVoice());
        switchCompatIPWebFrontVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebFrontVoice(isChecked);
            }
        });
    }

    /**
     * Create BluetoothWatcher
     *
     */
    private void addBluetoothWatcher() {

        // The receiver is handed this activity and the same parameter instance the form uses.
        receiver = new HeadsetStateReceiver(this, thiemoParameter);
        IntentFilter connectFilter    = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // One receiver object is registered under two filters. The single unregisterReceiver call
        // in onDestroy removes both registrations, because Android drops every filter registered
        // for that receiver.
        registerReceiver(receiver, connectFilter);
        registerReceiver(receiver, disconnectFilter);
    }


    /**
     * On Click
     * @param view
     */
    public void onClick(View view) {

        // The checks are separate ifs, but the six ids are distinct, so at most one branch runs. A
        // view with any other id falls through with no effect.
        if (view.getId() == R.id.imageButtonWidgetVoice) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonNFC) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonSymcon) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonServer) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonLocation) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonWatch) {
            DoClearFocus();
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsWatchActivity.class);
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
        editTextIPDelay.clearFocus();
        // All four fields are cleared because any one of them may hold focus. For the fields
        // without focus the call does nothing; the field with focus runs its listener with
        // hasFocus false, which writes its text.
        editTextIPWebFrontScale.clearFocus();
        editTextIPWebFrontUser.clearFocus();
        editTextIPWebFrontPassword.clearFocus();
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
                // Holding Back produces repeated key-down events with a rising repeat count. Only
                // the first event opens MainActivity, so the activity is not started again for
                // each repeat.
                if (event.getRepeatCount() == 0) {
                    DoClearFocus();
                    startActivity(new Intent(SettingsAppActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
        // Every key, including Back after the navigation above, still returns the default
        // handling's result.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared and rewraps every title in a white span covering the
        // whole text. For a title "App" the span runs from 0 to 3.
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

        // This branch does not return, so after opening MainActivity it falls through the item
        // checks below, none of which match android.R.id.home, and ends with the default result.
        if (item.getItemId()==android.R.id.home){
            startActivity(new Intent(SettingsAppActivity.this, MainActivity.class));
            finish();
        }

        if (item.getItemId() == R.id.action_ipsymcon_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_voice_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_nfc_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_app_settings) {
            // Reopens this same screen as a new instance. The edits have already been written by
            // DoClearFocus, so the new instance starts from the written values.
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_server_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_location_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_wear_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_startstop_settings) {
            // Opens the start/stop screen, which is reachable only from this menu and not from the
            // image buttons or swipes.
            final Intent intent = new Intent(SettingsAppActivity.this, StartStopActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_webcam_settings) {
            final Intent intent = new Intent(SettingsAppActivity.this, SettingsWebCamActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        // Items with no matching id, such as those added by the framework, get the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Destroy receiver
     *
     */
    @Override
    public void onDestroy() {

        // Unregistering before the default teardown ends both Bluetooth registrations while the
        // activity is still valid as a context.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
