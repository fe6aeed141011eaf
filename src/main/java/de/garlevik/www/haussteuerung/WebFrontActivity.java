/*
 * Shows a configured web page full-screen in a WebView and lays two floating buttons over it, one
 * returning to MainActivity and one starting speech input. onCreate builds the parameter, voice
 * and JSON objects, then initUI creates the WebView only when none exists and sets up its cookies
 * and auth, and addListenerOnButton places the buttons from saved coordinates and lets them be
 * dragged to new spots. A Bluetooth receiver and an optional background speech service are also
 * set up. A voice press runs an AsyncTask that polls for recognized text, then speaks an error
 * message or forwards the text with three send calls. Configuration changes rebuild the layout but
 * reattach the same WebView instance.
 */
package de.garlevik.www.haussteuerung;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Pair;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so both floating buttons share onClick, which picks the action by
 * view id.
 */
public class WebFrontActivity extends Activity implements View.OnClickListener {

    /**
     * A single WebView kept across configuration changes; created only in initUI when null, and
     * destroyed and set to null in onDestroy.
     */
    protected WebView mWebView;
    /**
     * Container the WebView is added to; initUI looks it up again on each call because
     * setContentView replaces the whole view tree.
     */
    protected FrameLayout webViewPlaceholder;
    private ThiemoVoice thiemoVoice;
    private ThiemoJson thiemoJson;
    private ThiemoParameter thiemoParameter;
    private Context context;
    private HeadsetStateReceiver receiver;
    /**
     * Records which button a drag started from. The long-click listeners set one of these true and
     * the other false, and the WebView's drag listener reads them to decide which button to hide
     * and move. Both are false until the first long click.
     */
    private boolean voiceLongClick;
    private boolean backLongClick;
    /**
     * The last auth dialog shown; a later auth request dismisses it before showing a new one.
     */
    private AlertDialog alertDialog;
    private MyCookieStore myCookieStore;
    /**
     * Holds HTTP auth credentials in memory, keyed by host and realm; cleared in onDestroy.
     */
    AuthStoreInterface authStore;

