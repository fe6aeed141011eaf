package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's geocoding backend, which is not here: a Robolectric shadow of
 * android.location.Geocoder answering every reverse lookup with the addresses a test sets, and
 * keeping the thread that asked.
 * Robolectric's own ShadowGeocoder keeps its answer per instance, out of reach when the code
 * makes its Geocoder itself. Use with @Config(shadows = GeocoderAnswer.class).
 */
@Implements(Geocoder.class)
public class GeocoderAnswer {
    public static List<Address> found = new ArrayList<>();
    public static volatile Thread askedOn;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        askedOn = Thread.currentThread();
        return found;
    }
}
