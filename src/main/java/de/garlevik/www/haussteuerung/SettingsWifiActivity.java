/*
 * Settings screen where the user builds a list of Wi-Fi access points, edits a latitude and a
 * longitude value, and sets three switches; the values are stored through thiemoParameter or the
 * Wi-Fi database. Pressing the scan button registers a one-shot receiver, turns Wi-Fi on if needed
 * and starts a scan. The scan-results broadcast leads to createWifiList, through a
 * location-permission check on Android 6 and later. createWifiList merges stored entries with
 * newly seen access points and writes the new ones to the database. The shared arraylist backs the
 * list adapter; it is emptied on pause and rebuilt from the database on resume.
 */
package de.garlevik.www.haussteuerung;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsWifiActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Settings store read when the screen opens and written by every switch and coordinate field.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Speaks the permission messages aloud alongside their toasts.
     */
    private ThiemoVoice thiemoVoice;

    private ScrollView scrollView;

    private WifiManager wifiManager;
    /**
     * Receiver for a single scan-results broadcast; a new one replaces it on every scan press.
     */
    private BroadcastReceiver receiver;
    /**
     * Rows shown in the list, shared with the adapter, so every change is followed by
     * adapter.notifyDataSetChanged. Each map holds ITEM_LOGON and ITEM_LOGOFF as Booleans and
     * ITEM_KEY as the name and MAC joined by one space.
     */
    private ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
    private SettingsWifiListAdapter adapter;
    private ListView lv;
    /**
     * Row map keys; the ITEM_KEY text is also the identity used to find duplicates when merging
     * scan results.
     */
    private String ITEM_LOGON = "logon";
    private String ITEM_KEY = "key";
    private String ITEM_LOGOFF = "logoff";

    private WifiDbDataSource wifiDbDataSource;

    /**
     * True while receiver is registered. It is checked before every unregisterReceiver because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private Boolean receiverRegistered = false;

    private EditText editTextIPFixLatitude;
    private EditText editTextIPFixLongitude;

    /**
     * Request code that ties the permission answer back to onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 3333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);

        setContentView(R.layout.activity_settingswifi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // smallestScreenWidthDp below 600 gets the 24dp back arrow and anything wider the 48dp
            // one; both are tinted with textColorPrimary.
            int xlargeScreenSizeCheck = (getResources().getConfiguration().smallestScreenWidthDp);
            if (xlargeScreenSizeCheck < 600) {
                // smaller size for mobile device
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                if (upArrow != null) {
                    // SRC_ATOP keeps the arrow's shape and replaces only its colour.
                    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            } else {
                // larger size for tablet device
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                if (upArrow != null) {
                    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = findViewById(R.id.scrollViewWifi);

        lv = findViewById(R.id.listViewWifiSSID);
        // Pass results to the list adapter
        adapter = new SettingsWifiListAdapter(this, arraylist);

        // Binds the Adapter to the ListView
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);

        // The data source must exist before onResume, which opens it to fill the list.
        addDatabaseSource();
        addSwipeListener();
        addListenerOnButton();
        // Assigns the two edit-text fields that DoClearFocus uses, so it has to run before any
        // swipe, click or key press can reach DoClearFocus.
        addListenerOnEditText();
        addListenerOnSwitch();
    }

    private void addDatabaseSource() {
        wifiDbDataSource = new WifiDbDataSource(this);
    }

    private void addSwipeListener() {
        // Clearing focus on either swipe makes the coordinate fields lose focus, which fires their
        // listeners and saves the typed values.
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            public void onSwipeLeft() {
                DoClearFocus();
            }

            public void onSwipeRight() {
                DoClearFocus();

                // A right swipe goes to the location settings and finishes this activity.
                Intent intentGoto = new Intent(getApplicationContext(), SettingsLocationActivity.class);
                startActivity(intentGoto);
                finish();
            }
        });
    }

    private void addListenerOnButton() {
        Button searchButton = findViewById(R.id.buttonWifiScan);
        searchButton.setOnClickListener(this);
        Button deleteButton = findViewById(R.id.buttonDeleteDB);
        deleteButton.setOnClickListener(this);
    }

    private void addListenerOnEditText() {
        editTextIPFixLatitude = findViewById(R.id.editTextIPFixLatitude);
        // Only digits and the decimal separator of the default locale, such as a comma in German,
        // can be typed.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        editTextIPFixLatitude.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8)});
        editTextIPFixLatitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" + symbols.getDecimalSeparator()));
        editTextIPFixLatitude.setText(String.format(((Double)thiemoParameter.getIpFixLatitudeWifi()).toString(), "%.8d"));
        editTextIPFixLatitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPFixLatitude.getText().toString();
                // Saves only when focus leaves and the text differs from the stored value's
                // Double.toString form. For example, a stored 52.5 with text "52.5" writes
                // nothing, while text "52,5" differs and is saved.
                if (!hasFocus) {
                    if (!((Double)thiemoParameter.getIpFixLatitudeWifi()).toString().equals(value)) {
                        // An emptied field resets the value to the default from the string
                        // resources.
                        if (value.equals("")) {
                            thiemoParameter.setIpFixLatitudeWifi(Double.parseDouble(String.format(getString(R.string.ipFixLatitudeWifiDefault),"%.8d")));
                        } else {
                            // on some devices the decimal separator is ,
                            thiemoParameter.setIpFixLatitudeWifi(Double.parseDouble(String.format(editTextIPFixLatitude.getText().toString(), "%.8d").replaceAll(",", ".")));
                        }
                    }
                }
            }
        });

        // Longitude gets the same input rules and save-on-blur logic as latitude, with its own
        // default resource.
        editTextIPFixLongitude = findViewById(R.id.editTextIPFixLongitude);
        symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        editTextIPFixLongitude.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8)});
        editTextIPFixLongitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" + symbols.getDecimalSeparator()));
        editTextIPFixLongitude.setText(String.format(((Double)thiemoParameter.getIpFixLongitudeWifi()).toString(), "%.8d"));
        editTextIPFixLongitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = editTextIPFixLongitude.getText().toString();
                if (!hasFocus) {
                    if (!((Double)thiemoParameter.getIpFixLongitudeWifi()).toString().equals(value)) {
                        if (value.equals("")) {
                            thiemoParameter.setIpFixLongitudeWifi(Double.parseDouble(String.format(getString(R.string.ipFixLongitudeWifiDefault),"%.8d")));
                        } else {
                            // on some devices the decimal separator is ,
                            thiemoParameter.setIpFixLongitudeWifi(Double.parseDouble(String.format(editTextIPFixLongitude.getText().toString(), "%.8d").replaceAll(",", ".")));
                        }
                    }
                }
            }
        });
    }

    private void addListenerOnSwitch() {
        final SwitchCompat switchIPWifiTracking = findViewById(R.id.switchIPWifiTracking);

        // Each switch is set from the stored value before its listener is attached, so this
        // initial setChecked writes nothing back.
        switchIPWifiTracking.setChecked(thiemoParameter.getIpWifiTracking());

        switchIPWifiTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every toggle is saved immediately; there is no separate save step.
                thiemoParameter.setIpWifiTracking(isChecked);
            }
        });

        final SwitchCompat switchIPAlwaysLogon = findViewById(R.id.switchIPAlwaysLogon);

        switchIPAlwaysLogon.setChecked(thiemoParameter.getIpAlwaysLogon());

        switchIPAlwaysLogon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                thiemoParameter.setIpAlwaysLogon(isChecked);
            }
        });

        final SwitchCompat switchIPAlwaysLogoff = findViewById(R.id.switchIPAlwaysLogoff);

        switchIPAlwaysLogoff.setChecked(thiemoParameter.getIpAlwaysLogoff());

        switchIPAlwaysLogoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                thiemoParameter.setIpAlwaysLogoff(isChecked);
            }
        });
    }

    private void addRegisterReceiver() {
        // Kept in a field because startWifiScan and createWifiList use it after this returns.
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A fresh receiver is created on every scan request and is unregistered after one list
        // build, so each button press produces one list. One still waiting from an earlier press
        // is unregistered first.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
        // onReceive routes by API level, so one broadcast leads to one list build. On Android 6
        // and later, checkPermissionLocation either builds the list or asks for permission. Below
        // that it does nothing, and the list is built here directly.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkPermissionLocation(context);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    createWifiList(context);
                }
            }
        };

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * Rebuilds the list from scratch. Stored entries come first, then access points from the
     * latest scan whose key is not yet shown; each new access point is also inserted into the
     * database. It ends by unregistering the receiver, even when it fails.
     */
    private void createWifiList(Context context) {
        clearAdapter(adapter, arraylist);

        WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // May be null when no network is connected; every scan result then fails the equals check
        // and takes the 9999 branch.
        String connectedBssid = wifiInfo.getBSSID();
        int id = wifiInfo.getNetworkId();

        try {
            wifiDbDataSource.open();

            // Find all entries
            for (WifiDbOneEntry OneEntry : wifiDbDataSource.getAllEntries()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                if (OneEntry.getGetin() == 0) {
                    map.put(ITEM_LOGON, false);
                } else {
                    map.put(ITEM_LOGON, true);
                }
                map.put(ITEM_KEY, OneEntry.getName() + " " + OneEntry.getWifimac());
                if (OneEntry.getGetout() == 0) {
                    map.put(ITEM_LOGOFF, false);
                } else {
                    map.put(ITEM_LOGOFF, true);
                }
                arraylist.add(map);
                adapter.notifyDataSetChanged();
                // Re-measured after each added row so the list's height grows with its content.
                justifyListViewHeightBasedOnChildren(lv);
            }
            wifiDbDataSource.close();

            // Scan
            Toast.makeText(context, getString(R.string.wifiScanning), Toast.LENGTH_SHORT).show();
            // Uses the field set by addRegisterReceiver; every caller here runs only after a scan
            // was started through it.
            List<ScanResult> results = wifiManager.getScanResults();

            // Walks the results from last to first.
            int i = (results.size() - 1);
            wifiDbDataSource.open();
            while (i >= 0) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                String SSID = results.get(i).SSID;
                String BSSID = results.get(i).BSSID;
                map.put(ITEM_LOGON, false);
                map.put(ITEM_KEY, SSID + " " + BSSID);
                map.put(ITEM_LOGOFF, false);

                // Find item
                boolean inList = false;
                // Linear search over all rows, both stored ones and those added from this scan, so
                // an SSID and BSSID pair seen twice is added and stored once. For example, with a
                // stored row "Home X", a result with SSID Home and BSSID X is skipped, while SSID
                // Home with BSSID Y is added.
                for (HashMap<String, Object> find : arraylist) {
                    if (find.get(ITEM_KEY).equals(SSID + " " + BSSID)) {
                        inList = true;
                    }
                }
                if (!inList) {
                    arraylist.add(map);

                    // the connected network keeps its network id, all others get 9999
                    if (BSSID != null && BSSID.equals(connectedBssid)) {
                        wifiDbDataSource.createEntry(SSID, id, BSSID, 0, 0, 0, 0, 1, 1, 0, 0);
                    } else {
                        wifiDbDataSource.createEntry(SSID, 9999, BSSID, 0, 0, 0, 0, 1, 1, 0, 0);
                    }
                    adapter.notifyDataSetChanged();
                    justifyListViewHeightBasedOnChildren(lv);
                }
                i--;
            }
            wifiDbDataSource.close();
            adapter.updateCheckedBoxes(arraylist);

            if (receiverRegistered) {
                unregisterReceiver(receiver);
            }
            receiverRegistered = false;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

            if (receiverRegistered) {
                unregisterReceiver(receiver);
            }
            receiverRegistered = false;
        }
    }

    /**
     * Acts only on Android 6 and later, where scan results need location permission. If coarse or
     * fine location is missing, it requests fine location, first explaining by toast and voice
     * when the system says a rationale should be shown. If both are granted, it builds the list at
     * once.
     */
    public void checkPermissionLocation(Context context) {
        // check the access data location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission to access the location is missing. Show rationale and request permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, getString(R.string.accessWifiNeeded), Toast.LENGTH_SHORT).show();

                    thiemoVoice.setThiemovoiceoutput(getString(R.string.accessWifiNeeded));
                    thiemoVoice.speak(true);
                }
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                // Access to the location has been granted to the app.
                createWifiList(context);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, since a single permission was requested. An
        // empty array, as after a cancelled request, counts as denied.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Access location allowed.
                createWifiList(getApplicationContext());
            } else {
                // Access denied.
                Toast.makeText(this, getString(R.string.accessWifiDenied), Toast.LENGTH_SHORT).show();

                thiemoVoice.setThiemovoiceoutput(getString(R.string.accessWifiDenied));
                thiemoVoice.speak(true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds from the database each time the screen returns, pairing with onPause, which
        // empties the list.
        fillWifiListFromDB();
    }

    /**
     * Shows only stored entries and does not scan; errors appear as a toast.
     */
    protected void fillWifiListFromDB() {
        try {
            clearAdapter(adapter, arraylist);
            wifiDbDataSource.open();
            // Find all entries
            for (WifiDbOneEntry OneEntry : wifiDbDataSource.getAllEntries()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                if (OneEntry.getGetin() == 0) {
                    map.put(ITEM_LOGON, false);
                } else {
                    map.put(ITEM_LOGON, true);
                }
                map.put(ITEM_KEY, OneEntry.getName() + " " + OneEntry.getWifimac());
                if (OneEntry.getGetout() == 0) {
                    map.put(ITEM_LOGOFF, false);
                } else {
                    map.put(ITEM_LOGOFF, true);
                }
                arraylist.add(map);
                adapter.notifyDataSetChanged();
                justifyListViewHeightBasedOnChildren(lv);
            }
            wifiDbDataSource.close();
            adapter.updateCheckedBoxes(arraylist);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Emptying the list here means a return always starts from an empty list that onResume
        // refills.
        clearAdapter(adapter, arraylist);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // Both buttons first clear focus so a coordinate edit in progress is saved before the
        // action runs.
        int id = v.getId();
        if (id == R.id.buttonWifiScan) {
            DoClearFocus();
            startWifiScan();
        }
        if (id == R.id.buttonDeleteDB) {
            DoClearFocus();
            deleteDatabase();
        }
    }

    /**
     * Runs on the main thread and can block it for up to two seconds while Wi-Fi turns on.
     */
    private void startWifiScan() {
        // The receiver is registered before startScan so the results broadcast cannot be missed.
        addRegisterReceiver();

        Boolean ready = false;

        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(getApplicationContext(), getString(R.string.wifiDisabled), Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }

        // wait up to 2 seconds for the wifi to come up
        for (int i = 0; i < 20; i++) {
            // Twenty polls of 100 ms each. Setting i to 20 ends the loop early, either once Wi-Fi
            // is on or when the wait is interrupted.
            if (wifiManager.isWifiEnabled()) {
                ready = true;
                i = 20;
            } else {
                try {
                    // wait must hold this object's monitor, otherwise it throws
                    // IllegalMonitorStateException.
                    synchronized (this) {
                        wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    i = 20;
                }
            }
        }

        // If Wi-Fi stays off, no scan starts and the receiver stays registered until the next
        // press or onDestroy unregisters it.
        if (!ready) {
            Toast.makeText(getApplicationContext(), getString(R.string.wifiNotStarted), Toast.LENGTH_LONG).show();
        } else {
            wifiManager.startScan();
        }
    }

    /**
     * Clears the shown list first, then removes every stored entry and reports the count returned
     * by deleteAllEntries, e.g. "3 entries deleted from database".
     */
    private void deleteDatabase() {
        clearAdapter(adapter, arraylist);
        try {
            wifiDbDataSource.open();
            int rows;
            rows = wifiDbDataSource.deleteAllEntries();
            Toast.makeText(getApplicationContext(), Integer.toString(rows) + " entries deleted from database", Toast.LENGTH_LONG).show();
            wifiDbDataSource.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the list's height to fit every row. Each row is measured unconstrained and 50 pixels
     * are added, plus one divider between each pair of rows. Example: 3 rows of 100 px with a 2 px
     * divider give 3 × 150 + 2 × 2 = 454.
     */
    public void justifyListViewHeightBasedOnChildren (ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view just for measuring.
            View listItem = adapter.getView(i, null, listView);
            // A measure spec of 0 means unspecified size, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += (listItem.getMeasuredHeight() + 50);
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }

    /**
     * Empties the shared list and shrinks the view to match; used before every rebuild and on
     * pause.
     */
    private void clearAdapter(SettingsWifiListAdapter adapter, ArrayList<HashMap<String, Object>> arraylist) {
        arraylist.clear();
        adapter.notifyDataSetChanged();
        justifyListViewHeightBasedOnChildren(lv);
    }

    /**
     * Losing focus fires the coordinate fields' listeners, which store any edited value.
     */
    private void DoClearFocus() {
        editTextIPFixLatitude.clearFocus();
        editTextIPFixLongitude.clearFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the first key-down of a held back key, so a long press does not open the
        // location screen repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            DoClearFocus();

            Intent intent = new Intent(this, SettingsLocationActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wifi, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Wraps each title in a white span over its whole length, so every menu entry shows white
        // text.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            String title = menuItem.getTitle().toString();
            Spannable spannable = new SpannableString(title);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            menuItem.setTitle(spannable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes to the location settings, as the back key and a right swipe do.
        if (id == android.R.id.home) {
            DoClearFocus();

            Intent intentHome = new Intent(this, SettingsLocationActivity.class);
            startActivity(intentHome);
            finish();
        }

        // Each entry below opens its screen and finishes this one, so the settings screens replace
        // each other rather than stacking.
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

    @Override
    public void onDestroy() {
        // Unregisters a receiver that is still waiting, e.g. after Wi-Fi failed to start, so it
        // does not outlive the activity.
        if (receiver != null) {
            if (receiverRegistered) unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
