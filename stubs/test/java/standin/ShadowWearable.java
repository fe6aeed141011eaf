/*
 * Records Wear data-layer writes made through Wearable.getDataClient so a test can read them back
 * with lastPut, without Play services.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Play services' Wear data layer, phone to watch (the watch is not here): a
 * Robolectric shadow of Wearable whose getDataClient returns a DataClient that keeps every
 * PutDataRequest in PUT instead of handing it to Play services. Use with
 * {@code @Config(shadows = ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable")}.
 */
@Implements(Wearable.class)
public class ShadowWearable {
    public static final List<PutDataRequest> PUT = new CopyOnWriteArrayList<>();

    @Implementation
    protected static DataClient getDataClient(Context context) {
        return new KeepingDataClient(context);
    }

    @Implementation
    protected static DataClient getDataClient(Activity activity) {
        return new KeepingDataClient(activity);
    }

    /** The DataMap of the last request put on this path, or null. */
    public static DataMap lastPut(String path) {
        for (int i = PUT.size() - 1; i >= 0; i--) {
            if (path.equals(PUT.get(i).getUri().getPath())) {
                return DataMap.fromByteArray(PUT.get(i).getData());
            }
        }
        return null;
    }

    private static class KeepingDataClient extends DataClient {
        KeepingDataClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<DataItem> putDataItem(PutDataRequest request) {
            PUT.add(request);
            // The task gives null, unlike Play services, whose task gives the DataItem that was
            // stored; nothing is sent to a watch.
            return Tasks.forResult(null);
        }

        @Override
        public Task<DataItem> getDataItem(Uri uri) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<DataItemBuffer> getDataItems() {
            // Every read here gives a null result, where Play services give a buffer, possibly
            // empty.
            return Tasks.forResult(null);
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri, int filter) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri) {
            return Tasks.forResult(0);
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri, int filter) {
            return Tasks.forResult(0);
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Boolean> removeListener(OnDataChangedListener listener) {
            return Tasks.forResult(true);
        }
    }
}