    /**
     * Set after the first auth dialog and never reset in this class, so every later auth request
     * takes the dismiss-and-reshow branch.
     */
    private boolean authDialogShow;
    /**
     * The bound speech service, or null. It is set by mConnection and cleared on disconnect, so
     * every use in this class checks it for null first.
     */
    private ServiceSpeech mServiceSpeech;
    /**
     * Whether a binding is held; onPause unbinds only when this is true, then clears it.
     */
    private boolean mBounded;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView, or Android throws, so the window
        // setup comes first here.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webfront);
        // Built first because the voice and JSON objects both take it as a constructor argument;
        // it is given the application context and the value 2.
        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);

        thiemoVoice = new ThiemoVoice(getApplicationContext(), this, thiemoParameter);

        thiemoJson = new ThiemoJson(thiemoParameter);

        // Must be assigned before initUI, which reads context for the cache path; moving it below
        // initUI would make context.getCacheDir() throw a NullPointerException.
        context = getApplicationContext();

        authStore = new MemoryAuthStore();

        // initUI must run before addListenerOnButton, because on newer devices that method
        // installs its drag listener on mWebView.
        initUI();

        addListenerOnButton();

        addBluetoothWatcher();

        addPermanentListening();



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the fullscreen flags each time the window regains focus, because the system
        // can clear them when the user brings up the system bars.
        if (hasFocus && mWebView != null) {
            // IMMERSIVE_STICKY exists only from KitKat, so older versions get the same flags
            // without it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mWebView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                mWebView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Binding callbacks. onServiceConnected casts the binder to the service's LocalBinder, which
     * works only for a service in this process. onServiceDisconnected is called when the service
     * connection is lost unexpectedly, not after unbindService, so onPause clears mBounded itself.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServiceSpeech = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            ServiceSpeech.LocalBinder mLocalBinder = (ServiceSpeech.LocalBinder)service;
            mServiceSpeech = mLocalBinder.getService();
        }
    };

    /**
     * Rebuilds the screen after setContentView: it looks up the fresh placeholder, recomputes the
     * start URL, then either creates and configures a new WebView or reuses the existing one, and
     * finally adds it to the placeholder. Callers must first remove mWebView from its old parent,
     * as onConfigurationChanged does, because addView throws for a view that already has a parent.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "SetTextI18n"})
    protected void initUI() {

        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);

        // Runs on every call, even when the WebView is reused; only the new-WebView branch below
        // loads the URL it produces.
        thiemoJson.generateHttpWebFront();

        // Only the first call creates the WebView, so the loaded page and its history survive a
        // rotation.
        if (mWebView == null) {
            mWebView = new WebView(this);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            // The app cache is kept in the application's cache directory, which is why context
            // must already be set.
            String dir = context.getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(dir);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setDisplayZoomControls(false);

            // Overview mode together with a wide viewport lets the page's viewport meta tag set
            // the layout width; onPageFinished rewrites that tag after every load.
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(true);
            final Activity activity = this;
            mWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Window progress applies only before Lollipop. The value is multiplied by
                    // 1000 because Activity.setProgress takes 0 to 10000 while the WebView reports
                    // 0 to 100, so 50 percent becomes 5000.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        activity.setProgress(progress * 1000);
                    }
                }
            });

            // A java.net CookieManager backed by the custom store, accepting all cookies, is
            // installed as the process-wide default handler. Any HttpURLConnection in the process
            // then shares the cookies that MyWebViewClient copies into that store.
            CookieManager.setAcceptFileSchemeCookies(true);
            myCookieStore = new MyCookieStore(getApplicationContext());
            java.net.CookieManager cookieManager = new java.net.CookieManager(myCookieStore, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            android.webkit.CookieManager syncCookieManager = android.webkit.CookieManager.getInstance();
            // Before Lollipop the WebView cookie store needs a CookieSyncManager: cookies already
            // known for the start URL are written back one piece at a time and then flushed with
            // sync().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
                syncCookieManager.setAcceptCookie(true);

                // getCookie returns an empty array when there are no cookies, so on a first run
                // the loop does nothing.
                for (String cookieResult : getCookie(syncCookieManager, thiemoJson.getHttpWebFront())) {
                    syncCookieManager.setCookie(thiemoJson.getHttpWebFront(), cookieResult);
                }
                syncManager.sync();

            } else {
                syncCookieManager.setAcceptCookie(true);
            }



            // The custom client captures cookies, decides certificate errors, rewrites the
            // viewport and answers HTTP auth requests.
            mWebView.setWebViewClient(new MyWebViewClient());

            // Third-party cookies are a per-WebView setting only from Lollipop on, so only that
            // branch enables them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                syncCookieManager.setAcceptCookie(true);
                android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
            } else {
                syncCookieManager.setAcceptCookie(true);
                android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
                syncCookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }

            mWebView.loadUrl(thiemoJson.getHttpWebFront());
            mWebView.requestFocus(View.FOCUS_DOWN);

        }

        // Runs for both new and reused WebViews.
        webViewPlaceholder.addView(mWebView);
    }

    /**
     * Splits the cookie string the manager holds for url on ';'. Every piece after the first keeps
     * its leading space, so "a=1; b=2" gives "a=1" and " b=2". A null or empty string gives an
     * empty array.
     */
    public String[] getCookie(android.webkit.CookieManager cookieManager, String url) {

        String cookie = cookieManager.getCookie(url);
        if (cookie == null) {
            return new String[0];
        } else if (!cookie.equals("")) {
            return cookie.split(";");
        } else {
            return new String[0];
        }

    }

    /**
     * Places and wires the back and voice buttons. Each starts invisible and becomes visible,
     * clickable and long-clickable only when its flag getter returns true. From Jelly Bean MR1 on,
     * saved coordinates for the current orientation move the buttons, and a drag listener on the
     * WebView lets the user drop a long-pressed button at a new spot, which is then saved.
     */
    @SuppressLint("AppCompatCustomView")
    private void addListenerOnButton() {

        // Older devices skip positioning and the drag listener;
        // RelativeLayout.LayoutParams.removeRule, used below, needs API 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            FloatingActionButton imageButtonBack = this.findViewById(R.id.FABButtonBack);

            imageButtonBack.setVisibility(View.INVISIBLE);

            if (thiemoParameter.getIpWebFrontBack()) {
                imageButtonBack.setVisibility(View.VISIBLE);
                imageButtonBack.setOnClickListener(this);
            }

            FloatingActionButton imageButtonVoice = this.findViewById(R.id.FABButtonVoice);

            imageButtonVoice.setVisibility(View.INVISIBLE);

            if (thiemoParameter.getIpWebFrontVoice()) {
                imageButtonVoice.setVisibility(View.VISIBLE);
                imageButtonVoice.setOnClickListener(this);

                imageButtonVoice.setOnLongClickListener(new View.OnLongClickListener(){

                    public boolean onLongClick(View v) {
                        v.startDrag( null, new View.DragShadowBuilder(v), null, 0);
                        backLongClick = false;
                        voiceLongClick = true;
                        return true;
                    }
                });
            }
        } else {

            FloatingActionButton imageButtonBack = this.findViewById(R.id.FABButtonBack);

            imageButtonBack.setVisibility(View.INVISIBLE);

            // The screen size in pixels bounds the saved coordinates. A stored value is used only
            // if it is nonzero and no larger than the width (for x) or the height (for y), and
            // zero means unset. For example, x = 0 keeps the layout's position, and x = 2000 on a
            // 1080-pixel-wide screen is ignored.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (thiemoParameter.getIpButtonBackX() != 0 && thiemoParameter.getIpButtonBackX() <= size.x) {
                    // Swaps in plain wrap-content params, dropping the rules from the XML layout,
                    // so setX and setY place the button freely.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageButtonBack.setLayoutParams(params);
                    imageButtonBack.setX(thiemoParameter.getIpButtonBackX());
                }
                // Y is applied even when no X was applied, and in that case the layout params are
                // not replaced.
                if (thiemoParameter.getIpButtonBackY()!= 0 && thiemoParameter.getIpButtonBackY() <= size.y) {
                    imageButtonBack.setY(thiemoParameter.getIpButtonBackY());
                }
            } else {
                // Landscape uses a separate set of stored coordinates (the L getters), so each
                // orientation keeps its own button positions.
                if (thiemoParameter.getIpButtonBackXL() != 0 && thiemoParameter.getIpButtonBackXL() <= size.x) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageButtonBack.setLayoutParams(params);
                    imageButtonBack.setX(thiemoParameter.getIpButtonBackXL());
                }
                if (thiemoParameter.getIpButtonBackYL() != 0 && thiemoParameter.getIpButtonBackYL() <= size.y) {
                    imageButtonBack.setY(thiemoParameter.getIpButtonBackYL());
                }
            }

            if (thiemoParameter.getIpWebFrontBack()) {
                imageButtonBack.setVisibility(View.VISIBLE);
                imageButtonBack.setOnClickListener(this);

                // A long press starts a system drag with the button itself as the drag shadow and
                // marks the back button as the one moving. From Android N on, startDragAndDrop
                // replaces the deprecated startDrag.
                imageButtonBack.setOnLongClickListener(new View.OnLongClickListener(){

                    public boolean onLongClick(View v) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            v.startDrag(null, new View.DragShadowBuilder(v), null, 0);
                        } else {
                            v.startDragAndDrop(null, new View.DragShadowBuilder(v), null, 0);
                        }
                        backLongClick = true;
                        voiceLongClick = false;
                        return true;
                    }
                });

            }

            FloatingActionButton imageButtonVoice = this.findViewById(R.id.FABButtonVoice);

            imageButtonVoice.setVisibility(View.INVISIBLE);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (thiemoParameter.getIpButtonVoiceX() != 0 && thiemoParameter.getIpButtonVoiceX() <= size.x) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageButtonVoice.setLayoutParams(params);
                    imageButtonVoice.setX(thiemoParameter.getIpButtonVoiceX());
                }
                if (thiemoParameter.getIpButtonVoiceY()!= 0 && thiemoParameter.getIpButtonVoiceY() <= size.y) {
                    imageButtonVoice.setY(thiemoParameter.getIpButtonVoiceY());
                }
            } else {
                if (thiemoParameter.getIpButtonVoiceXL() != 0 && thiemoParameter.getIpButtonVoiceXL() <= size.x) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageButtonVoice.setLayoutParams(params);
                    imageButtonVoice.setX(thiemoParameter.getIpButtonVoiceXL());
                }
                if (thiemoParameter.getIpButtonVoiceYL() != 0 && thiemoParameter.getIpButtonVoiceYL() <= size.y) {
                    imageButtonVoice.setY(thiemoParameter.getIpButtonVoiceYL());
                }
            }

            if (thiemoParameter.getIpWebFrontVoice()) {
                imageButtonVoice.setVisibility(View.VISIBLE);
                imageButtonVoice.setOnClickListener(this);

                imageButtonVoice.setOnLongClickListener(new View.OnLongClickListener(){
                    public boolean onLongClick(View v) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            v.startDrag( null, new View.DragShadowBuilder(v), null, 0);
                        } else {
                            v.startDragAndDrop(null, new View.DragShadowBuilder(v), null, 0);
                        }
                        backLongClick = false;
                        voiceLongClick = true;
                        return true;
                    }
                });

            }

            // The WebView fills the screen, so it is the drop target for both buttons.
            mWebView.setOnDragListener(new View.OnDragListener() {
                public boolean onDrag(View v, DragEvent event) {
                    final int action = event.getAction();
                    switch(action) {
                        // When the drag enters the WebView, the real button is hidden so that only
                        // the shadow is seen moving.
                        case DragEvent.ACTION_DRAG_ENTERED:
                            if (backLongClick) {
                                imageButtonBack.setVisibility(View.INVISIBLE);
                            }
                            if (voiceLongClick) {
                                imageButtonVoice.setVisibility(View.INVISIBLE);
                            }
                            break;
                        // Centres the dropped button on the drop point: a drop at x = 500 with a
                        // 100-pixel-wide button sets x = 450. The new top-left corner is then
                        // saved under the current orientation's keys, so the next
                        // addListenerOnButton puts the button back there.
                        case DragEvent.ACTION_DROP:
                            if (backLongClick) {
                                imageButtonBack.setX(event.getX() - (imageButtonBack.getWidth() / 2));
                                imageButtonBack.setY(event.getY() - (imageButtonBack.getHeight() / 2));
                                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    thiemoParameter.setIpButtonBackX(imageButtonBack.getX());
                                    thiemoParameter.setIpButtonBackY(imageButtonBack.getY());
                                } else {
                                    thiemoParameter.setIpButtonBackXL(imageButtonBack.getX());
                                    thiemoParameter.setIpButtonBackYL(imageButtonBack.getY());
                                }
                                imageButtonBack.setVisibility(View.VISIBLE);
                            }
                            if (voiceLongClick) {
                                imageButtonVoice.setX(event.getX() - (imageButtonVoice.getWidth() / 2));
                                imageButtonVoice.setY(event.getY() - (imageButtonVoice.getHeight() / 2));
                                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    thiemoParameter.setIpButtonVoiceX(imageButtonVoice.getX());
                                    thiemoParameter.setIpButtonVoiceY(imageButtonVoice.getY());
                                } else {
                                    thiemoParameter.setIpButtonVoiceXL(imageButtonVoice.getX());
                                    thiemoParameter.setIpButtonVoiceYL(imageButtonVoice.getY());
                                }
                                imageButtonVoice.setVisibility(View.VISIBLE);
                            }
                    }
                    // Returns true for every event, including DRAG_STARTED. If the listener
                    // returned false there, the WebView would get no ENTERED or DROP events for
                    // the rest of that drag.
                    return true;
                }
            });
        }
    }

    /**
     * The same receiver is registered under two filters. The single unregisterReceiver call in
     * onDestroy removes both registrations.
     */
    private void addBluetoothWatcher() {
        // Register for broadcasts on Bluetooth device connects and disconnects
        receiver = new HeadsetStateReceiver(this, thiemoParameter);
        IntentFilter filterOn = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterOff = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filterOn);
        registerReceiver(receiver, filterOff);
    }

    /**
     * When the offline flag is set, starts the speech service, but only if the status check
     * reports it is not already running. Android O and later need startForegroundService.
     * Otherwise it asks any bound instance to destroy itself and stops the service.
     */
    private void addPermanentListening() {

        if (thiemoParameter.getIpVoiceOffline()) {
            if (!CheckServiceOfflineRecognition.getServiceStatus(getApplicationContext())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(getApplicationContext(), ServiceSpeech.class));
                } else {
                    startForegroundService(new Intent(getApplicationContext(), ServiceSpeech.class));
                }
            }
        } else {
            if (mServiceSpeech != null) {
                mServiceSpeech.destroy();
            }
            stopService(new Intent(getApplicationContext(), ServiceSpeech.class));
        }
    }

    /**
     * Binds on every resume when the offline flag is set; BIND_AUTO_CREATE creates the service if
     * needed. mBounded takes the result of bindService, so onPause unbinds only a binding that was
     * accepted.
     */
    private void bindPermanentListening() {
        if (thiemoParameter.getIpVoiceOffline()) {
            mBounded = bindService(new Intent(this, ServiceSpeech.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Removes the WebView from the old placeholder before setContentView throws the old view
        // tree away. initUI can then add the same instance to the new placeholder, and
        // addListenerOnButton places the buttons for the new orientation and screen size.
        if (mWebView != null) {
            webViewPlaceholder.removeView(mWebView);
        }

        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_webfront);
        initUI();
        addListenerOnButton();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back and forward history; mWebView is non-null between onCreate and
        // onDestroy.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has built a new WebView and started loading the start URL;
        // restoreState then puts the saved history in its place.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here pairs with unbinding in onPause, so each resume makes one new binding.
        bindPermanentListening();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    /**
     * A blocking poll, run on the AsyncTask's worker thread. It checks the voice input once per
     * second and gives up after 59 waits, about a minute, then returns the input as it stands,
     * which is empty if nothing arrived. The input getter must not return null, since equals is
     * called on its result. An interrupt is logged and does not count toward the 59.
     */
    protected String waitForResult() {

        int i = 0;
        while (thiemoVoice.getThiemovoiceinput().equals("") && i < 59) {
            // wait needs this object's monitor, hence synchronized(this); a notify on this
            // activity ends a one-second wait early.
            synchronized (this) {
                try {
                    this.wait(1000);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return (thiemoVoice.getThiemovoiceinput());
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.FABButtonBack:
                // Sets a static flag on another activity class before opening MainActivity, then
                // finishes so this screen leaves the back stack.
                ThiemoRunningActivity.NotCallAutomaticWebFront = true;
                Intent startmain = new Intent(this, MainActivity.class);
                startActivity(startmain);
                finish();
                break;
            case R.id.FABButtonVoice:
                // A voice press starts recognition only when getIpFirst() is true. Any listening
                // in the bound service is cancelled first, then recognition is started and
                // WaitResult polls for its text. Otherwise a fixed string resource is spoken
                // instead.
                if (thiemoParameter.getIpFirst()) {
                    if (mServiceSpeech != null) {
                        mServiceSpeech.cancelRequest();
                    }
                    thiemoVoice.callSpeechRecognition(2);
                    new WaitResult().execute("");
                } else {
                    thiemoVoice.setThiemovoiceoutput(getString(R.string.second));
                    thiemoVoice.speak(true);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press acts; repeats from holding the key are
        // ignored. The page load is stopped before returning to MainActivity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            mWebView.loadUrl("");
            mWebView.stopLoading();
            ThiemoRunningActivity.NotCallAutomaticWebFront = true;
            Intent startmain = new Intent(this, MainActivity.class);
            startActivity(startmain);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items gives an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The voice settings item is consumed without any action.
        if (id == R.id.action_voice_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs waitForResult off the UI thread and handles its result on the UI thread. The strings
     * "1" to "9" each select their own error message resource; any other value is recognized text,
     * and an empty value means nothing arrived before the poll gave up.
     */
    private class WaitResult extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            return waitForResult();

        }

        @SuppressLint("InflateParams")
        protected void onPostExecute(String result) {

            // A switch on a String needs a non-null result; the poll already needs a non-null
            // input to run.
            switch (result) {
                // Each error case speaks its message only when getIpSpeech() is true; otherwise it
                // sets the speak-finished flag without speaking. In either case the background
                // listener is restarted if the service is bound. The same pattern repeats for "2"
                // through "9" with different messages.
                case "1" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNetworkTimeout));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "2" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNetwork));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "3" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorAudio));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "4" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorServer));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "5" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorClient));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "6" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorSpeechTimeout));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "7" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorNoMatch));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                case "8" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorRecognizerBusy));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                // Last error code; any other value, such as "10" or a spoken word, falls through
                // to default and is treated as recognized text.
                case "9" :
                    if (thiemoParameter.getIpSpeech().equals(true)) {
                        thiemoVoice.setThiemovoiceoutput(getString(R.string.errorInsufficientPermissions));
                        thiemoVoice.speak(true);
                    } else {
                        thiemoVoice.setSpeakHasFinished(true);
                    }
                    if (mServiceSpeech != null) {
                        mServiceSpeech.startListening();
                    }
                    break;
                default:
                    // An empty result means the poll ran out with no input. The "no voice" message
                    // is spoken only when both the speech and read-response flags are on. This
                    // path does not restart the background listener.
                    if (result.isEmpty()) {
                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoParameter.getIpReadResponse().equals(true)) {
                            thiemoVoice.setThiemovoiceoutput(getString(R.string.noVoiceDetection));
                            thiemoVoice.speak(true);
                        } else {
                            thiemoVoice.setSpeakHasFinished(true);
                        }

                    } else {
                        // Recognized text is read back only when both flags are on, then stored as
                        // the voice input for the send calls below.
                        if (thiemoParameter.getIpSpeech().equals(true) && thiemoParameter.getIpReadResponse().equals(true)) {
                            thiemoVoice.setThiemovoiceoutput(result);
                            thiemoVoice.speak(true);
                        }

                        thiemoVoice.setThiemovoiceinput(result);
                        // The text is sent only when getIpFirst() is true. Three calls are made in
                        // this order: a connection check, the input sent with the getIpReceive()
                        // value, then a request for output with the getIpSend() value. The
                        // background listener is restarted only in this branch.
                        if (thiemoParameter.getIpFirst()) {
                            SymconSendVariables.send(WebFrontActivity.this, getApplicationContext(), R.layout.activity_webfront, "checkconnection", 0, 0, "", false, 0, thiemoParameter, thiemoVoice, null,"", 0, null, null);
                            SymconSendVariables.send(WebFrontActivity.this, getApplicationContext(), R.layout.activity_webfront, "sendinput", thiemoParameter.getIpReceive(), 0, thiemoVoice.getThiemovoiceinput(), false, 0, thiemoParameter, thiemoVoice, null, "", 0, null, null);
                            SymconSendVariables.send(WebFrontActivity.this, getApplicationContext(), R.layout.activity_webfront, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0, thiemoParameter, thiemoVoice, null,"", 0, null, null);
                            if (mServiceSpeech != null) {
                                mServiceSpeech.startListening();
                            }
                        }
                    }
                    break;
            }

        }

        protected void onPreExecute() {

        }

        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Credential store keyed by host and realm; the getter returns null when no pair has been
     * stored for that key.
     */
    public interface AuthStoreInterface {
        public void clear();
        public void setHttpAuthUsernamePassword(String host, String realm, String username, String password);
        public Pair<String, String> getHttpAuthUsernamePassword(String host, String realm);
    }

    /**
     * A HashMap from (host, realm) to (username, password). Pair compares both members in equals
     * and hashCode, so a new Pair built from the same strings finds the stored entry. Setting a
     * key again overwrites the old pair, and the contents last only as long as this activity
     * instance.
     */
    public class MemoryAuthStore implements AuthStoreInterface {
        Map<Pair<String, String>, Pair<String, String>> credentials = new HashMap<Pair<String, String>, Pair<String, String>>();

        /**
         * The private constructor still lets the enclosing activity create the store, because Java
         * gives the outer class access to its inner class's private members.
         */
        private MemoryAuthStore() {}

        public void clear() {
            credentials.clear();
        }
        public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            credentials.put(new Pair<String, String>(host,realm), new Pair<String, String>(username, password));
        }
        public Pair<String, String> getHttpAuthUsernamePassword(String host, String realm) {
            return credentials.get(new Pair<String, String>(host,realm));
        }
    }

    /**
     * Copies WebView cookies into the custom store on each navigation, decides certificate errors,
     * rewrites the viewport after every page and answers HTTP auth requests; the remaining
     * overrides only call super.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * The String overload serves older platform versions and the WebResourceRequest overload
         * serves API 24 and later. Both return super's result, so the WebView still loads every
         * URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            storeCookies(url, cookies);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            storeCookies(url, cookies);
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Splits the cookie string on ';', parses each piece with HttpCookie.parse and adds every
         * cookie under the page URI, so "a=1; b=2" adds cookies a and b. A null or empty string
         * adds nothing. Any exception, from a malformed URI or cookie piece, silently stops the
         * remaining pieces.
         */
        private void storeCookies(String url, String cookies) {
            try {
                if (cookies != null && !cookies.isEmpty()) {
                    URI uri = new URI(url);
                    for (String oneCookie : cookies.split(";")) {
                        for (HttpCookie cookie : HttpCookie.parse(oneCookie)) {
                            myCookieStore.add(uri, cookie);
                        }
                    }
                }
            } catch (Exception ignored){}
        }

        /**
         * Every certificate error is cancelled with a toast, except an untrusted-issuer error
         * whose certificate text contains either a fixed organization string or the configured
         * certificate text. The empty check on the configured text matters: containsIgnoreCase
         * returns true for an empty search, so without that check every untrusted certificate
         * would proceed.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {

            if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                if (containsIgnoreCase(error.getCertificate().toString(), "O=Symcon GmbH")) {
                    handler.proceed();
                } else if (!thiemoParameter.getIpCertificate().equals("")
                        && containsIgnoreCase(error.getCertificate().toString(), thiemoParameter.getIpCertificate())) {
                    handler.proceed();
                } else {
                    Toast.makeText(getBaseContext(), "Error Code is: " + error.getPrimaryError() + "certificate is " + error.getCertificate(), Toast.LENGTH_LONG).show();
                    handler.cancel();
                }
            } else {
                Toast.makeText(getBaseContext(), "Error Code is: " + error.getPrimaryError() + "certificate is " + error.getCertificate(), Toast.LENGTH_LONG).show();
                handler.cancel();
            }
        }

        /**
         * Literal, case-insensitive substring search; LITERAL stops characters such as '.' or '*'
         * in searched from acting as regex syntax. An empty searched returns true even for null
         * text; otherwise null or empty text returns false. For example, "o=example" is found in
         * "CN=x, O=Example".
         */
        boolean containsIgnoreCase(String text, String searched) {
            if (searched.equals("")) {
                return true;
            }

            if (text == null || text.equals("")) {
                return false;
            }

            Pattern pattern = Pattern.compile(searched, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * After each page, runs a script that rewrites the first viewport meta tag. It sets the
         * device width, allows zoom, takes the initial scale from the configured value, and caps
         * the scale at 2.0 on screens whose smallest width is under 600dp, or 3.0 otherwise. On a
         * page with no viewport tag the script throws inside the page and the page stays
         * unchanged.
         */
        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onPageFinished(WebView view, String url) {
            String jsCode;
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
                jsCode = "javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width, user-scalable=yes, initial-scale=" + thiemoParameter.getIpWebFrontScale() + ", maximum-scale=2.0');";
            } else {
                jsCode = "javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width, user-scalable=yes, initial-scale=" + thiemoParameter.getIpWebFrontScale() + ", maximum-scale=3.0');";
            }
            view.loadUrl(jsCode);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        /**
         * When a username and password are configured and both are non-empty, they are stored for
         * whatever host and realm asks. Stored credentials are used at once if
         * useHttpAuthUsernamePassword() allows it; it returns false once the server has rejected
         * them for this request. Otherwise a dialog asks for them.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

            if (!(thiemoParameter.getIpWebFrontUser().equals("")) && !(thiemoParameter.getIpWebFrontPassword().equals(""))) {
                authStore.setHttpAuthUsernamePassword(host, realm, thiemoParameter.getIpWebFrontUser(), thiemoParameter.getIpWebFrontPassword());
            }
            final Pair<String, String> up = authStore.getHttpAuthUsernamePassword(host, realm);
            if (up != null && handler.useHttpAuthUsernamePassword()) {
                handler.proceed(up.first, up.second);
                return;
            }

            // The first request shows a new dialog. Later requests dismiss the previous dialog and
            // show a fresh one bound to the new handler, so only one dialog is on screen.
            if (!authDialogShow) {

                final EditText usernameInput = new EditText(WebFrontActivity.this);
                usernameInput.setHint(getString(R.string.username));
                final EditText passwordInput = new EditText(WebFrontActivity.this);
                passwordInput.setHint(getString(R.string.password));
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                LinearLayout linearLayout = new LinearLayout(WebFrontActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(usernameInput);
                linearLayout.addView(passwordInput);

                // Not cancelable by the back key or an outside touch, so only the two buttons
                // close it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebFrontActivity.this)
                    .setTitle(host + " " + getString(R.string.userPasswordNecessary) + " " + realm)
                    .setView(linearLayout)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.okText), new DialogInterface.OnClickListener() {
                        // OK stores the typed pair so the next request for this host and realm can
                        // reuse it, proceeds with it, and reloads the page.
                        public void onClick(DialogInterface dialog, int id) {
                            String username = usernameInput.getText().toString();
                            String password = passwordInput.getText().toString();
                            authStore.setHttpAuthUsernamePassword(host, realm, username, password);
                            dialog.dismiss();
                            handler.proceed(username, password);
                            view.reload();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                // The Cancel button calls dialog.cancel(), which fires this listener, so the
                // handler is cancelled once; OK only dismisses, so it does not reach here.
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            handler.cancel();
                        }
                    });
                if (view != null) {
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                authDialogShow = true;
            } else {
                // Same dialog as in the first branch, rebuilt so its buttons act on the current
                // handler, host and realm.
                alertDialog.dismiss();

                final EditText usernameInput = new EditText(WebFrontActivity.this);
                usernameInput.setHint(getString(R.string.username));
                final EditText passwordInput = new EditText(WebFrontActivity.this);
                passwordInput.setHint(getString(R.string.password));
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                LinearLayout linearLayout = new LinearLayout(WebFrontActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(usernameInput);
                linearLayout.addView(passwordInput);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebFrontActivity.this)
                    .setTitle(host + " " + getString(R.string.userPasswordNecessary) + " " + realm)
                    .setView(linearLayout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String username = usernameInput.getText().toString();
                            String password = passwordInput.getText().toString();
                            authStore.setHttpAuthUsernamePassword(host, realm, username, password);
                            dialog.dismiss();
                            handler.proceed(username, password);
                            view.reload();
                        }
                    })
                    .setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });

                if (view != null) {
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

    }

    /**
     * Unregisters the Bluetooth receiver from onCreate, removes the WebView from its parent before
     * destroying it, sets the field to null, and clears the cached credentials before
     * super.onDestroy.
     */
    public void onDestroy() {
        unregisterReceiver(receiver);
        if (webViewPlaceholder != null) {
            webViewPlaceholder.removeView(mWebView);
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView=null;
        }
        if (authStore != null) {
            authStore.clear();
        }
        super.onDestroy();
    }
}
