/*
 * Provides a screen with switches that start and stop the app's background services (offline
 * speech, socket server, location tracking, webcam) and that store the offline-voice and Wi-Fi
 * tracking flags through ThiemoParameter. onCreate sets up the toolbar and then runs three
 * AsyncTasks that ask ActivityManager which services are running and set the matching switches. It
 * then wires the button, swipe and switch listeners and registers a Bluetooth ACL receiver, which
 * onDestroy unregisters. On Android M and later, the location and webcam switches go through a
 * runtime permission request, and onRequestPermissionsResult either starts the service or unchecks
 * the switch. ServiceSpeech is bound in onResume when offline voice is enabled and unbound in
 * onPause. Every path to another screen (buttons, swipes, menu, home, back key) starts that
 * activity and then finishes this one.
 */
package de.garlevik.www.haussteuerung;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.helper.SpinnerHelper;
import de.garlevik.www.haussteuerung.webcam.ServiceWebCam;
import de.garlevik.www.haussteuerung.webcam.ServiceWebCamOld;
import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StartStopActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Registered for two Bluetooth ACL actions in addBluetoothWatcher and unregistered once in
     * onDestroy; one unregisterReceiver call removes both registrations.
     */
    private HeadsetStateReceiver receiver;

    private ScrollView scrollView;

    /**
     * Kept as fields because onRequestPermissionsResult must uncheck these two switches when the
     * permission is denied.
     */
    private SwitchCompat switchIPLocationTracking,switchIPWebCam;

    /**
     * True only between onServiceConnected and an unbind; both the unbind paths check it, because
     * unbindService throws IllegalArgumentException for a connection that is not bound.
     */
    private boolean mBounded;
    /**
     * Null until the first onServiceConnected and reset only in onServiceDisconnected, so the
     * offline-voice off path checks it before calling destroy().
     */
    private ServiceSpeech mServiceSpeech;

    private ThiemoVoice thiemoVoice;
    private ThiemoParameter thiemoParameter;

    /**
     * Request codes that let onRequestPermissionsResult tell the location request from the camera
     * request; the two values must differ.
     */
    private static final int REQUEST_LOCATION = 3333;
    private static final int REQUEST_CAMERA = 4444;

    /**
     * Set to this in onCreate before any listener can run; the location widget updates build their
     * RemoteViews and ComponentName from it.
     */
    private Context context;

    /**
     * Connection shared by bindPermanentListening, onPause and the offline-voice switch, so all of
     * them bind and unbind the same binding.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServiceSpeech = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            // The cast only works while ServiceSpeech runs in this process and its onBind returns
            // a LocalBinder; getService() then gives direct access to the service object.
            ServiceSpeech.LocalBinder mLocalBinder = (ServiceSpeech.LocalBinder)service;
            mServiceSpeech = mLocalBinder.getService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before ThiemoVoice, which receives it, and before addListenerOnSwitch, which
        // reads the stored voice and Wi-Fi flags from it.
        thiemoParameter = new ThiemoParameter(getApplicationContext(),2);
        thiemoVoice = new ThiemoVoice(getApplicationContext(),this,thiemoParameter);

        setContentView(R.layout.activity_startstop);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            Configuration configuration = getResources().getConfiguration();
            // smallestScreenWidthDp is used as a phone/tablet split: a 360 dp phone gets the 24 dp
            // back arrow, and an 800 dp tablet gets the 48 dp one. Both are tinted with
            // textColorPrimary using SRC_ATOP.
            int screenWidthDp = configuration.smallestScreenWidthDp;
            if (screenWidthDp < 600) {
                Drawable drawable = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_24dp);
                drawable.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            } else {
                Drawable drawable = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_48dp);
                drawable.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = findViewById(R.id.scrollViewStartStop);
        // Must be assigned before addServiceStatus, because the status tasks can check the
        // location switch, and its listener updates the widget through this field.
        context = this;
        // The status tasks are started before the switch listeners are attached. Their
        // onPostExecute still runs on the main thread after onCreate returns, so by then the
        // listeners are in place and react to the restored state.
        addServiceStatus();
        addSwipeListener();
        addListenerOnButton();
        addListenerOnSwitch();
        addBluetoothWatcher();
    }

    private void addSwipeListener() {
        // A right swipe opens the watch settings and a left swipe opens MainActivity; either way
        // this activity finishes, so it is not kept on the back stack.
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            public void onSwipeRight() {
                Intent intent = new Intent(getApplicationContext(), SettingsWatchActivity.class);
                startActivity(intent);
                finish();
            }

            public void onSwipeLeft() {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }

        });
    }

    private void addListenerOnButton() {
        // All six buttons share this activity as their click listener; onClick tells them apart by
        // view id.
        ImageButton btn = findViewById(R.id.imageButtonSymcon);
        btn.setOnClickListener(this);

        ImageButton btn1 = findViewById(R.id.imageButtonNFC);
        btn1.setOnClickListener(this);

        ImageButton btn2 = findViewById(R.id.imageButtonApp);
        btn2.setOnClickListener(this);

        ImageButton btn3 = findViewById(R.id.imageButtonServer);
        btn3.setOnClickListener(this);

        ImageButton btn4 = findViewById(R.id.imageButtonLocation);
        btn4.setOnClickListener(this);

        ImageButton btn5 = findViewById(R.id.imageButtonWatch);
        btn5.setOnClickListener(this);
    }

    private void addServiceStatus() {
        // The empty string argument is ignored by every doInBackground; each task reads
        // ActivityManager on a worker thread and sets its switch on the UI thread.
        new FetchSocketServerStatus().execute("");
        new FetchLocationTrackingStatus().execute("");
        new FetchWebCamStatus().execute("");
    }


    private void addListenerOnSwitch() {
        SwitchCompat switchIPSSOfflineVoice = (SwitchCompat)findViewById(R.id.switchIPSSOfflineVoice);
        // The checked state is restored from storage before the listener is attached, so restoring
        // it does not start or stop the speech service.
        switchIPSSOfflineVoice.setChecked(thiemoParameter.getIpVoiceOffline());
        switchIPSSOfflineVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored before bindPermanentListening runs, because that method binds
                // only when the stored flag is true.
                thiemoParameter.setIpVoiceOffline(isChecked);
                if (isChecked) {
                    // The service is started and bound only when the status check reports it is
                    // not running, so turning the switch on again does not start a second start
                    // cycle.
                    boolean isRunning = CheckServiceOfflineRecognition.getServiceStatus(getApplicationContext());
                    if (!isRunning)
                    {
                        // Below Android O a plain startService is used; from O on,
                        // startForegroundService is used, which requires the service to call
                        // startForeground soon after it starts.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            startService(new Intent(getApplicationContext(), ServiceSpeech.class));
                        } else {
                            startForegroundService(new Intent(getApplicationContext(), ServiceSpeech.class));
                        }
                        bindPermanentListening();
                    }
                } else {
                    // The binding is dropped first because a service still bound with
                    // BIND_AUTO_CREATE keeps running after stopService; unbinding lets the
                    // stopService call below actually end it.
                    if (mBounded) {
                        unbindService(mConnection);
                        mBounded = false;
                    }
                    if (mServiceSpeech != null) {
                        // Uses the reference kept from the last connection, which may outlive the
                        // unbind just above.
                        mServiceSpeech.destroy();
                    }
                    stopService(new Intent(getApplicationContext(), ServiceSpeech.class));
                }
            }
        });

        SwitchCompat switchIPSSSocketServer = (SwitchCompat)findViewById(R.id.switchIPSSSocketServer);
        // Not preset here; FetchSocketServerStatus sets its state after checking whether
        // ServiceSocketServer is running.
        switchIPSSSocketServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent serviceSocketServer = new Intent(getApplicationContext(), ServiceSocketServer.class);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        getApplicationContext().startService(serviceSocketServer);
                    } else {
                        getApplicationContext().startForegroundService(serviceSocketServer);
                    }
                } else {
                    Intent serviceSocketServer = new Intent(getApplicationContext(), ServiceSocketServer.class);
                    getApplicationContext().stopService(serviceSocketServer);
                }
            }
        });

        switchIPLocationTracking = (SwitchCompat)findViewById(R.id.switchIPSSLocation);
        switchIPLocationTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On M and later, checkPermissionLocation starts the service itself, either at
                // once or later from onRequestPermissionsResult. Below M it does nothing, so the
                // service is started directly here.
                if (isChecked) {
                    checkPermissionLocation();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        startServiceLocation();
                    }
                } else {
                    // Mirrors startServiceLocation: stops the service, clears the started flag and
                    // switches the location widget icon to its off image.
                    Intent serviceLocation = new Intent(getApplicationContext(), ServiceLocation.class);
                    getApplicationContext().stopService(serviceLocation);
                    thiemoParameter.setIpLocationStarted(false);
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_location);
                    ComponentName locationWidget = new ComponentName(context, WidgetLocation.class);
                    remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationoff);
                    widgetManager.updateAppWidget(locationWidget, remoteViews);
                }
            }
        });

        SwitchCompat switchIPSSWifi = (SwitchCompat)findViewById(R.id.switchIPSSWifi);
        // Preset from storage before the listener is attached; toggling it only stores the flag
        // and starts or stops no service.
        switchIPSSWifi.setChecked(thiemoParameter.getIpWifiTracking());
        switchIPSSWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWifiTracking(isChecked);
            }
        });

        switchIPWebCam = (SwitchCompat)findViewById(R.id.switchIPSSWebCam);
        switchIPWebCam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the location switch. On M and later, checkPermissionWebCam also
                // requires a camera feature, so on a device without one, turning the switch on
                // starts no service.
                if (isChecked) {
                    checkPermissionWebCam();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        startServiceWebCam();
                    }
                } else {
                    // The class stopped here must match the one startServiceWebCam picks for the
                    // same SDK level: ServiceWebCam from Lollipop on, and ServiceWebCamOld below
                    // it.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Intent serviceWebCam = new Intent(getApplicationContext(), ServiceWebCam.class);
                        getApplicationContext().stopService(serviceWebCam);
                    } else {
                        Intent serviceWebCam = new Intent(getApplicationContext(), ServiceWebCamOld.class);
                        getApplicationContext().stopService(serviceWebCam);
                    }
               }
            }
        });
    }

    /*******************************************************************************************************
     *  Socket Server verwalten
     *******************************************************************************************************/
    private class FetchSocketServerStatus extends AsyncTask<String, Void,String> {

        protected void onPreExecute() {
        }

        /**
         * Runs on a worker thread. The result is the socket server's "off" text unless a running
         * ServiceSocketServer was found.
         */
        protected String doInBackground(String... urls) {
            return getSocketServerStatus();
        }

        protected void onProgressUpdate(Void... values) {
        }
        protected void onPostExecute(String res) {
            SwitchCompat switchIPSSSocketServer = (SwitchCompat) findViewById(R.id.switchIPSSSocketServer);
            // Checking the switch here fires its listener, which starts ServiceSocketServer again;
            // the service is already running then.
            if (res.equals(getString(R.string.textViewIPSocketServerStatus))) {
                // Checking an unchecked switch with false changes nothing and triggers no
                // listener, so only a running server causes a listener call.
                switchIPSSSocketServer.setChecked(false);
            } else {
                switchIPSSSocketServer.setChecked(true);
            }
        }
    }

    /*******************************************************************************************************
     *  WebCam service verwalten
     *******************************************************************************************************/
    private class FetchWebCamStatus extends AsyncTask<String, Void,String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            // Returns the webcam "off" text unless a matching webcam service is running;
            // onPostExecute leaves the switch unchecked only for that exact text.
            return getWebCamStatus();
        }

        protected void onProgressUpdate(Void... values) {
        }
        protected void onPostExecute(String res) {
            SwitchCompat switchIPSSWebCam = (SwitchCompat) findViewById(R.id.switchIPSSWebCam);
            if (res.equals(getString(R.string.textViewIPWebCamStatus))) {
                switchIPSSWebCam.setChecked(false);
            } else {
                // Checking the switch triggers its listener, which runs checkPermissionWebCam and,
                // once permission is granted, starts the webcam service that is already running.
                switchIPSSWebCam.setChecked(true);
            }
        }
    }

    /**
     * Does nothing below M or on a device that reports no camera. When CAMERA is granted, it
     * starts the service at once. Otherwise it may show and speak a rationale and then requests
     * CAMERA, and the outcome arrives in onRequestPermissionsResult under REQUEST_CAMERA.
     */
    public void checkPermissionWebCam() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasCamera()) {
            int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
            int permissionCheck1 = checkSelfPermission(Manifest.permission.CAMERA);

            if ((permissionCheck == PackageManager.PERMISSION_GRANTED) && (permissionCheck1 == PackageManager.PERMISSION_GRANTED)) {
                startServiceWebCam();
            } else {
                // The rationale check returns true only after an earlier denial that did not also
                // choose "don't ask again", so the toast and voice appear only on a repeat
                // request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, getString(R.string.accessCameraNeeded), Toast.LENGTH_SHORT).show();
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessCameraNeeded));
                    thiemoVoice.speak(true);
                }
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }
    }

