package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Posts facts about the device (vendor id, app version, platform and what the caller adds) as
 * JSON to the config's device_data_url. Keeps what went out and what still waits.
 */
public class DeviceDataManager implements ActionHandler {
    private static final String TAG = "device_data";

    public static DeviceDataManager instance = new DeviceDataManager();

    /** The device data the server took. */
    public final JSONArray sent = new JSONArray();
    /** The device data not taken yet (being sent, or failed). */
    public final JSONArray toSend = new JSONArray();

    public static DeviceDataManager getInstance() {
        return instance;
    }

    /**
     * Posts the device data merged with the given fields in the background.
     */
    public void send(JSONObject data) {
        final JSONObject deviceData = Utils.json(
                "vendor_id", Utils.getVendorId(),
                "version", Utils.getProjectVersion(),
                "platform", "android");
        deviceData.putAll(data);
        toSend.add(deviceData);

        String url = Config.getURL("device_data_url");
        if (url == null) {
            TropoLogger.e(TAG, "device_data_url is not set: %s kept unsent", deviceData);
            return;
        }
        new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                toSend.remove(deviceData);
                sent.add(deviceData);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                TropoLogger.e(TAG, "Sending device data failed: %d", response.getStatusCode());
            }
        }, deviceData.getBytes()).execute();
    }

    /**
     * Action "send": sends the params as device data.
     */
    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        if (action.equals("send")) {
            send(params);
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }
}
