package com.ralnotor.troposphere.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * A font from the config: {"name": "Roboto-Bold.ttf", "size": 18, "color": "#333333"}, every key
 * optional. name is a file in assets/fonts (".ttf" is added when it has no extension), size is in
 * sp and color is anything Color.parseColor reads. A font file that cannot be loaded leaves the
 * view's typeface as it is.
 */
public class Font {
    private static final String TAG = "font";
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private final String name;
    private final float size;
    private final Integer color;

    public Font(JSONObject font) {
        this(font, true);
    }

    /**
     * @param applyColor false leaves the colour of the views alone (their owner sets it)
     */
    public Font(JSONObject font, boolean applyColor) {
        String fontName = font.optString("name", null);
        if (fontName != null && !fontName.contains(".")) {
            fontName = fontName + ".ttf";
        }
        name = fontName;
        String fontSize = font.optString("size", null);
        size = fontSize == null ? 0 : Float.parseFloat(fontSize);
        String fontColor = font.optString("color", null);
        color = applyColor && fontColor != null ? Color.parseColor(fontColor) : null;
    }

    public void setFont(TextView view) {
        if (name != null) {
            Typeface typeface = getTypeface(view, name);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        if (color != null) {
            view.setTextColor(color);
        }
    }

    private static Typeface getTypeface(TextView view, String name) {
        synchronized (typefaces) {
            if (typefaces.containsKey(name)) {
                return typefaces.get(name);
            }
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + name);
            } catch (RuntimeException e) {
                TropoLogger.e(TAG, e, "Unable to load font %s", name);
            }
            typefaces.put(name, typeface);
            return typeface;
        }
    }
}
