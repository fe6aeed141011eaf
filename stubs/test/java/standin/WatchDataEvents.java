/*
 * Builds a DataEventBuffer of changed items from paths and DataMaps for feeding a listener in
 * tests.
 */
package standin;

import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the watch's side of Play services' Wear data layer (watch to phone): a
 * DataEventBuffer holding changed data items, one per path and DataMap, built with the real
 * PutDataMapRequest so DataMapItem.fromDataItem reads them as it reads the watch's. Hand it to
 * WearableListenerService.onDataChanged.
 */
public class WatchDataEvents extends DataEventBuffer {
    private final List<DataEvent> events = new ArrayList<>();

    public WatchDataEvents() {
        super(DataHolder.empty(0));
    }

    public WatchDataEvents add(String path, DataMap map) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putAll(map);
        events.add(new Event(new Item(request.asPutDataRequest())));
        return this;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    private static class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public int getType() {
            // Every event reports TYPE_CHANGED; the data layer also sends TYPE_DELETED.
            return TYPE_CHANGED;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static class Item implements DataItem {
        private final Uri uri;
        private byte[] data;

        Item(PutDataRequest request) {
            uri = request.getUri();
            data = request.getData();
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            // Assets are always empty here, even when the DataMap held Assets, unlike a real
            // DataItem.
            return Collections.emptyMap();
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
