package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

import org.jsonmap.JSONObject;

/**
 * An action bar button that can show a badge: its text in a filled circle (a pill for longer
 * text) at the top right corner.
 * <p>
 * Badge config (controller key "badge", every key optional):
 * <ul>
 * <li>background_color: fill of the circle, default "#E53935"</li>
 * <li>text_color: default "#FFFFFF"</li>
 * <li>size: diameter of the circle in dp, default 16</li>
 * <li>text_size: in sp, default 10</li>
 * </ul>
 */
public class BadgeButton extends AppCompatImageButton {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float size;
    private String badge;

    public BadgeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setBadgeConfig(null);
    }

    /** Sets the badge's look; null gives the defaults. */
    public void setBadgeConfig(JSONObject config) {
        if (config == null) {
            config = new JSONObject();
        }
        fillPaint.setColor(Color.parseColor(config.optString("background_color", "#E53935")));
        textPaint.setColor(Color.parseColor(config.optString("text_color", "#FFFFFF")));
        size = unit(TypedValue.COMPLEX_UNIT_DIP, config.optString("size", "16"));
        textPaint.setTextSize(unit(TypedValue.COMPLEX_UNIT_SP, config.optString("text_size", "10")));
        invalidate();
    }

    /** Shows the text as a badge; null hides the badge. */
    public void setBadge(String badge) {
        this.badge = badge;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badge == null) {
            return;
        }
        float width = Math.max(size, textPaint.measureText(badge) + size / 2);
        float right = getWidth() - getPaddingRight() / 2f;
        float top = getPaddingTop() / 2f;
        rect.set(right - width, top, right, top + size);
        canvas.drawRoundRect(rect, size / 2, size / 2, fillPaint);
        float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(badge, rect.centerX(), baseline, textPaint);
    }

    private float unit(int unit, String value) {
        return TypedValue.applyDimension(unit, Float.parseFloat(value), getResources().getDisplayMetrics());
    }
}
