/*
 * Keeps a back stack of page states for each named channel, plus a recently viewed list in local
 * storage. add pushes visited pages onto the active channel, and getJumpState turns a target URL,
 * or the back and current pseudo-URLs, into the entry to show. getJumpState also attaches a
 * transition spec taken from the configured rules. currentChannel always points at one list inside
 * channels, so pushes and pops change the map's contents, and every stack change is followed by
 * updateEnvironment to publish disallow_back. The constructor compiles the rules' regex strings
 * into Pattern objects before findTransition can cast them.
 */
package com.ralnotor.troposphere.core;

import android.graphics.Color;
import android.text.Html;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class History implements ActionHandler {
    public static final String TAG = "history";
    /**
     * Pseudo-URLs that getJumpState recognises by string equality; they select a stack operation
     * rather than a page.
     */
    public static final String BACK_URL = "http://troposphere/history/back";
    public static final String CURRENT_URL = "http://troposphere/history/current";
    /**
     * Key of the recently viewed list: it is read through WebCache and written through
     * Localstorage.
     */
    public static final String RECENTLY_VIEWED_URL = "http://localstorage/user/history/recently_viewed.json";
    public static final String URL = "url";
    /**
     * Entry key for a View; clearViewCache destroys any View found under it.
     */
    public static final String BACK_VIEW = "back_view";


    private static final String DEFAULT_CHANNEL = "default";
    private static final String CHANNEL = "channel";

    /**
     * Alias of the list stored in channels under the name in channel; replaced only by setChannel.
     */
    private ArrayList<JSONObject> currentChannel;
    private String channel;

    private JSONArray matchList;

    /**
     * Read once per instance; while false, add never switches channel, so every page stays in the
     * default channel.
     */
    private boolean channelsEnabled = Config.opt("history_channels_enabled", false);
    private final HashMap<String, ArrayList<JSONObject>> channels = new HashMap<String, ArrayList<JSONObject>>();

    private TroposphereActivity mActivity;

    History(TroposphereActivity activity) {
        setChannel(DEFAULT_CHANNEL);
        parseTransitions();
        this.mActivity = activity;
    }

    private void setChannel(String channel) {
        // Names are decoded with Html.fromHtml before use as map keys, so an entity-encoded name
        // and its plain text share one stack.
        channel = Html.fromHtml(channel).toString();
        if (channels.containsKey(channel) == false) {
            currentChannel = new ArrayList<JSONObject>();
            channels.put(channel, currentChannel);
        } else {
            currentChannel = channels.get(channel);
        }
        this.channel = channel;
    }

    /**
     * Entries flagged ignore return before anything else. Recently viewed updates and the channel
     * notification run before the transition check, so they still happen for modal or back
     * transitions that are not pushed. The notification is posted even when channels are disabled.
     */
    public void add(CacheResponse r) {
        String name = "";
        JSONObject historySpec = r.getMetadata().optJSONObject(TAG);
        if (historySpec != null) {
            if (historySpec.optBoolean("ignore")) {
                return;
            }
            if (historySpec.optBoolean("add_to_recently_viewed", false)) {
                String title = r.getMetadata().optString("title", null);
                addEntry(title == null || title.length() == 0 ? "" : title, Utils.removeFragment(r.getLocation()));
            }
            String channelNotifyNew = historySpec.optString(CHANNEL, null);
            if (channelNotifyNew != null) {
                NotificationCenter.postNotification("history.channel_changed", "channel", channelNotifyNew);
            }
        }

        // A null transition type (no transition map in the state) counts as pushable.
        if (!shouldAddToHistory(getTransitionType(r.state))) {
            return;
        }

        String channelNew = null;
        if (historySpec != null) {
            name = historySpec.optString("name", null);
            if (channelsEnabled == true) {
                channelNew = historySpec.optString(CHANNEL, null);
                if (channelNew != null) {
                    setChannel(channelNew);
                }
            }
        }
        // Avoid the same page being added more than once:
        int size = currentChannel.size();
        if (size > 0) {
            HashMap<String, Object> top = currentChannel.get(size - 1);
            if (top != null) {
                String location = r.getLocation();
                // Only the top entry is compared: with stack A,B a second B is skipped, but A,B,A
                // is pushed.
                if (((String) top.get(URL)).equals(location)) {
                    return;
                }
            }
        }
        if (name == null) {
            name = "";
        }
        // The response's own state map is pushed, not a copy, so later changes to r.state show up
        // in the stored entry.
        r.state.put("history_name", name);
        r.state.put(URL, r.getLocation());
        currentChannel.add(r.state);
        updateEnvironment();

    }

    private boolean shouldAddToHistory(String type) {
        return !"modal".equals(type) && !"back".equals(type);
    }

    /**
     * Checks the channel named in the entry's metadata when channels are enabled, otherwise the
     * active one. With one stored entry, back is allowed only if the current page is not that
     * entry and was not reached by a back or modal transition. Example: stack [A] and page B
     * reached normally gives true; page A gives false.
     */
    public boolean isBackPossible(CacheResponse currentEntry) {
        String channel = null;
        if (channelsEnabled == true) {
            JSONObject metadata = currentEntry.getMetadata();
            if(metadata != null) {
                JSONObject historySpec = metadata.optJSONObject(TAG);
                if (historySpec != null) {
                    channel = historySpec.optString(CHANNEL, null);
                }
            }
        }
        if (channel == null) {
            channel = this.channel;
        } else {
            // Decoded as setChannel stores the names.
            channel = Html.fromHtml(channel).toString();
        }
        ArrayList<JSONObject> currentChannel = channels.get(channel);
        if (currentChannel == null || currentChannel.isEmpty()) {
            return false;
        }
        int size = currentChannel.size();
        if(size > 1) {
            return true;
        }
        String type = getTransitionType(currentEntry.state);
        if("back".equals(type) || "modal".equals(type)) {
            return false;
        }
        HashMap<String, Object> top = currentChannel.get(size - 1);
        if (top != null) {
            String url = currentEntry.getURL();

            if (((String)top.get(URL)).equals(url)) {
                return false;
            }
        }
        return true;
    }

    private static String getTransitionType(HashMap<String, Object> state) {
        HashMap<String, Object> transition = (HashMap<String, Object>)state.get("transition");

        if (transition == null) {
            return null;
        }

        return (String)transition.get("type");
    }

    /**
     * Active channel only; updateEnvironment relies on this variant.
     */
    boolean isBackPossible() {
        return (currentChannel.size() > 1);
    }

    public boolean isEmpty() {
        return currentChannel.isEmpty();
    }

    public int size() {
        return currentChannel.size();
    }


    /**
     * Three cases. BACK_URL pops the top and returns the new top, marked as a back jump; with
     * fewer than two entries it finishes the activity and returns null. CURRENT_URL returns the
     * top without popping, or null if the stack is empty. Any other URL yields a fresh entry
     * holding only the url, which is not pushed here. fromLayer is read from the top entry before
     * any pop, and is -1 for an empty stack.
     */
    JSONObject getJumpState(String url) {

        JSONObject newEntry = null;
        JSONObject backEntry = null;
        JSONObject jump = new JSONObject();

        int size = currentChannel.size();
        int fromLayer = -1;

        if (size > 0) {
            backEntry = currentChannel.get(size - 1);
            fromLayer = currentChannel.get(size - 1).search("transition.layer", 0);
        }

        if (url.equals(History.BACK_URL)) {
            if (size > 1) {
                currentChannel.remove(size - 1);
                // After the removal, index size-2 is the new top.
                newEntry = currentChannel.get(size - 2);

                if (backEntry != null) {
                    jump.put("back", backEntry.search("transition.back"));
                }
                jump.put("type", "back");
                jump.put("is_back_jump", true);
            } else {
                mActivity.finish();
                return null;
            }
        } else if (url.equals(History.CURRENT_URL)) {
            if (size == 0) {
                return null;
            }
            newEntry = currentChannel.get(size - 1);
        } else {
            newEntry = new JSONObject(URL, url);
        }
        updateEnvironment();

        JSONObject transition = findTransition(newEntry.getString(URL));

        // Applied after the configured transition, so back's type and back spec override the rule
        // values.
        transition.putAll(jump);
        size = currentChannel.size();

        // Runs after the jump merge, so a layer change replaces type "back" while is_back_jump
        // stays true. Example: going from layer 2 to an entry whose rule says layer 1 sets
        // layer_down; equal layers keep the earlier type.
        if(transition.has("layer") && size > 0) {
            int toLayer = transition.getInt("layer");
            if(toLayer > fromLayer) {
                transition.put("type", "layer_up");
            }
            if(toLayer < fromLayer) {
                transition.put("type", "layer_down");
            }
        }

        // For the back and current cases this overwrites the transition of the entry still held in
        // the stack.
        newEntry.put("transition", transition);
        return newEntry;
    }

    @SuppressWarnings("unchecked")
    private static void addEntry(String title, String url) {
        JSONObject newEntry = new JSONObject();
        newEntry.put("title", title);
        newEntry.put(URL, url);
        // check if not already in existing list - if already in list then remove it
        JSONArray a;
        CacheResponse cr = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
        if (cr.getStatusCode() == 200) {
            String s = cr.getStringValue();
            a = Utils.json2list(s);
        } else {
            a = new JSONArray();
        }
        for (int i = 0; i < a.size(); i++) {
            JSONObject entry = a.getJSONObject(i);
            if (((String)entry.get(URL)).equals(url)) {
                a.remove(i);
                break;
            }
        }
        a.add(0, newEntry);
        // remove extra entries
        while (a.size() > 10) {
            a.remove(10);
        }
        Localstorage.put(RECENTLY_VIEWED_URL, a.toString().getBytes());
    }

    /**
     * Creates the history object in the environment on first use, then stores the negation of the
     * no-argument isBackPossible.
     */
    private void updateEnvironment() {
        JSONObject h = Environment.env.optJSONObject(History.TAG);
        if (h == null) {
            h = new JSONObject();
            Environment.env.put(History.TAG, h);
        }
        h.put("disallow_back", !isBackPossible());
    }

    /**
     * Starts with white as the colour, then merges every matching rule in order, so later matches
     * override keys from earlier ones. A rule with an empty match always matches. The spec is deep
     * copied so that later puts on the result cannot alter the stored rules. On a
     * ClassCastException the result keeps whatever was merged before the failure.
     */
    private JSONObject findTransition(String url) {
        String path = Utils.unifyPath(url);
        JSONObject result = new JSONObject();
        result.put("color", Color.WHITE);
        JSONArray transitions = null;
        try {
            transitions = matchList;
            if (transitions == null)
                return result;

            int l = transitions.size();
            for (int j = 0; j < l; j++) {
                JSONObject transition = (JSONObject) transitions.get(j);
                JSONObject matchSpec = (JSONObject) transition.get("match");
                if (matchSpec != null) {
                    boolean match = true;
                    for (Iterator<String> i = matchSpec.keySet().iterator(); i.hasNext(); ) {
                        String mkey = i.next();
                        Object mvalue = matchSpec.get(mkey);
                        boolean m = true;
                        if (mkey.equals("regex")) {
                            Pattern p = (Pattern) mvalue;
                            // find succeeds on a partial match, so a rule must anchor its regex
                            // itself to match the whole path.
                            m = p.matcher(path).find();
                        } else if (mkey.equals("layout")) {
                            // Match keys other than regex and layout leave m true, so they never
                            // block a match.
                            if ((mvalue.equals("tablet") && Utils.isTablet()) ||
                                (mvalue.equals("phone") && !Utils.isTablet())) {
                                m = true;
                            } else {
                                m = false;
                            }
                        }
                        // Non-short-circuit AND: every key is evaluated, and any false makes the
                        // whole rule fail.
                        match = match & m;
                    }
                    if (match) {
                        JSONObject transitionSpec = (JSONObject) transition.get("transition");
                        if (transitionSpec != null) {
                            result.putAll((JSONObject) Utils.deepCopy(transitionSpec));
                            JSONObject background = (JSONObject)transitionSpec.get("background");
                            if (background != null) {
                                if (background.containsKey("color")) {
                                    // The colour string is converted to an int and replaces the
                                    // white default or an earlier match's colour.
                                    int color = Utils.string2color((String) background.get("color"));
                                    result.put("color", color);
                                }
                                if (background.containsKey("image")) {
                                    result.put("image", background.get("image"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            // Do nothing - should not happen
        }
        return result;
    }

    /**
     * Replaces each regex string in the match specs with a compiled Pattern, which findTransition
     * casts. Entries without match are skipped. A ClassCastException stops processing of all
     * remaining entries.
     */
    private void parseTransitions() {
        matchList = Config.getArray("transitions");
        if (matchList == null) {
            return;
        }
        int l = 0;
        try {
            l = matchList.size();
            for (int k = 0; k < l; k++) {
                JSONObject matchSpec = matchList.getJSONObject(k).getJSONObject("match");
                if (matchSpec == null) {
                    // Skip this entry
                    continue;
                }
                Iterator<String> i = matchSpec.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    if (key.equals("regex")) {
                        String regex = matchSpec.getString(key);
                        Pattern pattern = Pattern.compile(regex);
                        matchSpec.put(key, pattern);
                    }
                }
            }
        } catch (ClassCastException e) {
            // Do nothing -- transitions will not be working
        }
    }

    void clearViewCache() {
        // Covers every channel, not just the active one. Entries stay in their stacks; only the
        // View is destroyed and its key removed.
        for(ArrayList<JSONObject> ch : channels.values()) {
            if(ch == null) {
                continue;
            }
            for(JSONObject obj : ch) {
                View v = (View) obj.get(BACK_VIEW);
                if(v != null) {
                    Utils.destroyView(v);
                    obj.remove(BACK_VIEW);
                }
            }
        }
    }

    @Override
    public void handleAction(String action, JSONObject attr, Object data, NavigationManager.ActionRequestListener listener) {
        if(action.equals("get_recently_viewed")) {
            CacheResponse cr = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
            JSONArray res;
            if(cr.getStatusCode() == 200) {
                String s = cr.getStringValue();
                res = Utils.json2list(s);
            } else {
                res = new JSONArray();
            }
            Utils.notifyAsyncListener(listener, new CacheResponse("get_recently_viewed", res.getBytes(), 200, "application/json"));
        } else if(action.equals("remove_recently_viewed")) {
            String url = attr.optString(URL, null);
            if(url == null) {
                Localstorage.remove(RECENTLY_VIEWED_URL);
            } else {
                removeEntry(url);
            }
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeEntry(String url) {
        // remove the entry with this url, if it is in the list
        JSONArray a;
        CacheResponse cr = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
        if (cr.getStatusCode() == 200) {
            String s = cr.getStringValue();
            a = Utils.json2list(s);
        } else {
            a = new JSONArray();
        }
        for (int i = 0; i < a.size(); i++) {
            JSONObject entry = a.getJSONObject(i);
            if (((String)entry.get(URL)).equals(url)) {
                a.remove(i);
                break;
            }
        }
        Localstorage.put(RECENTLY_VIEWED_URL, a.toString().getBytes());
    }
}
