/*
 * Sends JSON-RPC 2.0 requests with HTTP Basic authentication to set or read a value addressed by a
 * numeric id, and runs plain GET connection checks against the same server. Each public entry
 * method stores its arguments in instance fields and starts an AsyncTask. The task's
 * doInBackground reads those fields and goes through sendValue, receiveValue or checkConnection,
 * then sendJson or a check helper, then the HTTP or HTTPS variant. Its onPostExecute runs on the
 * UI thread and parses the returned text. It reports through debug and result TextViews, an app
 * widget, speech output, a wear service and the speech recognizer. ThiemoParameter supplies
 * credentials and the SSL, debug, speech, result and close flags, and it receives the finished
 * flags that mark a send or receive as done. No failure reaches the caller; failures come back as
 * "" or an exception message, which the post-execute step parses or classifies.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

class ThiemoHttpJson {

    /**
     * Target id sent as the first JSON-RPC parameter; it is read later by the background task, so
     * a later call on the same instance replaces it before an earlier task that has not yet run.
     */
    private long id;
    /**
     * Type selector read by buildJson and buildJsonReceive; only the exact spellings they test
     * produce a typed parameter or a method name.
     */
    private String convert;
    private double valueDouble;
    private int valueInt;
    private String valueString;
    private boolean valueBoolean;
    /**
     * Last requested URL; checkConnAsync also prints it in its debug texts.
     */
    private String getHttp;
    private String resultBack;
    private Context context;
    private Activity activity;
    private ThiemoParameter thiemoParameter;
    /**
     * Widget layout resource id; a nonzero value is also required before any debug or result
     * TextView is written.
     */
    private int layout;
    /**
     * Widget provider class for the RemoteViews update; when it equals WearSendService, the
     * received result is also forwarded to that service.
     */
    private Class remoteClass;
    /**
     * View id inside the widget layout; 0 disables the widget update.
     */
    private int remoteId;
    private ThiemoVoice thiemoVoice;
    private ThiemoVoiceService thiemoVoiceService;
    private String closeActivity;
    /**
     * pocketsphinx recognizer that is restarted with the wake-up search after most outcomes; null
     * skips the restart.
     */
    private SpeechRecognizer recognizer;

    /**
     * Every collaborator except context may be null, and each one is null-checked before use;
     * context is used without a check for strings, toasts and widgets.
     */
    ThiemoHttpJson (Activity activity, Context context, int layout, ThiemoParameter thiemoParameter, ThiemoVoice thiemoVoice, ThiemoVoiceService thiemoVoiceService, String closeActivity, int remoteId, Class remoteClass, SpeechRecognizer recognizer) {

        this.activity = activity;
        this.context = context;
        this.thiemoParameter = thiemoParameter;
        this.layout = layout;
        this.thiemoVoice = thiemoVoice;
        this.thiemoVoiceService = thiemoVoiceService;
        this.closeActivity = closeActivity;
        this.remoteId = remoteId;
        this.remoteClass = remoteClass;
        this.recognizer = recognizer;

    }

    /**
     * Example: sendDoubleValueAsync(url, 12345, 21.5) stores the values and convert "double",
     * which leads to the params array [12345, 21.5] with method SetValue.
     */
    void sendDoubleValueAsync(String getHttp, long id, double valueDouble) {

        this.id = id;
        this.valueDouble = valueDouble;
        this.getHttp = getHttp;
        this.convert = "double";
        // The fields above must be set before execute, because doInBackground reads them on a
        // worker thread after this method returns.
        new sendValueAsync().execute(getHttp);

    }

    void sendIntValueAsync(String getHttp, long id, int valueInt) {

        this.id = id;
        this.valueInt = valueInt;
        this.getHttp = getHttp;
        this.convert = "int";
        new sendValueAsync().execute(getHttp);

    }

    void sendStringValueAsync(String getHttp, long id, String valueString) {

        this.id = id;
        this.valueString = valueString;
        this.getHttp = getHttp;
        this.convert = "string";

        new sendValueAsync().execute(getHttp);

    }

    void sendBooleanValueAsync(String getHttp, long id, boolean valueBoolean) {

        this.id = id;
        this.valueBoolean = valueBoolean;
        this.getHttp = getHttp;
        this.convert = "boolean";

        new sendValueAsync().execute(getHttp);

    }

    /**
     * Waits on this object for the configured delay before starting the read, blocking the calling
     * thread for that time; convert "string" selects GetValueString.
     */
    void receiveStringValueAsync(String getHttp, long id) {

        this.id = id;
        this.getHttp = getHttp;
        this.convert = "string";

        try {
            synchronized (this) {
                // Object.wait with 0 has no time limit and returns only when another thread calls
                // notify on this object or interrupts it.
                this.wait(thiemoParameter.getIpDelay());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {

            new receiveValueAsync().execute(getHttp);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Only the URL is stored; id and convert play no part in the GET check.
     */
    void checkConnectionAsync(String getHttp) {

        this.getHttp = getHttp;

        try {

            new checkConnAsync().execute(getHttp);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Builds the Basic-auth credential text: user "admin" with an empty password gives "admin",
     * and with password "pw" it gives "admin:pw".
     */
    private String fetchUserPass() {

        if (thiemoParameter.getIpPassword().equals("")) {

            return thiemoParameter.getIpUser();

        } else {

            return thiemoParameter.getIpUser() + ":" + thiemoParameter.getIpPassword();

        }

    }

    /**
     * Places the id and then exactly one value into params, the one that convert selects; ""
     * counts as string, and an unrecognised convert leaves params as [id] alone.
     */
    private JSONObject buildJson (long id, float valueFloat, double valueDouble, int valueInt, String valueString, boolean valueBoolean, String convert) {

        JSONObject json = new JSONObject();

        try {

            JSONArray params = new JSONArray();
            params.put(id);

            if (convert.equals("") || convert.equals("string")) {

                params.put(valueString);

            }

            if (convert.equals("double")) {

                params.put(valueDouble);

            }

            if (convert.equals("float")) {

                params.put(valueFloat);

            }

            if (convert.equals("int")) {

                params.put(valueInt);

            }

            if (convert.equals("boolean")) {

                params.put(valueBoolean);

            }

            // The "id" of 1 is the fixed JSON-RPC request id, separate from the target id inside
            // params; example result
            // {"id":1,"params":[12345,7],"method":"SetValue","jsonrpc":"2.0"}.
            json.put("id", 1);
            json.put("params", params);
            json.put("method", "SetValue");
            json.put("jsonrpc", "2.0");

        } catch (Exception e) {

            /* Nothing to do */

        }

        return json;

    }

    /**
     * Maps convert to a getter method name: "" or "string" to GetValueString, "double" or "float"
     * to GetValueFloat, "integer" to GetValueInteger, and "boolean" or "formatted" to
     * GetValueFormatted.
     */
    private JSONObject buildJsonReceive (long id, String convert) {

        JSONObject json = new JSONObject();

        try {

            JSONArray params = new JSONArray();
            params.put(id);

            // Any other convert value leaves the method name as this empty string, and the request
            // is still sent.
            String method = "";

            if (convert.equals("") || convert.equals("string")) {

                method = "GetValueString";

            }

            if (convert.equals("double") || convert.equals("float")) {

                method = "GetValueFloat";

            }

            if (convert.equals("integer")) {

                method = "GetValueInteger";

            }

            if (convert.equals("boolean")) {

                method = "GetValueFormatted";

            }

            if (convert.equals("formatted")) {

                method = "GetValueFormatted";

            }

            json.put("id", 1);
            json.put("jsonrpc", "2.0");
            json.put("method", method);
            json.put("params", params);

        } catch (Exception e) {

            /* Nothing to do */

        }

        return json;

    }
    
    /**
     * Returns the platform's default trust managers, or null if the factory cannot be created or
     * initialised.
     */
    private TrustManager[] getTrustManager() {

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificate
            // authorities.
            tmf.init((KeyStore) null);

            return tmf.getTrustManagers();

        } catch (java.lang.Exception e) {

            e.printStackTrace();

        }

        return null;

    }

    /**
     * Builds a TLS context without client certificates and installs it as the process-wide default
     * SSLContext; returns null on failure.
     */
    private SSLContext setSslContext(TrustManager[] trustManagers) {

        try {

            SSLContext sc = SSLContext.getInstance("TLS");
            // The empty KeyManager array means no client certificate is offered; null trust
            // managers make init fall back to the installed providers' defaults.
            sc.init(new KeyManager[0], trustManagers, new SecureRandom());
            SSLContext.setDefault(sc);

            return sc;

        } catch (java.lang.Exception e) {

            e.printStackTrace();

        }

        return null;

    }
    
    /**
     * Posts the JSON body over HTTPS and returns the response lines joined with no separator; it
     * returns "" on any status other than 200 and on any exception.
     */
    private String sendJsonWithHttps(String getHttp, String userPass, JSONObject json, SSLContext sc) {

        StringBuilder sb = new StringBuilder();

        try {

            URL url = new URL(getHttp);
            byte[] auth = userPass.getBytes("UTF-8");
            
            // Fixed-length streaming needs the exact body byte count; getBytes uses Android's
            // default charset, which is UTF-8, so it matches the UTF-8 writer below.
            int len = json.toString().getBytes().length;
            
            if(sc != null){
                
                // This sets a static default, so it affects every HttpsURLConnection opened
                // afterwards in the process, not only this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            }
            
            // The cast throws ClassCastException for a non-https URL; the catch then yields "".
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setFixedLengthStreamingMode(len);

            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Accept", "application/json");

            // Base64.DEFAULT appends a line break, so trim keeps the header value on one line.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth, Base64.DEFAULT).trim());

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            BufferedWriter bw = new BufferedWriter(wr);
            bw.write(json.toString());
            bw.flush();
            bw.close();

            // getResponseCode sends the request and waits for the status; only a 200 body is read.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String responseString;

                while ((responseString = br.readLine()) != null) {

                    sb.append(responseString);

                }

                br.close();

            }

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return sb.toString();

    }

    /**
     * Same request as the HTTPS variant, without setting a socket factory.
     */
    private String sendJsonWithHttp(String getHttp, String userPass, JSONObject json) {

        StringBuilder sb = new StringBuilder();

        try {

            URL url = new URL(getHttp);

            byte[] auth = userPass.getBytes("UTF-8");
            
            int len = json.toString().getBytes().length;
            
            // An https URL still opens an HttpsURLConnection here, which is a subclass of
            // HttpURLConnection, so the cast succeeds and the default SSL settings apply.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setFixedLengthStreamingMode(len);

            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Accept", "application/json");

            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth, Base64.DEFAULT).trim());

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            BufferedWriter bw = new BufferedWriter(wr);
            bw.write(json.toString());
            bw.flush();
            bw.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String responseString;

                while ((responseString = br.readLine()) != null) {

                    sb.append(responseString);

                }

                br.close();

            }

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return sb.toString();

    }

    /**
     * Chooses HTTPS or plain HTTP by the SSL flag and returns the raw response text, or "" if
     * anything throws.
     */
    private String sendJson(JSONObject json, String getHttp) {

        String jsonReturn = "";

        try {

            String userPass = fetchUserPass();
            
            // The context is built and installed as the default before the branch, so this also
            // happens for plain HTTP requests.
            SSLContext sc = setSslContext(getTrustManager());
            
            // getIpSsl returns an object compared with true; a null value throws inside the try
            // and results in "".
            if (thiemoParameter.getIpSsl().equals(true)) {
                
                jsonReturn = sendJsonWithHttps(getHttp, userPass, json, sc);

            } else {

                jsonReturn = sendJsonWithHttp(getHttp, userPass, json);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return jsonReturn;

    }

    /**
     * Passes only the selected value to buildJson, with neutral placeholders for the other types.
     */
    private String sendValue(String getHttp) {

        JSONObject json;

        try {

            json = null;

            if (convert.equals("double")) {

                json = buildJson(id, 0.0f, valueDouble, 0, "", false, convert);

            }

            if (convert.equals("int")) {

                json = buildJson(id, 0.0f, 0.0d, valueInt, "", false, convert);

            }

            if (convert.equals("string") || convert.equals("")) {

                json = buildJson(id, 0.0f, 0.0d, 0, valueString, false, convert);

            }

            if (convert.equals("boolean")) {

                json = buildJson(id, 0.0f, 0.0d, 0, "", valueBoolean, convert);

            }

            // json stays null only when convert matches none of the four types; the caller then
            // receives the localized converting-error text instead of a server reply.
            if (json != null) {

                return sendJson(json, getHttp);

            } else {

                return context.getString(R.string.convertingError);

            }

        } catch (Exception e) {

            // getLocalizedMessage can be null, so onPostExecute can receive null here.
            return e.getLocalizedMessage();

        }

    }

    /**
     * Sends a read request built from id and convert and returns the raw reply, which
     * receiveValueAsync parses.
     */
    private String receiveValue(String getHttp) {

        JSONObject json;

        try {

            json = buildJsonReceive(id, convert);

            if (json != null) {

                return sendJson(json, getHttp);

            } else {

                return context.getString(R.string.convertingError);

            }

        } catch (Exception e) {

            return e.getLocalizedMessage();

        }

    }

    /**
     * Plain GET with no credentials and no body; returns the body on status 200, otherwise "", and
     * the exception's message when the request fails.
     */
    private String checkConnectionWithHttps(String getHttp, SSLContext sc) {
        
        StringBuilder sb = new StringBuilder();

        try {

            URL url = new URL(getHttp);
            
            if(sc != null){
                
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            }
            
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // getResponseCode opens the connection implicitly, so no explicit connect call is
            // needed.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String responseString;

                while ((responseString = br.readLine()) != null) {

                    sb.append(responseString);

                }

                br.close();

            }

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();

            // String.valueOf turns a null message into the text "null", which checkConnAsync then
            // shows as an unclassified error.
            return String.valueOf(e.getLocalizedMessage());

        }

        return sb.toString();
        
    }
    
    /**
     * Plain-HTTP twin of the HTTPS check; same result rules, with no socket factory setup.
     */
    private String checkConnectionWithHttp(String getHttp) {

        StringBuilder sb = new StringBuilder();

        try {

            URL url = new URL(getHttp);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String responseString;

                while ((responseString = br.readLine()) != null) {

                    sb.append(responseString);

                }

                br.close();

            }

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();

            return String.valueOf(e.getLocalizedMessage());

        }

        return sb.toString();

    }
    
    /**
     * Returns "" when building the context or reading the SSL flag throws; the check helpers
     * themselves return error messages rather than throwing.
     */
    private String checkConnection(String getHttp) {

        String connReturn = "";

        try {

            SSLContext sc = setSslContext(getTrustManager());
            
            if (thiemoParameter.getIpSsl().equals(true)) {
                
                connReturn = checkConnectionWithHttps(getHttp, sc);

            } else {

                connReturn = checkConnectionWithHttp(getHttp);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return connReturn;

    }

    /**
     * rnd lies in 0..51. For example, rnd 3 gives 'A'+3 = 'D', and rnd 30 gives 'a'+4 = 'e'.
     */
    private static char rndChar () {

        /* Random letter from A-Z or a-z */
        int rnd = (int) (Math.random() * 52);
        char base = (rnd < 26) ? 'A' : 'a';

        return (char) (base + rnd % 26);

    }

    /**
     * Sends a typed value; doInBackground runs on a worker thread and onPostExecute on the UI
     * thread.
     */
    private class sendValueAsync extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... url) {

            return sendValue(url[0]);

        }

        /**
         * Both branches end with setIpSendFinished(true), so a caller polling that flag sees
         * completion on success and on failure.
         */
        protected void onPostExecute(String result) {

            String userPass;
            String userPassEncoded;

            try {

                // Rebuilds the same credential text as fetchUserPass for the debug output.
                if (thiemoParameter.getIpPassword().equals("")) {

                    userPass = thiemoParameter.getIpUser();

                } else {

                    userPass = thiemoParameter.getIpUser() + ":" + thiemoParameter.getIpPassword();

                }

                byte[] auth = userPass.getBytes("UTF-8");

                userPassEncoded = Base64.encodeToString(auth, Base64.DEFAULT).trim();
                // An empty or non-JSON reply, as returned after a non-200 status or a failed
                // request, throws here and moves to the catch branch.
                JSONObject jRoot = new JSONObject(result);

                if (thiemoParameter.getIpDebug().equals(true)
                        && layout != 0
                        && activity != null) {

                    TextView textView = activity.findViewById(R.id.textViewDebug);

                    if (textView != null) {

                        // Appends the plain credentials, their Base64 form and the parsed reply to
                        // the debug view.
                        textView.setText(textView.getText() + "\n" + userPass + "\n" + userPassEncoded + "\n" + jRoot.toString());

                    }

                }

                // The credential error is found only by an exact top-level message text; the
                // recognizer is restarted in the success branch only in this case.
                if (jRoot.has("message")) {

                    if (!jRoot.isNull("message")) {

                        if (jRoot.getString("message").equals("Invalid Username/Password for remote access!")) {

                            // Both voice outputs speak when both are present.
                            if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                                thiemoVoice.setThiemovoiceoutput(context.getString(R.string.wrongUserPassword));
                                thiemoVoice.speak(true);

                            }

                            if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                                thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.wrongUserPassword));
                                thiemoVoiceService.speak(true);

                            }

                            if (recognizer != null) {

                                recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                            }

                        }

                    }

                }

                thiemoParameter.setIpSendFinished(true);

            } catch (Exception e) {

                if (thiemoParameter.getIpDebug().equals(true)
                        && layout != 0
                        && activity != null) {

                    TextView textView = activity.findViewById(R.id.textViewDebug);

                    if (textView != null) {

                        textView.setText(textView.getText() + "\n" + result);

                    }

                }

                if (recognizer != null) {

                    recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                }

                thiemoParameter.setIpSendFinished(true);

            }

        }

    }

    /**
     * Reads a value and distributes the reply's result field to the views, the widget, speech, the
     * wear service and the finished flags.
     */
    private class receiveValueAsync extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... url) {

            return receiveValue(url[0]);

        }

        protected void onPostExecute(String result) {

            try {

                AppWidgetManager widgetManager;
                RemoteViews remoteView;
                ComponentName componentName;
                // A reply without a "result" key, or one that is not JSON, throws at a getString
                // call and moves to the catch branch, which blanks the result outputs.
                JSONObject jRoot = new JSONObject(result);

                if (thiemoParameter.getIpDebug().equals(true)
                        && layout != 0
                        && activity != null) {

                    TextView textView = activity.findViewById(R.id.textViewDebug);

                    if (textView != null) {

                        // Appended with no separator, unlike the send path's debug text.
                        textView.setText(textView.getText() + jRoot.toString());

                    }

                }

                if (thiemoParameter.getIpResult().equals(true)) {

                    if (layout != 0
                    && activity != null
                    ) {

                        TextView textView = activity.findViewById(R.id.textViewReceive);

                        if (textView != null) {

                            textView.setText(context.getString(R.string.ipSymconAnswer) + "\n" + jRoot.getString("result").trim());

                        }

                    }

                    // The widget update replaces the whole provider's view with a fresh
                    // RemoteViews that sets only the result text.
                    if (layout != 0 && remoteId != 0 && remoteClass != null) {

                        widgetManager = AppWidgetManager.getInstance(context);
                        remoteView = new RemoteViews(context.getPackageName(), layout);
                        componentName = new ComponentName(context, remoteClass);
                        remoteView.setTextViewText(remoteId, jRoot.getString("result").trim());
                        widgetManager.updateAppWidget(componentName, remoteView);

                    }

                }

                if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                    thiemoVoice.setThiemovoiceoutput(jRoot.getString("result"));
                    thiemoVoice.speak(true);

                }

                if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                    thiemoVoiceService.setThiemovoiceoutput(jRoot.getString("result"));
                    thiemoVoiceService.speak(true);

                }

                // Reference comparison of Class objects; it matches only when the constructor
                // received exactly WearSendService.class.
                if (remoteClass == WearSendService.class) {

                    // Example: a result of "21.5" becomes "21.5" plus three random letters, such
                    // as "21.5QxB".
                    String send = jRoot.getString("result") + rndChar() + rndChar() + rndChar();
                    Intent startIntent = new Intent(context, WearSendService.class);
                    startIntent.putExtra("de.garlevik.www.haussteuerung.SEND", send);

                    // From Android O on, a service started from the background must be started as
                    // a foreground service.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(startIntent);
                    } else {
                        context.startForegroundService(startIntent);
                    }

                }

                if (recognizer != null) {

                    recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                }

                resultBack = jRoot.getString("result");

                thiemoParameter.setIpReceiveFinished(true);
                // Stores the whole raw JSON reply, not only the result field, after the finished
                // flag has been set.
                thiemoParameter.setIpReceiveResult(result);

                // When activity is set, closeActivity is dereferenced here, so it must not be
                // null; "close" finishes that activity, and otherwise the close flag can finish a
                // context that is an Activity.
                if (activity != null && closeActivity.equals("close")) {

                    activity.finish();

                } else {

                    if (thiemoParameter.getIpClose().equals(true) && context instanceof Activity) {

                        ((Activity) context).finish();

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

                if (thiemoParameter.getIpResult().equals(true)) {

                    if (layout != 0
                    && activity != null
                    ) {

                        TextView textView = activity.findViewById(R.id.textViewReceive);

                        if (textView != null) {

                            textView.setText("");

                        }

                    }

                    if (layout != 0 && remoteId != 0 && remoteClass != null) {

                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                        RemoteViews remoteView = new RemoteViews(context.getPackageName(), layout);
                        ComponentName componentName = new ComponentName(context, remoteClass);
                        remoteView.setTextViewText(remoteId, "");
                        widgetManager.updateAppWidget(componentName, remoteView);

                    }

                }

                if (thiemoParameter.getIpDebug().equals(true)
                        && layout != 0
                        && activity != null) {

                    TextView textView = activity.findViewById(R.id.textViewDebug);

                    if (textView != null) {

                        textView.setText(textView.getText() + e.getLocalizedMessage());

                    }

                }

                if (recognizer != null) {

                    recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                }

                thiemoParameter.setIpReceiveFinished(true);

            }

        }

    }

    /**
     * Runs the GET check and reports the server version or a classified error as a toast, debug
     * text and speech.
     */
    private class checkConnAsync extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... url) {

            return checkConnection(url[0]);

        }

        /**
         * Expects the check to return a JSON object with the version key. Anything else, including
         * a failed request's message or "" after another status, is classified in the catch branch
         * by its exact text.
         */
        protected void onPostExecute(String result) {

            // Each part stays "" unless the split below yields enough tokens.
            String messageStart = "";
            String messageEnd = "";

            try {

                JSONObject jRoot = new JSONObject(result);
                // On success the recognizer is not restarted, and the debug view is replaced
                // rather than appended to.
                Toast.makeText(context, "IP-Symcon Version: " + jRoot.getString("IP-Symcon"), Toast.LENGTH_SHORT).show();

                if (thiemoParameter.getIpDebug().equals(true)
                        && layout != 0
                        && activity != null) {

                    TextView textView = activity.findViewById(R.id.textViewDebug);

                    if (textView != null) {

                        textView.setText("Debug: " + getHttp + "\nIP-Symcon Version: " + jRoot.getString("IP-Symcon"));

                    }

                }

            } catch (Exception e) {

                // Error texts are matched word by word. Example: "Connect to host:port timed out"
                // splits into five tokens, giving messageStart "Connect to" and messageEnd "timed
                // out", with the host token at index 2 skipped. An empty result splits into one
                // empty token and leaves both message parts empty.
                String[] split = result.split(" ");

                if (split.length >= 2) {

                    messageStart = split[0] + " " + split[1];

                }

                if (split.length >= 5) {

                    messageEnd = split[3] + " " + split[4];

                }

                // Exact message match; the SSL flag only chooses which explanatory string is shown
                // and spoken.
                if (result.equals("Connection closed by peer")) {

                    if (thiemoParameter.getIpSsl().equals(true)) {

                        Toast.makeText(context, context.getString(R.string.connectionClosedSSL), Toast.LENGTH_LONG).show();

                        if (thiemoParameter.getIpDebug().equals(true)
                                && layout != 0
                                && activity != null) {

                            TextView textView = activity.findViewById(R.id.textViewDebug);

                            if (textView != null) {

                                textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.connectionClosedSSL));

                            }

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                            thiemoVoice.setThiemovoiceoutput(context.getString(R.string.connectionClosedSSL));
                            thiemoVoice.speak(true);

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                            thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.connectionClosedSSL));
                            thiemoVoiceService.speak(true);

                        }

                        if (recognizer != null) {

                            recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                        }

                    } else {

                        Toast.makeText(context, context.getString(R.string.connectionClosedNormal), Toast.LENGTH_LONG).show();

                        if (thiemoParameter.getIpDebug().equals(true)
                                && layout != 0
                                && activity != null) {

                            TextView textView = activity.findViewById(R.id.textViewDebug);

                            if (textView != null) {

                                textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.connectionClosedNormal));

                            }

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                            thiemoVoice.setThiemovoiceoutput(context.getString(R.string.connectionClosedNormal));
                            thiemoVoice.speak(true);

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                            thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.connectionClosedNormal));
                            thiemoVoiceService.speak(true);

                        }

                        if (recognizer != null) {

                            recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                        }

                    }

                } else {

                    // Matches connection timeouts whatever host and port appear in the third
                    // token.
                    if (messageStart.equals("Connect to") && messageEnd.equals("timed out")) {

                        Toast.makeText(context, context.getString(R.string.connectionClosedTimeout), Toast.LENGTH_LONG).show();

                        if (thiemoParameter.getIpDebug().equals(true)
                                && layout != 0
                                && activity != null) {

                            TextView textView = activity.findViewById(R.id.textViewDebug);

                            if (textView != null) {

                                textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.connectionClosedTimeout));

                            }

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                            thiemoVoice.setThiemovoiceoutput(context.getString(R.string.connectionClosedTimeout));
                            thiemoVoice.speak(true);

                        }

                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                            thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.connectionClosedTimeout));
                            thiemoVoiceService.speak(true);

                        }

                        if (recognizer != null) {

                            recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                        }

                    } else {

                        // Exact text match for a URL without a usable host name.
                        if (result.equals("Host name may not be null")) {

                            Toast.makeText(context, context.getString(R.string.hostnameNull), Toast.LENGTH_LONG).show();
                            if (thiemoParameter.getIpDebug().equals(true)
                                    && layout != 0
                                    && activity != null) {

                                TextView textView = activity.findViewById(R.id.textViewDebug);

                                if (textView != null) {

                                    textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.hostnameNull));

                                }

                            }

                            if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                                thiemoVoice.setThiemovoiceoutput(context.getString(R.string.hostnameNull));
                                thiemoVoice.speak(true);

                            }

                            if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                                thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.hostnameNull));
                                thiemoVoiceService.speak(true);

                            }

                            if (recognizer != null) {

                                recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                            }

                        } else {

                            // Handled the same way as a closed connection, again split by the SSL
                            // flag.
                            if (result.equals("The target server failed to respond")) {

                                if (thiemoParameter.getIpSsl().equals(true)) {

                                    Toast.makeText(context, context.getString(R.string.connectionClosedSSL), Toast.LENGTH_LONG).show();

                                    if (thiemoParameter.getIpDebug().equals(true)
                                            && layout != 0
                                            && activity != null) {

                                        TextView textView = activity.findViewById(R.id.textViewDebug);

                                        if (textView != null) {

                                            textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.connectionClosedSSL));

                                        }

                                    }

                                    if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                                        thiemoVoice.setThiemovoiceoutput(context.getString(R.string.connectionClosedSSL));
                                        thiemoVoice.speak(true);

                                    }

                                    if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                                        thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.connectionClosedSSL));
                                        thiemoVoiceService.speak(true);

                                    }

                                    if (recognizer != null) {

                                        recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                                    }

                                } else {

                                    Toast.makeText(context, context.getString(R.string.connectionClosedNormal), Toast.LENGTH_LONG).show();

                                    if (thiemoParameter.getIpDebug().equals(true)
                                            && layout != 0
                                            && activity != null) {

                                        TextView textView = activity.findViewById(R.id.textViewDebug);

                                        if (textView != null) {

                                            textView.setText("Debug:\n" + getHttp + "\n" + context.getString(R.string.connectionClosedNormal));

                                        }

                                    }

                                    if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoice != null) {

                                        thiemoVoice.setThiemovoiceoutput(context.getString(R.string.connectionClosedNormal));
                                        thiemoVoice.speak(true);

                                    }

                                    if (thiemoParameter.getIpSpeech().equals(true) && thiemoVoiceService != null) {

                                        thiemoVoiceService.setThiemovoiceoutput(context.getString(R.string.connectionClosedNormal));
                                        thiemoVoiceService.speak(true);

                                    }

                                    if (recognizer != null) {

                                        recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                                    }

                                }

                            } else {

                                // Fallback for everything else, including "" after a non-200
                                // status and "null"; the raw text is shown but not spoken.
                                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();

                                if (thiemoParameter.getIpDebug().equals(true)
                                        && layout != 0
                                        && activity != null) {

                                    TextView textView = activity.findViewById(R.id.textViewDebug);

                                    if (textView != null) {

                                        textView.setText("Debug:\n" + getHttp + "\n" + result);

                                    }

                                }

                                if (recognizer != null) {

                                    recognizer.startListening(context.getString(R.string.ipVoiceWakeup));

                                }

                            }

                        }

                    }

                }

            }

        }

    }

}
