/*
 * Shows the info screen with a toolbar and an options menu. The toolbar's back arrow is chosen by
 * screen width and tinted to the primary text color. The menu titles are recolored white each time
 * the menu is prepared. Choosing a settings entry opens the matching activity and finishes this
 * one, so pressing back there does not return here; the home button only finishes the activity.
 */
package de.garlevik.www.haussteuerung;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

/**
 * Suppresses the IDE's constant-condition warnings for the whole class, such as those on the
 * nullable drawable results used in onCreate.
 */
@SuppressWarnings("ConstantConditions")
public class Info extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            // Screens whose smallest width is under 600dp get the 24dp arrow, larger ones the 48dp
            // arrow. SRC_ATOP tints only the arrow's opaque pixels.
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            } else {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp);
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
            // Both flags are needed for the up arrow to appear and be clickable; the click arrives
            // in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are only logged with the view id; no action follows.
        Log.d("InfoActivity", "onClick" + view.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before every menu display and wraps each title in a SpannableString with a white
        // foreground span over its full length. This overrides the theme's menu text color.
        for(int i = 0; i < menu.size(); i++) {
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
        // The home case does not return, so after finish() the id continues through the checks
        // below and ends at super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            finish();
        }
        // Each settings entry starts its activity, finishes Info and returns true to mark the item
        // as handled.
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
            Intent intent = new Intent(this,SettingsAppActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_server_settings) {
            Intent intent = new Intent(this,SettingsServerActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_location_settings) {
            Intent intent = new Intent(this,SettingsLocationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_wear_settings) {
            Intent intent = new Intent(this,SettingsWatchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_startstop_settings) {
            Intent intent = new Intent(this,StartStopActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_webcam_settings) {
            Intent intent = new Intent(this,SettingsWebCamActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        // Ids not matched above, including home, go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
