/*
 * Stores the web cam settings edited on this screen (port, quality, delay, front and back capture
 * sizes, rotation angle and four switches) through a ThiemoParameter object, and starts or stops
 * the web cam service. onCreate sets up, in order, the toolbar, swipe navigation, camera checks,
 * the permission request, buttons, text fields, switches, three background lookups and a Bluetooth
 * connection receiver. onResume refills the size and angle spinners from the camera hardware each
 * time the screen returns. Text fields write their value only when they lose focus, so every
 * navigation path first calls DoClearFocus to push pending edits into the store before another
 * activity starts and this one finishes. Three AsyncTask subclasses work out, off the main thread,
 * the device's site-local IP address, its host name and whether the web cam service is running,
 * and each writes its result into a TextView.
 */
package de.garlevik.www.haussteuerung.webcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import de.garlevik.www.haussteuerung.HeadsetStateReceiver;
import de.garlevik.www.haussteuerung.MainActivity;
import de.garlevik.www.haussteuerung.R;
import de.garlevik.www.haussteuerung.SettingsAppActivity;
import de.garlevik.www.haussteuerung.SettingsIPSymconActivity;
import de.garlevik.www.haussteuerung.SettingsLocationActivity;
import de.garlevik.www.haussteuerung.SettingsNFCActivity;
import de.garlevik.www.haussteuerung.SettingsServerActivity;
import de.garlevik.www.haussteuerung.SettingsVoiceActivity;
import de.garlevik.www.haussteuerung.SettingsWatchActivity;
import de.garlevik.www.haussteuerung.StartStopActivity;
import de.garlevik.www.haussteuerung.ThiemoParameter;
import de.garlevik.www.haussteuerung.ThiemoSwipe;
import de.garlevik.www.haussteuerung.ThiemoVoice;
import de.garlevik.www.haussteuerung.helper.SpinnerHelper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Acts as the click listener and the item-selection listener for its own views, so onClick and
 * onItemSelected tell their sources apart only by view id.
 */
