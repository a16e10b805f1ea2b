package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import org.jsonmap.JSONObject;

/**
 * The badge of a drawer menu item (layout drawer_item_badge): its text on a rounded fill, hidden
 * while there is no badge.
 * <p>
 * Badge config ("basement_menu.badge", every key optional): background_color (default "#E53935"),
 * text_color (default "#FFFFFF"), size (minimum height and width in dp, default 20), text_size
 * (sp, default 12).
 */
public class BadgeText extends AppCompatTextView {

    public BadgeText(Context context) {
        this(context, null);
    }

    public BadgeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBadgeConfig(null);
        setBadge(null);
    }

    /** Sets the badge's look; null gives the defaults. */
    public void setBadgeConfig(JSONObject config) {
        if (config == null) {
            config = new JSONObject();
        }
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(config.optString("size", "20")), getResources().getDisplayMetrics());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(config.optString("background_color", "#E53935")));
        background.setCornerRadius(size / 2);
        setBackground(background);
        setTextColor(Color.parseColor(config.optString("text_color", "#FFFFFF")));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(config.optString("text_size", "12")));
        setMinHeight((int) size);
        setMinWidth((int) size);
        int padding = (int) (size / 4);
        setPadding(padding, 0, padding, 0);
    }

    /** Shows the text; null hides the badge (GONE). */
    public void setBadge(String badge) {
        setText(badge);
        setVisibility(badge == null ? View.GONE : View.VISIBLE);
    }
}
