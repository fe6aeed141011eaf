/*
 * Runs a TCP command server on the configured port and turns each text line from a client into a
 * device action. The actions are speech output, standby wake, webcam start or stop, app launch,
 * vibration, root shutdown or restart, battery report, pauses, voice recognition, URL opening or a
 * Tasker task. run() accepts one client at a time and reads its lines in order. Each line is
 * tested against every command word, so one line can trigger more than one block. Before most
 * actions, checkQueue() blocks while the static busy flags in ThiemoRunningActivity are set, so a
 * command waits while an earlier speech, pause or standby wake is still flagged. When a client's
 * input ends, its socket is passed to SocketServerReplyThread.
 */
package de.garlevik.www.haussteuerung;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import de.garlevik.www.haussteuerung.webcam.ServiceWebCam;
import de.garlevik.www.haussteuerung.webcam.ServiceWebCamOld;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stopped by interrupting it; the accept timeout set in run() lets an idle server notice the
 * interrupt within about two seconds.
 */
class SocketServerThread extends Thread {

    /**
     * Counts accepted client connections since the thread started and is raised right after each
     * accept, so the first client's reply thread gets 1.
     */
    private int count = 0;
    private Context context;
    /**
     * Installed apps searched by label in openApplication; this class only reads the list.
     */
    private List<Applications> applicationsArrayList;
    /**
     * Source of the port, password, webcam switch, volume values and battery variable, built on
     * the application context.
     */
    private ThiemoParameter thiemoParameter;

    SocketServerThread(Context context, List<Applications> applicationsArrayList) {
        this.context = context;
        this.applicationsArrayList = applicationsArrayList;
        this.thiemoParameter = new ThiemoParameter(context.getApplicationContext(), 2);
    }