public class SettingsWebCamActivity extends AppCompatActivity implements OnClickListener, OnItemSelectedListener {
    /**
     * Settings store read and written by every listener on this screen; it is created first in
     * onCreate because ThiemoVoice and all later setup steps use it.
     */
    private ThiemoParameter thiemoParameter;
    private ScrollView scrollView;
    /**
     * Kept as fields so DoClearFocus can reach them; they are assigned in addListenerOnEditText
     * during onCreate, before any click, swipe or key event can call DoClearFocus.
     */
    private EditText editTextIPWebCamPort, editTextIPWebCamQuality, editTextIPWebCamDelay;
    /**
     * Registered for two Bluetooth ACL actions in addBluetoothWatcher and unregistered in
     * onDestroy.
     */
    private HeadsetStateReceiver receiver;
    private ThiemoVoice thiemoVoice;
    /**
     * Request code sent with the camera permission request and matched in
     * onRequestPermissionsResult to recognise its answer.
     */
    private final static int REQUEST_CAMERA = 4444;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
        // ThiemoVoice receives the settings store, so the store must be built on the line before.
        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);
        setContentView(R.layout.activity_settingswebcam);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow is tinted with textColorPrimary in SRC_ATOP mode, which keeps the
        // drawable's shape and replaces its colour. Screens whose smallest width is under 600dp
        // get the 24dp asset, others the 48dp one.
        if (getSupportActionBar() != null) {
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
                Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                arrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(arrow);
            } else {
                Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                arrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(arrow);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = findViewById(R.id.scrollViewWebcam);

        // Order matters here. The Play Services step may finish the activity, the swipe listener
        // needs scrollView, checkCameraHardware hides the buttons before a permission result may
        // show them again, and addListenerOnEditText must run before anything calls DoClearFocus.
        updateAndroidSecurityProvider(this);
        addSwipeListener();
        checkCameraHardware();
        checkPermission();
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();
        addTextViews();
        addBluetoothWatcher();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addSwipeListener() {
        // ThiemoSwipe receives the scroll view's touches. A right swipe saves pending edits, opens
        // the server settings screen and finishes this one, while a left swipe only saves pending
        // edits.
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            public void onSwipeRight() {
                DoClearFocus();
                Intent intent = new Intent(getApplicationContext(), SettingsServerActivity.class);
                startActivity(intent);
                finish();
            }

            public void onSwipeLeft() {
                DoClearFocus();
            }
        });
    }

    private boolean hasCamera() {
        // FEATURE_CAMERA_ANY exists only from API 17 (JELLY_BEAN_MR1), so older devices are
        // checked with FEATURE_CAMERA, which reports a back-facing camera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } else {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
    }

    public void checkCameraHardware() {
        // Without a camera both service buttons are disabled and removed from the layout;
        // addListenerOnButton and onResume repeat the same hasCamera test, so on such a device the
        // buttons get no click listeners and the spinners are never filled.
        if (!hasCamera()) {
            Button btnWebcamToggle = findViewById(R.id.buttonStartWebCam);
            btnWebcamToggle.setEnabled(false);
            btnWebcamToggle.setVisibility(View.GONE);
            Button btnStop = findViewById(R.id.buttonStopWebCam);
            btnStop.setEnabled(false);
            btnStop.setVisibility(View.GONE);
        }
    }

    public void checkPermission() {
        // Runtime permissions exist only from Android M; below that, and on devices without a
        // camera, the buttons keep the state set by the layout and checkCameraHardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasCamera()) {
            int camera = checkSelfPermission(Manifest.permission.CAMERA);
            int recordAudio = checkSelfPermission(Manifest.permission.CAMERA);

            // When the permission is missing, a toast and spoken explanation are given only if the
            // system says a rationale should be shown, and the request is made either way; the
            // answer arrives in onRequestPermissionsResult.
            if (camera != PackageManager.PERMISSION_GRANTED || recordAudio != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, getString(R.string.accessCameraNeeded), Toast.LENGTH_SHORT).show();
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessCameraNeeded));
                    thiemoVoice.speak(true);
                }
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                // Already granted: both buttons are enabled directly, with no request round trip.
                Button buttonStartWebCam = findViewById(R.id.buttonStartWebCam);
                buttonStartWebCam.setEnabled(true);
                Button buttonStopWebCam = findViewById(R.id.buttonStopWebCam);
                buttonStopWebCam.setEnabled(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Only one permission is requested, so grantResults[0] holds the camera answer; an
                // empty array, which the platform delivers when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Button btnWebcamToggle = findViewById(R.id.buttonStartWebCam);
                    btnWebcamToggle.setVisibility(View.VISIBLE);
                    btnWebcamToggle.setEnabled(true);
                    Button btnStop = findViewById(R.id.buttonStopWebCam);
                    btnStop.setVisibility(View.VISIBLE);
                    btnStop.setEnabled(true);
                } else {
                    // On denial the user is told by toast and speech, and both buttons stay hidden
                    // until a later grant shows them again.
                    Toast.makeText(this, getString(R.string.accessCameraDenied), Toast.LENGTH_SHORT).show();
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessCameraDenied));
                    thiemoVoice.speak(true);
                    Button btnWebcamToggle = findViewById(R.id.buttonStartWebCam);
                    btnWebcamToggle.setVisibility(View.GONE);
                    Button btnStop = findViewById(R.id.buttonStopWebCam);
                    btnStop.setVisibility(View.GONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends every navigation image button, and both service buttons when a camera exists, to this
     * activity's onClick.
     */
    private void addListenerOnButton() {
        final ImageButton buttonSymcon = findViewById(R.id.imageButtonSymcon);
        buttonSymcon.setOnClickListener(this);

        final ImageButton buttonWidgetVoice = findViewById(R.id.imageButtonWidgetVoice);
        buttonWidgetVoice.setOnClickListener(this);

        final ImageButton buttonNFC = findViewById(R.id.imageButtonNFC);
        buttonNFC.setOnClickListener(this);

        final ImageButton buttonApp = findViewById(R.id.imageButtonApp);
        buttonApp.setOnClickListener(this);

        final ImageButton buttonLocation = findViewById(R.id.imageButtonLocation);
        buttonLocation.setOnClickListener(this);

        final ImageButton buttonWatch = findViewById(R.id.imageButtonWatch);
        buttonWatch.setOnClickListener(this);

        if (hasCamera()) {
            Button btnWebcamToggle = findViewById(R.id.buttonStartWebCam);
            btnWebcamToggle.setOnClickListener(this);
            Button btnStop = findViewById(R.id.buttonStopWebCam);
            btnStop.setOnClickListener(this);
        }
    }

    /**
     * Size spinners are rebuilt on every resume, so they show the stored sizes as they are when the
     * screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without a camera the status view gets the no-camera message and the buttons and
        // front-size spinner are hidden; in that case addListenerOnSpinner is skipped, so no
        // spinner is filled or listened to.
        if (!hasCamera()) {
            ((TextView)findViewById(R.id.textViewIPWebCamStatus)).setText(getString(R.string.textViewNoWebCam));
            Button btnWebcamToggle = findViewById(R.id.buttonStartWebCam);
            btnWebcamToggle.setVisibility(View.GONE);
            Button btnStop = findViewById(R.id.buttonStopWebCam);
            btnStop.setVisibility(View.GONE);
            Spinner spinnerIPWebCamFrontSize = ((Spinner)findViewById(R.id.spinnerIPWebCamFrontSize));
            spinnerIPWebCamFrontSize.setVisibility(View.GONE);
        } else {
            addListenerOnSpinner();
        }
    }

    private void addListenerOnSpinner() {
        // The layout root's tag picks tablet or phone item layouts for all three spinners; a
        // missing tag becomes the text "null" through String.valueOf and leads to the phone
        // layouts unless it equals webCamTablet.
        View webCamView = findViewById(R.id.RelativeLayoutWebCam);
        String mobileTypeWebCam = String.valueOf(webCamView.getTag());

        // New helpers wrap the three spinners on each call, because this method runs on every
        // resume.
        SpinnerHelper spinnerIPWebCamFrontSize = new SpinnerHelper(findViewById(R.id.spinnerIPWebCamFrontSize));
        SpinnerHelper spinnerIPWebCamBackSize = new SpinnerHelper(findViewById(R.id.spinnerIPWebCamBackSize));
        SpinnerHelper spinnerIPWebCamAngle = new SpinnerHelper(findViewById(R.id.spinnerIPWebCamAngle));
        // Camera2 enumeration is used from Lollipop on; older versions open each camera through
        // the legacy Camera API in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Every camera id is inspected, and when several lenses face the same way the last
                // one listed sets that spinner's adapter. A lens with no reported facing, or an
                // external one, fills neither spinner. Any exception, such as a camera access
                // error, ends the whole loop and leaves later cameras unread.
                String[] ids = manager.getCameraIdList();

                for (String id : ids) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            // Output sizes usable with a SurfaceTexture are turned into
                            // "WIDTHxHEIGHT" text, so a 1920 by 1080 size becomes "1920x1080";
                            // this is the same format onItemSelected stores and the loop below
                            // compares against.
                            android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                            List<String> sizeStrings = new ArrayList<>();
                            for (android.util.Size size : sizes) {
                                sizeStrings.add(size.getWidth() + "x" + size.getHeight());
                            }

                            ArrayAdapter<String> dataAdapterFront;
                            if (mobileTypeWebCam.equals(getString(R.string.webCamTablet))) {
                                dataAdapterFront = new ArrayAdapter<>(this, R.layout.spinner_layout_tablet, sizeStrings);
                                dataAdapterFront.setDropDownViewResource(R.layout.spinner_layout_tablet);
                                spinnerIPWebCamFrontSize.setAdapter(dataAdapterFront);
                            } else {
                                dataAdapterFront = new ArrayAdapter<>(this, R.layout.spinner_layout_phone, sizeStrings);
                                dataAdapterFront.setDropDownViewResource(R.layout.spinner_layout_phone);
                                spinnerIPWebCamFrontSize.setAdapter(dataAdapterFront);
                            }

                            String storedSize = thiemoParameter.getIpWebCamFrontSize();
                            // Selection starts at index 0 and moves to the entry whose text equals
                            // the stored size. Example: stored "1280x720" with entries
                            // ["1920x1080", "1280x720"] selects index 1, while a stored size this
                            // camera does not offer keeps index 0. The false argument asks for no
                            // animation.
                            spinnerIPWebCamFrontSize.setSelection(0, false);
                            int position = 0;
                            for (String sizeString : sizeStrings) {
                                if (storedSize.equals(sizeString)) {
                                    spinnerIPWebCamFrontSize.setSelection(position, false);
                                }
                                position++;
                            }
                        }
                    }

                    // A back-facing lens always fills the back-size spinner, whatever the switch
                    // says.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        // Same steps as the front branch, filling the back-size spinner and
                        // comparing with the stored back size.
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                            List<String> sizeStrings = new ArrayList<>();
                            for (android.util.Size size : sizes) {
                                sizeStrings.add(size.getWidth() + "x" + size.getHeight());
                            }

                            ArrayAdapter<String> dataAdapterBack;
                            if (mobileTypeWebCam.equals(getString(R.string.webCamTablet))) {
                                dataAdapterBack = new ArrayAdapter<>(this, R.layout.spinner_layout_tablet, sizeStrings);
                                dataAdapterBack.setDropDownViewResource(R.layout.spinner_layout_tablet);
                                spinnerIPWebCamBackSize.setAdapter(dataAdapterBack);
                            } else {
                                dataAdapterBack = new ArrayAdapter<>(this, R.layout.spinner_layout_phone, sizeStrings);
                                dataAdapterBack.setDropDownViewResource(R.layout.spinner_layout_phone);
                                spinnerIPWebCamBackSize.setAdapter(dataAdapterBack);
                            }

                            String storedSize = thiemoParameter.getIpWebCamBackSize();
                            spinnerIPWebCamBackSize.setSelection(0, false);
                            int position = 0;
                            for (String sizeString : sizeStrings) {
                                if (storedSize.equals(sizeString)) {
                                    spinnerIPWebCamBackSize.setSelection(position, false);
                                }
                                position++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listeners are attached only after the stored sizes are selected, so the
            // restoring setSelection calls above run before this activity listens; setting the
            // same listener again at the end of the method has the same effect.
            spinnerIPWebCamFrontSize.setOnItemSelectedListener(this);
            spinnerIPWebCamBackSize.setOnItemSelectedListener(this);
        } else {
            // Each legacy camera is opened only long enough to read its preview sizes. It is
            // released before the back camera is opened, so the service or other apps can use it
            // afterwards. A camera that cannot be opened (absent, or held by the web cam service)
            // leaves its spinner as it is.
            Camera cameraFront = null;
            try {
                // Camera.open throws a RuntimeException when the camera cannot be connected; the
                // catch logs it, and finally still releases a camera that opened before a later
                // step failed.
                cameraFront = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                // Preview sizes are formatted as "WIDTHxHEIGHT", matching the strings stored for
                // the chosen size.
                List<Camera.Size> frontSupportedSize = cameraFront.getParameters().getSupportedPreviewSizes();
                List<String> frontSizeStrings = new ArrayList<>();
                for (int i = 0; i < frontSupportedSize.size(); i++) {
                    frontSizeStrings.add(frontSupportedSize.get(i).width + "x" + frontSupportedSize.get(i).height);
                }

                ArrayAdapter<String> dataAdapterFront;
                if (mobileTypeWebCam.equals(getString(R.string.webCamTablet))) {
                    dataAdapterFront = new ArrayAdapter<>(this, R.layout.spinner_layout_tablet, frontSizeStrings);
                    dataAdapterFront.setDropDownViewResource(R.layout.spinner_layout_tablet);
                    spinnerIPWebCamFrontSize.setAdapter(dataAdapterFront);
                } else {
                    dataAdapterFront = new ArrayAdapter<>(this, R.layout.spinner_layout_phone, frontSizeStrings);
                    dataAdapterFront.setDropDownViewResource(R.layout.spinner_layout_phone);
                    spinnerIPWebCamFrontSize.setAdapter(dataAdapterFront);
                }

                String storedSize = thiemoParameter.getIpWebCamFrontSize();
                // Index 0 unless an entry's text equals the stored front size, as in the camera2
                // branch.
                spinnerIPWebCamFrontSize.setSelection(0, false);
                int position = 0;
                for (String sizeString : frontSizeStrings) {
                    if (storedSize.equals(sizeString)) {
                        spinnerIPWebCamFrontSize.setSelection(position, false);
                    }
                    position++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cameraFront != null) {
                    cameraFront.release();
                }
            }

            Camera cameraBack = null;
            try {
                // Same steps for the back camera. Its size list, adapter and selection do not
                // depend on whether the front camera could be read.
                cameraBack = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                List<Camera.Size> backSupportedSize = cameraBack.getParameters().getSupportedPreviewSizes();
                List<String> backSizeStrings = new ArrayList<>();
                for (int i = 0; i < backSupportedSize.size(); i++) {
                    backSizeStrings.add(backSupportedSize.get(i).width + "x" + backSupportedSize.get(i).height);
                }

                ArrayAdapter<String> dataAdapterBack;
                if (mobileTypeWebCam.equals(getString(R.string.webCamTablet))) {
                    dataAdapterBack = new ArrayAdapter<>(this, R.layout.spinner_layout_tablet, backSizeStrings);
                    dataAdapterBack.setDropDownViewResource(R.layout.spinner_layout_tablet);
                    spinnerIPWebCamBackSize.setAdapter(dataAdapterBack);
                } else {
                    dataAdapterBack = new ArrayAdapter<>(this, R.layout.spinner_layout_phone, backSizeStrings);
                    dataAdapterBack.setDropDownViewResource(R.layout.spinner_layout_phone);
                    spinnerIPWebCamBackSize.setAdapter(dataAdapterBack);
                }

                String storedSize = thiemoParameter.getIpWebCamBackSize();
                spinnerIPWebCamBackSize.setSelection(0, false);
                int position = 0;
                for (String sizeString : backSizeStrings) {
                    if (storedSize.equals(sizeString)) {
                        spinnerIPWebCamBackSize.setSelection(position, false);
                    }
                    position++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cameraBack != null) {
                    cameraBack.release();
                }
            }
        }

        // The angle spinner is filled from the spinnerIPAngle array resource on every Android
        // version, with the same tablet or phone item layout choice.
        ArrayAdapter<CharSequence> dataAdapterAngle;
        if (mobileTypeWebCam.equals(getString(R.string.webCamTablet))) {
            dataAdapterAngle = ArrayAdapter.createFromResource(this, R.array.spinnerIPAngle, R.layout.spinner_layout_tablet);
            dataAdapterAngle.setDropDownViewResource(R.layout.spinner_layout_tablet);
        } else {
            dataAdapterAngle = ArrayAdapter.createFromResource(this, R.array.spinnerIPAngle, R.layout.spinner_layout_phone);
            dataAdapterAngle.setDropDownViewResource(R.layout.spinner_layout_phone);
        }
        spinnerIPWebCamAngle.setAdapter(dataAdapterAngle);

        // A stored value equal to one of the first four array entries is rewritten in the store to
        // "0", "90", "180" or "270", and that entry is selected. Any other stored value selects
        // entry 0 and stays unchanged in the store. When the user picks an entry, onItemSelected
        // stores its text, and the next resume converts it to degrees again.
        String ip_cam_angle = thiemoParameter.getIpWebCamAngle();
        String[] ip_cam_angle_select = getResources().getStringArray(R.array.spinnerIPAngle);
        if (ip_cam_angle.equals(ip_cam_angle_select[0])) {
            thiemoParameter.setIpWebCamAngle("0");
            spinnerIPWebCamAngle.setSelection(0, false);
        } else if (ip_cam_angle.equals(ip_cam_angle_select[1])) {
            thiemoParameter.setIpWebCamAngle("90");
            spinnerIPWebCamAngle.setSelection(1, false);
        } else if (ip_cam_angle.equals(ip_cam_angle_select[2])) {
            thiemoParameter.setIpWebCamAngle("180");
            spinnerIPWebCamAngle.setSelection(2, false);
        } else if (ip_cam_angle.equals(ip_cam_angle_select[3])) {
            thiemoParameter.setIpWebCamAngle("270");
            spinnerIPWebCamAngle.setSelection(3, false);
        } else {
            spinnerIPWebCamAngle.setSelection(0, false);
        }

        // Below Lollipop these are the only listener assignments for the size spinners; the angle
        // spinner gets its listener here on every version.
        spinnerIPWebCamFrontSize.setOnItemSelectedListener(this);
        spinnerIPWebCamBackSize.setOnItemSelectedListener(this);
        spinnerIPWebCamAngle.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Each spinner's chosen item text goes to its own setting: sizes as "WIDTHxHEIGHT", the
        // angle as the array entry's text. The ids are checked one after another, so a spinner
        // other than these three changes nothing.
        Spinner spin = (Spinner) parent;

        if (spin.getId() == R.id.spinnerIPWebCamFrontSize) {
            String newSelectedArt = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpWebCamFrontSize(newSelectedArt);
        }
        if (spin.getId() == R.id.spinnerIPWebCamBackSize) {
            String newSelectedArt = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpWebCamBackSize(newSelectedArt);
        }
        if (spin.getId() == R.id.spinnerIPWebCamAngle) {
            String newSelectedArt = parent.getItemAtPosition(pos).toString();
            thiemoParameter.setIpWebCamAngle(newSelectedArt);
        }
    }

    /**
     * A cleared selection leaves every setting as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void addListenerOnEditText() {
        // Each field first shows the stored value, and edits are written back only when the field
        // loses focus, so DoClearFocus must run before leaving the screen.
        editTextIPWebCamPort = findViewById(R.id.editTextIPWebCamPort);
        editTextIPWebCamPort.setText(thiemoParameter.getIpWebCamPort());
        editTextIPWebCamPort.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The port text is saved as typed, without numeric checks, and only when it
                // differs from what is stored.
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWebCamPort().equals(editTextIPWebCamPort.getText().toString())) {
                        thiemoParameter.setIpWebCamPort(editTextIPWebCamPort.getText().toString());
                    }
                }
            }
        });

        editTextIPWebCamQuality = findViewById(R.id.editTextIPWebCamQuality);
        editTextIPWebCamQuality.setText(thiemoParameter.getIpWebCamQuality());
        editTextIPWebCamQuality.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!thiemoParameter.getIpWebCamQuality().equals(editTextIPWebCamQuality.getText().toString())) {
                        // Quality is clamped to 1..100 before saving: "150" becomes "100" and "-5"
                        // becomes "1". In-range text is kept as typed, so "050" is saved as "050".
                        // Text that is not an int restores the stored value, and if that value is
                        // "0" it is saved as "1". The field is then reloaded from the store, so it
                        // shows exactly what was saved.
                        String line = editTextIPWebCamQuality.getText().toString();
                        try {
                            int number = Integer.parseInt(line);
                            if (number < 1) {
                                line = "1";
                            }
                            if (number > 100) {
                                line = "100";
                            }
                        } catch (NumberFormatException e) {
                            line = thiemoParameter.getIpWebCamQuality();
                        }
                        if (line.equals("0")) {
                            line = "1";
                        }
                        thiemoParameter.setIpWebCamQuality(line);
                        editTextIPWebCamQuality.setText(thiemoParameter.getIpWebCamQuality());
                    }
                }
            }
        });

        editTextIPWebCamDelay = findViewById(R.id.editTextIPWebCamDelay);
        // The delay is kept as an int, so it is turned into text for display; the focus listener
        // below compares against this text form.
        Integer IPWebCamDelay_Int = thiemoParameter.getIpWebCamDelay();
        String IPWebCamDelay = IPWebCamDelay_Int.toString();
        editTextIPWebCamDelay.setText(IPWebCamDelay);
        editTextIPWebCamDelay.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The stored int and the field are compared as text, so "05" counts as a change
                // from 5 and is saved as 5 while the field keeps showing "05". An empty field
                // stores the number from ipWebCamDelayDefault. Text that is not an int (such as
                // "99999999999") keeps the stored value and the field shows it again. No range
                // limits are applied here, unlike for quality.
                String line = editTextIPWebCamDelay.getText().toString();
                if (!hasFocus) {
                    // The stored delay is read again on every focus loss, so the comparison uses
                    // the current stored value rather than the one shown at setup.
                    Integer IPWebCamDelay_Int = thiemoParameter.getIpWebCamDelay();
                    String IPWebCamDelay = IPWebCamDelay_Int.toString();
                    if (!IPWebCamDelay.equals(line)) {
                        if (line.equals("")) {
                            thiemoParameter.setIpWebCamDelay(Integer.valueOf(getString(R.string.ipWebCamDelayDefault)));
                        } else {
                            try {
                                thiemoParameter.setIpWebCamDelay(Integer.valueOf(editTextIPWebCamDelay.getText().toString()));
                            } catch (NumberFormatException e) {
                                editTextIPWebCamDelay.setText(IPWebCamDelay);
                            }
                        }
                    }
                }
            }
        });
    }

    private void addListenerOnSwitch() {
        // Each switch shows its stored state before its listener is attached, so showing it does
        // not write it back; after that every toggle is saved at once, with no focus step
        // involved.
        SwitchCompat switchIPWebCamAuto = findViewById(R.id.switchIPWebCamAuto);
        switchIPWebCamAuto.setChecked(thiemoParameter.getIpWebCamAuto());
        switchIPWebCamAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebCamAuto(isChecked);
            }
        });

        SwitchCompat switchIPWebCamFront = findViewById(R.id.switchIPWebCamFront);
        switchIPWebCamFront.setChecked(thiemoParameter.getIpWebCamFront());
        switchIPWebCamFront.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebCamFront(isChecked);
            }
        });

        SwitchCompat switchIPWebCamRemoteControl = findViewById(R.id.switchIPWebCamRemoteControl);
        switchIPWebCamRemoteControl.setChecked(thiemoParameter.getIpWebCamRemoteControl());
        switchIPWebCamRemoteControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebCamRemoteControl(isChecked);
            }
        });

        SwitchCompat switchIPWebCamSsl = findViewById(R.id.switchIPWebCamSsl);
        switchIPWebCamSsl.setChecked(thiemoParameter.getIpWebCamSsl());
        switchIPWebCamSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thiemoParameter.setIpWebCamSsl(isChecked);
            }
        });
    }

    private void addTextViews() {
        // Starts three background lookups; each one writes its own TextView in onPostExecute on
        // the main thread.
        NetworkOperationIp networkOperationIp = new NetworkOperationIp();
        networkOperationIp.execute("");
        NetworkOperationDns networkOperationDns = new NetworkOperationDns();
        networkOperationDns.execute("");
        FetchServiceStatus fetchServiceStatus = new FetchServiceStatus();
        fetchServiceStatus.execute("");
    }

    private void addBluetoothWatcher() {
        // The same receiver is registered once per action, and the single unregisterReceiver call
        // in onDestroy removes every filter registered for it.
        receiver = new HeadsetStateReceiver(this, thiemoParameter);
        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(receiver, connectedFilter);
        this.registerReceiver(receiver, disconnectedFilter);
    }

    private void updateAndroidSecurityProvider(Activity callingActivity) {
        // ProviderInstaller.installIfNeeded runs on the calling thread. On a repairable failure, a
        // user-resolvable Play Services problem shows the library's error dialog with request code
        // 69, and cancelling it finishes the activity passed in; an unresolvable one shows a toast
        // and finishes this activity. A SUCCESS availability code does nothing further, and
        // missing Play Services are only logged while setup continues.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability GoogleAPI = GoogleApiAvailability.getInstance();
            int errorCode = GoogleAPI.isGooglePlayServicesAvailable(getApplicationContext());
            if (errorCode != ConnectionResult.SUCCESS) {
                if (GoogleAPI.isUserResolvableError(errorCode)) {
                    Dialog dialog = GoogleAPI.getErrorDialog(this, errorCode, 69);
                    dialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            callingActivity.finish();
                        }
                    });
                    dialog.show();
                } else {
                    Toast.makeText(this, "There was a problem with the Google Play Services", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private String getIpAddress() {
        // Appends the host address text of each site-local address on every interface in
        // enumeration order; with none found the result is empty. A SocketException appends an
        // error text instead. It runs inside NetworkOperationIp, off the main thread.
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddresses = networkInterface.getInetAddresses();
                while (enumInetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddresses.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip += inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            ip += "Something Wrong! " + e.toString();
        }
        return ip;
    }

    private String getDnsName() {
        try {
            // Reads the "net.hostname" system property by calling Build's declared static
            // getString(String) through reflection; setAccessible lets the call proceed even if
            // that method is not public. Any failure, including a missing method, denied access or
            // a null result whose toString throws, yields an empty string.
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            return getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private String getServiceStatus() {
        // Starts with the default status text and switches to the running text when a listed
        // service of this package has the class this version uses: ServiceWebCam from Lollipop on,
        // ServiceWebCamOld before, the same choice onClick makes. On newer Android versions
        // getRunningServices reports only the caller's own services, which covers this check.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        String status = getString(R.string.textViewIPWebCamStatus);
        for (int i = 0; i < serviceList.size(); i++) {
            if ("de.garlevik.www.haussteuerung".equals(serviceList.get(i).service.getPackageName())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if ("de.garlevik.www.haussteuerung.webcam.ServiceWebCam".equals(serviceList.get(i).service.getClassName())) {
                        status = getString(R.string.textViewIPSocketServerStatusOn);
                    }
                } else if ("de.garlevik.www.haussteuerung.webcam.ServiceWebCamOld".equals(serviceList.get(i).service.getClassName())) {
                    status = getString(R.string.textViewIPSocketServerStatusOn);
                }
            }
        }
        return status;
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Start picks the service class by version, as getServiceStatus does:
        // startForegroundService from Android O, plain startService from Lollipop below O, and
        // ServiceWebCamOld before Lollipop. The status text is refreshed in the background right
        // after.
        if (i == R.id.buttonStartWebCam) {
            DoClearFocus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(this, ServiceWebCam.class));
                } else {
                    startForegroundService(new Intent(this, ServiceWebCam.class));
                }
                FetchServiceStatus fetchServiceStatus = new FetchServiceStatus();
                fetchServiceStatus.execute("");
            } else {
                startService(new Intent(this, ServiceWebCamOld.class));
                FetchServiceStatus fetchServiceStatus = new FetchServiceStatus();
                fetchServiceStatus.execute("");
            }
        }
        if (i == R.id.buttonStopWebCam) {
            // Stop targets the same class that start uses for this version and refreshes the
            // status text; unlike the other buttons it does not clear focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopService(new Intent(this, ServiceWebCam.class));
                FetchServiceStatus fetchServiceStatus = new FetchServiceStatus();
                fetchServiceStatus.execute("");
            } else {
                stopService(new Intent(this, ServiceWebCamOld.class));
                FetchServiceStatus fetchServiceStatus = new FetchServiceStatus();
                fetchServiceStatus.execute("");
            }
        }
        if (i == R.id.buttonWebCamSettings) {
            // Navigation buttons first save pending text edits through DoClearFocus, then open the
            // target screen and finish this one, so it does not stay beneath the new one.
            DoClearFocus();
            Intent settingsIntent = new Intent(this, SettingsWebCamActivity.class);
            startActivity(settingsIntent);
            finish();
        }
        if (i == R.id.imageButtonSymcon) {
            DoClearFocus();
            Intent ipsymconserver = new Intent(this, SettingsIPSymconActivity.class);
            startActivity(ipsymconserver);
            finish();
        }
        if (i == R.id.imageButtonWidgetVoice) {
            DoClearFocus();
            Intent widgetAndVoice = new Intent(this, SettingsVoiceActivity.class);
            startActivity(widgetAndVoice);
            finish();
        }
        if (i == R.id.imageButtonNFC) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsNFCActivity.class);
            startActivity(intent);
            finish();
        }
        if (i == R.id.imageButtonApp) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsAppActivity.class);
            startActivity(intent);
            finish();
        }
        if (i == R.id.imageButtonLocation) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
        }
        if (i == R.id.imageButtonWatch) {
            DoClearFocus();
            Intent intent = new Intent(this, SettingsWatchActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void DoClearFocus() {
        // Clearing focus runs each field's focus listener with hasFocus false, which is where
        // pending edits are saved; a field that does not hold focus is not affected.
        editTextIPWebCamPort.clearFocus();
        editTextIPWebCamQuality.clearFocus();
        editTextIPWebCamDelay.clearFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) saves pending edits and opens MainActivity;
        // the event is still passed to the superclass afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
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
        getMenuInflater().inflate(R.menu.menu_server, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each menu title is rewrapped in a span that colours its full length white, replacing the
        // theme's text colour for the titles; returning true lets the menu be shown.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String title = item.getTitle().toString();
            Spannable spannable = new SpannableString(title);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spannable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Pending edits are saved for every selected item before its id is checked, including ids
        // the superclass handles.
        DoClearFocus();

        // The home arrow opens MainActivity without returning; none of the checks below match it,
        // so control also reaches super.onOptionsItemSelected.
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
        // Choosing this screen's own item starts a new instance of it and finishes the current
        // one, which rebuilds every field from the store.
        if (id == R.id.action_webcam_settings) {
            Intent intent = new Intent(this, SettingsWebCamActivity.class);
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The receiver was registered in addBluetoothWatcher during onCreate, so it is
        // unregistered here before the superclass shuts down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs getIpAddress on a background thread and puts the result into textViewYourIPResult from
     * onPostExecute, which runs on the main thread; the empty callbacks do nothing.
     */
    private class NetworkOperationIp extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return getIpAddress();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String ip) {
            ((TextView) findViewById(R.id.textViewYourIPResult)).setText(ip);
        }
    }

    /**
     * Same pattern for the host name from getDnsName, shown in textViewYourDNSResult; an empty
     * result clears the view.
     */
    private class NetworkOperationDns extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return getDnsName();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String dnsName) {
            ((TextView) findViewById(R.id.textViewYourDNSResult)).setText(dnsName);
        }
    }

    /**
     * Runs getServiceStatus off the main thread and writes its text into textViewIPWebCamStatus.
     * It is started from onCreate and after each start or stop click, so the visible status comes
     * from the last task to finish.
     */
    private class FetchServiceStatus extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return getServiceStatus();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String status) {
            ((TextView) findViewById(R.id.textViewIPWebCamStatus)).setText(status);
        }
    }
}
