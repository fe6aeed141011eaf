/*
 * Shadows that report Play services as present and route a GoogleApiClient's location calls into
 * static fields that a test reads and drives.
 */
package standin;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' fused location provider, which is not here: Robolectric shadows
 * that report Play services as available, hand out this client from GoogleApiClient.Builder
 * (connect() calls the connection callbacks at once) and keep what
 * LocationServices.FusedLocationApi is asked for. A test hands a Location to the kept listener,
 * as the provider would. Use with @Config(shadows = {FusedLocation.Availability.class,
 * FusedLocation.Builder.class, FusedLocation.Provider.class}, instrumentedPackages =
 * "com.google.android.gms").
 */
public class FusedLocation extends GoogleApiClient {
    /** What getLastLocation answers. */
    public static Location last;
    public static LocationListener listener;
    public static LocationRequest request;
    private static ConnectionCallbacks callbacks;
    private boolean connected;

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // This returns SUCCESS on every device, unlike Play services, which checks whether the
            // services are installed and up to date.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {
        @RealObject
        private GoogleApiClient.Builder real;

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks = connectionCallbacks;
            return real;
        }

        @Implementation
        public GoogleApiClient build() {
            last = null;
            listener = null;
            request = null;
            return new FusedLocation();
        }
    }

    /** The class behind LocationServices.FusedLocationApi in play-services-location 17.0.0. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class Provider {
        @Implementation
        public Location getLastLocation(GoogleApiClient client) {
            return last;
        }

        @Implementation
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest locationRequest, LocationListener locationListener) {
            request = locationRequest;
            listener = locationListener;
            // This returns null instead of the PendingResult that Play services returns for the
            // request.
            return null;
        }
    }

    @Override
    public void connect() {
        connected = true;
        // onConnected runs at once, on the calling thread and with a null bundle, unlike Play
        // services, which connects asynchronously.
        callbacks.onConnected(null);
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void reconnect() {
        connect();
    }

    @Override
    public ConnectionResult blockingConnect() {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return connected;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        return null;
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
        callbacks = connectionCallbacks;
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks connectionCallbacks) {
        return callbacks == connectionCallbacks;
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener failedListener) {
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener failedListener) {
        return false;
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener failedListener) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
