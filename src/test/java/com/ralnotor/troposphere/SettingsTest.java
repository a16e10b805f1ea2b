/*
 * Checks that config entries become controllers: changeConfig appends a Settings entry with typed
 * values and an entry with an unknown class name, and the tests reach the resulting
 * SettingsController as the "settings" action host. The unknown entry must not stop the app, which
 * the second test checks by the manager being initialized and the activity not finishing.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.settings.Mod;
import com.ralnotor.troposphere.settings.SettingsController;

import java.util.Arrays;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;

/**
 * Controllers named in the config are created by the app, filled from their entry and reachable
 * as action hosts.
 */
public class SettingsTest extends AppTestCase {

    @Override
    protected void changeConfig(JSONObject config) {
        // Keys left out here test the defaults behind Mod's absent fields; "hours" 2 is read back
        // as seconds 7200, that is 2 × 3600.
        config.getJSONArray("controllers").add(new JSONObject("{\"class_name\": \"Settings\", \"flag\": true,"
                + " \"hours\": 2, \"name\": \"n\", \"json\": {\"a\": 1}, \"list\": [1, \"b\"],"
                + " \"page\": [\"p.html\", \"q.html\"], \"font\": {\"size\": 20, \"color\": \"#FF0000\"},"
                + " \"inner\": {\"size\": 3}}"));
        config.getJSONArray("controllers").add(new JSONObject("class_name", "NoSuchThing"));
    }

    private SettingsController settings() {
        // The cast fails if the handler under "settings" is of another type.
        return (SettingsController) activity.getNavigationManager().getActionHandler("settings");
    }

    @Test
    public void configFieldsAreFilledFromTheControllersEntry() {
        launch();
        Mod mod = settings().mod;
        assertTrue(mod.flag);
        assertTrue(mod.absentFlag);
        assertEquals(7200, mod.seconds);
        assertEquals(5, mod.absentNumber);
        assertEquals("n", mod.name);
        assertEquals("none", mod.absentName);
        assertNull(mod.nullName);
        assertEquals("index.html", mod.absolute);
        assertEquals(new JSONObject("a", 1), mod.json);
        assertEquals(new JSONArray("[1, \"b\"]"), mod.list);
        assertEquals(Arrays.asList("1", "b"), mod.strings);
        // The first entry of "page", p.html, resolves against serverUrl.
        assertEquals(serverUrl + "p.html", mod.page);
        assertNotNull(mod.font);
        assertEquals(3, mod.inner.size);
        assertNull(mod.absentInner);
    }

    @Test
    public void controllersAreActionHostsAndGetInvalidations() {
        launch();
        NavigationManager manager = activity.getNavigationManager();
        assertTrue(manager.isInitialized());
        // params is the URL-encoded JSON {"x":1}, which the echo action sends back.
        assertEquals("{\"x\":1}", fetch("action://settings/echo?params=%7B%22x%22%3A1%7D").getStringValue());
        open("action://navigationmanager/invalidate_view_caches");
        assertEquals(1, settings().invalidations);
        // Another navigationmanager action leaves the count at one.
        open("action://navigationmanager/other");
        assertEquals(1, settings().invalidations);
        assertFalse(activity.isFinishing());
    }
}
