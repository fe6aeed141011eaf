/*
 * Runs a sticky background service that tracks the device position through the Play services fused
 * location API and reports it. onCreate builds the API client only when Play services are
 * available; once connected, the last known location is sent and periodic updates are requested
 * with interval, priority and minimum distance taken from the stored settings. Each fix goes to
 * LocationSendVariables as latitude and longitude and is broadcast within the app. When an address
 * id is configured, a reverse geocode runs on a pool thread, with a web geocoding request as
 * fallback, and its text is sent and broadcast the same way.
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLocation extends Service implements LocationListener {

    /**
     * Settings source created in onCreate; every send and the location request read their ids and
     * limits from it.
     */
    private ThiemoParameter thiemoParameter;
    /**
     * Application context captured in onCreate, used for sends, broadcasts and toasts, and handed
     * to the web geocoding task.
     */
    private Context context;

    protected LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * False when Play services are missing; mGoogleApiClient then stays null, which is why
     * onDestroy checks this flag before touching the client.
     */
    private boolean servicesAvailable = false;
    protected String mLastUpdateTime;
    protected Location mCurrentLocation;
    /**
     * Latest known position, from either a fresh fix or the last location read on connect;
     * onConnected sends it only when it is non-null.
     */
    private Location mLastLocationGlobal;

    public ServiceLocation() {

    }

    /**
     * Called for each fused update: stores the fix and its wall-clock time, sends the coordinates
     * at once, and starts an address lookup only when the address id setting is non-zero.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        mLastLocationGlobal = mCurrentLocation;
        updateLocation(location);
        if (thiemoParameter.getIpLocIdAddress() != 0) fetchAddressInBackground(location);
    }

    // Geocoding blocks on the network with up to 5 attempts, so it runs off the main thread.
    private void fetchAddressInBackground(final Location location)
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetchAddress(location);
            }
        });
    }

    /**
     * Sends latitude and longitude as separate values under their configured ids, then broadcasts
     * both as doubles; setPackage limits delivery to receivers inside this app.
     */
    private void updateLocation(Location location)
    {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        LocationSendVariables.send(context, "latitude", thiemoParameter.getIpLocIdLatitude(),
                lat, "", false, thiemoParameter);
        LocationSendVariables.send(context, "longitude", thiemoParameter.getIpLocIdLongitude(),
                lng, "", false, thiemoParameter);

        Intent intent = new Intent();
        intent.setAction("de.garlevik.www.haussteuerung.LOCATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        context.sendBroadcast(intent);
    }

    /**
     * Runs on a pool thread. Tries the platform Geocoder up to five times, stopping at the first
     * call that returns a list, then either formats the first address or reports an error code
     * string.
     */
    private void fetchAddress(Location location)
    {
        List<Address> addresses = null;
        String errorMessage = "";

        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            int i = 0;

            // Only a null result or an exception retries; an empty list ends the loop. For
            // example, failure, failure, then an empty list takes three attempts and leads to the
            // web request below.
            while(addresses == null && i < 5) {
                try {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);

                } catch (IOException ioException) {
                    errorMessage = "service_not_available";
                } catch (IllegalArgumentException illegalArgumentException) {
                    errorMessage = "invalid_lat_long_used";
                }
                i++;
            }
        }else{
            errorMessage = "Geocoder_not_present";
        }

        // When no address was found, both this web request and the error report below run, so
        // listeners get the error text first and, if the download succeeds, the web address later.
        if(addresses == null || addresses.size()  == 0)
        {
            // Fall back to the web geocoding service
            String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+location.getLatitude()+","+location.getLongitude()+"&key=YOUR_API_KEY";
            GetLocationDownloadTask myTask = new GetLocationDownloadTask();
            myTask.execute(new MyTaskParams(context, thiemoParameter, geocodeUrl, ""));
        }

        if(addresses != null && addresses.size() != 0)
        {
            Address address = addresses.get(0);

            ArrayList<String> addressFragments = new ArrayList<>();

            if(address.getMaxAddressLineIndex() >0)
                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i) + ";");
                }
            else
            {
                // Covers a single-line address (max index 0) and one with no lines at all (max
                // index -1); the catch keeps a throwing getAddressLine from aborting the report.
                try {
                    String addressLine = address.getAddressLine(0);
                    // An address without lines gives null here and adds nothing.
                    if (addressLine != null) addressFragments.add(addressLine + ";");
                } catch(Exception e) {

                }
            }

            String fullAddress = TextUtils.join(System.getProperty("line.separator"), addressFragments);

            updateAddress(fullAddress);
        }else
        {
            // An empty message means the Geocoder answered without error but found no address, so
            // a generic code is reported instead.
            if(errorMessage.isEmpty()) {
                errorMessage = "no_address_found";
            }

            updateAddress(errorMessage);
        }
    }

    /**
     * Sends the text under the address id with a numeric value of 0, then broadcasts it in-app. It
     * is also used for error codes, so receivers see either an address or one of the code strings.
     */
    private void updateAddress(String address)
    {
        LocationSendVariables.send(context, "address", thiemoParameter.getIpLocIdAddress(),
                0, address, false, thiemoParameter);

        Intent intent = new Intent();
        intent.setAction("de.garlevik.www.haussteuerung.ADDRESS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("address", address);
        context.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // From Android O on, the service posts a low-importance notification in its own channel
        // and group and calls startForeground with it; below O it runs as a plain started service
        // with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String appName = getText(R.string.notification_title).toString();
            String groupId = "homeControl.sample.app";
            String channelId = "homeControl.sample.app.N3";
            String description  = getText(R.string.notification_message_locationTitle).toString();
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reset the user's choices, so
            // repeating this on every start command keeps those settings.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, description, importance);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            notificationChannel.setGroup(groupId);
            if (notificationManager != null)
            {
                NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, appName);
                notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                notificationManager.createNotificationChannel(notificationChannel);

            }

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_message)
                    .setContentTitle(getText(R.string.notification_title))
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setContentText(getText(R.string.notification_message_location));

            // Tapping the notification opens StartStopActivity with its declared parent stack
            // rebuilt behind it; FLAG_UPDATE_CURRENT reuses request code 0 and refreshes the
            // extras.
            Intent resultIntent = new Intent(this, StartStopActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(StartStopActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();

            // Both notify and startForeground are skipped if the notification manager is
            // unavailable.
            if (notificationManager != null)
            {
                int notificationId = 3;
                notificationManager.notify(notificationId, notification);
                startForeground(notificationId, notification);
            }
        }


        // START_STICKY asks the system to recreate the service after it is killed for memory,
        // calling onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // These must be set before the API client connects, because onConnected and
        // onLocationChanged both read context and thiemoParameter.
        context = getApplicationContext();
        thiemoParameter = new ThiemoParameter(context, 2);
        servicesAvailable = servicesConnected();
        if (servicesAvailable)
        {
            buildGoogleApiClient();
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this process hear
        // it; onDestroy sends the matching stopped message.
        Intent intent = new Intent("de.garlevik.www.haussteuerung.LOCATION_SERVICE_STARTED");
        intent.putExtra("SEND_MESSAGE", "LocationServiceStarted");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean servicesConnected()
    {
        // Any result other than SUCCESS, including states where an update is required, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    protected synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {
                        // The cached last location is read only while no fix is held yet;
                        // otherwise the current fix is reused.
                        if(mCurrentLocation == null)
                        {
                            try {
                                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                mLastLocationGlobal = mCurrentLocation;
                                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                            } catch (SecurityException e) {
                                // Thrown when location permission is missing; the user is told by
                                // toast, and mLastLocationGlobal keeps its earlier value.
                                Toast.makeText(context,context.getString(R.string.app_name)+":"+
                                        context.getString(R.string.accessLocationNeeded),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            mLastLocationGlobal = mCurrentLocation;
                        }

                        if(mLastLocationGlobal != null)
                        {
                            // Without a Geocoder the last known location is not sent, but
                            // location updates are still requested.
                            if(!Geocoder.isPresent()) {
                                initializeLocationManager();
                                return;
                            }
                            updateLocation(mLastLocationGlobal);
                            if (thiemoParameter.getIpLocIdAddress() != 0) fetchAddressInBackground(mLastLocationGlobal);
                        }

                        // Updates are requested only from this callback, since the fused API call
                        // needs a connected client.
                        initializeLocationManager();
                    }
                    @Override
                    public void onConnectionSuspended(int cause)
                    {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(LocationServices.API)
                .build();
        // The request is built before connecting so mLocationRequest is ready when onConnected
        // passes it to requestLocationUpdates.
        createLocationRequest();
        mGoogleApiClient.connect();
    }

    /**
     * Multiplies the stored update time by 1000 to get milliseconds; 0 means 10000, and anything
     * below 5000 is raised to 5000. The fastest interval is always 1000 below the interval. For
     * example, 3 gives 3000, raised to 5000, with fastest 4000; 30 gives 30000 and 29000.
     */
    protected void createLocationRequest()
    {
        mLocationRequest = new LocationRequest();

        int updateTime = thiemoParameter.getIpLocUpdateTime();

        if(updateTime == 0)
            updateTime = 10 * 1000;
        else
            updateTime = updateTime * 1000;

        if(updateTime < 5000)
            updateTime = 5000;

        int fastUpdateTime = updateTime-1*1000;

        mLocationRequest.setInterval(updateTime);
        mLocationRequest.setFastestInterval(fastUpdateTime);

        // The GPS tracking setting selects high accuracy; otherwise balanced power accuracy is
        // used.
        if (thiemoParameter.getIpLocGpsTracking()) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // Updates are delivered only after the device has moved at least this configured distance
        // in metres.
        mLocationRequest.setSmallestDisplacement(thiemoParameter.getIpLocMinDistance());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The client exists only when servicesAvailable is true, so checking the flag first avoids
        // calling into a null client.
        if (servicesAvailable && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

        Intent intent = new Intent("de.garlevik.www.haussteuerung.LOCATION_SERVICE_STOPPED");
        intent.putExtra("SEND_MESSAGE", "LocationServiceStopped");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Registers this service as the listener for mLocationRequest; a missing permission is
     * reported by toast instead of crashing the service.
     */
    private void initializeLocationManager()
    {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            Toast.makeText(context,context.getString(R.string.app_name)+":"
                    +context.getString(R.string.accessLocationNeeded),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it holds no reference to the service; everything it needs arrives in
     * MyTaskParams. It downloads the web geocoding JSON and reports the first result's
     * formatted_address.
     */
    public static class GetLocationDownloadTask extends AsyncTask<MyTaskParams, Void, MyTaskParams> {

        @Override
        protected MyTaskParams doInBackground(MyTaskParams... params)
        {
            String urlString = params[0].urlString;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection =
                        (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);

                StringBuilder content = new StringBuilder();
                // Reads one char at a time until -1 marks the end of the stream, collecting the
                // whole body.
                int data = reader.read();
                while(data != -1){
                    char current = (char) data;
                    content.append(current);
                    data = reader.read();
                }
                params[0].result = content.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including HTTP errors surfacing from getInputStream, yields null,
                // which onPostExecute treats as no result.
                return null;
            } finally {
                // Disconnecting also closes the response stream.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(MyTaskParams params)
        {
            super.onPostExecute(params);
            if(params != null)
            {
                try {
                    JSONObject jsonReader = new JSONObject(params.result);

                    JSONArray itemsArray = jsonReader.getJSONArray("results");
                    // Throws JSONException when results is empty or missing; that is caught below,
                    // so no address is sent.
                    JSONObject itemObj = itemsArray.getJSONObject(0);
                    String address = itemObj.getString("formatted_address");

                    updateAddress(address, params.context, params.thiemoParameter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same send and broadcast as the service's updateAddress, but context and parameters are
         * passed in because this class is static.
         */
        private void updateAddress(String address, Context context, ThiemoParameter thiemoParameter)
        {
            LocationSendVariables.send(context, "address", thiemoParameter.getIpLocIdAddress(),
                    0, address, false, thiemoParameter);

            Intent intent = new Intent();
            intent.setAction("de.garlevik.www.haussteuerung.ADDRESS");
            intent.setPackage(context.getPackageName());
            intent.putExtra("address", address);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Carries the inputs to the download task and its output back: result starts as an empty
     * string and is replaced by the response body.
     */
    private static class MyTaskParams {
        Context context;
        ThiemoParameter thiemoParameter;
        String urlString;
        String result;

        MyTaskParams(Context context, ThiemoParameter thiemoParameter, String urlString, String result) {
            this.context = context;
            this.thiemoParameter = thiemoParameter;
            this.urlString = urlString;
            this.result = result;
        }
    }
}
