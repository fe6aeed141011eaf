package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Started by SocketServerThread for the openUrl command, with the URL in the String extra "Uri".
 * It hands that URL to whatever app views it (ACTION_VIEW) and finishes at once; it has no layout.
 */
public class UrlOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("Uri");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);

        finish();
    }
}
