/*
 * Keeps an inbox of push notifications, persisted in Environment under "push_inbox". Entries are
 * marked visited when the app opens their jump_url. RequestTask runs at launch, and when a push
 * arrives while the app is in the foreground. It fetches new entries, puts them ahead of the old
 * ones, persists the result, rebuilds urlToNotification and checks the last known URLs again.
 * handleJump and onExternalJump pass URLs to checkLink, which marks matching entries, removes
 * their map key and persists the inbox. setActionBarBadge counts unvisited entries for the action
 * bar badge, and handleAction supports "mark_read" and "delete". The inbox and the map are changed
 * under the controller's lock, which both the background task and checkLink take.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(preferences = "push_inbox")
public class PushInboxController extends BaseController {

    /**
     * Preference key for the id of the newest notification known. It is sent as after_id in the
     * request body.
     */
    private static final String AFTER_ID = "after_id";

    /**
     * Loaded lazily from the persist store. The map holds these same objects, so marking a map
     * entry visited also changes the array that gets persisted.
     */
    private JSONArray pushInbox;
    /**
     * Maps a normalized jump URL to one JSONObject, or to an ArrayList when several notifications
     * share that URL.
     */
    private HashMap<String, Object> urlToNotification;
    /**
     * lastUrl, lastModalUrl and lastExternalUrl are checked again after each fetch. A page that is
     * already open when its notification arrives is then counted as visited.
     */
    private String lastUrl;
    private String lastModalUrl;
    private String lastExternalUrl;

    public PushInboxController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public boolean handleJump(CacheResponse resource) {
        super.handleJump(resource);
        // Modal pages are tracked on their own, and onModalHide forgets them.
        if (LayoutManager.isTransitionModal(resource.state)) {
            checkLink(lastModalUrl = resource.getURL());
        } else {
            checkLink(lastUrl = resource.getURL());
        }
        return false;
    }

    private synchronized void checkLink(String url) {
        // The map is null before onAppLaunch and whenever no unvisited entry is left.
        if (urlToNotification == null) {
            return;
        }
        // The URL is normalized with removeFragment and then removeParams, the same steps
        // createJumpMap uses for its keys.
        url = Utils.removeParams(Utils.removeFragment(url));
        Object notification = urlToNotification.get(url);
        if (notification == null) {
            return;
        }
        if (notification instanceof JSONObject) {
            ((JSONObject)notification).put("visited", true);
        } else {
            for (JSONObject oneNotification: (ArrayList<JSONObject>) notification) {
                oneNotification.put("visited", true);
            }
        }
        // Removing the key means later visits to the same URL do no work.
        urlToNotification.remove(url);

        JSONArray pushInbox = getPushInbox();
        // The whole inbox is persisted, because the objects just marked live inside it.
        Environment.env.persist(new JSONObject("push_inbox", pushInbox).toString());
        setActionBarBadge();
    }

    private JSONArray getPushInbox() {
        if (pushInbox == null) {
            pushInbox = Environment.env.searchJSONArray("persist.push_inbox");
        }
        return pushInbox;
    }

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onAppLaunch() {
        // Builds the map from the persisted inbox before the fetch, so jumps made during the fetch
        // can already mark entries.
        if (urlToNotification == null) {
            createJumpMap();
        }
        new RequestTask().execute();
    }

    @NotificationMethod(messages = "app.received_push_notification")
    public void refreshNotifications() {
        // A push received in the background starts no request.
        if (getActivity().isForeground()) {
            new RequestTask().execute();
        }
    }

    private class RequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String urlTemplate = Config.getString(getAddress("inbox_ws_url"));
            JSONArray oldInbox = getPushInbox();
            // The body is {"after_id": id}, or {} when no id is stored and no inbox was persisted.
            JSONObject afterId = findAfterId(oldInbox);
            String jsonRequest = afterId.toString();
            try {
                byte[] data = jsonRequest.getBytes("utf-8");
                String appCode = Config.getString("shortname").toLowerCase();
                String vendorId = Utils.getVendorId();
                // A SHA-256 digest over a fixed string, the body bytes, the vendor id and the app
                // code, in that order, is hex-encoded. It is then sent as the Basic auth password,
                // with the app code as the user name.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update("INBOX_SECRET_PLACEHOLDER".getBytes());
                md.update(data);
                md.update(vendorId.getBytes());
                md.update(appCode.getBytes());
                String hash = bin2hex(md.digest());
                String url = renderTemplate(urlTemplate, new JSONObject("product_id", appCode, "device_id", vendorId));
                HttpURLConnection connection = (HttpURLConnection) new URL(Utils.realUrl(url)).openConnection();
                connection.setRequestMethod("POST");
                String creds = Base64.encodeToString(Utils.format("%s:%s", appCode, hash).getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + creds);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
                int status = connection.getResponseCode(); // blocking
                // Only 200 and 201 change the inbox. Any other status only logs the error body
                // when there is one.
                if (status == 200 || status == 201) {
                    byte[] response = Utils.readDataFromStream(connection.getInputStream());
                    JSONObject json = new JSONObject(response);
                    // The inbox and its map change under the lock that the main thread's checkLink
                    // takes, so a jump never sees them half rebuilt.
                    synchronized (PushInboxController.this) {
                        // The reply's "notifications" array becomes the new inbox, with the new
                        // entries at the front.
                        pushInbox = json.getJSONArray("notifications");

                        // Stores the id of the first new entry. An empty reply leaves the stored
                        // id as it was.
                        saveAfterId();

                        // Worked out before the old entries are added, so the count covers only
                        // what the server just sent.
                        boolean hasNew = pushInbox.size() > 0;

                        if (oldInbox != null) {
                            // Adding oldInbox to the end of pushInbox
                            pushInbox.addAll(oldInbox);
                        }
                        Environment.env.persist(new JSONObject("push_inbox", pushInbox).toString());
                        // The map is rebuilt from the merged inbox so that checkLink below finds
                        // the new URLs.
                        createJumpMap();

                        if (lastUrl != null) {
                            checkLink(lastUrl);
                        }
                        if (lastExternalUrl != null) {
                            checkLink(lastExternalUrl);
                        }
                        if (lastModalUrl != null) {
                            checkLink(lastModalUrl);
                        }
                        if (hasNew) {
                            NotificationCenter.postNotification("push_inbox.refresh", "push_inbox", pushInbox);
                        }
                        setActionBarBadge();
                    }
                } else {
                    byte[] errorData = Utils.readDataFromStream(connection.getErrorStream());
                    if (errorData != null) {
                        TropoLogger.e(TAG, "response error: %s", new String(errorData));
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                if(Utils.isLoggingEnabled()) {
                    TropoLogger.e(TAG, e, "Unable to get notifications.");
                }
            }
            return null;
        }

        private String bin2hex(byte[] data) {
            // The width is two hex digits per byte, so a 32-byte digest is written with "%064x"
            // and keeps its leading zeros.
            return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
        }

        private JSONObject findAfterId(JSONArray oldInbox) {
            // The stored id comes first. When none is stored, the first entry's id from the old
            // inbox is saved and used.
            String afterId = prefs().getString(AFTER_ID, null);
            if (afterId == null) {
                if (oldInbox == null) {
                    return new JSONObject();
                }
                if (oldInbox.size() > 0) {
                    afterId = oldInbox.getJSONObject(0).getString("id");
                }
                prefs().edit().putString(AFTER_ID, afterId).apply();
            }
            return new JSONObject(AFTER_ID, afterId);
        }

        private void saveAfterId() {
            // An empty reply keeps the previously stored id.
            if ((pushInbox == null) || pushInbox.isEmpty()) {
                return;
            }
            String afterId = pushInbox.getJSONObject(0).getString("id");
            prefs().edit().putString(AFTER_ID, afterId).apply();
        }
    }

    private void setActionBarBadge() {
        // Counts unvisited entries. 0 gives a null text, 1 to 4 give the digit, and 7 gives "5+".
        int size = pushInbox == null ? 0 : pushInbox.size();
        int notificationCount = 0;
        for (int i = 0; i < size; i++) {
            JSONObject notification = pushInbox.getJSONObject(i);
            if (!notification.optBoolean("visited")) {
                notificationCount += 1;
            }
        }
        String text = null;
        if (notificationCount > 0 && notificationCount < 5) {
            text = Integer.toString(notificationCount);
        } else if (notificationCount >= 5) {
            text = "5+";
        }
        String actionUrl = Utils.createActionUrl("actionbar", "set_badge", new JSONObject("name", "inbox", "text", text));
        // The count goes out as an "actionbar" "set_badge" action for the badge named "inbox".
        manager.handleUrl(actionUrl);
    }

    private synchronized void createJumpMap() {
        JSONArray pushInbox = getPushInbox();
        // With nothing to match, the map is set to null, and checkLink then returns at once.
        if (pushInbox == null || pushInbox.isEmpty()) {
            urlToNotification = null;
            return;
        }
        urlToNotification = new HashMap<String, Object>();
        int size = pushInbox.size();
        for (int i = 0; i < size; i++) {
            JSONObject notification = pushInbox.getJSONObject(i);
            // Visited entries are left out, so only unread notifications can be matched.
            if (notification.optBoolean("visited")) continue;
            String jumpUrl = notification.optString("jump_url");
            if (jumpUrl == null) continue;
            // The key is stripped of its fragment and parameters and resolved against the app's
            // initial URL.
            jumpUrl = Utils.realUrl(Utils.removeParams(Utils.removeFragment(jumpUrl)), Config.getInitialUrl());
            Object current = urlToNotification.get(jumpUrl);
            // The first entry for a URL is stored alone. A second one turns the value into a list
            // of both, and later ones are appended to that list. fixPath gets the list as soon as
            // it is created, so its alias key sees the later additions too.
            if (current == null) {
                urlToNotification.put(jumpUrl, notification);
                fixPath(jumpUrl, notification);
            } else {
                if (current instanceof JSONObject) {
                    ArrayList<JSONObject> list = new ArrayList<>();
                    list.add((JSONObject) current);
                    list.add(notification);
                    urlToNotification.put(jumpUrl, list);
                    fixPath(jumpUrl, list);
                } else {
                    ((ArrayList<JSONObject>) current).add(notification);
                }
            }
        }
        setActionBarBadge();
    }

    private void fixPath(String jumpUrl, Object entry) {
        URI uri;
        try {
            uri = new URI(jumpUrl);
        } catch (URISyntaxException e) {
            return;
        }
        // Allow url without / to match url with /
        if (TextUtils.isEmpty(uri.getPath())) {
            urlToNotification.put(jumpUrl + "/", entry);
        }
    }

    @NotificationMethod(messages = "app.hide_modal")
    public void onModalHide() {
        // After the modal closes, its URL is no longer checked again after a fetch.
        lastModalUrl = null;
    }

    @NotificationMethod(messages = "navigation.external_jump")
    public void onExternalJump(NotificationCenter.AppMessage message) {
        // Uses the "url" extra of the message. When it is missing, nothing is checked.
        lastExternalUrl = message.extra.optString("url", null);
        if (lastExternalUrl == null) return;
        checkLink(lastExternalUrl);
    }

    @Override
    public void handleAction(String method, JSONObject params, Object extra, NavigationManager.ActionRequestListener listener) {
        // A method other than "mark_read" or "delete" is answered with NOT_FOUND.
        CacheResponse response = CacheResponse.NOT_FOUND;
        JSONArray pushInbox;
        switch (method) {
            case "mark_read":
                JSONArray ids = params.optJSONArray("ids");
                // Every inbox entry whose id is in "ids" is marked visited. The inbox is then
                // persisted and the badge updated, and OK is answered even when nothing matched.
                int count = ids == null ? 0 : ids.size();
                for (int i = 0; i < count; i++) {
                    String id = ids.getString(i);
                    int inboxCount = this.pushInbox == null ? 0 : this.pushInbox.size();
                    for (int j = 0; j < inboxCount; j++) {
                        JSONObject notification = this.pushInbox.getJSONObject(j);
                        if (notification.getString("id").equals(id)) {
                            notification.put("visited", true);
                        }
                    }
                }
                pushInbox = getPushInbox();
                Environment.env.persist(new JSONObject("push_inbox", pushInbox).toString());

                setActionBarBadge();
                response = CacheResponse.OK;
                break;
            case "delete":
                ids = params.getJSONArray("ids");
                pushInbox = getPushInbox();
                if (ids != null && pushInbox != null) {
                    // Walks backwards so that removing index i does not shift the entries still to
                    // be checked. OK is answered only when both the ids and the inbox exist.
                    for (int i = pushInbox.size() - 1; i >= 0; i--) {
                        String id = pushInbox.getJSONObject(i).getString("id");
                        if (ids.contains(id)) {
                            pushInbox.remove(i);
                        }
                    }
                    Environment.env.persist(new JSONObject("push_inbox", pushInbox).toString());
                    setActionBarBadge();
                    response = CacheResponse.OK;
                }
                break;
        }
        // The listener is notified once for every method, whether it was handled or not.
        response.notifyListener(listener);
    }

}
