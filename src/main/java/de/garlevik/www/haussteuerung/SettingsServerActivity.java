/*
 * Runs the socket-server settings screen. It shows the device's site-local IP addresses, the host
 * name read from a system property, and whether ServiceSocketServer is running, each filled in by
 * its own background task. It lets the user edit the port and password, which are saved through
 * ThiemoParameter when a field loses focus, and the auto switch, which is saved on every toggle.
 * Swipes, image buttons, menu entries and the back key each open another screen and finish this
 * one, clearing focus first so pending edits are saved. A Bluetooth connect/disconnect receiver
 * lives from onCreate until onDestroy.
 */
package de.garlevik.www.haussteuerung;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * The activity is its own click listener, so every button set up in addListenerOnButton ends up in
 * onClick, which dispatches on the view id.
 */
public class SettingsServerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as fields so that DoClearFocus can reach both edit fields from every navigation path.
     */
    private EditText editTextIPSocketPort;
    private EditText editTextIPSocketPw;

    /**
     * The same instance must be passed to unregisterReceiver in onDestroy, so it is kept here.
     */
    private HeadsetStateReceiver receiver;

    /**
     * Settings store that fills the widgets in the add methods and receives every edit from their
     * listeners.
     */
    private ThiemoParameter thiemoParameter;

    private ScrollView scrollView;

    /**
     * The order matters: the store must exist before the add methods read it, and setContentView
     * must come before any findViewById.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);

        setContentView(R.layout.activity_settingsserver);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            // Screens narrower than 600dp on their smallest side get the 24dp arrow and the rest
            // get the 48dp one; for example, 411 takes the handset branch and 800 takes the tablet
            // branch.
            int screenSize = getResources().getConfiguration().smallestScreenWidthDp;
            if (screenSize < 600) {
                //handset code
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                // SRC_ATOP keeps the arrow's shape and paints it in the primary text colour.
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            } else {
                //tablet code
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // addSwipeListener attaches its touch listener to this view, so it has to be looked up
        // first.
        scrollView = findViewById(R.id.scrollViewServer);

        // add Listener
        addSwipeListener();
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();

        // fill text views
        addTextViews();

        // add bluetooth watcher
        addBluetoothWatcher();
    }

    /**
     * A right swipe opens App settings and a left swipe opens Location settings. Each clears focus
     * first so the edit-field listeners save their values before this activity finishes.
     */
    private void addSwipeListener() {

        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {

            public void onSwipeRight() {

                DoClearFocus();

                Intent i;
                i = new Intent(SettingsServerActivity.this.getApplicationContext(), SettingsAppActivity.class);
                startActivity(i);
                finish();
            }
            public void onSwipeLeft() {

                DoClearFocus();

                Intent i;
                i = new Intent(SettingsServerActivity.this.getApplicationContext(), SettingsLocationActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * All nine buttons share this activity as listener; adding a button here also needs a matching
     * id branch in onClick.
     */
    private void addListenerOnButton() {

        ImageButton imageButtonSymcon = findViewById(R.id.imageButtonSymcon);
        imageButtonSymcon.setOnClickListener(this);
        ImageButton imageButtonWidgetVoice = findViewById(R.id.imageButtonWidgetVoice);
        imageButtonWidgetVoice.setOnClickListener(this);
        ImageButton imageButtonNFC = findViewById(R.id.imageButtonNFC);
        imageButtonNFC.setOnClickListener(this);
        ImageButton imageButtonApp = findViewById(R.id.imageButtonApp);
        imageButtonApp.setOnClickListener(this);
        ImageButton imageButtonLocation = findViewById(R.id.imageButtonLocation);
        imageButtonLocation.setOnClickListener(this);
        ImageButton imageButtonWearable = findViewById(R.id.imageButtonWatch);
        imageButtonWearable.setOnClickListener(this);

        Button buttonStartSocketServer = findViewById(R.id.buttonStartSocketServer);
        buttonStartSocketServer.setOnClickListener(this);

        Button buttonStopSocketServer = findViewById(R.id.buttonStopSocketServer);
        buttonStopSocketServer.setOnClickListener(this);

        Button buttonWebCamSettings = findViewById(R.id.buttonWebCamSettings);
        buttonWebCamSettings.setOnClickListener(this);
    }

    /**
     * Each field is filled from the store, then saved only on losing focus and only when the text
     * differs. For example, a stored "8080" edited to "8081" is written, while an unchanged field
     * causes no write. An emptied field is stored as an empty string.
     */
    private void addListenerOnEditText() {
        editTextIPSocketPort = findViewById(R.id.editTextIPSocketPort);
        editTextIPSocketPort.setText(thiemoParameter.getIpSocketPort());
        editTextIPSocketPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The comparison skips a write when the user focused the field but changed
                    // nothing.
                    if (!thiemoParameter.getIpSocketPort().equals(editTextIPSocketPort.getText().toString())) {
                        thiemoParameter.setIpSocketPort(editTextIPSocketPort.getText().toString());
                    }
                }
            }
        });

        editTextIPSocketPw = findViewById(R.id.editTextIPSocketPw);
        editTextIPSocketPw.setText(thiemoParameter.getIpSocketPw());
        editTextIPSocketPw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpSocketPw().equals(editTextIPSocketPw.getText().toString())) {
                        thiemoParameter.setIpSocketPw(editTextIPSocketPw.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * The switch state is set before the listener is attached, so loading the stored value does
     * not trigger a save back into the store.
     */
    private void addListenerOnSwitch() {

        SwitchCompat switchIPSocketAuto = findViewById(R.id.switchIPSocketAuto);
        switchIPSocketAuto.setChecked(thiemoParameter.getIpSocketAuto());

        switchIPSocketAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unlike the edit fields, the switch saves at once on every toggle rather than
                // waiting for a focus change.
                thiemoParameter.setIpSocketAuto(isChecked); // Save value
            }
        });
    }

    /**
     * The three tasks run independently, in no fixed order. Each one writes only its own TextView
     * once its result is ready.
     */
    private void addTextViews() {

        // IP
        new NetworkOperationIp().execute("");
        // DNS
        new NetworkOperationDns().execute("");
        // Service Status
        new FetchServiceStatus().execute("");
    }

    /**
     * One receiver instance is registered twice, once per action. A single unregisterReceiver in
     * onDestroy removes both registrations.
     */
    private void addBluetoothWatcher() {

        // register for bluetooth
        receiver = new HeadsetStateReceiver(SettingsServerActivity.this, thiemoParameter);
        IntentFilter filterconnect   = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterdisconnect   = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(receiver, filterconnect);
        registerReceiver(receiver, filterdisconnect);
    }

    private String getIpAddress() {

        String strIPs = "";

        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses(); enumeration.hasMoreElements(); ) {
                    InetAddress inetAddress = enumeration.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        // The ternary puts a space only between entries, so the result never
                        // starts with a space.
                        strIPs += ( strIPs.isEmpty() ? "" : " " ) + inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // Addresses collected before the failure are kept, and the error text is appended
            // after them.
            strIPs += "Something Wrong! " + e.toString();
        }

        return strIPs;
    }

    /**
     * Looks up Build's hidden static getString(String) by reflection and calls it with a null
     * receiver. Any failure, such as a missing method, denied access, or a null result hitting
     * toString, leaves the empty string in place.
     */
    private String getDnsName() {

        String strDNSname = "";
        try {
            // read the hidden system property "net.hostname" via reflection
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            strDNSname = getString.invoke(null, "net.hostname").toString();
        }
        catch (Exception ex) {
            //ignored
        }

        return strDNSname;
    }

    /**
     * Starts from the OFF text and switches to the ON text when any running service matches both
     * the app package and the ServiceSocketServer class name. The loop does not stop at a match,
     * and more than one match gives the same result.
     */
    private String getServiceStatus() {

        String strServiceStatus;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE as the limit asks for the whole list of running services.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        strServiceStatus = getString(R.string.textViewIPSocketServerStatus);  //initial OFF

        for (int i = 0; i < runningServices.size(); i++) {
            if ("de.garlevik.www.haussteuerung".equals(runningServices.get(i).service.getPackageName())
                    && "de.garlevik.www.haussteuerung.ServiceSocketServer".equals(runningServices.get(i).service.getClassName())) {
                strServiceStatus = getString(R.string.textViewIPSocketServerStatusOn);
            }
        }

        return strServiceStatus;
    }


    /**
     * Each task runs its lookup in doInBackground on a worker thread and sets the TextView in
     * onPostExecute on the UI thread, where views may be touched. The string passed to execute is
     * ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkOperationIp extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            // The network interface enumeration runs here, off the main thread.
            return getIpAddress();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            TextView textView = findViewById(R.id.textViewYourIPResult);
            textView.setText(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class NetworkOperationDns extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            // The reflective property read runs here, off the main thread.
            return getDnsName();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            TextView textView = findViewById(R.id.textViewYourDNSResult);
            textView.setText(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchServiceStatus extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            // The ActivityManager query runs here, off the main thread.
            return getServiceStatus();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            TextView textView = findViewById(R.id.textViewIPSocketServerStatus);
            textView.setText(result);
        }
    }

    /**
     * The checks are separate ifs, but a view id matches at most one of them. Navigation branches
     * clear focus before finish so that edits are saved.
     */
    public void onClick(View v) {

        if( v.getId()  == R.id.buttonStartSocketServer) {

            DoClearFocus();

            Intent intSocketService = new Intent(this, ServiceSocketServer.class);
            // Below Android 8.0 a plain start is used. From 8.0 on, the service is started as a
            // foreground service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(intSocketService);
            } else {
                startForegroundService(intSocketService);
            }
            // The service list is read again so the status text follows the start button.
            new FetchServiceStatus().execute("");
        }

        if (v.getId() == R.id.buttonStopSocketServer) {

            Intent intSocketService = new Intent(this, ServiceSocketServer.class);
            stopService(intSocketService);
            // The status is refreshed again after the stop request as well.
            new FetchServiceStatus().execute("");
        }

        if (v.getId() == R.id.buttonWebCamSettings) {

            DoClearFocus();

            Intent i = new Intent(this, SettingsWebCamActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonSymcon) {

            // IP-Symcon page
            DoClearFocus();

            Intent i = new Intent(this, SettingsIPSymconActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonWidgetVoice) {

            // voice recognition functions
            DoClearFocus();

            Intent i = new Intent(this, SettingsVoiceActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonNFC) {

            // NFC
            DoClearFocus();

            Intent i = new Intent(this, SettingsNFCActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonApp) {

            // App
            DoClearFocus();

            Intent i = new Intent(this, SettingsAppActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonLocation) {

            // Location
            DoClearFocus();

            Intent i = new Intent(this, SettingsLocationActivity.class);
            startActivity(i);
            finish();
        }

        if (v.getId() == R.id.imageButtonWatch) {

            // wearables
            DoClearFocus();

            Intent i = new Intent(this, SettingsWatchActivity.class);
            startActivity(i);
            finish();
        }

    }

    /**
     * Clearing focus fires each field's onFocusChange with hasFocus false, which is what writes a
     * changed port or password to the store.
     */
    private void DoClearFocus() {

        // clear Focus
        editTextIPSocketPort.clearFocus();
        editTextIPSocketPw.clearFocus();
    }
    /**
     * Only the first back press, with a repeat count of 0, opens MainActivity, after saving the
     * edits. Every key, back included, is still passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            DoClearFocus();

            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_server, menu);
        return true;
    }

    /**
     * Runs each time the menu is shown. Every title is wrapped in a span covering its whole
     * length, so all entries are drawn in white.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        for(int i = 0; i < menu.size(); i++){

            MenuItem mi = menu.getItem(i);

            // Converting to a plain String first drops any styling the title already had before
            // the white span is applied.
            SpannableString mNewTitle = new SpannableString(mi.getTitle().toString());
            mNewTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(mNewTitle);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every entry and the home arrow leave this screen, so pending edits are saved first.
        DoClearFocus();

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }

        if (id == R.id.action_ipsymcon_settings) {
            Intent i = new Intent(this, SettingsIPSymconActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_voice_settings) {
            Intent i = new Intent(this, SettingsVoiceActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_nfc_settings) {
            // NFC
            Intent i = new Intent(this, SettingsNFCActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_app_settings) {
            // App
            Intent i = new Intent(this, SettingsAppActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        // Choosing this same screen starts a fresh instance, which reloads the stored values and
        // restarts the status lookups.
        if (id == R.id.action_server_settings) {
            // Server
            Intent i = new Intent(this, SettingsServerActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_location_settings) {
            // Location
            Intent i = new Intent(this, SettingsLocationActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_wear_settings) {
            // wearable
            Intent i = new Intent(this, SettingsWatchActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        if (id == R.id.action_webcam_settings) {
            // webcam
            Intent i = new Intent(this, SettingsWebCamActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        // Unlike the other entries, this one leaves the settings screens for the start/stop
        // activity.
        if (id == R.id.action_startstop_settings) {
            // startstop
            Intent i = new Intent(this, StartStopActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering here pairs with the registration in onCreate, which keeps the receiver tied to
     * this activity's lifetime.
     */
    @Override
    public void onDestroy() {

        // unregister bluetooth
        unregisterReceiver(receiver);

        super.onDestroy();
    }
}
