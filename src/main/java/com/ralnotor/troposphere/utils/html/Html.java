/*
 * Converts an HTML snippet to styled Spanned text, using the two-argument call in legacy mode on
 * Android N and later and the one-argument call before that.
 */
package com.ralnotor.troposphere.utils.html;

import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Turns HTML snippets (titles, hints) into styled text.
 */
public final class Html {

    private Html() {
    }

    /** Null gives empty text. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null) {
            return new SpannableString("");
        }
        // Legacy mode keeps the older parsing behaviour, so the same markup renders alike on every
        // API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
        }
        return android.text.Html.fromHtml(html);
    }
}
