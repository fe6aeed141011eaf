package de.garlevik.www.haussteuerung;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Start screen: sets the stored settings up, sends what is said or typed to IP-Symcon and shows
 * its answer in textViewReceive.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final static int checkspeech = 1111;
    private ThiemoParameter thiemoParameter;
    private ThiemoVoice thiemoVoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ThiemoParameter(getApplicationContext(), 1).doEncryption();
        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
        if (!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
            new ThiemoLanguage(getApplicationContext(), this).setLocale(thiemoParameter.getIpLanguage(), false);
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);

        findViewById(R.id.buttonVoice).setOnClickListener(this);
        showButton(R.id.buttonText, thiemoParameter.getIpTextShow());
        showButton(R.id.buttonInfo, thiemoParameter.getIpInfoShow());
        showButton(R.id.buttonWebFront, thiemoParameter.getIpWebFrontShow());

        ScrollView scrollView = findViewById(R.id.scrollViewMain);
        scrollView.setOnTouchListener(new ThiemoSwipe(getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                startActivity(new Intent(MainActivity.this, SettingsIPSymconActivity.class));
            }

            @Override
            public void onSwipeRight() {
                startActivity(new Intent(MainActivity.this, StartStopActivity.class));
            }
        });

        // WebFrontActivity sets the flag when it returns here, so it is not opened again.
        if (thiemoParameter.getIpWebFrontMode() && !Boolean.TRUE.equals(ThiemoRunningActivity.NotCallAutomaticWebFront)) {
            startActivity(new Intent(this, WebFrontActivity.class));
        }
    }

    private void showButton(int id, boolean show) {
        Button button = findViewById(id);
        button.setOnClickListener(this);
        button.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonVoice) {
            thiemoVoice.callSpeechRecognition(1);
        }
        if (v.getId() == R.id.buttonText) {
            new PromptDialog(this, R.string.textInput, R.string.textInputText) {
                @Override
                public boolean onOkClicked(String input) {
                    sendInput(input);
                    return true;
                }
            }.show();
        }
        if (v.getId() == R.id.buttonInfo) {
            startActivity(new Intent(this, Info.class));
        }
        if (v.getId() == R.id.buttonWebFront) {
            startActivity(new Intent(this, WebFrontActivity.class));
        }
    }

    /**
     * Checks the connection, sends the input to the receive variable and reads the answer from
     * the send variable, as the widgets do.
     */
    private void sendInput(String input) {
        thiemoVoice.setThiemovoiceinput(input);
        if (thiemoParameter.getIpSpeech() && thiemoParameter.getIpReadResponse()) {
            thiemoVoice.setThiemovoiceoutput(input);
            thiemoVoice.speak(false);
        }
        if (thiemoParameter.getIpFirst()) {
            SymconSendVariables.send(this, getApplicationContext(), R.layout.activity_main, "checkconnection", 0, 0, "", false, 0, thiemoParameter, thiemoVoice, null, "", 0, null, null);
            SymconSendVariables.send(this, getApplicationContext(), R.layout.activity_main, "sendinput", thiemoParameter.getIpReceive(), 0, thiemoVoice.getThiemovoiceinput(), false, 0, thiemoParameter, thiemoVoice, null, "", 0, null, null);
            SymconSendVariables.send(this, getApplicationContext(), R.layout.activity_main, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0, thiemoParameter, thiemoVoice, null, "", 0, null, null);
        } else {
            thiemoVoice.setThiemovoiceoutput(getString(R.string.second));
            thiemoVoice.speak(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == checkspeech && resultCode == RESULT_OK && data != null) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid == null || thingsYouSaid.isEmpty()) {
                if (thiemoParameter.getIpSpeech() && thiemoParameter.getIpReadResponse()) {
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.noVoiceDetection));
                    thiemoVoice.speak(true);
                }
            } else {
                sendInput(thingsYouSaid.get(0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        thiemoVoice.onDestroy();
        super.onDestroy();
    }
}
