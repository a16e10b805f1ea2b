/*
 * Holds one public field for each kind of config annotation, plus optional and default variants,
 * so a test can check what SettingsController's config entry fills in for each.
 */
package com.ralnotor.troposphere.settings;

import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigFont;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.interfaces.ConfigUrl;
import com.ralnotor.troposphere.utils.Font;

import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The settings SettingsController's config entry fills.
 */
public class Mod {
    @ConfigBoolean(path = "flag")
    public boolean flag;
    /**
     * Five fields share the optional path "absent" and differ only in their fallback: a default
     * value, nullIfMissing, or none declared for the struct.
     */
    @ConfigBoolean(path = "absent", isOptional = true, defaultValue = true)
    public boolean absentFlag;
    @ConfigInteger(path = "hours", multiplier = 3600)
    public int seconds;
    @ConfigInteger(path = "absent", isOptional = true, defaultValue = 5)
    public int absentNumber;
    @ConfigString(path = "name")
    public String name;
    @ConfigString(path = "absent", isOptional = true, defaultValue = "none")
    public String absentName;
    @ConfigString(path = "absent", isOptional = true, nullIfMissing = true)
    public String nullName;
    @ConfigString(path = "first_jump_url", isPathAbsolute = true)
    public String absolute;
    @ConfigJSON(path = "json")
    public JSONObject json;
    @ConfigArray(path = "list")
    public JSONArray list;
    /**
     * The same "list" entry is read twice: once as a raw JSONArray and once, with type "string",
     * into a List<String>.
     */
    @ConfigArray(path = "list", type = "string")
    public List<String> strings;
    @ConfigUrl(path = "page")
    public String page;
    @ConfigFont(path = "font")
    public Font font;
    @ConfigStruct(path = "inner")
    public Inner inner;
    @ConfigStruct(path = "absent", isOptional = true)
    public Inner absentInner;

    /**
     * Nested struct, read through the two ConfigStruct fields.
     */
    public static class Inner {
        @ConfigInteger(path = "inner.size")
        public int size;
    }
}
