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
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

/**
 * Settings screen for the NFC options. Its two switches store ipNfcMode and ipNfcActive as they
 * are toggled. Buttons, swipes and menu items move to sibling settings screens.
 */
public class SettingsNFCActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so onDestroy can unregister the same instance that was registered.
     */
    private HeadsetStateReceiver receiver;
    private ScrollView svVertical;
    private ThiemoParameter thiemoParameter;

    /**
     * NFC settings OnCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be created before the listener setup below, since every switch reads its initial
        // value from it.
        thiemoParameter = new ThiemoParameter(this.getApplicationContext(), 2);

        setContentView(R.layout.activity_settingsnfc);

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

        svVertical = (ScrollView) findViewById(R.id.scrollViewNFC);

        // register event listener
        addSwipeListener();
        addListenerOnButton();
        addListenerOnSwitch();
        addBluetoothWatcher();
    }

    /**
     * Swipe gesture setup
     *
     */
    private void addSwipeListener() {

        // Swiping left opens the app settings and swiping right opens the voice settings. The
        // current screen is finished, so swiping between screens never builds up a back stack.
        svVertical.setOnTouchListener(new ThiemoSwipe(SettingsNFCActivity.this.getApplicationContext()) {

            @Override
            public void onSwipeLeft() {

                Intent intent = new Intent(getApplicationContext(), SettingsAppActivity.class);
                startActivity(intent);

                SettingsNFCActivity.this.finish();
            }

            @Override
            public void onSwipeRight() {

                Intent intent = new Intent(getApplicationContext(), SettingsVoiceActivity.class);
                startActivity(intent);

                SettingsNFCActivity.this.finish();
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

        //SettingsVoiceActivity
        ImageButton imageButtonWidgetVoice;
        imageButtonWidgetVoice = (ImageButton)findViewById(R.id.imageButtonWidgetVoice);
        imageButtonWidgetVoice.setOnClickListener(this);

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
     * Switch Listener
     */
    private void addListenerOnSwitch() {

        // The initial state is set before the listener is attached, so loading the stored value
        // does not trigger a write back to thiemoParameter.
        SwitchCompat switchCompatIPNfcMode = (SwitchCompat) findViewById(R.id.switchIPNfcMode);
        switchCompatIPNfcMode.setChecked(thiemoParameter.getIpNfcMode());
        switchCompatIPNfcMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpNfcMode(isChecked);
            }
        });

        SwitchCompat switchCompatIPNfcActive = (SwitchCompat) findViewById(R.id.switchIPNfcActive);
        switchCompatIPNfcActive.setChecked(thiemoParameter.getIpNfcActive());
        switchCompatIPNfcActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpNfcActive(isChecked);
            }
        });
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
     * On Click
     * @param view
     */
    public void onClick(View view) {

        // Every branch finishes this activity after starting the target, so settings screens
        // replace each other instead of stacking.
        if (view.getId() == R.id.imageButtonSymcon) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonWidgetVoice) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonApp) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonServer) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonLocation) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.imageButtonWatch) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
        }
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
                    startActivity(new Intent(SettingsNFCActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nfc, menu);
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

        // Leaves for MainActivity the same way the Back key does.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(SettingsNFCActivity.this, MainActivity.class));
            finish();
        }

        if (item.getItemId() == R.id.action_ipsymcon_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_voice_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        // Starts a new instance of this screen and finishes the current one, so both switches are
        // reloaded from thiemoParameter.
        if (item.getItemId() == R.id.action_nfc_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_app_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_server_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_location_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_wear_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_startstop_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, StartStopActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_webcam_settings) {
            final Intent intent = new Intent(SettingsNFCActivity.this, SettingsWebCamActivity.class);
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
