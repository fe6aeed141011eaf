/*
 * Edits the IP-Symcon connection settings, including server, port, user, password, three numeric
 * values, API text, a certificate text and an SSL switch, all read from and written back through
 * one ThiemoParameter instance. onCreate sets up the toolbar and then wires swipes, buttons, text
 * fields, the switch and a Bluetooth receiver. Text fields save only when they lose focus, while
 * the switch saves on every change. Every way off the screen (swipe, button, menu, back key) first
 * calls DoClearFocus, which forces pending field edits to be saved and then calls
 * sendNewDataWearable and setIpFirst(true) before the next activity starts and this one finishes.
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

public class SettingsIPSymconActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Receives the swipe listener; the settings form scrolls inside it, so swipes anywhere over
     * the form are caught.
     */
    private ScrollView scrollView;
    /**
     * Single settings holder shared by every listener in this screen; all reads and writes of the
     * shown values go through it.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Kept in a field so onDestroy can unregister the same instance that addBluetoothWatcher
     * registered.
     */
    private HeadsetStateReceiver receiver;
    /**
     * Assigned in addListenerOnEditText and read by DoClearFocus, so that method must have run
     * before any navigation path can fire.
     */
    private EditText editTextIPServer, editTextIPPort,editTextIPUser,editTextIPPassword,editTextIPSend,editTextIPReceive,editTextIPBattery,editTextIPApi, editTextIPCertificate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thiemoParameter = new ThiemoParameter(this.getApplicationContext(),2);
        setContentView(R.layout.activity_settingsipsymcon);
        // setSupportActionBar must come before getSupportActionBar, which otherwise has no bar to
        // return and the whole block is skipped.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Picks the back-arrow size by the smallest screen width: below 600 dp the 24dp icon
            // is used, otherwise the 48dp one. A 411 dp phone gets 24dp and a 800 dp tablet gets
            // 48dp.
            int screenSize = this.getResources().getConfiguration().smallestScreenWidthDp;
            if (screenSize < 600) {
                Drawable icon = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_24dp);
                if (icon != null) {
                    // SRC_ATOP keeps the icon's shape and paints it in textColorPrimary; a null
                    // drawable is skipped and the default up indicator stays.
                    icon.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(icon);
                }
            }
            else {
                Drawable icon = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_48dp);
                if (icon != null) {
                    icon.setColorFilter(ContextCompat.getColor(this,R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(icon);
                }
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        scrollView = findViewById(R.id.scrollViewSymcon);
        // Order matters: the text fields are filled from stored values before the switch and
        // receiver are set up, and the field references that DoClearFocus uses are assigned here.
        addSwipeListener();
        addListenerOnButton();
        addListenerOnEditText();
        addListenerOnSwitch();
        addBluetoothWatcher();
    }

    private void addSwipeListener(){
        scrollView.setOnTouchListener(new ThiemoSwipe(SettingsIPSymconActivity.this.getApplicationContext()){
            @Override
            public void onSwipeLeft() {
                DoClearFocus();
                Intent myIntent = new Intent(SettingsIPSymconActivity.this.getApplicationContext(),SettingsVoiceActivity.class);
                SettingsIPSymconActivity.this.startActivity(myIntent);
                SettingsIPSymconActivity.this.finish();
            }
            @Override
            public void onSwipeRight() {
                DoClearFocus();
                Intent myIntent = new Intent(SettingsIPSymconActivity.this.getApplicationContext(),MainActivity.class);
                SettingsIPSymconActivity.this.startActivity(myIntent);
                SettingsIPSymconActivity.this.finish();
            }
        });
    }

    /**
     * All six buttons share this activity as listener; onClick tells them apart by view id.
     */
    private void addListenerOnButton(){
        ImageButton ib = findViewById(R.id.imageButtonWidgetVoice);
        ib.setOnClickListener(this);
        ib = findViewById(R.id.imageButtonNFC);
        ib.setOnClickListener(this);
        ib = findViewById(R.id.imageButtonApp);
        ib.setOnClickListener(this);
        ib = findViewById(R.id.imageButtonServer);
        ib.setOnClickListener(this);
        ib = findViewById(R.id.imageButtonLocation);
        ib.setOnClickListener(this);
        ib = findViewById(R.id.imageButtonWatch);
        ib.setOnClickListener(this);
    }

    private void addListenerOnEditText(){
        editTextIPServer = findViewById(R.id.editTextIPServer);
        // Each field is filled from its stored value before its listener is attached; setText does
        // not change focus, so filling never writes back.
        editTextIPServer.setText(thiemoParameter.getIpServer());
        editTextIPServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saves only when focus leaves the field, and only when the text differs from the
                // stored value, so tabbing through unchanged fields calls no setter.
                if(!hasFocus){
                    if(!thiemoParameter.getIpServer().equals(editTextIPServer.getText().toString())){
                        thiemoParameter.setIpServer(editTextIPServer.getText().toString());
                    }
                }
            }
        });
        editTextIPPort = findViewById(R.id.editTextIPPort);
        editTextIPPort.setText(thiemoParameter.getIpPort());
        editTextIPPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!thiemoParameter.getIpPort().equals(editTextIPPort.getText().toString())){
                        thiemoParameter.setIpPort(editTextIPPort.getText().toString());
                    }
                }
            }
        });
        editTextIPUser = findViewById(R.id.editTextIPUser);
        editTextIPUser.setText(thiemoParameter.getIpUser());
        editTextIPUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!thiemoParameter.getIpUser().equals(editTextIPUser.getText().toString())){
                        thiemoParameter.setIpUser(editTextIPUser.getText().toString());
                    }
                }
            }
        });
        editTextIPPassword = findViewById(R.id.editTextIPPassword);
        editTextIPPassword.setText(thiemoParameter.getIpPassword());
        editTextIPPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!thiemoParameter.getIpPassword().equals(editTextIPPassword.getText().toString())){
                        thiemoParameter.setIpPassword(editTextIPPassword.getText().toString());
                    }
                }
            }
        });
        editTextIPSend = findViewById(R.id.editTextIPSend);
        // Numeric fields show the stored int as text; the boxing to Integer is only there to call
        // toString.
        editTextIPSend.setText(((Integer) thiemoParameter.getIpSend()).toString());
        editTextIPSend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is read on every focus change, but only used on focus loss.
                String 	message =  editTextIPSend.getText().toString();
                if(!hasFocus){
                    // Comparison is by text, so "07" against a stored 7 counts as a change and is
                    // parsed, storing 7 again.
                    if(!((Integer) thiemoParameter.getIpSend()).toString().equals(message)){
                        // An emptied field stores 0 rather than keeping the old value; the field
                        // itself stays empty until the screen is reopened.
                        if(message.equals("")) thiemoParameter.setIpSend(0);
                        else try {
                            // Integer.valueOf also accepts a leading sign, so "-5" is stored as
                            // -5.
                            thiemoParameter.setIpSend(Integer.valueOf(editTextIPSend.getText().toString()));
                        } catch (NumberFormatException e) {
                            // Text that does not parse, such as "3000000000", keeps the stored
                            // value, which the field shows again.
                            editTextIPSend.setText(((Integer) thiemoParameter.getIpSend()).toString());
                        }
                    }
                }
            }
        });
        editTextIPReceive = findViewById(R.id.editTextIPReceive);
        // Same rules as the send field: empty text stores 0, changed text is parsed, and
        // unparsable text restores the stored value.
        editTextIPReceive.setText(((Integer) thiemoParameter.getIpReceive()).toString());
        editTextIPReceive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String message =  editTextIPReceive.getText().toString();
                if(!hasFocus){
                    if(!((Integer) thiemoParameter.getIpReceive()).toString().equals(message)){
                        if(message.equals("")) thiemoParameter.setIpReceive(0);
                        else try {
                            thiemoParameter.setIpReceive(Integer.valueOf(editTextIPReceive.getText().toString()));
                        } catch (NumberFormatException e) {
                            editTextIPReceive.setText(((Integer) thiemoParameter.getIpReceive()).toString());
                        }
                    }
                }
            }
        });
        editTextIPBattery = findViewById(R.id.editTextIPBattery);
        // Same rules as the send field, applied to the battery value.
        editTextIPBattery.setText(((Integer) thiemoParameter.getIpBattery()).toString());
        editTextIPBattery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String message =  editTextIPBattery.getText().toString();
                if(!hasFocus){
                    if(!((Integer) thiemoParameter.getIpBattery()).toString().equals(message)){
                        if(message.equals("")) thiemoParameter.setIpBattery(0);
                        else try {
                            thiemoParameter.setIpBattery(Integer.valueOf(editTextIPBattery.getText().toString()));
                        } catch (NumberFormatException e) {
                            editTextIPBattery.setText(((Integer) thiemoParameter.getIpBattery()).toString());
                        }
                    }
                }
            }
        });
        editTextIPApi =  findViewById(R.id.editTextIPApi);
        // API and certificate are plain strings saved verbatim on focus loss, like server, port,
        // user and password.
        editTextIPApi.setText(thiemoParameter.getIpApi());
        editTextIPApi.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!thiemoParameter.getIpApi().equals(editTextIPApi.getText().toString())){
                        thiemoParameter.setIpApi(editTextIPApi.getText().toString());
                    }
                }
            }
        });
        editTextIPCertificate = findViewById(R.id.editTextIPCertificate);
        editTextIPCertificate.setText(thiemoParameter.getIpCertificate());
        editTextIPCertificate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!thiemoParameter.getIpCertificate().equals(editTextIPCertificate.getText().toString())){
                        thiemoParameter.setIpCertificate(editTextIPCertificate.getText().toString());
                    }
                }
            }
        });
    }

    private void addListenerOnSwitch() {
        final SwitchCompat swToggle = findViewById(R.id.switchIPSSL);
        // The stored state is applied before the listener is attached, so initialising the switch
        // does not call setIpSsl.
        swToggle.setChecked(thiemoParameter.getIpSsl());

        swToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the text fields, the switch writes on every toggle, and DoClearFocus is
                // not needed for it to be saved.
                thiemoParameter.setIpSsl(isChecked);
            }
        });
    }

    private void addBluetoothWatcher(){
        receiver = new HeadsetStateReceiver(this,thiemoParameter);
        IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver is registered once per action, connect and disconnect; a single
        // unregisterReceiver call in onDestroy removes both registrations.
        registerReceiver(receiver,connectFilter);
        registerReceiver(receiver,disconnectFilter);
    }

    @Override
    protected void onResume() {
        // Only defers to the base class; nothing is saved here, because edits are saved on focus
        // loss and on leaving through DoClearFocus.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        // Separate ifs rather than else-if; the ids are distinct, so at most one branch runs per
        // click.
        if (id == R.id.imageButtonWidgetVoice) {
            // Each branch saves pending edits, starts the target settings screen and finishes this
            // one, so these screens replace each other rather than stacking.
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsVoiceActivity.class);
            startActivity(myIntent);
            finish();
        }
        if (id == R.id.imageButtonNFC) {
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsNFCActivity.class);
            startActivity(myIntent);
            finish();
        }
        if (id == R.id.imageButtonApp) {
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsAppActivity.class);
            startActivity(myIntent);
            finish();
        }
        if (id == R.id.imageButtonServer) {
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsServerActivity.class);
            startActivity(myIntent);
            finish();
        }
        if (id == R.id.imageButtonLocation) {
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsLocationActivity.class);
            startActivity(myIntent);
            finish();
        }
        if (id == R.id.imageButtonWatch) {
            DoClearFocus();
            Intent myIntent = new Intent(this,SettingsWatchActivity.class);
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * clearFocus on the field that holds focus triggers its focus listener with hasFocus false,
     * which saves that field; the order matters because sendNewDataWearable runs only after all
     * fields are written.
     */
    private void DoClearFocus(){
        editTextIPServer.clearFocus();
        editTextIPPort.clearFocus();
        editTextIPUser.clearFocus();
        editTextIPPassword.clearFocus();
        editTextIPSend.clearFocus();
        editTextIPReceive.clearFocus();
        editTextIPBattery.clearFocus();
        editTextIPApi.clearFocus();
        editTextIPCertificate.clearFocus();
        // Called with this activity as context after the saves, so the values it sends include an
        // edit made just before leaving.
        thiemoParameter.sendNewDataWearable(this);
        // Set on every exit path, since each one goes through this method.
        thiemoParameter.setIpFirst(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero limits this to the first key-down event, so holding the back key
        // starts MainActivity once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            DoClearFocus();
            Intent myIntent = new Intent(this,MainActivity.class);
            startActivity(myIntent);
            finish();
        }
        // The event is still passed to the base class after the navigation above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The returned true makes the menu from menu_symcon visible.
        getMenuInflater().inflate(R.menu.menu_symcon, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Each item title is rebuilt as a span coloured white over its full length; with an empty
        // title the span covers zero characters.
        for (int i=0;i<menu.size();i++)
        {
            MenuItem mi = menu.getItem(i);
            String title = mi.getTitle().toString();
            Spannable newTitle = new SpannableString(title);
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

        // The home arrow has no return here, so it falls through the remaining checks, matches
        // none, and reaches the base class call at the end.
        if (id == android.R.id.home) {
            Intent myIntent = new Intent(this,MainActivity.class);
            startActivity(myIntent);
            finish();
        }

        // Choosing this screen's own entry starts a fresh instance and finishes the current one,
        // which reloads all fields from stored values.
        if (id == R.id.action_ipsymcon_settings) {
            Intent myIntent = new Intent(this,SettingsIPSymconActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_voice_settings) {
            Intent myIntent = new Intent(this,SettingsVoiceActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_nfc_settings) {
            Intent myIntent = new Intent(this,SettingsNFCActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_app_settings) {
            Intent myIntent = new Intent(this,SettingsAppActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_server_settings) {
            Intent myIntent = new Intent(this,SettingsServerActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_location_settings) {
            Intent myIntent = new Intent(this,SettingsLocationActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_wear_settings) {
            Intent myIntent = new Intent(this,SettingsWatchActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_startstop_settings) {
            Intent myIntent = new Intent(this,StartStopActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.action_webcam_settings) {
            Intent myIntent = new Intent(this,SettingsWebCamActivity.class);
            startActivity(myIntent);
            finish();
            return true;
        }

        // Ids not handled above go to the base class, which decides the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy releases the receiver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