/*******************************************************************************************************
     *  Location Service verwalten
     *******************************************************************************************************/

    private class FetchLocationTrackingStatus extends AsyncTask<String, Void,String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            // Returns the location "off" text unless a running ServiceLocation was found.
            return getLocationServiceStatus();
        }

        protected void onProgressUpdate(Void... values) {
        }
        protected void onPostExecute(String res) {
            SwitchCompat switchIPLocationTracking = (SwitchCompat) findViewById(R.id.switchIPSSLocation);
            if (res.equals(getString(R.string.textViewIPLocationStatus))) {
                switchIPLocationTracking.setChecked(false);
            } else {
                // When tracking is running, checking the switch triggers its listener, which goes
                // through checkPermissionLocation; with permission granted, that starts
                // ServiceLocation again and sets the widget icon to on.
                switchIPLocationTracking.setChecked(true);
            }
        }
    }

    /**
     * Starts the service directly only when both coarse and fine location are granted; otherwise
     * it requests only ACCESS_FINE_LOCATION, so grantResults[0] in the result handler is the
     * fine-location result.
     */
    public void checkPermissionLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionCheck1 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if ((permissionCheck == PackageManager.PERMISSION_GRANTED) && (permissionCheck1 == PackageManager.PERMISSION_GRANTED)) {
                startServiceLocation();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, getString(R.string.accessLocationNeeded), Toast.LENGTH_SHORT).show();
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessLocationNeeded));
                    thiemoVoice.speak(true);
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
        }
    }

    /**
     * Receives the outcome of both permission requests made by this screen; any other request code
     * is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startServiceLocation();
                } else {
                    Toast.makeText(this, getString(R.string.accessLocationDenied), Toast.LENGTH_SHORT).show();
                    // Unchecking the switch triggers its off branch, which stops ServiceLocation,
                    // clears the started flag and sets the widget icon to off, so the switch,
                    // service and widget stay in step.
                    switchIPLocationTracking.setChecked(false);
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessLocationDenied));
                    thiemoVoice.speak(true);
                }
                break;
            } case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startServiceWebCam();
                } else {
                    Toast.makeText(this, getString(R.string.accessCameraDenied), Toast.LENGTH_SHORT).show();
                    // Unchecking the switch triggers its off branch, which stops whichever webcam
                    // service class fits this SDK level.
                    switchIPWebCam.setChecked(false);
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessCameraDenied));
                    thiemoVoice.speak(true);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Below API 17, only FEATURE_CAMERA is checked, which covers a back-facing camera. From API 17
     * on, FEATURE_CAMERA_ANY also counts front-facing or external cameras.
     */
    private boolean hasCamera() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } else {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
    }

    /**
     * The single place that starts location tracking: it starts ServiceLocation in the way
     * required by the SDK level, records the started flag, and pushes the "on" icon to every
     * instance of WidgetLocation through its ComponentName.
     */
    private void startServiceLocation() {
        Intent serviceLocation = new Intent(getApplicationContext(), ServiceLocation.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getApplicationContext().startService(serviceLocation);
        } else {
            getApplicationContext().startForegroundService(serviceLocation);
        }
        thiemoParameter.setIpLocationStarted(true);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_location);
        ComponentName locationWidget = new ComponentName(context, WidgetLocation.class);
        remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationon);
        widgetManager.updateAppWidget(locationWidget, remoteViews);
    }

    /**
     * Below Lollipop, ServiceWebCamOld is started with plain startService. From Lollipop on,
     * ServiceWebCam is started, using startForegroundService from O on.
     */
    private void startServiceWebCam() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceWebCam = new Intent(getApplicationContext(), ServiceWebCam.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                getApplicationContext().startService(serviceWebCam);
            } else {
                getApplicationContext().startForegroundService(serviceWebCam);
            }
        } else {
            Intent serviceWebCam = new Intent(getApplicationContext(), ServiceWebCamOld.class);
            getApplicationContext().startService(serviceWebCam);
        }
    }

    /*******************************************************************************************************
     *  Bluetooth Watcher hinzufügen
     *******************************************************************************************************/

    private void addBluetoothWatcher() {
        // The same receiver instance is registered once for each ACL action, so it gets both
        // connect and disconnect broadcasts; it shares thiemoParameter with this activity.
        receiver = new HeadsetStateReceiver(this,thiemoParameter);
        IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        this.registerReceiver(receiver, connectFilter);
        this.registerReceiver(receiver, disconnectFilter);
    }

    /*******************************************************************************************************
     *  Server Status auslesen
     *******************************************************************************************************/

    private String getSocketServerStatus() {
        // Scans every running service entry and reports "on" if any entry matches both this
        // package and the fully qualified class name. Renaming or moving ServiceSocketServer
        // without changing this string would make the switch always show off.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        String status = getString(R.string.textViewIPSocketServerStatus);
        for (int i = 0; i < services.size(); i++) {
            if ("de.garlevik.www.haussteuerung".equals(services.get(i).service.getPackageName())
               && "de.garlevik.www.haussteuerung.ServiceSocketServer".equals(services.get(i).service.getClassName())) {
                status = getString(R.string.textViewIPSocketServerStatusOn);
            }
        }
        return status;
    }

    private String getLocationServiceStatus() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        // The status starts as the "off" text and is replaced only when an entry matches this
        // package and the ServiceLocation class name exactly.
        String status = getString(R.string.textViewIPLocationStatus);
        for (int i = 0; i < services.size(); i++) {
            if ("de.garlevik.www.haussteuerung".equals(services.get(i).service.getPackageName())
                    && "de.garlevik.www.haussteuerung.ServiceLocation".equals(services.get(i).service.getClassName())) {
                status = getString(R.string.textViewIPLocationStatusOn);
            }
        }
        return status;
    }

    private String getWebCamStatus() {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            // The class name to look for depends on the SDK level in the same way as
            // startServiceWebCam, so only the webcam variant this device would start counts as
            // running.
            String status = getString(R.string.textViewIPWebCamStatus);
            for (int i = 0; i < services.size(); i++) {
                if ("de.garlevik.www.haussteuerung".equals(services.get(i).service.getPackageName())) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if ("de.garlevik.www.haussteuerung.webcam.ServiceWebCam".equals(services.get(i).service.getClassName())) {
                            status = getString(R.string.textViewIPSocketServerStatusOn);
                        }
                    } else {
                        if ("de.garlevik.www.haussteuerung.webcam.ServiceWebCamOld".equals(services.get(i).service.getClassName())) {
                            status = getString(R.string.textViewIPSocketServerStatusOn);
                        }
                    }
                }
            }
            return status;
        }

    @Override
    protected void onResume ()
    {
        super.onResume();
        // Binds again each time the screen returns to the foreground, matching the unbind in
        // onPause; nothing is bound while offline voice is disabled.
        bindPermanentListening();
    }

    /**
     * BIND_AUTO_CREATE creates ServiceSpeech if it is not running; the connection result arrives
     * later in mConnection, not during this call.
     */
    private void bindPermanentListening() {
        if (thiemoParameter.getIpVoiceOffline()) {
            Intent mIntent = new Intent(this, ServiceSpeech.class);
            bindService(mIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        // Unbinds only when a connection is recorded, so a pause without an earlier bind does not
        // call unbindService.
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The tag of the master-voice layout chooses the spinner item layout. The Bluetooth list
        // is rebuilt only for request code 1 with RESULT_OK, but the selection listener is
        // attached in every case.
        super.onActivityResult(requestCode,resultCode,data);
        View masterVoiceRelativLayout = findViewById(R.id.RelativeLayoutMasterVoice);
        String selectedMasterVoice = String.valueOf(masterVoiceRelativLayout.getTag());
        SpinnerHelper connectedDevices = new SpinnerHelper(findViewById(R.id.spinnerIPBluetooth));
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            List<String> listConnectedDevices = new ArrayList<>();
            // The default entry always sits at index 0; onItemSelected treats position 0 as "no
            // Bluetooth output", and every bonded device name follows it.
            listConnectedDevices.add(this.getString(R.string.ipBluetoothDefault));

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    listConnectedDevices.add(device.getName());
                }
            }

            ArrayAdapter<String> dataAdapter;
            if (selectedMasterVoice.equals(getString(R.string.voiceTablet))) {
                dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_tablet, listConnectedDevices);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                connectedDevices.setAdapter(dataAdapter);
            } else {
                dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_phone, listConnectedDevices);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                connectedDevices.setAdapter(dataAdapter);
            }

            String connectedBluetoothDevice = thiemoParameter.getIpBluetooth();
            // The selection starts at index 0 and moves to each entry equal to the stored device
            // name, so the last match wins. For example, with the stored name "Headset" and the
            // list [default, "Car", "Headset"], index 2 is selected; with no match, index 0 stays
            // selected.
            int connectedBluetoothDeviceIndex = 0;
            connectedDevices.setSelection(connectedBluetoothDeviceIndex,false);
            for (String listConnectedDevice : listConnectedDevices) {
                if (connectedBluetoothDevice.equals(listConnectedDevice)) {
                    connectedDevices.setSelection(connectedBluetoothDeviceIndex, false);
                }
                connectedBluetoothDeviceIndex++;
            }
        }
        connectedDevices.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each button opens its settings activity and finishes this one; the ids are separate, so
        // at most one branch runs per click.
        int id = v.getId();
        if (id == R.id.imageButtonSymcon) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsIPSymconActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.imageButtonNFC) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsNFCActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.imageButtonApp) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsAppActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.imageButtonServer) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsServerActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.imageButtonLocation) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsLocationActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.imageButtonWatch) {
            Intent myIntent = new Intent(StartStopActivity.this, SettingsWatchActivity.class);
            StartStopActivity.this.startActivity(myIntent);
            finish();
        }
    }

    /*******************************************************************************************************
     * Auswahl Spinner
     *******************************************************************************************************/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The spinner id decides what is stored: speed and language are saved as the item's text,
        // and language is also applied as the locale through ThiemoLanguage.
        ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(),this);
        Spinner spinner = (Spinner) parent;
        if(spinner.getId() == R.id.spinnerIPSpeed) {
            String selectedSpeed = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpSpeed(selectedSpeed);
        }

        if(spinner.getId() == R.id.spinnerIPLanguage) {
            String selectedLanguage = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpLanguage(selectedLanguage);
            thiemoLanguage.setLocale(selectedLanguage,true);
        }

        if(spinner.getId() == R.id.spinnerIPBluetooth) {
            String selectedBluetooth = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpBluetooth(selectedBluetooth);
            // Position 0 is the default entry added first in onActivityResult, so choosing it
            // turns Bluetooth output off. Any real device name instead triggers a connection
            // check.
            if (pos == 0) {
                thiemoParameter.setIpBluetoothOutput(false);
            } else {
                checkBluetooth();
            }
        }
    }

    // Check if a bluetooth device is connected with the tablet
    private void checkBluetooth() {
        // With no adapter, or with the adapter disabled, Bluetooth output is stored as off.
        // Otherwise BlueToothListener receives the headset proxy through its callbacks and decides
        // the flag from there.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // no bluetooth adapter
            thiemoParameter.setIpBluetoothOutput(false);
        } else if (!bluetoothAdapter.isEnabled()){
            // No bluetooth connections
            thiemoParameter.setIpBluetoothOutput(false);
        } else {
            // check bluetooth state
            BluetoothProfile.ServiceListener listener = new BlueToothListener(bluetoothAdapter,thiemoParameter);
            // The listener receives the proxy
            // asynchronously through its callbacks.
            bluetoothAdapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /*******************************************************************************************************
     * Keydown of phone button
     *******************************************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of the back key is handled, so auto-repeat events from holding
        // the key do not open MainActivity more than once; the event is still passed to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent myIntent = new Intent(this, MainActivity.class);
            this.startActivity(myIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*******************************************************************************************************
     * create the option bar
     *******************************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_voice, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared and gives every item title a white span over its
        // whole text; for example, "Settings" gets a span from 0 to 8.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String title = item.getTitle().toString();

            Spannable s = new SpannableString(title);
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            item.setTitle(s);
        }
        return true;
    }

    /*******************************************************************************************************
     * Daten der options bar verwalten
     *******************************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The home arrow leads back to MainActivity. Like every other branch here, it starts the
        // target screen and then finishes this one.
        if (id == android.R.id.home) {
            Intent myIntent = new Intent(this, MainActivity.class);
            this.startActivity(myIntent);
            finish();
        }

        if (id == R.id.action_ipsymcon_settings) {
            Intent myIntent = new Intent(this, SettingsIPSymconActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_voice_settings) {
            Intent myIntent = new Intent(this, SettingsVoiceActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_nfc_settings) {
            Intent myIntent = new Intent(this, SettingsNFCActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_app_settings) {
            Intent myIntent = new Intent(this, SettingsAppActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_server_settings) {
            Intent myIntent = new Intent(this, SettingsServerActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_location_settings) {
            Intent myIntent = new Intent(this, SettingsLocationActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_wear_settings) {
            Intent myIntent = new Intent(this, SettingsWatchActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        // Choosing this screen's own entry starts a fresh StartStopActivity and finishes the
        // current one, which reruns onCreate and the status checks.
        if (id == R.id.action_startstop_settings) {
            Intent myIntent = new Intent(this, StartStopActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        if (id == R.id.action_webcam_settings) {
            Intent myIntent = new Intent(this, SettingsWebCamActivity.class);
            this.startActivity(myIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        // Pairs with the registration made in addBluetoothWatcher during onCreate, so the receiver
        // is released when this activity is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
