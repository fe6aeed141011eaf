/*
 * Runs offline wake-word spotting with the pocketsphinx recognizer and, once the keyword is heard,
 * hands over to online speech recognition through ThiemoVoiceService. onCreate builds the
 * parameter and voice objects and starts ServiceSpeechStandby. onStartCommand shows a foreground
 * notification and, on the first start only, builds the recognizer on a background thread before
 * starting the wake-up search. A partial hypothesis equal to the keyword stops the recognizer,
 * whose final result reaches onResult; that starts online recognition, and WaitResult polls for
 * its input, then speaks errors or forwards the text via SymconSendVariables. The recognizer is
 * static and is released in onDestroy only after destroy() has been called.
 */
package de.garlevik.www.haussteuerung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServiceSpeech extends Service implements RecognitionListener {

    /**
     * Built with the application context and the value 2; supplies language, keyword, threshold
     * and the speech and flow switches read throughout this class.
     */
    private ThiemoParameter thiemoParameter;
    private ThiemoVoiceService thiemoVoiceService;
    /**
     * Static, so it outlives a single service instance; onDestroy releases it only when destroyNow
     * is set, otherwise it stays in this field.
     */
    private static SpeechRecognizer recognizer = null;
    /**
     * isStarted keeps repeated onStartCommand calls from building a second recognizer; foundall is
     * written by the background setup and read in onPostExecute; destroyNow is set only by
     * destroy().
     */
    private boolean isStarted, foundall, destroyNow;
    private Handler mHandler;

    /**
     * Static intent for ServiceSpeechStandby, created in onCreate and reused by destroy() to stop
     * that same service.
     */
    private static Intent intent;

    /**
     * Handed to in-process clients so they can reach this instance through
     * LocalBinder.getService().
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        thiemoParameter = new ThiemoParameter(this.getApplicationContext(), 2);
        thiemoVoiceService = new ThiemoVoiceService(this.getApplicationContext(), thiemoParameter);
        // From Android O on, a service started with startForegroundService must itself call
        // startForeground soon after, so the standby service is started the way the platform level
        // allows.
        intent = new Intent(this.getApplicationContext(), ServiceSpeechStandby.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            this.getApplicationContext().startService(intent);
        else
            this.getApplicationContext().startForegroundService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Without destroyNow, a stop by the system leaves the static recognizer running; with it,
        // the search is cancelled, stopped and the native recognizer shut down before the
        // reference is cleared.
        if (recognizer != null && destroyNow) {
            recognizer.cancel();
            recognizer.stop();
            recognizer.shutdown();
            recognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Created before the setup task is launched because setupRecognizer posts its toasts
        // through this main-looper handler from a background thread, where Toast cannot be shown
        // directly.
        mHandler = new Handler(Looper.getMainLooper());

        // Channels exist only from Android O; the same id 1 is used for notify and
        // startForeground, so the foreground notification replaces the posted one instead of
        // adding a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_GROUP = "homeControl.thiemo.app";
            String NOTIFICATION_CHANNEL_ID = "homeControl.thiemo.app.N1";
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(NOTIFICATION_CHANNEL_GROUP, getText(R.string.notification_title).toString());
            CharSequence name = getText(R.string.notification_message_speechTitle).toString();
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setGroup(NOTIFICATION_CHANNEL_GROUP);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannelGroup(notificationChannelGroup);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_message)
                    .setContentTitle(getText(R.string.notification_title))
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setContentText(getText(R.string.notification_message_speech));

            Intent resultIntent = new Intent(this, StartStopActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(StartStopActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // The pending intent opens StartStopActivity with its parent stack, so back navigation
            // leads to the declared parent rather than leaving the app.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification notification = mBuilder.build();
            if (mNotificationManager != null) {
                mNotificationManager.notify(1, notification);
                startForeground(1, notification);
            }
        }
        // Guarded so that restarts of a sticky service or further start requests reuse the running
        // recognizer instead of syncing assets and building another.
        if (!isStarted) {
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        // The pocketsphinx Assets helper copies the bundled model files to a
                        // directory on storage and returns it; recognizer setup needs real files,
                        // not APK assets.
                        Assets assets = new Assets(ServiceSpeech.this);
                        File assetDir = assets.syncAssets();
                        // Set before setup because setupRecognizer only clears it when a keyword
                        // word is missing, the dictionary cannot be read or setup fails.
                        foundall = true;
                        // When no directory is returned, setup is skipped and foundall keeps the
                        // value set above.
                        if (assetDir != null)
                            setupRecognizer(assetDir);

                    } catch (IOException e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception result) {
                    // Runs on the main thread; the wake-up search starts only when no IOException
                    // escaped and every keyword word was found in the dictionary.
                    if (result == null) {
                        if (foundall)
                            recognizer.startListening((getString(R.string.ipVoiceWakeup)));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with isStarted false on the new instance.
        isStarted = true;


        return START_STICKY;
    }

    /**
     * Builds the recognizer for the English model when the configured language matches the English
     * resource, otherwise for the German model, checks that each keyword word is in the dictionary
     * and registers the keyphrase search under the wake-up name.
     */
    private void setupRecognizer(File assetsDir) throws IOException {

        if (thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageEnglish))) {
            // The setting is used as a negative decimal exponent: a value of 20 gives 10^-20 as
            // keyword threshold, a value of 5 gives 1e-5; values above about 45 fall below the
            // smallest float and become 0 after the cast.
            double recognizerthreshold = Math.pow(10.0, thiemoParameter.getIpVoiceThreshold() * -1.0f);
            try {
                recognizer = SpeechRecognizerSetup.defaultSetup()
                        .setAcousticModel(new File(assetsDir, "en-us-ptm"))
                        .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
                        .setKeywordThreshold((float) recognizerthreshold)
                        .setBoolean("-allphone_ci", true)
                        .getRecognizer();
                recognizer.addListener(this);

                try {
                    // The dictionary is read again from the APK assets path, not from the synced
                    // directory, and split into lines with one word entry each.
                    String filename = "sync/cmudict-en-us.dict";
                    String dictionary = getStringFromFile(filename);
                    String[] lines = dictionary.split("\\n");
                    // The keyword is lowercased, trimmed and split on runs of whitespace, so "Hey
                    // Computer " yields the words "hey" and "computer".
                    String[] words = thiemoParameter.getIpVoiceKeyword().toLowerCase().trim().split("\\s++");

                    for (String word : words) {
                        boolean found = false;
                        for (String line : lines) {
                            // A word counts as found when some line starts with it followed by a
                            // space, for example the line "hey HH EY1" for "hey"; the word is
                            // placed into the pattern as is and all lines are scanned even after a
                            // match.
                            if (line.matches("^" + word + " .*")) {
                                found = true;
                            }
                        }
                        if (!found) {
                            foundall = false;
                            // Each missing word is spoken separately, so the user hears which part
                            // of the keyword cannot be spotted.
                            thiemoVoiceService.setThiemovoiceoutput(getString(R.string.wordNotFound) + " " + word + getString(R.string.inDictionary));
                            thiemoVoiceService.speak(true);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or checking the dictionary also blocks the
                    // keyphrase search and the start of listening.
                    foundall = false;
                    e.printStackTrace();
                }
                // The keyphrase is registered with the same trimmed, lowercased form that was
                // checked; the toast reports success or error on the main thread.
                if (foundall) {
                    recognizer.addKeyphraseSearch(getString(R.string.ipVoiceWakeup), thiemoParameter.getIpVoiceKeyword().toLowerCase().trim());
                    mHandler.post(new ToastRunnable(getString(R.string.offlineServiceStarted)));
                } else {
                    mHandler.post(new ToastRunnable(getString(R.string.offlineServiceError)));
                }
            } catch (IOException e) {
                // Reached when building the recognizer from the model and dictionary files fails;
                // no search is registered and listening is not started.
                foundall = false;
                e.printStackTrace();
            }
        } else {
            // Mirrors the English branch with the German model and dictionary, but uppercases the
            // keyword both for the dictionary check and for the registered keyphrase.
            double recognizerthreshold = Math.pow(10.0, thiemoParameter.getIpVoiceThreshold() * -1.0f);
            try {
                recognizer = SpeechRecognizerSetup.defaultSetup()
                        .setAcousticModel(new File(assetsDir, "de-de-ptm"))
                        .setDictionary(new File(assetsDir, "cmudict-de-de.dict"))
                        .setKeywordThreshold((float) recognizerthreshold)
                        .setBoolean("-allphone_ci", true)
                        .getRecognizer();

                recognizer.addListener(this);

                try {
                    String filename = "sync/cmudict-de-de.dict";
                    String dictionary = getStringFromFile(filename);
                    String[] lines = dictionary.split("\\n");
                    String[] words = thiemoParameter.getIpVoiceKeyword().toUpperCase().trim().split("\\s++");

                    for (String word : words) {
                        boolean found = false;
                        for (String line : lines) {
                            if (line.matches("^" + word + " .*")) {
                                found = true;
                            }
                        }
                        if (!found) {
                            foundall = false;
                            thiemoVoiceService.setThiemovoiceoutput(getString(R.string.wordNotFound) + " " + word + getString(R.string.inDictionary));
                            thiemoVoiceService.speak(true);
                        }
                    }
                } catch (Exception e) {
                    foundall = false;
                    e.printStackTrace();
                }

                if (foundall) {
                    if (recognizer != null)
                        recognizer.addKeyphraseSearch(getString(R.string.ipVoiceWakeup), thiemoParameter.getIpVoiceKeyword().toUpperCase().trim());
                    mHandler.post(new ToastRunnable(getString(R.string.offlineServiceStarted)));
                } else {
                    mHandler.post(new ToastRunnable(getString(R.string.offlineServiceError)));
                }
            } catch (IOException e) {
                foundall = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so the result always ends with a
     * newline and Windows line endings are normalised; the platform default charset is used.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Opens the path inside the APK assets, not on the file system, and closes the stream after
     * reading.
     */
    public String getStringFromFile(String filePath) throws Exception {
        InputStream fin = getApplicationContext().getAssets().open(filePath);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        // Any search other than the wake-up search is dropped when speech ends, so the recognizer
        // always returns to spotting the keyword.
        if (!recognizer.getSearchName().equals(getString(R.string.ipVoiceWakeup))) {
            recognizer.cancel();
            recognizer.startListening(getString(R.string.ipVoiceWakeup));
        }
    }

    /**
     * For bound clients to pause spotting, for example while another component uses the
     * microphone; does nothing before setup.
     */
    public void cancelRequest() {
        if (recognizer != null)
            recognizer.cancel();
    }

    /**
     * Resumes the wake-up search for bound clients; exceptions from the recognizer are only
     * printed.
     */
    public void startListening() {
        if (recognizer != null) {
            try {
                recognizer.startListening(getString(R.string.ipVoiceWakeup));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * destroyNow must be set before stopSelf so that onDestroy releases the static recognizer; the
     * standby service is stopped with the shared intent.
     */
    public void destroy() {
        destroyNow = true;
        getApplicationContext().stopService(intent);
        stopSelf();
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {

        // A null hypothesis means nothing has been decoded yet.
        if (hypothesis == null)
            return;

        String text = hypothesis.getHypstr();

        // The whole partial text must equal the keyword ignoring case; stop then delivers the
        // final hypothesis to onResult, while any other text is discarded by cancelling and
        // restarting the wake-up search.
        if (text.toLowerCase().equals(thiemoParameter.getIpVoiceKeyword().toLowerCase())) {
            if (recognizer != null)
                recognizer.stop();
        } else {
            recognizer.cancel();
            recognizer.startListening(getString(R.string.ipVoiceWakeup));
        }

    }

    @Override
    public void onResult(Hypothesis hypothesis) {

        // When getIpFirst is false, no online recognition starts and only the "second" message is
        // spoken.
        if (thiemoParameter.getIpFirst()) {
            if (thiemoParameter.getIpVoiceDeactivateStandby()) {
                // isScreenOn returns true while the screen is on or interactive. So ServiceActivity
                // is opened only when the screen is off.
                if (!isScreenOn()) {
                    ThiemoRunningActivity.activityDeactivateStandby = true;
                    Intent openIntentNew = new Intent(this.getApplicationContext(), ServiceActivity.class);
                    openIntentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getApplicationContext().startActivity(openIntentNew);
                }
            }

            // The recognizer is not restarted here; WaitResult restarts the wake-up search in its
            // error and empty branches once online recognition has finished.
            mHandler.post(new ToastRunnable(getString(R.string.speakNow)));
            thiemoVoiceService.callSpeechRecognition();
            // Uses the default serial executor, so the wait task queues behind other AsyncTasks
            // that use it.
            new WaitResult().execute("");

        } else {
            thiemoVoiceService.setThiemovoiceoutput(getString(R.string.second));
            thiemoVoiceService.speak(true);
        }
    }

    /**
     * Before API 20 only isScreenOn exists; from then on isInteractive reports the same state.
     */
    private Boolean isScreenOn() {
        Boolean isScreenOn;
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isScreenOn();
        } else {
            isScreenOn = pm.isInteractive();
        }
        return isScreenOn;
    }

    @Override
    public void onError(Exception e) {
        // Both errors and timeouts just restart the wake-up search, so spotting continues without
        // a notice to the user.
        recognizer.startListening(getString(R.string.ipVoiceWakeup));
    }

    @Override
    public void onTimeout() {
        recognizer.startListening(getString(R.string.ipVoiceWakeup));
    }

    /**
     * Carries a message to the main thread via mHandler, because setup and recognizer callbacks
     * may run off the UI thread.
     */
    private class ToastRunnable implements Runnable {
        String mText;

        ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Polls the voice input once per second, at most 59 times, so the call returns after about 59
     * seconds with an empty string when no input arrived.
     */
    protected String waitForResult() {

        int count = 0;
        while (thiemoVoiceService.getThiemovoiceinput().equals("") && (count < 59)) { // Max wait for 59 sec
            try {
                // wait needs the monitor of this, hence the synchronized block; an interrupt skips
                // count++, so that round does not count towards the limit.
                synchronized (this) {
                    wait(1000);
                    count++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return thiemoVoiceService.getThiemovoiceinput();
    }

    /**
     * Runs waitForResult on a background thread and handles the returned input on the main thread.
     */
    private class WaitResult extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected String doInBackground(String... code) {
            return waitForResult();
        }

        @Override
        protected void onPostExecute(String result) {

            // The inputs "1" to "9" are handled as error codes: each speaks its matching error
            // string when speech output is enabled, otherwise marks speaking as finished, then
            // restarts the wake-up search.
            switch (result) {
                case "1":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorNetworkTimeout));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "2":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorNetwork));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "3":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorAudio));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "4":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorServer));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "5":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorClient));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "6":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorSpeechTimeout));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "7":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorNoMatch));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "8":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorRecognizerBusy));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;
                case "9":
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoiceService.setThiemovoiceoutput(getString(R.string.errorInsufficientPermissions));
                        thiemoVoiceService.speak(true);
                    } else
                        thiemoVoiceService.setSpeakHasFinished(true);
                    if (recognizer != null)
                        recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    break;

                default:
                    // An empty result means the wait ran out or recognition returned nothing; the
                    // notice is spoken only when both speech output and read response are enabled.
                    if (result.isEmpty()) {
                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoParameter.getIpReadResponse().equals(true)) {
                            thiemoVoiceService.setThiemovoiceoutput(getString(R.string.noVoiceDetection));
                            thiemoVoiceService.speak(true);
                        } else
                            thiemoVoiceService.setSpeakHasFinished(true);
                        if (recognizer != null)
                            recognizer.startListening(getString(R.string.ipVoiceWakeup));
                    } else {
                        // Any other text is treated as the recognized command: it is read back
                        // when enabled and stored as the voice input for the sends below.
                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoParameter.getIpReadResponse().equals(true)) {
                            thiemoVoiceService.setThiemovoiceoutput(result);
                            thiemoVoiceService.speak(true);
                        }
                        thiemoVoiceService.setThiemovoiceinput(result);

                        // Three requests in order: a connection check, sending the input with the
                        // getIpReceive value, then fetching output with the getIpSend value; the
                        // recognizer is passed along and the wake-up search is not restarted in
                        // this branch.
                        if (thiemoParameter.getIpFirst()) {

                            SymconSendVariables.send(null, getApplicationContext(), 0, "checkconnection", 0L, 0.0, "", false, 0, thiemoParameter, null, thiemoVoiceService, "", 0, null, recognizer);
                            SymconSendVariables.send(null, getApplicationContext(), 0, "sendinput", thiemoParameter.getIpReceive(), 0.0, thiemoVoiceService.getThiemovoiceinput(), false, 0, thiemoParameter, null, thiemoVoiceService, "", 0, null, recognizer);
                            SymconSendVariables.send(null, getApplicationContext(), 0, "receiveoutput", thiemoParameter.getIpSend(), 0.0, "", false, 0, thiemoParameter, null, thiemoVoiceService, "", 0, null, recognizer);
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Lets a client in the same process obtain this service instance after binding.
     */
    class LocalBinder extends Binder {
        ServiceSpeech getService() {
            return ServiceSpeech.this;
        }
    }
}