    @Override
    public void run() {

        // Read once, so a changed port setting takes effect only in a new thread; a non-numeric
        // setting throws here, before any loop, and ends the thread.
        final int port = Integer.parseInt(thiemoParameter.getIpSocketPort());
        Socket clientSocket = null;

        // Declared outside both loops, so a standby wake by one line keeps enabling the
        // after-standby commands for later lines and later clients, until a deactivate command
        // finds the screen already on.
        Boolean activated=false;

        ServerSocket server = null;

        // Each pass creates and binds a fresh ServerSocket; a pass ends when setup fails or the
        // inner loop breaks on an interrupt, and the finally block closes the socket either way.
        while (!Thread.currentThread().isInterrupted()) {

            try {
                server = new ServerSocket();
            } catch (IOException e) {
                // No socket exists yet, so the next pass simply tries again at once.
                continue;
            }

            try {
                // Must be set before bind, so a new pass can rebind the port while connections
                // from the previous socket are still in TIME_WAIT.
                server.setReuseAddress(true);
                // accept() gives up every 2 s with SocketTimeoutException, which returns control
                // to the interrupt check below instead of blocking forever.
                server.setSoTimeout(2000);
                server.bind(new InetSocketAddress(port));
                while (true) {
                    try {

                        // Reset so that the timeout and error handlers close only a socket
                        // accepted in this iteration; after an accept timeout it is null and
                        // closeClient does nothing.
                        clientSocket = null;

                        // Thread.interrupted() clears the flag, so the interrupt is rethrown and
                        // the flag is restored in the matching catch.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        clientSocket = server.accept();
                        // A client that is silent for more than one second makes readLine throw
                        // SocketTimeoutException, and that client is closed without a reply
                        // thread.
                        clientSocket.setSoTimeout(1000);
                        count++;

                        BufferedReader bfr = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(),"UTF-8"));
                        String input = bfr.readLine();

                        while (input != null) {

                            // An empty line ends this client's input, the same as end of stream.
                            if (input.equals(""))
                                input = null;

                            else {

                                // A line is checked when its first word is the password marker or
                                // when any password is set. The word after the marker must equal
                                // the stored password, and the rest of the line becomes the
                                // command; a mismatch leaves the read loop. If a password is set
                                // but the marker is absent, getRestOfPw finds no second part, and
                                // the handler below closes the client.
                                if (getFirstWord(input).equals(context.getString(R.string.socketServerPwString)) || !thiemoParameter.getIpSocketPw().equals("")) {

                                    checkQueue();

                                    String restOfString = getRestOfPw(input);

                                    if (getFirstWord(restOfString).equals(thiemoParameter.getIpSocketPw()))
                                        input = getRestOfSplit(restOfString);

                                    else
                                        break;

                                }

                                // Compared against the whole line. Only when the screen is off is
                                // the standby flag raised and ServiceActivity started; NEW_TASK is
                                // needed because the context need not be an Activity. activated
                                // records whether this wake happened.
                                if (input.equals(context.getString(R.string.deactivateStandby))) {

                                    checkQueue();

                                    if (!isScreenOn()) {

                                        ThiemoRunningActivity.activityDeactivateStandby = true;

                                        activated = true;

                                        Intent intent = new Intent(context, ServiceActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else activated = false;
                                }

                                if (input.equals(context.getString(R.string.activateStandby))) {

                                    checkQueue();

                                    //Code, um Standby auszuführen fehlt

                                }

                                // Speaks the text after the command word, but only while activated
                                // is true from an earlier deactivateStandby line that found the
                                // screen off.
                                if (getFirstWord(input).equals(context.getString(R.string.sayAfterStandby)) && activated) {

                                    checkQueue();

                                    // Raised before the service starts, so the next command's
                                    // checkQueue waits while this flag stays set.
                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSayAfterStandby(input));

                                    context.startService(intent);
                                }

                                // The opposite case: speaks only while the screen is off and this
                                // thread has not done a wake.
                                if (getFirstWord(input).equals(context.getString(R.string.sayWithoutStandby)) && !isScreenOn() && !activated) {

                                    checkQueue();

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSayWithoutStandby(input));

                                    context.startService(intent);
                                }

                                // Speaks the rest of the line at the current volume; the say1 to
                                // say5 blocks below differ only in first storing a wanted volume
                                // step from 1 to 5.
                                if (getFirstWord(input).equals(context.getString(R.string.say))) {

                                    checkQueue();

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay(input));

                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.say1))) {

                                    checkQueue();

                                    // Stores step 1 of 5 as the wanted volume before the speech
                                    // service starts; see setCurrentVolume for the arithmetic.
                                    setCurrentVolume(1);

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay1(input));

                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.say2))) {

                                    checkQueue();

                                    setCurrentVolume(2);

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay2(input));

                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.say3))) {

                                    checkQueue();

                                    setCurrentVolume(3);

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay3(input));

                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.say4))) {

                                    checkQueue();

                                    setCurrentVolume(4);

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay4(input));

                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.say5))) {

                                    checkQueue();

                                    setCurrentVolume(5);

                                    ThiemoRunningActivity.activityVoice = true;

                                    Intent intent = new Intent(context, ServiceTTS.class);
                                    intent.putExtra("SayBackground", getRestOfSay5(input));

                                    context.startService(intent);
                                }


                                // Acts only when webcam remote control is enabled. API 21 and
                                // later use ServiceWebCam, started as a foreground service from
                                // API 26 because background service starts are restricted there;
                                // older devices use ServiceWebCamOld.
                                if (getFirstWord(input).equals(context.getString(R.string.startWebcam))) {

                                    checkQueue();

                                    if (thiemoParameter.getIpWebCamRemoteControl()) {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                            Intent intent = new Intent(context, ServiceWebCam.class);

                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                                context.startService(intent);

                                            else context.startForegroundService(intent);
                                        } else {

                                            Intent intent = new Intent(context, ServiceWebCamOld.class);
                                            context.startService(intent);
                                        }
                                    }
                                }

                                // Stops whichever service class the start branch would use on this
                                // API level.
                                if (getFirstWord(input).equals(context.getString(R.string.stopWebcam))) {

                                    checkQueue();

                                    if (thiemoParameter.getIpWebCamRemoteControl()) {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                            Intent intent = new Intent(context, ServiceWebCam.class);
                                            context.stopService(intent);

                                        } else {

                                            Intent intent = new Intent(context, ServiceWebCamOld.class);
                                            context.stopService(intent);
                                        }
                                    }
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.startApp))) {

                                    checkQueue();

                                    // The rest of the line is an app label, matched in
                                    // openApplication; it still carries its leading space, which
                                    // the match trims.
                                    openApplication(getRestOfStartApp(input));
                                }

                                // Same launch, gated on activated like the after-standby speech.
                                if (getFirstWord(input).equals(context.getString(R.string.startAppAfterStandby)) && activated) {

                                    checkQueue();

                                    openApplication(getRestOfStartAppAfterStandby(input));
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.vibrate))) {

                                    checkQueue();

                                    // The rest must be an integer number of milliseconds; for
                                    // example a rest of " 500" is trimmed to 500. A missing or
                                    // non-numeric value throws, and the handler closes the client.
                                    int duration = Integer.parseInt(getRestOfVibrate(input).trim());

                                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                                    // The vibrator service can be absent; in that case nothing
                                    // happens.
                                    if (v != null) v.vibrate(duration);
                                }


                                if (getFirstWord(input).equals(context.getString(R.string.shutdown))) {

                                    checkQueue();

                                    // Runs in an AsyncTask, so the 200 ms pause and the su process
                                    // do not block this reader thread; restart below works the
                                    // same way.
                                    new ShutdownNow().execute("");
                                }


                                if (getFirstWord(input).equals(context.getString(R.string.restart))) {

                                    checkQueue();

                                    new RestartNow().execute("");
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.battery))) {

                                    checkQueue();

                                    fetchBattery();
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.wait))) {

                                    checkQueue();

                                    // Set for the length of the pause. The pause blocks this
                                    // reader thread, so every later line from this client is
                                    // delayed as well.
                                    ThiemoRunningActivity.activityWait = true;

                                    // The rest is the pause in milliseconds. A value of 0 waits
                                    // until notified, because Object.wait(0) has no time limit; a
                                    // negative value throws IllegalArgumentException, and the
                                    // handler closes the client.
                                    int wait = Integer.parseInt(getRestOfWarte(input).trim());
                                    try {
                                        synchronized (this) {
                                            this.wait(wait);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ThiemoRunningActivity.activityWait = false;
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.voiceRecognition))) {

                                    checkQueue();

                                    Intent intent = new Intent(context, ServiceRecognition.class);
                                    // alsoResponse tells ServiceRecognition whether to answer as
                                    // well; this extra is the only difference between the two
                                    // recognition commands.
                                    intent.putExtra("alsoResponse",false);
                                    context.startService(intent);
                                }

                                if (getFirstWord(input).equals(context.getString(R.string.voiceRecognitionAndAnswer))) {

                                    checkQueue();

                                    Intent intent = new Intent(context, ServiceRecognition.class);
                                    intent.putExtra("alsoResponse",true);
                                    context.startService(intent);
                                }

                                // Unlike most commands, this one skips the checkQueue wait; the
                                // trimmed rest of the line goes to UrlOpenActivity as the Uri
                                // extra.
                                if (getFirstWord(input).equals(context.getString(R.string.openUrl))) {

                                    Intent i = new Intent(context, UrlOpenActivity.class);
                                    i.putExtra("Uri", getRestOfUrl(input));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }

                                // Also runs without checkQueue. The status is queried separately
                                // for each outcome, and any status other than OK or AccessBlocked
                                // does nothing.
                                if (getFirstWord(input).equals(context.getString(R.string.tasker))) {

                                    if (TaskerIntent.testStatus(context).equals(TaskerIntent.Status.OK)) {

                                        TaskerIntent send = new TaskerIntent(getRestOfTasker(input));
                                        context.sendBroadcast(send);
                                    }

                                    if (TaskerIntent.testStatus(context).equals(TaskerIntent.Status.AccessBlocked)) {

                                        // Toast needs a Looper thread and this socket thread has
                                        // none, so the message is posted to the main thread.
                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getString(R.string.taskerSetting), Toast.LENGTH_LONG).show();
                                            }

                                        });
                                    }
                                }



                                // Next line from the same client; the loop ends at end of stream
                                // or at the empty-line check above.
                                input = bfr.readLine();

                            }
                        }

                        // Reached after the input ends or after a password mismatch breaks the
                        // loop; the socket is not closed here but handed over together with the
                        // current count.
                        Thread socketServerReply = new SocketServerReplyThread(
                                clientSocket, count);
                        socketServerReply.start();
                    } catch (InterruptedException ex) {
                        // Keep the flag set so the outer loop ends as well
                        Thread.currentThread().interrupt();
                        break;
                    }catch (SocketTimeoutException e) {
                        // Either an accept timeout, with clientSocket null, or a client idle for
                        // more than one second; only that client is dropped, and accepting goes
                        // on.
                        closeClient(clientSocket);
                        continue;
                    }catch (Exception ex) {
                        // A failing command line drops its client alone; the server socket keeps accepting
                        closeClient(clientSocket);
                        continue;
                    }

                }


            } catch (IOException e) {
                // Socket setup failed, retry on the next pass
            } finally {
                // Closing frees the port before the next pass binds a new socket.
                if (server != null) {
                    try {
                        server.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Tolerates null, and ignores errors from close because the client is being dropped anyway.
     */
    private void closeClient(Socket clientSocket) {

        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Treats the device as awake when there is no PowerManager, which switches off every branch
     * that needs a dark screen. Below API 20 the older isScreenOn is used; from API 20,
     * isInteractive.
     */
    private Boolean isScreenOn() {

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {

            if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT_WATCH)
                return powerManager.isScreenOn();

            else return powerManager.isInteractive();
        }

        else {

            return true;
        }
    }

    /**
     * Polls every 300 ms until the standby, wait and voice flags of ThiemoRunningActivity are all
     * false. This thread clears activityWait itself but only ever sets the other two, so other
     * code must clear those before a command can proceed. An interrupt during the poll is printed,
     * and polling continues.
     */
    private void checkQueue() {

        while (ThiemoRunningActivity.activityDeactivateStandby || ThiemoRunningActivity.activityWait || ThiemoRunningActivity.activityVoice) {
            try {
                synchronized (this) {
                    this.wait(300);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Only records values in thiemoParameter: the music stream's max and current volume, and a
     * wanted level of one fifth of the max per step. For example, max 15 gives unit 3, so step 2
     * wants 6; max 7 gives unit 1 by integer division, so step 5 wants 5. Without an AudioManager,
     * max is taken as 5 and the current volume is left untouched.
     */
    private void setCurrentVolume(int number){

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {

            thiemoParameter.setIpAudioMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            thiemoParameter.setIpAudioCurrent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        else thiemoParameter.setIpAudioMax(5);

        int unit = thiemoParameter.getIpAudioMax()/5;

        int wanted = unit*number;

        thiemoParameter.setIpAudioWanted(wanted);

    }

    /**
     * Returns the text before the first space, or the whole line when there is no space; "abc def"
     * gives "abc", and a line that starts with a space gives "".
     */
    private String getFirstWord(String input) {

        if (input.indexOf(' ') > -1)
            return input.substring(0, input.indexOf(' '));
        else
            return input;
    }

    /**
     * split treats the marker as a regular expression, and with limit 2 it cuts at the first match
     * only; leading spaces are then removed. When the marker is absent, parts has one element and
     * parts[1] throws.
     */
    private String getRestOfPw(String input) {


        String[] parts = input.split(context.getString(R.string.socketServerPwString), 2);

        String restOfString = parts[1];

        return restOfString.replaceFirst("^ *", "");
    }

    /**
     * Drops the first space-separated token, the password, and joins the others with single
     * spaces, so runs of spaces collapse; "pw1 say  hi" gives "say hi". A string with no token
     * makes nextToken throw NoSuchElementException.
     */
    private String getRestOfSplit(String old){

        StringBuilder restOfString = new StringBuilder();

        StringTokenizer st = new StringTokenizer(old, " ");

        st.nextToken();

        while (st.hasMoreTokens()) restOfString.append(" ").append(st.nextToken());

        return restOfString.toString().replaceFirst("^ *", "");

    }

    /**
     * Returns everything after the first match of the command word, including the separating
     * space; the word followed by " hello" gives " hello", and the word alone gives "" because
     * split with limit 2 keeps the trailing empty part. The getRestOf helpers below cut the same
     * way, each with its own word.
     */
    private String getRestOfSay(String input){

        String[] parts = input.split(context.getString(R.string.say), 2);

        return parts[1];
    }

    private String getRestOfSay1(String input){

        String[] parts = input.split(context.getString(R.string.say1), 2);

        return parts[1];
    }

    private String getRestOfSay2(String input){

        String[] parts = input.split(context.getString(R.string.say2), 2);

        return parts[1];
    }

    private String getRestOfSay3(String input){

        String[] parts = input.split(context.getString(R.string.say3), 2);

        return parts[1];
    }

    private String getRestOfSay4(String input){

        String[] parts = input.split(context.getString(R.string.say4), 2);

        return parts[1];
    }

    private String getRestOfSay5(String input){

        String[] parts = input.split(context.getString(R.string.say5), 2);

        return parts[1];
    }

    private String getRestOfSayAfterStandby(String input){

        String[] parts = input.split(context.getString(R.string.sayAfterStandby), 2);

        return parts[1];
    }

    private String getRestOfSayWithoutStandby(String input){

        String[] parts = input.split(context.getString(R.string.sayWithoutStandby), 2);

        return parts[1];
    }

    private String getRestOfWarte(String input){

        String[] parts = input.split(context.getString(R.string.wait), 2);

        return parts[1];
    }

    private String getRestOfStartApp(String input){

        String[] parts = input.split(context.getString(R.string.startApp), 2);

        return parts[1];
    }

    private String getRestOfStartAppAfterStandby(String input){

        String[] parts = input.split(context.getString(R.string.startAppAfterStandby), 2);

        return parts[1];
    }

    private String getRestOfVibrate(String input){

        String[] parts = input.split(context.getString(R.string.vibrate), 2);

        return parts[1];
    }

    private String getRestOfUrl(String input){

        String[] parts = input.split(context.getString(R.string.openUrl), 2);

        String restOfString = parts[1];

        // After the common cut, whitespace is stripped from both ends, so the Uri extra has none
        // at its edges.
        restOfString = restOfString.replaceAll("^\\s+","");

        restOfString = restOfString.replaceAll("\\s+$","");

        return restOfString;
    }

    private String getRestOfTasker(String input){

        String[] parts = input.split(context.getString(R.string.tasker), 2);

        String restOfString = parts[1];

        // Same trimming; the result is used as the Tasker task name.
        restOfString = restOfString.replaceAll("^\\s+","");

        restOfString = restOfString.replaceAll("\\s+$","");

        return restOfString;
    }

    /**
     * Linear search for the first app whose trimmed label equals the trimmed argument, compared
     * case-sensitively. If nothing matches, a not-found message is spoken through ServiceTTS and
     * the voice flag is raised. A match without a launch intent is routed into the catch below,
     * and nothing starts.
     */
    private void openApplication(String restOfString){

        String packageName = null;

        int elements = applicationsArrayList.size();

        for (int i=0;i<elements;i++) {

            if (applicationsArrayList.get(i).getLabelName().trim().equals(restOfString.trim())) {

                packageName=applicationsArrayList.get(i).getPackageName();

                break;

            }
        }

        if (packageName==null){

            ThiemoRunningActivity.activityVoice = true;

            Intent intent = new Intent(context, ServiceTTS.class);

            intent.putExtra("SayBackground", "App "+restOfString + " " + context.getString(R.string.notFound));

            context.startService(intent);
        }

        else {

            PackageManager manager = context.getPackageManager();

            try {
                Intent launchIntent = manager.getLaunchIntentForPackage(packageName);

                if (launchIntent == null) {
                    throw new PackageManager.NameNotFoundException();
                }

                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                context.startActivity(launchIntent);

            } catch (PackageManager.NameNotFoundException e) {
                // App has no launch intent, nothing to start
            }
        }
    }

    private void fetchBattery() {

        float batteryPercentage;

        // With a null receiver, registerReceiver only returns the last sticky
        // ACTION_BATTERY_CHANGED intent and registers nothing, so there is nothing to unregister.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Missing data reports 0 %. For example, level 45 of scale 50 gives 90.0, which is sent as
        // 90; the int cast truncates, so 89.6 becomes 89.
        if (level == -1 || scale == -1) {
            batteryPercentage = 0.0f;
        }

        else batteryPercentage = ((float)level / (float)scale) * 100.0f;

        // Sent only when getIpFirst is true, as a sendbattery request to the variable id from
        // getIpBattery.
        if (thiemoParameter.getIpFirst()) {

            SymconSendVariables.send(null, context, 0, "sendbattery", thiemoParameter.getIpBattery(), 0, "", false, (int) batteryPercentage, thiemoParameter, null, null, "", 0, null, null);

        }
    }

    /**
     * Powers the device off through a root shell after a 200 ms pause; failures such as a missing
     * su binary are only printed. RestartNow below does the same with a plain reboot.
     */
    private class ShutdownNow extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {

             /* Not used*/

        }

        @Override
        protected void onProgressUpdate(Void... a) {

            /* Not used*/

        }

        @Override
        protected void onPostExecute(String result) {

            /* Not used*/

        }

        @Override
        protected String doInBackground(String... args) {

            try {
                synchronized (this) {
                    this.wait(200);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try{
                Process proc = Runtime.getRuntime()
                        .exec(new String[]{"su","-c","reboot -p"});
                proc.waitFor();
            }catch(Exception ex){
                ex.printStackTrace();
            }

            return "";
        }
    }

    private class RestartNow extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

             /* Not used*/

        }

        @Override
        protected void onProgressUpdate(Void... a) {

            /* Not used*/

        }

        @Override
        protected void onPostExecute(String result) {

            /* Not used*/

        }

        @Override
        protected String doInBackground(String... args) {

            try {
                synchronized (this) {
                    this.wait(200);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try{
                Process proc = Runtime.getRuntime()
                        .exec(new String[]{"su","-c","reboot"});
                proc.waitFor();
            }catch(Exception ex){
                ex.printStackTrace();
            }

            return "";
        }
    }
}
