package com.ralnotor.troposphere.utils;

import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Keeps the search providers by type; the action bar's search field asks it for the provider a
 * search button names.
 */
public final class SearchManager {
    private static SearchManager instance;

    private final HashMap<String, SearchProvider> providers = new HashMap<>();

    /**
     * Does the searching behind the search field.
     */
    public interface SearchProvider {
        void textChanged(String text);

        void search(String term);

        /**
         * The field got focus: results go into container; context is the button's
         * "search_context".
         */
        void startSearch(ViewGroup container, Object context, EditText editText);

        void endSearch();

        /**
         * Lets the provider change the field's background while it searches.
         */
        default void setBackground(View view, PaintDrawable drawable) {
        }

        default int getImeOptions() {
            return EditorInfo.IME_ACTION_SEARCH;
        }
    }

    private SearchManager() {
    }

    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    public void setProvider(String type, SearchProvider provider) {
        providers.put(type, provider);
    }

    /**
     * The provider of that type, or null (also for a null name).
     */
    public SearchProvider getProvider(String name) {
        return providers.get(name);
    }
}
