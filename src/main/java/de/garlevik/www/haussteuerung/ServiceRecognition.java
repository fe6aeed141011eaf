/*
 * Runs one round of speech recognition as a started service. onStartCommand posts a runnable to
 * the main looper, and that runnable starts recognition and launches the WaitResult task. The task
 * polls the shared ThiemoVoiceService for input for up to about 59 seconds, then handles the
 * result on the main thread in onPostExecute. The result is either a code from 1 to 9, mapped to a
 * spoken error message, or an empty string, meaning no voice was heard, or any other string. Any
 * other string is treated as input: it can be read back, is stored, and is sent through
 * SymconSendVariables on its own thread when getIpFirst is true. Service state reaches the static
 * task only through MyTaskParams, and every outcome ends with stopSelf.
 */
package de.garlevik.www.haussteuerung;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

public class ServiceRecognition extends Service {

    private ThiemoParameter thiemoParameter;
    private ThiemoVoiceService thiemoVoiceService;
    private Context context;
    private Handler mainHandler;
    /**
     * Posted once to the main looper. It is kept in a field so the anonymous runnable can pass a
     * reference to itself into MyTaskParams, which lets onPostExecute remove it from the handler.
     */
    private Runnable myRunnable;
    /**
     * False when the extra is missing. It decides whether the send thread also requests output
     * after sending the input.
     */
    private boolean alsoRespone = false;
    /**
     * This worker thread only posts myRunnable. Its reference is handed on so onPostExecute can
     * interrupt it.
     */
    private Thread thread;
    /**
     * Held because the static WaitResult cannot reach the service otherwise and needs it to call
     * stopSelf.
     */
    private Service myService;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: onBind returns null.
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        // Both objects are created once per service instance. A second start command while a round
        // is still waiting therefore polls the same ThiemoVoiceService.
        thiemoParameter = new ThiemoParameter(context, 2);
        thiemoVoiceService = new ThiemoVoiceService(context, thiemoParameter);
        myService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        alsoRespone = intent != null && intent.getBooleanExtra("alsoResponse", false);
        // A fresh handler on the main looper is made for each start. MyTaskParams carries this
        // instance, so removeCallbacks targets the handler the runnable was posted to.
        mainHandler = new Handler(context.getMainLooper());
        // The thread does nothing but post to the main looper, so recognition itself is started on
        // the main thread.
        thread = new Thread() {
            public void run() {
                myRunnable = new Runnable() {
                    public void run() {
                        // Recognition gives no result here. The outcome is read later by polling
                        // getThiemovoiceinput.
                        thiemoVoiceService.callSpeechRecognition();
                        // returnString starts empty, and doInBackground fills it in.
                        MyTaskParams myTaskParams = new MyTaskParams(context, mainHandler, thiemoParameter, thiemoVoiceService, alsoRespone, myRunnable, thread, myService, "");
                        final WaitResult waitResult = new WaitResult();
                        // AsyncTask.execute has to be called on the main thread, which holds here
                        // because this runnable runs on mainHandler's looper.
                        waitResult.execute(myTaskParams);
                    }
                };
                mainHandler.post(myRunnable);
            }
        };
        thread.start();
        // START_STICKY lets the system recreate the service after it is killed, which is why the
        // intent can be null above.
        return Service.START_STICKY;
    }

    /**
     * Static, so it keeps no implicit reference to the service. Everything it touches comes
     * through MyTaskParams.
     */
    private static class WaitResult extends AsyncTask<MyTaskParams, Void, MyTaskParams> {

        /**
         * Polls once a second while the input is empty, for at most 59 completed waits (about 59
         * s). It then returns the input as it stands, which is still empty if nothing arrived in
         * time.
         */
        private String waitForResult(ThiemoVoiceService thiemoVoiceService) {
            int timer = 0;
            while (thiemoVoiceService.getThiemovoiceinput().equals("") && timer < 59) {
                try {
                    // wait needs the monitor of this. Without the synchronized block it would
                    // throw IllegalMonitorStateException.
                    synchronized (this) {
                        wait(1000);
                        timer++;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return thiemoVoiceService.getThiemovoiceinput();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected MyTaskParams doInBackground(MyTaskParams... myTaskParams) {
            // Only the first parameter object is used.
            ThiemoVoiceService thiemoVoiceService = myTaskParams[0].thiemoVoiceService;
            myTaskParams[0].returnString = waitForResult(thiemoVoiceService);
            return myTaskParams[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(MyTaskParams myTaskParams) {
            // Runs on the main thread. Each string from 1 to 9 selects its own message resource;
            // for example, a returned 7 speaks errorNoMatch when getIpSpeech is true.
            switch (myTaskParams.returnString) {
                case "1":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorNetworkTimeout));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        // With speech output off nothing is spoken, so the voice service is marked
                        // finished directly.
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "2":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorNetwork));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "3":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorAudio));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "4":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorServer));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "5":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorClient));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "6":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorSpeechTimeout));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "7":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorNoMatch));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "8":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorRecognizerBusy));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                case "9":
                    if (myTaskParams.thiemoParameter.getIpSpeech().equals(true)) {
                        myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.errorInsufficientPermissions));
                        myTaskParams.thiemoVoiceService.speak(true);
                    } else {
                        myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                    }
                    break;
                default:
                    // Empty means the poll ran out without any input arriving.
                    if (myTaskParams.returnString.isEmpty()) {
                        // The notice is spoken only when both getIpSpeech and getIpReadResponse
                        // are true. Otherwise the voice service is just marked finished.
                        if (myTaskParams.thiemoParameter.getIpSpeech().equals(true) && myTaskParams.thiemoParameter.getIpReadResponse().equals(true)) {
                            myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.context.getString(R.string.noVoiceDetection));
                            myTaskParams.thiemoVoiceService.speak(true);
                        } else {
                            myTaskParams.thiemoVoiceService.setSpeakHasFinished(true);
                        }
                    } else {
                        // Any other string counts as input. It is read back only when both flags
                        // are true, but it is stored as input either way.
                        if (myTaskParams.thiemoParameter.getIpSpeech().equals(true) && myTaskParams.thiemoParameter.getIpReadResponse().equals(true)) {
                            myTaskParams.thiemoVoiceService.setThiemovoiceoutput(myTaskParams.returnString);
                            myTaskParams.thiemoVoiceService.speak(true);
                        }
                        myTaskParams.thiemoVoiceService.setThiemovoiceinput(myTaskParams.returnString);
                        // This branch and its else also drop a queued round before stopping.
                        if (myTaskParams.thiemoParameter.getIpFirst()) {
                            // Network sends run off the main thread.
                            Thread sendInputOutput = new Thread() {
                                public void run() {
                                    // checkconnection is sent first, then the stored input with
                                    // getIpReceive. When alsoRespone is set, a receiveoutput
                                    // request with getIpSend follows.
                                    if (myTaskParams.alsoRespone) {
                                        SymconSendVariables.send(null, myTaskParams.context, R.layout.activity_main, "checkconnection", 0L, 0.0, "", false, 0, myTaskParams.thiemoParameter, null, myTaskParams.thiemoVoiceService, "", 0, null, null);
                                        SymconSendVariables.send(null, myTaskParams.context, R.layout.activity_main, "sendinput", myTaskParams.thiemoParameter.getIpReceive(), 0.0, myTaskParams.thiemoVoiceService.getThiemovoiceinput(), false, 0, myTaskParams.thiemoParameter, null, myTaskParams.thiemoVoiceService, "", 0, null, null);
                                        SymconSendVariables.send(null, myTaskParams.context, R.layout.activity_main, "receiveoutput", myTaskParams.thiemoParameter.getIpSend(), 0.0, "", false, 0, myTaskParams.thiemoParameter, null, myTaskParams.thiemoVoiceService, "", 0, null, null);
                                    } else {
                                        SymconSendVariables.send(null, myTaskParams.context, R.layout.activity_main, "checkconnection", 0L, 0.0, "", false, 0, myTaskParams.thiemoParameter, null, myTaskParams.thiemoVoiceService, "", 0, null, null);
                                        SymconSendVariables.send(null, myTaskParams.context, R.layout.activity_main, "sendinput", myTaskParams.thiemoParameter.getIpReceive(), 0.0, myTaskParams.thiemoVoiceService.getThiemovoiceinput(), false, 0, myTaskParams.thiemoParameter, null, myTaskParams.thiemoVoiceService, "", 0, null, null);
                                    }
                                }
                            };
                            sendInputOutput.start();
                            myTaskParams.mainHandler.removeCallbacks(myTaskParams.myRunnable);
                            if (myTaskParams.thread != null) {
                                myTaskParams.thread.interrupt();
                            }
                            sendInputOutput.interrupt();
                            myTaskParams.myService.stopSelf();
                        } else {
                            myTaskParams.mainHandler.removeCallbacks(myTaskParams.myRunnable);
                            if (myTaskParams.thread != null) {
                                myTaskParams.thread.interrupt();
                            }
                            myTaskParams.myService.stopSelf();
                        }
                    }
            }
            // Error codes and empty results end the round too, so no sticky restart starts another.
            myTaskParams.myService.stopSelf();
        }
    }

    /**
     * Carries the handler, runnable, thread, service and flags from the start call into the static
     * task, along with the result string that doInBackground writes.
     */
    private static class MyTaskParams {
        Context context;
        Handler mainHandler;
        boolean alsoRespone;
        Runnable myRunnable;
        ThiemoParameter thiemoParameter;
        ThiemoVoiceService thiemoVoiceService;
        String returnString;
        Thread thread;
        Service myService;

        MyTaskParams(Context context, Handler mainHandler, ThiemoParameter thiemoParameter, ThiemoVoiceService thiemoVoiceService, boolean alsoRespone, Runnable myRunnable, Thread thread, Service myService, String returnString) {
            this.context = context;
            this.mainHandler = mainHandler;
            this.thiemoParameter = thiemoParameter;
            this.thiemoVoiceService = thiemoVoiceService;
            this.returnString = returnString;
            this.alsoRespone = alsoRespone;
            this.myRunnable = myRunnable;
            this.thread = thread;
            this.myService = myService;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
