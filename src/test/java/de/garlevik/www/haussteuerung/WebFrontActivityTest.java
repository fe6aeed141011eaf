/*
 * Robolectric tests that drive WebFrontActivity against a local HTTP server started fresh for each
 * test. They cover loading the configured address and viewport scale, HTTP authentication, SSL
 * error decisions, cookie handover to JSON-RPC sends, voice input, back navigation, and dragged
 * button positions per orientation. Each test writes settings through ThiemoParameter before the
 * activity or callback under test reads them. The helpers open(), client() and drop() reach into
 * the activity's WebView so tests can invoke its client and drag callbacks directly.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import standin.SymconServer;

@RunWith(RobolectricTestRunner.class)
public class WebFrontActivityTest {
    private SymconServer server;
    private Context context;
    private ThiemoParameter parameter;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server; tearDown stops it, so ports and recorded variables never
        // carry over.
        server = StandIn.start();
        context = RuntimeEnvironment.getApplication();
        parameter = new ThiemoParameter(context, 2);
        // The static flag outlives single activities and, as the back-button test shows, decides
        // whether MainActivity opens the web front again; clearing it keeps each test independent
        // of earlier ones.
        ThiemoRunningActivity.NotCallAutomaticWebFront = null;
    }

    @After
    public void tearDown() {
        server.stop();
        // The cookie test may leave a process-wide default CookieHandler installed; resetting it
        // stops cookies reaching the next test.
        CookieHandler.setDefault(null);
    }

    private String webFront() {
        // No trailing slash: the loaded-URL assertions compare against this exact string.
        return "http://127.0.0.1:" + server.getPort();
    }

    private WebFrontActivity open() {
        // setup() runs create, start and resume, so the WebView, its client and the button
        // listeners exist when a test starts.
        return Robolectric.buildActivity(WebFrontActivity.class).setup().get();
    }

    private WebViewClient client(WebFrontActivity activity) {
        // Tests call this client's callbacks by hand instead of waiting for the WebView to fire
        // them.
        return shadowOf(activity.mWebView).getWebViewClient();
    }

    @Test
    public void webFrontButtonOpensServerAddressWithScale() {
        parameter.setIpWebFrontScale(1.5f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonWebFront).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebFrontActivity.class.getName(), intent.getComponent().getClassName());

        // Building the activity from the intent MainActivity started keeps any extras it put
        // there.
        WebFrontActivity activity = Robolectric.buildActivity(WebFrontActivity.class, intent).setup().get();
        assertEquals(webFront(), shadowOf(activity.mWebView).getLastLoadedUrl());
        // After onPageFinished the activity loads a second URL carrying the viewport; the trailing
        // comma in the check pins the value to exactly 1.5, so 1.55 would fail.
        client(activity).onPageFinished(activity.mWebView, webFront());
        assertTrue(shadowOf(activity.mWebView).getLastLoadedUrl().contains("initial-scale=1.5,"));
    }

    @Test
    public void httpAuthUsesSettingsElseAsksInDialog() {
        WebFrontActivity activity = open();
        final List<String> proceeded = new ArrayList<>();
        // The handler claims stored credentials are usable and records each proceed call as
        // "user:password".
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void proceed(String username, String password) {
                proceeded.add(username + ":" + password);
            }
        };

        // With no user or password configured the request must not proceed but open a dialog.
        client(activity).onReceivedHttpAuthRequest(activity.mWebView, handler, "127.0.0.1", "Symcon");
        assertTrue(proceeded.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        parameter.setIpWebFrontUser("user");
        parameter.setIpWebFrontPassword("secret");
        client(activity).onReceivedHttpAuthRequest(activity.mWebView, handler, "127.0.0.1", "Symcon");
        // Index 0 being "user:secret" also proves the first request proceeded with nothing.
        assertEquals("user:secret", proceeded.get(0));
    }

    @Test
    public void sslErrorProceedsOnlyForAcceptedCertificate() {
        WebFrontActivity activity = open();
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Both certificates share the subject and differ only in the issuer's organisation.
        SslCertificate symcon = new SslCertificate("CN=server", "CN=server, O=Symcon GmbH", "", "");
        SslCertificate own = new SslCertificate("CN=server", "CN=server, O=Home", "", "");
        // Expected order: untrusted Symcon-issued proceeds, untrusted self-issued is cancelled,
        // and an expired Symcon one is cancelled, so only the untrusted case is accepted for that
        // issuer.
        client(activity).onReceivedSslError(activity.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, symcon, webFront()));
        client(activity).onReceivedSslError(activity.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, own, webFront()));
        client(activity).onReceivedSslError(activity.mWebView, handler, new SslError(SslError.SSL_EXPIRED, symcon, webFront()));
        // Once the issuer fragment "O=Home" is stored, the same self-issued certificate that was
        // cancelled before proceeds.
        parameter.setIpCertificate("O=Home");
        client(activity).onReceivedSslError(activity.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, own, webFront()));
        assertEquals("[proceed, cancel, cancel, proceed]", answers.toString());
    }

    @Test
    public void webFrontCookiesAreKeptAndSentWithJsonRpc() throws Exception {
        WebFrontActivity activity = open();
        CookieManager.getInstance().setCookie(webFront(), "session=abc");
        CookieManager.getInstance().setCookie(webFront(), "token=xyz");
        // Following a link is where the activity copies the WebView's cookies; the store read
        // below finds both.
        client(activity).shouldOverrideUrlLoading(activity.mWebView, webFront() + "/");

        // A new MyCookieStore instance still sees the cookies, so they are persisted, not held in
        // memory by the first store.
        List<HttpCookie> kept = new MyCookieStore(context).get(new URI(webFront()));
        assertEquals(2, kept.size());

        ThiemoVoice voice = new ThiemoVoice(context, activity, parameter);
        // Sends "light on" to the variable StandIn.RECEIVE through the app's send path; the server
        // records both the value and the Cookie header it received.
        SymconSendVariables.send(activity, context, R.layout.activity_webfront, "sendinput", StandIn.RECEIVE, 0, "light on", false, 0, parameter, voice, null, "", 0, null, null);
        waitFor(() -> "light on".equals(server.variables.get((long) StandIn.RECEIVE)));
        assertTrue(server.cookie.contains("session=abc"));
        assertTrue(server.cookie.contains("token=xyz"));
    }

    @Test
    public void voiceButtonSendsRecognizedTextToServer() {
        WebFrontActivity activity = open();
        // The click starts a SpeechRecognizer; the test then feeds the recognised text into the
        // latest one through its shadow.
        activity.findViewById(R.id.FABButtonVoice).performClick();
        Bundle results = new Bundle();
        ArrayList<String> said = new ArrayList<>();
        said.add("light on");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, said);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        waitFor(() -> "light on".equals(server.variables.get((long) StandIn.RECEIVE)));
    }

    @Test
    public void backButtonAndBackKeyReturnToMainWithoutReopening() {
        // With web front mode on, launching MainActivity immediately starts WebFrontActivity, as
        // asserted next.
        parameter.setIpWebFrontMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WebFrontActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        WebFrontActivity activity = open();
        activity.findViewById(R.id.FABButtonBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After returning via back, a new MainActivity must not redirect again, otherwise back
        // would loop into the web front.
        assertNull(shadowOf(main).getNextStartedActivity());

        activity = open();
        // The hardware back key takes the same path as the floating back button.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void droppedButtonKeepsItsPlacePerOrientation() {
        WebFrontActivity activity = open();
        View back = activity.findViewById(R.id.FABButtonBack);
        // The long click starts a drag; drop() then delivers the drop to the WebView's drag
        // listener.
        assertTrue(back.performLongClick());
        drop(activity, 150, 200);
        assertEquals(back.getX(), parameter.getIpButtonBackX(), 0.01);
        assertEquals(back.getY(), parameter.getIpButtonBackY(), 0.01);
        // Portrait drops write only the portrait coordinates; the landscape X stays at its default
        // 0.
        assertEquals(0, parameter.getIpButtonBackXL(), 0.01);

        // In landscape the button must not sit at the portrait position, and a drop there writes
        // the landscape X instead.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<WebFrontActivity> controller = Robolectric.buildActivity(WebFrontActivity.class).setup();
        activity = controller.get();
        back = activity.findViewById(R.id.FABButtonBack);
        assertTrue(back.getX() != parameter.getIpButtonBackX());
        assertTrue(back.performLongClick());
        drop(activity, 300, 100);
        assertEquals(back.getX(), parameter.getIpButtonBackXL(), 0.01);

        RuntimeEnvironment.setQualifiers("+port");
        activity = open();
        assertEquals(parameter.getIpButtonBackX(), activity.findViewById(R.id.FABButtonBack).getX(), 0.01);
        // Back in portrait the button returns to the portrait X, which differs from the landscape
        // one just stored.
        assertFalse(parameter.getIpButtonBackX() == parameter.getIpButtonBackXL());
    }

    private void drop(WebFrontActivity activity, float x, float y) {
        // View offers no getter for its drag listener, so it is read by reflection from View's
        // private listener holder on the WebView.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.mWebView, "mListenerInfo"), "mOnDragListener");
        // Only the action and the (x, y) position matter here; all other event arguments stay
        // empty.
        listener.onDrag(activity.mWebView, DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, null, null, null, null, null, true));
    }

    /**
     * Polls for up to 10 s, idling the main looper each round so posted callbacks run and sleeping
     * 20 ms so background threads progress. On timeout the final assertion fails; on interrupt it
     * returns without asserting.
     */
    private void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
