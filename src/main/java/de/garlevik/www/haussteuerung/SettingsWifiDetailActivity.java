/*
 * Shows and edits one stored Wifi entry, found by the SSID and MAC passed in the "ssidAndMac"
 * intent extra. onCreate first creates the data source, then loads the entry into wifiDbOneEntry,
 * and only then binds the views, because the text fields and switches are filled from that entry.
 * Each field or switch listener changes the in-memory entry and passes it to the matching
 * updateOnly call, opening and closing the database around every write. Text fields save only when
 * they lose focus, so the back key, the Up button, a right swipe and the delete button all clear
 * focus first, letting pending edits be stored before the screen closes.
 */
package de.garlevik.www.haussteuerung;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingsWifiDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One data source serves every read, update and delete in this screen; each use opens it just
     * before and closes it right after.
     */
    private WifiDbDataSource wifiDbDataSource;
    /**
     * In-memory copy of the row being edited; listeners change one field here, then hand the whole
     * entry to the updateOnly call for that field.
     */
    private WifiDbOneEntry wifiDbOneEntry;
    private ScrollView scrollView;
    /**
     * These three fields are kept so DoClearFocus can reach them; they are assigned in
     * addListenerOnEditText, so DoClearFocus must not run before that method has.
     */
    private EditText editTextIPFixLatitude;
    private EditText editTextIPFixLongitude;
    private EditText editTextIPWifiVariable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingswifidetail);

        // Get the Toolbar as ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Change color of ActionBar Home Icon
        if (getSupportActionBar() != null) {
            // The arrow drawable is tinted with the primary text color before it becomes the Up
            // indicator.
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
            upArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            // Show Action Home Menu Button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Add activity to action bar back stack
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollViewWifiDetail);

        // Must run before getIntentExtras, which opens this data source to load the entry.
        addDatabaseSource();

        // Every later setup step reads wifiDbOneEntry, so the entry has to be loaded here first.
        getIntentExtras();

        // The swipe handlers call DoClearFocus, which uses edit text fields assigned later in
        // addListenerOnEditText; swipes only arrive after onCreate returns, so the fields are set
        // by then.
        addSwipeListener();

        addListenerOnButton();

        fillSsidBssid();

        addListenerOnEditText();

        addListenerOnSwitch();
    }

    private void addDatabaseSource() {
        wifiDbDataSource = new WifiDbDataSource(this); // new DataSource
    }

    /**
     * Splits the extra into SSID and MAC, taking the MAC as the last 17 characters and the SSID as
     * everything before the one separator character in front of it, then loads the matching row.
     * If the lookup throws, the error is only logged and wifiDbOneEntry stays null.
     */
    private void getIntentExtras(){
        String ssidAndMac = getIntent().getStringExtra("ssidAndMac");

        // first get the SSID by cutting off the separator and the mac address, because the SSID can contain special chars
        // secondly get only the Wifi mac address at the end

        StringBuffer myStringBuffer = new StringBuffer(ssidAndMac);
        // Inserting the empty subsequence at index 0 leaves the buffer unchanged; the delete then
        // cuts the last 18 characters, the separator plus a 17-character MAC. Example: a
        // 25-character value of 7 SSID characters, separator and MAC gives delete(7, 25), leaving
        // the 7-character SSID. The extra must hold at least 18 characters for this cut.
        String name   = myStringBuffer.insert(0, myStringBuffer.subSequence(myStringBuffer.length(), myStringBuffer.length())).delete(myStringBuffer.length() - 1 - 17,myStringBuffer.length()).toString();

        String wifimac;

        if (ssidAndMac.length() >= 17) {
            wifimac   = ssidAndMac.substring(ssidAndMac.length() - 17);
        } else {
            wifimac = "";
        }

        try {
            // open database
            wifiDbDataSource.open();

            // receive the entry matching name and mac address
            wifiDbOneEntry = wifiDbDataSource.getAllColumns(name, wifimac);

            // close database
            wifiDbDataSource.close();

        } catch (Exception e) {
            e.printStackTrace(); // Log error to Logcat
        }
    }

    /**
     * Touches on the scroll view go to the ThiemoSwipe overrides below: a left swipe only clears
     * focus, which saves an edited field, and a right swipe also closes the screen.
     */
    private void addSwipeListener(){
        /* ---------------- swipe activity detection . -------------------------------------------------------------------- */
        scrollView.setOnTouchListener(new de.garlevik.www.haussteuerung.ThiemoSwipe(getApplicationContext()) {
            public void onSwipeLeft() {
                // only clear focus on swipe to left
                DoClearFocus();
            }

            public void onSwipeRight() {
                // close activity on swipe to right
                DoClearFocus();
                // Focus is cleared before finish so the focus-loss listeners store the edited
                // field first.
                finish();
            }
        });
        /* ---------------- swipe activity detection . -------------------------------------------------------------------- */

    }

    private void addListenerOnButton() { // set Listener to all Button's

        Button button_delete;

        // [Delete Database Entry]
        button_delete = (Button) findViewById(R.id.buttonDeleteDbEntry);
        // The activity itself handles the click in onClick, which switches on the view id.
        button_delete.setOnClickListener(this);

    }

    /**
     * Name and MAC are shown from the loaded entry, not from the intent extra, so this relies on
     * getIntentExtras having set wifiDbOneEntry.
     */
    private void fillSsidBssid(){
        /* ---------------- fill SSID and BSSID . ---------------------------------------------------------------------------------- */
        // TextName
        TextView textViewIPWifiName = (TextView)findViewById(R.id.textViewIPWifiName);
        textViewIPWifiName.setText(wifiDbOneEntry.getName());

        // MacBssid
        TextView textViewIPWifiBssidName = (TextView)findViewById(R.id.textViewIPWifiBssidName);
        textViewIPWifiBssidName.setText(wifiDbOneEntry.getWifimac());
    }

    /**
     * Sets up all three edit fields the same way: show the stored value, and on focus loss write
     * the text only if it differs from the stored value's string form, with an empty field storing
     * a default read from string resources.
     */
    private void addListenerOnEditText(){

        /* ---------------- EditTextLatitude . -------------------------------------------------------------------- */
        editTextIPFixLatitude = (EditText)findViewById(R.id.editTextIPFixLatitude);
        // get Locale support (depends on the decimal separator)
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // EditText only supports decimal input
        editTextIPFixLatitude.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8)});
        // Digits (uses added Locale/symbol)
        editTextIPFixLatitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" +symbols.getDecimalSeparator()));
        editTextIPFixLatitude.setText(String.format(String.valueOf(wifiDbOneEntry.getLatitude()),"%.8d"));
        // Saving happens only on focus loss, which DoClearFocus also triggers on every way out of
        // the screen.
        editTextIPFixLatitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Commas become dots because Double.valueOf only parses a dot, while the key
                // listener lets users in comma locales type a comma. Example: stored 52.5 and text
                // "52,5" become "52.5" on both sides, so nothing is written; "52,6" takes the
                // non-empty branch and stores 52.6.
                String eTLatitude = editTextIPFixLatitude.getText().toString().replaceAll(",", ".");  // replace comma with dot!
               // only save when focus is lost
               if (!hasFocus) {
                   // only save when the value changed; an empty text stores the default
                   if (!(String.valueOf(wifiDbOneEntry.getLatitude()).equals(eTLatitude))) {
                       if (eTLatitude.equals("")){
                           try {
                               // open database
                               wifiDbDataSource.open();
                               // The default string resource is parsed with Double.valueOf, so it
                               // has to be written with a dot as separator.
                               wifiDbOneEntry.setLatitude(Double.valueOf(String.format(getString(R.string.ipFixLatitudeWifiDefault),"%.8d")));
                               wifiDbDataSource.updateOnlyLatitude(wifiDbOneEntry);
                               wifiDbDataSource.close();

                           } catch (Exception e) {
                               e.printStackTrace(); // Log error to Logcat
                           }
                       } else {
                           try {
                               // open database
                               wifiDbDataSource.open();
                               // Text Double.valueOf can't parse, such as a lone separator, throws
                               // NumberFormatException before setLatitude runs; it is logged, the
                               // database closed and the entry left unchanged.
                               wifiDbOneEntry.setLatitude(Double.valueOf(String.format(eTLatitude,"%.8d").replaceAll(",",".")));
                               wifiDbDataSource.updateOnlyLatitude(wifiDbOneEntry);
                               wifiDbDataSource.close();

                           } catch (Exception e) {
                               e.printStackTrace(); // Log error to Logcat
                               wifiDbDataSource.close();
                           }
                       }
                  }
                }
            }
        });
        /* ---------------- EditTextLatitude . -------------------------------------------------------------------- */

        /* ---------------- editTextIPFixLongitude . -------------------------------------------------------------------- */
        editTextIPFixLongitude = (EditText)findViewById(R.id.editTextIPFixLongitude);
        // get Locale support (depends on the decimal separator)
        DecimalFormatSymbols longitudeSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // EditText only supports decimal input
        editTextIPFixLongitude.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8)});
        // Digits (uses added Locale/symbol)
        editTextIPFixLongitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" +longitudeSymbols.getDecimalSeparator()));
        // Longitude is handled exactly like latitude above, but reads and writes the longitude
        // field and calls updateOnlyLongitude.
        editTextIPFixLongitude.setText(String.format(String.valueOf(wifiDbOneEntry.getLongitude()),"%.8d"));
        editTextIPFixLongitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String eTLongitude = editTextIPFixLongitude.getText().toString().replaceAll(",", ".");  // replace comma with dot!
                // only save when focus is lost
                if (!hasFocus) {
                    // only save when the value changed; an empty text stores the default
                    if (!(String.valueOf(wifiDbOneEntry.getLongitude()).equals(eTLongitude))) {
                        if (eTLongitude.equals("")){
                            try {
                                // open database
                                wifiDbDataSource.open();
                                wifiDbOneEntry.setLongitude(Double.valueOf(String.format(getString(R.string.ipFixLongitudeWifiDefault),"%.8d")));
                                wifiDbDataSource.updateOnlyLongitude(wifiDbOneEntry);
                                wifiDbDataSource.close();

                            } catch (Exception e) {
                                e.printStackTrace(); // Log error to Logcat
                            }
                        } else {
                            try {
                                // open database
                                wifiDbDataSource.open();
                                wifiDbOneEntry.setLongitude(Double.valueOf(String.format(eTLongitude,"%.8d").replaceAll(",",".")));
                                wifiDbDataSource.updateOnlyLongitude(wifiDbOneEntry);
                                wifiDbDataSource.close();

                            } catch (Exception e) {
                                e.printStackTrace(); // Log error to Logcat
                                wifiDbDataSource.close();
                            }
                        }
                    }
                }
            }
        });
        /* ---------------- editTextIPFixLongitude . -------------------------------------------------------------------- */

        /* ---------------- editTextIPWifiVariable . -------------------------------------------------------------------- */
        editTextIPWifiVariable = (EditText)findViewById(R.id.editTextIPWifiVariable);
        // A stored 0 is shown as an empty field rather than "0".
        String strWifiVar = "";
        // Convert received integer from database to string
        if (wifiDbOneEntry.getSymconwifi() == 0) {
            strWifiVar = "";
        } else {
            strWifiVar = String.valueOf(wifiDbOneEntry.getSymconwifi());
        }
        editTextIPWifiVariable.setText(strWifiVar);
        editTextIPWifiVariable.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String eTWifiVariable = editTextIPWifiVariable.getText().toString();
                // only save when focus is lost
                if (!hasFocus) {
                    // only save when the value changed; an empty text stores the default
                    if (!(String.valueOf(wifiDbOneEntry.getSymconwifi()).equals(eTWifiVariable))) {
                        // With a stored 0 the field starts empty, yet "0" never equals "", so
                        // losing focus on that untouched empty field still writes the default from
                        // textViewIPWifiVariableDefaultDb.
                        if (eTWifiVariable.equals("")){
                            try {
                                // open database
                                wifiDbDataSource.open();
                                wifiDbOneEntry.setSymconwifi(Integer.valueOf(getString(R.string.textViewIPWifiVariableDefaultDb)));
                                wifiDbDataSource.updateOnlySymconWifi(wifiDbOneEntry);
                                wifiDbDataSource.close();

                            } catch (Exception e) {
                                e.printStackTrace(); // Log error to Logcat
                            }
                        } else {
                            try {
                                // open database
                                wifiDbDataSource.open();
                                // Non-numeric text or a number outside the int range makes
                                // Integer.valueOf throw NumberFormatException; it is logged, the
                                // database closed and the entry left as it was.
                                wifiDbOneEntry.setSymconwifi(Integer.valueOf(eTWifiVariable));
                                wifiDbDataSource.updateOnlySymconWifi(wifiDbOneEntry);
                                wifiDbDataSource.close();

                            } catch (Exception e) {
                                e.printStackTrace(); // Log error to Logcat
                                wifiDbDataSource.close();
                            }
                        }
                    }
                }
            }
        });
        /* ---------------- editTextIPWifiVariable . -------------------------------------------------------------------- */

    }

    /**
     * Each switch is set from its stored flag before its listener is attached, so the initial
     * setChecked does not write to the database; afterwards every toggle stores 1 or 0 in the
     * entry and calls the matching updateOnly method.
     */
    private void addListenerOnSwitch(){

        /* ---------------- Switch Login . -------------------------------------------------------------------- */
        final SwitchCompat switchIPLogon = (SwitchCompat) findViewById(R.id.switchIPLogon);
        // Any nonzero stored value counts as on, here and for the other switches.
        switchIPLogon.setChecked((wifiDbOneEntry.getGetin() != 0));
        switchIPLogon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiDbOneEntry.setGetin(1);
                } else {
                    wifiDbOneEntry.setGetin(0);
                }
                try {
                    // open database
                    wifiDbDataSource.open();
                    wifiDbDataSource.updateOnlyGetin(wifiDbOneEntry);
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });

        /* ---------------- Switch Logoff . -------------------------------------------------------------------- */
        final SwitchCompat switchIPLogoff = (SwitchCompat) findViewById(R.id.switchIPLogoff);
        switchIPLogoff.setChecked((wifiDbOneEntry.getGetout() != 0));
        switchIPLogoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiDbOneEntry.setGetout(1);
                } else {
                    wifiDbOneEntry.setGetout(0);
                }
                try {
                    // open database
                    wifiDbDataSource.open();
                    wifiDbDataSource.updateOnlyGetout(wifiDbOneEntry);
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });

        /* ---------------- Switch Login Location Detail . -------------------------------------------------------------------- */
        final SwitchCompat switchIPLogonDetail = (SwitchCompat) findViewById(R.id.switchIPLogonDetail);
        if (wifiDbOneEntry.getInlocdeact() != 0) {
            switchIPLogonDetail.setChecked(true);
        } else {
            switchIPLogonDetail.setChecked(false);
        }
        switchIPLogonDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiDbOneEntry.setInlocdeact(1);
                } else {
                    wifiDbOneEntry.setInlocdeact(0);
                }
                try {
                    // open database
                    wifiDbDataSource.open();
                    wifiDbDataSource.updateOnlyLocDeact(wifiDbOneEntry);
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });

        /* ---------------- Switch Logoff Location Detail . -------------------------------------------------------------------- */
        final SwitchCompat switchIPLogoffDetail = (SwitchCompat) findViewById(R.id.switchIPLogoffDetail);
        if (wifiDbOneEntry.getOutlocact() != 0) {
            switchIPLogoffDetail.setChecked(true);
        } else {
            switchIPLogoffDetail.setChecked(false);
        }
        switchIPLogoffDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiDbOneEntry.setOutlocact(1);
                } else {
                    wifiDbOneEntry.setOutlocact(0);
                }
                try {
                    // open database
                    wifiDbDataSource.open();
                    wifiDbDataSource.updateOnlyLocAct(wifiDbOneEntry);
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });

        /* ---------------- Switch Location Device . -------------------------------------------------------------------- */
        final SwitchCompat switchIPLocationDevice = (SwitchCompat) findViewById(R.id.switchIPLocationDevice);
        if (wifiDbOneEntry.getDeviceloc() != 0) {
            switchIPLocationDevice.setChecked(true);
        } else {
            switchIPLocationDevice.setChecked(false);
        }
        // the user can't toggle this switch
        switchIPLocationDevice.setClickable(false);
        // Taps don't toggle this switch, but a checked change made in code still reaches this
        // listener and stores the flag.
        switchIPLocationDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiDbOneEntry.setDeviceloc(1);
                } else {
                    wifiDbOneEntry.setDeviceloc(0);
                }
                try {
                    // open database
                    wifiDbDataSource.open();
                    wifiDbDataSource.updateOnlyLocDevice(wifiDbOneEntry);
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });

     }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /* ---------------- OnClickListener . -------------------------------------------------------------------- */
    public void onClick(View v) {
        // In the shown code only the delete button is registered with this listener, in
        // addListenerOnButton.
        switch (v.getId()) {
            // Focus is cleared first so a pending edit is saved before the row is deleted and the
            // screen closes.
            case R.id.buttonDeleteDbEntry:
                // [Delete Database Entry]
                DoClearFocus();

                // Database delete current entry
                deleteDatabaseEntry();
                break;
        }
    }
    /* ---------------- OnClickListener . -------------------------------------------------------------------- */

    private void deleteDatabaseEntry() {
        // The toast shows the row count returned by deleteCurrentEntry, e.g. "1 entry deleted from
        // database", and finish then closes this screen. On an exception its text is shown as a
        // toast instead and the screen stays open.
        try {
            // open database
            wifiDbDataSource.open();
            int deletedRows = wifiDbDataSource.deleteCurrentEntry(wifiDbOneEntry);
            Toast.makeText(getApplicationContext(),  deletedRows + " entry deleted from database", Toast.LENGTH_LONG).show();
            // close database
            wifiDbDataSource.close();

            finish();

        } catch (Exception e) {
            e.printStackTrace(); // Log error to Logcat
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clearing focus fires the onFocusChange listeners with hasFocus false, which is what saves an
     * edited field; every finish call in this activity comes right after a call to this method.
     */
    private void DoClearFocus(){
        editTextIPFixLatitude.clearFocus();
        editTextIPFixLongitude.clearFocus();
        editTextIPWifiVariable.clearFocus();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode ==  KeyEvent.KEYCODE_BACK){
            // only act in one case: the key was initially pressed down (not repeated)
            // need to track that because each down press will always be followed by one down repeat and one up
            // but want only one action-taken call
            if (event.getRepeatCount() == 0) {
                DoClearFocus();
                finish();
            }
        }
        // Every key event, the handled back press included, is also passed on to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        getMenuInflater().inflate(R.menu.menu_wifi_detail, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for(int i = 0; i < menu.size();   i++){
            MenuItem mi = menu.getItem(i);

            // color the menu item title white
            Spannable mNewTitle = new SpannableString(mi.getTitle().toString());
            // The span covers the whole title, from 0 to its length, so every character draws
            // white whatever the theme's text color.
            mNewTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(mNewTitle);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up clears focus so edits are saved, then closes the screen; the item is also
                // passed on to super.
                DoClearFocus();
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
