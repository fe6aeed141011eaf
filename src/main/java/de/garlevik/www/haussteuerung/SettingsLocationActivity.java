/*
 * Provides the settings screen for the background location service. Five numeric fields and two
 * switches read their values from a ThiemoParameter object and write changes back to it. Buttons
 * start or stop ServiceLocation, record the started flag and swap the location widget's icon.
 * Broadcast receivers show incoming coordinates and addresses, and refresh a status line whenever
 * the service starts or stops. Every receiver is registered in onCreate and released in onDestroy.
 * Every way of leaving the screen first clears field focus so pending edits are saved, then starts
 * another activity and finishes this one.
 */
package de.garlevik.www.haussteuerung;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

import java.util.List;

/**
 * A single onClick handles all nine buttons. It tells them apart by view id, so each button passes
 * this activity as its listener.
 */
public class SettingsLocationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These fields are assigned in addListenerOnEditText. DoClearFocus relies on them, so it can
     * only run after onCreate has called that method.
     */
    private EditText editTextIPIdLatitude;
    private EditText editTextIPIdLongitude;
    private EditText editTextIPIdAddress;
    private EditText editTextIPLocMinDistance;
    private EditText editTextIPLocUpdateTime;
    private ScrollView scrollView;
    /**
     * This one receiver instance is registered for both the connect and disconnect Bluetooth
     * actions. A single unregisterReceiver call in onDestroy removes both registrations.
     */
    private HeadsetStateReceiver receiver;
    private ThiemoVoice thiemoVoice;
    /**
     * The same parameter object is shared by this activity, ThiemoVoice and HeadsetStateReceiver.
     * All of them therefore read and write one settings store.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Created and registered in addRegisterReceiver, and unregistered in onDestroy.
     */
    private BroadcastReceiver locationBroadcast;
    private BroadcastReceiver addressBroadcast;

    /**
     * This receiver is registered through LocalBroadcastManager, so it only gets broadcasts sent
     * inside this app's process. The action check repeats the filter, which lists the same two
     * actions.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("de.garlevik.www.haussteuerung.LOCATION_SERVICE_STOPPED".equals(intent.getAction())||"de.garlevik.www.haussteuerung.LOCATION_SERVICE_STARTED".equals(intent.getAction()))
            {
                intent.getStringExtra("SEND_MESSAGE");
                // A start or a stop both lead to the same status refresh, which queries the
                // running services again.
                addTextViews();
            }
        }
    };

    /**
     * This request code ties the location permission request to its branch in
     * onRequestPermissionsResult. Any other code is passed on to the superclass.
     */
    private static final int REQUEST_LOCATION= 3333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Initialize */
        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
        // ThiemoVoice takes the parameter object, so the parameter object must be created first.
        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);
        // The layout has to be set before any findViewById call below. Otherwise those calls would
        // return null.
        setContentView(R.layout.activity_settingslocation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        //VIEW OPTIONS
        if (getSupportActionBar() != null) {
            Configuration configuration = getResources().getConfiguration();
            // Screens narrower than 600 dp at their smallest width get the 24 dp arrow, and wider
            // ones get the 48 dp arrow. For example, a tablet with a smallest width of 800 dp
            // takes the else branch.
            if (configuration.smallestScreenWidthDp < 600) {

                Drawable drawable= ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_24dp);
                if (drawable != null) {
                    // SRC_ATOP paints the primary text color only where the arrow is opaque. The
                    // arrow's shape stays the same while its color changes.
                    drawable.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            } else {
                Drawable drawable = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_48dp);
                if (drawable != null) {
                    drawable.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The scroll view must be looked up before addSwipeListener, which attaches the touch
        // handler to it.
        scrollView = findViewById(R.id.scrollViewLocation);

        /* add Listener */
        addSwipeListener();
        // The listeners are attached after setContentView. Each helper looks up its views and
        // fills them from thiemoParameter.
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();

        // Three receivers are registered below and one in addRegisterReceiver. They stay active
        // until onDestroy unregisters them.
        addBluetoothWatcher();
        addRegisterReceiver();
    }

    /**
     * Swipes move between neighbouring settings screens: right goes to server settings and left
     * goes to watch settings. Focus is cleared first so a field being edited saves its text before
     * finish().
     */
    private void addSwipeListener() {
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            public void onSwipeRight() {
                DoClearFocus();
                Intent intent = new Intent(getApplicationContext(), SettingsServerActivity.class);
                startActivity(intent);
                finish();
            }
            public void onSwipeLeft() {
                DoClearFocus();
                Intent intent = new Intent(getApplicationContext(), SettingsWatchActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Six menu image buttons and three action buttons all report to onClick. Each one must exist
     * in the layout, because the lookups are not checked for null.
     */
    private void addListenerOnButton() {

        /* add Menu Buttons */
        ImageButton imageButtonSymcon = findViewById(R.id.imageButtonSymcon);
        imageButtonSymcon.setOnClickListener(this);
        ImageButton imageButtonWidgetVoice = findViewById(R.id.imageButtonWidgetVoice);
        imageButtonWidgetVoice.setOnClickListener(this);
        ImageButton imageButtonNFC = findViewById(R.id.imageButtonNFC);
        imageButtonNFC.setOnClickListener(this);
        ImageButton imageButtonApp = findViewById(R.id.imageButtonApp);
        imageButtonApp.setOnClickListener(this);
        ImageButton imageButtonServer = findViewById(R.id.imageButtonServer);
        imageButtonServer.setOnClickListener(this);
        ImageButton imageButtonWatch = findViewById(R.id.imageButtonWatch);
        imageButtonWatch.setOnClickListener(this);

        /* Add Listener to Button */
        Button button;
        button = findViewById(R.id.buttonStartLocation);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonStopLocation);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonWifiTracking);
        button.setOnClickListener(this);
    }

    /**
     * Each field loads its stored value as text and writes back only when it loses focus.
     * Unchanged text skips the write, and empty text stores 0. Text that is not an int, such as
     * "3000000000", keeps the stored value, which the field shows again.
     */
    private void addListenerOnEditText() {

        /* Add Listener for ids */
        editTextIPIdLatitude = findViewById(R.id.editTextIPIdLatitude);
        // The stored value is written into the field before the listener is attached. Setting this
        // initial text therefore never triggers a save.
        editTextIPIdLatitude.setText(Integer.valueOf(thiemoParameter.getIpLocIdLatitude()).toString());
        editTextIPIdLatitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPIdLatitude.getText().toString();
                // The text is read on every focus change, but it is only used when the field loses
                // focus.
                if (!hasFocus) {
                    // Comparing the text with the stored value turned into a string skips writes
                    // that change nothing. For example, if 12 is stored and the field reads "12",
                    // nothing is written. If the field reads "012", the check fails, 12 is parsed
                    // and stored again, and the field keeps showing "012".
                    if (Integer.valueOf(thiemoParameter.getIpLocIdLatitude()).toString().equals(value)) {

                    } else {
                        // An empty field stores 0 but stays empty on screen. The next time the
                        // field loses focus, "0" does not match "", so 0 is written again.
                        if (value.equals("")) {
                            thiemoParameter.setIpLocIdLatitude(0);
                        } else {
                            try {
                                // Integer.valueOf accepts a leading sign, so "-5" is stored as -5.
                                // No range check is done here.
                                thiemoParameter.setIpLocIdLatitude(Integer.valueOf(editTextIPIdLatitude.getText().toString()));
                            } catch (NumberFormatException e) {
                                // If parsing fails, nothing is stored, and the field is reset to
                                // the stored value.
                                editTextIPIdLatitude.setText(Integer.valueOf(thiemoParameter.getIpLocIdLatitude()).toString());
                            }
                        }
                    }
                }
            }
        });

        /* Add Listener for ids */
        editTextIPIdLongitude = findViewById(R.id.editTextIPIdLongitude);
        // The longitude field follows the same load, compare and store steps as the latitude
        // field.
        editTextIPIdLongitude.setText(Integer.valueOf(thiemoParameter.getIpLocIdLongitude()).toString());
        editTextIPIdLongitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPIdLongitude.getText().toString();
                if (!hasFocus) {
                    if (Integer.valueOf(thiemoParameter.getIpLocIdLongitude()).toString().equals(value)) {

                    } else {
                        if (value.equals("")) {
                            thiemoParameter.setIpLocIdLongitude(0);
                        } else {
                            try {
                                thiemoParameter.setIpLocIdLongitude(Integer.valueOf(editTextIPIdLongitude.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPIdLongitude.setText(Integer.valueOf(thiemoParameter.getIpLocIdLongitude()).toString());
                            }
                        }
                    }
                }
            }
        });

        /* Add Listener for ids */
        editTextIPIdAddress = findViewById(R.id.editTextIPIdAddress);
        // The address field follows the same steps as the other fields.
        editTextIPIdAddress.setText(Integer.valueOf(thiemoParameter.getIpLocIdAddress()).toString());
        editTextIPIdAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPIdAddress.getText().toString();
                if (!hasFocus) {
                    if (Integer.valueOf(thiemoParameter.getIpLocIdAddress()).toString().equals(value)) {

                    } else {
                        if (value.equals("")) {
                            thiemoParameter.setIpLocIdAddress(0);
                        } else {
                            try {
                                thiemoParameter.setIpLocIdAddress(Integer.valueOf(editTextIPIdAddress.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPIdAddress.setText(Integer.valueOf(thiemoParameter.getIpLocIdAddress()).toString());
                            }
                        }
                    }
                }
            }
        });

        /* Add Listener for minimum distance */
        editTextIPLocMinDistance = findViewById(R.id.editTextIPLocMinDistance);
        // The minimum distance field follows the same steps. Empty text stores 0.
        editTextIPLocMinDistance.setText(Integer.valueOf(thiemoParameter.getIpLocMinDistance()).toString());
        editTextIPLocMinDistance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPLocMinDistance.getText().toString();
                if (!hasFocus) {
                    if (Integer.valueOf(thiemoParameter.getIpLocMinDistance()).toString().equals(value)) {

                    } else {
                        if (value.equals("")) {
                            thiemoParameter.setIpLocMinDistance(0);
                        } else {
                            try {
                                thiemoParameter.setIpLocMinDistance(Integer.valueOf(editTextIPLocMinDistance.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPLocMinDistance.setText(Integer.valueOf(thiemoParameter.getIpLocMinDistance()).toString());
                            }
                        }
                    }
                }
            }
        });

        /* Add Listener for update time */
        editTextIPLocUpdateTime = findViewById(R.id.editTextIPLocUpdateTime);
        // The update time field follows the same steps. Empty text stores 0.
        editTextIPLocUpdateTime.setText(Integer.valueOf(thiemoParameter.getIpLocUpdateTime()).toString());
        editTextIPLocUpdateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPLocUpdateTime.getText().toString();
                if (!hasFocus) {
                    if (Integer.valueOf(thiemoParameter.getIpLocUpdateTime()).toString().equals(value)) {

                    } else {
                        if (value.equals("")) {
                            thiemoParameter.setIpLocUpdateTime(0);
                        } else {
                            try {
                                thiemoParameter.setIpLocUpdateTime(Integer.valueOf(editTextIPLocUpdateTime.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPLocUpdateTime.setText(Integer.valueOf(thiemoParameter.getIpLocUpdateTime()).toString());
                            }
                        }
                    }
                }
            }
        });


    }

    /**
     * Unlike the text fields, each switch writes to thiemoParameter as soon as it is toggled.
     * setChecked runs before the listener is attached, so loading the stored state does not write
     * it back.
     */
    private void addListenerOnSwitch() {

        /* Add Listener to Switch Modules */
        SwitchCompat switchCompat;
        switchCompat = findViewById(R.id.switchIPLocationAuto);
        switchCompat.setChecked(thiemoParameter.getIpLocationAuto());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpLocationAuto(isChecked);
            }
        });
        switchCompat = findViewById(R.id.switchIPLocGpsTracking);
        switchCompat.setChecked(thiemoParameter.getIpLocGpsTracking());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpLocGpsTracking(isChecked);
            }
        });
    }

    /**
     * The receiver is registered with this activity as its context. It must therefore be
     * unregistered in onDestroy before the activity goes away.
     */
    private void addBluetoothWatcher() {
        /* Add Bluetooth Watcher */
        receiver = new HeadsetStateReceiver(SettingsLocationActivity.this, thiemoParameter);

        IntentFilter intentFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter intentFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(receiver, intentFilterConnected);
        registerReceiver(receiver, intentFilterDisconnected);
    }

    /**
     * AsyncTask runs the running-service lookup off the main thread and sets the status text back
     * on the main thread. This method is called from onResume and from mMessageReceiver.
     */
    private void addTextViews() {
        /* Update Status TextView */
        new FetchServiceStatus().execute("");
    }

    /**
     * These two receivers are registered with the activity itself rather than
     * LocalBroadcastManager, so they accept matching broadcasts from outside the app as well.
     */
    private void addRegisterReceiver() {
        /* Register Receiver for Background Service Location Output*/
        locationBroadcast = new BroadcastReceiver() {
            double latitude;
            double longitude;

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without coordinates falls back to -1 for each value. The screen then
                // shows -1.0 for latitude and longitude.
                latitude = intent.getDoubleExtra("latitude", -1);
                longitude = intent.getDoubleExtra("longitude", -1);
                updateLocation(latitude, longitude);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.garlevik.www.haussteuerung.LOCATION");
        registerReceiver(locationBroadcast, intentFilter);

        addressBroadcast = new BroadcastReceiver() {
            String address;

            @Override
            public void onReceive(Context context, Intent intent) {
                // If the address extra is missing, the value is null, and the concatenation in
                // updateAddress shows the word null.
                address = intent.getStringExtra("address");
                updateAddress(address);
            }
        };

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("de.garlevik.www.haussteuerung.ADDRESS");
        registerReceiver(addressBroadcast, intentFilter2);

        // Service start and stop notices come through the local manager. This is the only receiver
        // in this class that has to be unregistered through that manager too.
        IntentFilter filter = new IntentFilter("de.garlevik.www.haussteuerung.LOCATION_SERVICE_STARTED");
        filter.addAction("de.garlevik.www.haussteuerung.LOCATION_SERVICE_STOPPED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

    }

    /**
     * The text view is looked up on every update because it is not kept in a field.
     */
    private void updateLocation(double latitude, double longitude) {

        TextView textViewLocation = findViewById(R.id.textViewLocation);
        // The latitude label is followed directly by the number, a newline, then the longitude
        // label and its number. For example, 52.5 and 13.4 give the latitude label plus "52.5", a
        // line break, then the longitude label plus "13.4".
        textViewLocation.setText(getString(R.string.Latitude) + latitude + "\n" + getString(R.string.Longitude) + longitude);

    }

    private void updateAddress(String address) {

        TextView textViewAddress = findViewById(R.id.textViewAddress);
        textViewAddress.setText(getString(R.string.Address) + "\n" + address);

    }

    /**
     * The status is fetched again on every resume, because the service may have started or stopped
     * while the screen was hidden.
     */
    protected void onResume() {
        super.onResume();
        addTextViews();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * The default text is the plain status string. It is replaced with the "on" text only when a
     * running service matches both this package and the ServiceLocation class name. If there is no
     * ActivityManager, the default is returned.
     */
    private String getServiceStatus() {
        /* Check status Background Service */
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String serviceStatus = getString(R.string.textViewIPLocationStatus);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service, so the list is not cut off before
            // the location service is found.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            // The loop keeps going after a match. More matches do not change the result, because
            // each one sets the same string.
            for (int i = 0; i < services.size(); i++) {

                /* Get running Background-Service  */
                if ("de.garlevik.www.haussteuerung".equals(services.get(i).service.getPackageName()) && "de.garlevik.www.haussteuerung.ServiceLocation".equals(services.get(i).service.getClassName())) {
                    serviceStatus = getString(R.string.textViewIPLocationStatusOn);
                }
            }
        }
        return serviceStatus;
    }

    /**
     * The if statements are checked one after another without else. Since the ids are all
     * different, only one branch runs for each click.
     */
    public void onClick(View v) {

        /* Main Buttons */
        if (v.getId() == R.id.buttonStartLocation) {
            DoClearFocus();
            // On Android M and later, checkPermission starts the service itself once permission is
            // granted. Below M, checkPermission does nothing, so the next check starts the service
            // directly.
            checkPermission();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startServiceLocation();
            }
        }

        if (v.getId() == R.id.buttonStopLocation) {
            Intent intent = new Intent(SettingsLocationActivity.this, ServiceLocation.class);
            // Stopping mirrors startServiceLocation: it clears the started flag, refreshes the
            // status line and sets the widget's "off" icon.
            stopService(intent);

            thiemoParameter.setIpLocationStarted(false);

            /* Update Status TextView */
            new FetchServiceStatus().execute("");

            /* Update Widget */
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsLocationActivity.this);
            // These RemoteViews set only one image. updateAppWidget with a ComponentName applies
            // them to every placed WidgetLocation instance.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_location);
            ComponentName componentName = new ComponentName(SettingsLocationActivity.this, WidgetLocation.class);

            remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationoff);
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        }

        if (v.getId() == R.id.buttonWifiTracking) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsWifiActivity.class);
            startActivity(intent);
            finish();
        }

        /* Menu Buttons */
        if (v.getId() == R.id.imageButtonSymcon) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
        }

        if (v.getId() == R.id.imageButtonWidgetVoice) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
        }

        if (v.getId() == R.id.imageButtonNFC) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
        }

        if (v.getId() == R.id.imageButtonApp) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
        }

        if (v.getId() == R.id.imageButtonServer) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
        }

        if (v.getId() == R.id.imageButtonWatch) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * From Android O on, a background start uses startForegroundService, and all older versions
     * use startService. In both cases the started flag is set, the status line is refreshed and
     * the widget shows the "on" icon.
     */
    public void startServiceLocation() {

        /* Start Background Service */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            startService(new Intent(SettingsLocationActivity.this, ServiceLocation.class));
        } else {
            startForegroundService(new Intent(SettingsLocationActivity.this, ServiceLocation.class));
        }

        /* Set Status as started */
        thiemoParameter.setIpLocationStarted(true);

        /* Update Status TextView */
        new FetchServiceStatus().execute("");

        /* Update Widget */
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsLocationActivity.this);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_location);
        ComponentName componentName = new ComponentName(SettingsLocationActivity.this, WidgetLocation.class);
        remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationon);
        appWidgetManager.updateAppWidget(componentName, remoteViews);

    }

    /**
     * The service starts right away only if both coarse and fine location are granted. Otherwise
     * only fine location is requested, and the answer arrives in onRequestPermissionsResult. Below
     * Android M this method does nothing.
     */
    public void checkPermission() {
        /* Check if Permission granted, else require them */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
             startServiceLocation();
            } else {
                // When the system says a reason should be shown, the message is both shown as a
                // toast and spoken. The request is made either way.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(SettingsLocationActivity.this, getString(R.string.accessLocationNeeded), Toast.LENGTH_SHORT).show();
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessLocationNeeded));
                    thiemoVoice.speak(true);
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }

        }

    }

    /**
     * Only the first entry of grantResults is checked. It belongs to ACCESS_FINE_LOCATION, the
     * only permission this class requests.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            /* A cancelled request delivers an empty result array */
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startServiceLocation();
            } else {
                Toast.makeText(SettingsLocationActivity.this, getString(R.string.accessLocationDenied), Toast.LENGTH_SHORT).show();
                thiemoVoice.setThiemovoiceoutput(getString(R.string.accessLocationDenied));
                thiemoVoice.speak(true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clearing focus on the focused field runs its focus listener with hasFocus false, which saves
     * the typed value. The calls on fields that are not focused do nothing.
     */
    private void DoClearFocus() {
        editTextIPIdLatitude.clearFocus();
        editTextIPIdLongitude.clearFocus();
        editTextIPIdAddress.clearFocus();
        editTextIPLocMinDistance.clearFocus();
        editTextIPLocUpdateTime.clearFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check makes holding the back key start MainActivity only once. The key
        // event is still passed to the superclass afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            DoClearFocus();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        String title;
        // Each time the menu is prepared, every title is wrapped in a white color span covering
        // its whole length. Titles of any size are handled the same way.
        for(int i=0; i<menu.size(); i++) {
            mi = menu.getItem(i);
            title = mi.getTitle().toString();
            SpannableString s = new SpannableString(title);
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every entry and the home arrow leave this screen, so pending edits are saved first.
        DoClearFocus();
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home branch does not return early, so it goes through the remaining id checks and
        // finally reaches the superclass.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        if (id == R.id.action_ipsymcon_settings) {
            Intent intent = new Intent(this, SettingsIPSymconActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_voice_settings) {
            Intent intent = new Intent(this, SettingsVoiceActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_nfc_settings) {
            Intent intent = new Intent(this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_app_settings) {
            Intent intent = new Intent(this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_server_settings) {
            Intent intent = new Intent(this, SettingsServerActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        // The location entry starts a new instance of this same screen and finishes the current
        // one. The new instance reloads every field from the stored values.
        if (id == R.id.action_location_settings) {
            Intent intent = new Intent(this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_wear_settings) {
            Intent intent = new Intent(this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_startstop_settings) {
            Intent intent = new Intent(this, StartStopActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_webcam_settings) {
            Intent intent = new Intent(this, SettingsWebCamActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the four receivers registered during onCreate is removed here, using the same
     * manager it was registered with. The superclass is called last.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(locationBroadcast);
        unregisterReceiver(addressBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * This inner class is not static, so it can call getServiceStatus and findViewById on the
     * activity. Its string argument is never used.
     */
    private class FetchServiceStatus extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

        }
        /**
         * This runs on a worker thread. It only queries ActivityManager and reads a string
         * resource, and it touches no views.
         */
        protected String doInBackground(String... urls) {
            return getServiceStatus();
        }

        protected void onProgressUpdate(Void... values) {
            //nothing
        }

        /**
         * This runs on the main thread after doInBackground, so the status view can be updated
         * here.
         */
        protected void onPostExecute(String result) {
            TextView textView = findViewById(R.id.textViewIPLocationStatus);
            textView.setText(result);
        }
    }
}
