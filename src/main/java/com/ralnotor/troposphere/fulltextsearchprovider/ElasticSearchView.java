package com.ralnotor.troposphere.fulltextsearchprovider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The list the elastic search provider shows under the search field: autosuggest options, or the
 * hits of each configured section under its header. A footer row shows the progress indicator or a
 * message. Result and "show more" taps go to the controller's onItemClick; a suggestion tap puts
 * its text into the field and searches for it.
 */
public class ElasticSearchView extends ListView {

    private static final String SHOW_MORE_LABEL = "Show more";
    private static final String NO_RESULTS_LABEL = "No results";

    public final ClinadMenuSearchModel searchModel;

    private final ElasticSearchProviderController controller;
    private final ProgressBar indicator;
    private final TextView message;
    private EditText editText;

    public ElasticSearchView(ElasticSearchProviderController controller) {
        super(controller);
        this.controller = controller;
        searchModel = new ClinadMenuSearchModel(controller);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        // The sections' background and the divider between rows, when the config sets them.
        if (controller.getDrawable("background") != null) {
            setBackground(controller.getDrawable("background"));
        }
        if (controller.getDrawable("divider") != null) {
            setDivider(controller.getDrawable("divider"));
        }

        LinearLayout footer = new LinearLayout(controller);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        indicator = new ProgressBar(controller);
        indicator.setVisibility(GONE);
        footer.addView(indicator);
        message = new TextView(controller);
        int pad = Utils.dp2px(16);
        message.setPadding(pad, pad, pad, pad);
        message.setVisibility(GONE);
        footer.addView(message);
        addFooterView(footer, null, false);

        setAdapter(searchModel);
        setOnItemClickListener((parent, v, pos, id) -> {
            Object item = searchModel.getItem(pos);
            if (item instanceof ClinadMenuSearchModel.ClinadMenuSearchSuggestItem) {
                search(((ClinadMenuSearchItem) item).getLabel());
            } else {
                controller.onItemClick(parent, v, pos, id);
            }
        });
    }

    /** The field the search runs from; a tapped suggestion is written into it. */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void showIndicator() {
        message.setVisibility(GONE);
        indicator.setVisibility(VISIBLE);
    }

    /** Empties the list; a running indicator stays. */
    public void clear() {
        message.setVisibility(GONE);
        searchModel.clear();
    }

    /** Empties the list and hides the indicator and any message. */
    public void clearSearchResults() {
        indicator.setVisibility(GONE);
        clear();
    }

    public void showError(String title) {
        showMessage(title);
    }

    /**
     * Lists the options of an Elasticsearch suggest response: {"name": [{"text", "options":
     * [{"text"}]}]}, either at the top level (the _suggest endpoint) or under "suggest".
     */
    public void showAutoSuggest(JSONObject suggestResponse) {
        clearSearchResults();
        if (suggestResponse == null) {
            return;
        }
        JSONObject suggest = suggestResponse.optJSONObject("suggest");
        if (suggest == null) {
            suggest = suggestResponse;
        }
        LinkedHashSet<String> texts = new LinkedHashSet<>();
        for (Object entries : suggest.values()) {
            if (!(entries instanceof JSONArray)) {
                continue;
            }
            for (Object entry : (JSONArray) entries) {
                JSONArray options = entry instanceof JSONObject ? ((JSONObject) entry).optJSONArray("options") : null;
                if (options == null) {
                    continue;
                }
                for (Object option : options) {
                    if (option instanceof JSONObject && !((JSONObject) option).optString("text").isEmpty()) {
                        texts.add(((JSONObject) option).optString("text"));
                    }
                }
            }
        }
        for (String text : texts) {
            searchModel.add(new ClinadMenuSearchModel.ClinadMenuSearchSuggestItem(text));
        }
    }

    /**
     * Shows a multi-search response: responses[i] belongs to sections[i]. Each section with hits
     * gets its header (with the icon named "icon_" + section), its hits and, when hits.total is
     * more than it shows, a "show more" row.
     */
    public void showSearchItems(JSONObject msearchResponse, JSONArray sections) {
        indicator.setVisibility(GONE);
        clear();
        JSONArray responses = msearchResponse == null ? null : msearchResponse.optJSONArray("responses");
        if (responses == null || sections == null) {
            showMessage(NO_RESULTS_LABEL);
            return;
        }
        for (int i = 0; i < responses.size() && i < sections.size(); i++) {
            JSONObject hits = responses.get(i) instanceof JSONObject
                    ? ((JSONObject) responses.get(i)).optJSONObject("hits") : null;
            ArrayList<ClinadMenuSearchItem> results = resultItems(hits);
            if (results.isEmpty()) {
                continue;
            }
            String sectionName = String.valueOf(sections.get(i));
            searchModel.add(new ClinadMenuSearchModel.ClinadMenuSearchHeaderItem(sectionName,
                    controller.getDrawable("icon_" + sectionName)));
            for (ClinadMenuSearchItem item : results) {
                searchModel.add(item);
            }
            long total = total(hits);
            if (total > results.size()) {
                searchModel.add(new ClinadMenuSearchShowMoreItem(SHOW_MORE_LABEL, sectionName, results, total));
            }
        }
        if (searchModel.getCount() == 0) {
            showMessage(NO_RESULTS_LABEL);
        }
    }

    /**
     * Adds the next page of a section (a _search response) before its "show more" row, which goes
     * once all of the section's hits are shown.
     */
    public void showMoreItems(JSONObject searchResponse, ArrayList<ClinadMenuSearchItem> list, ClinadMenuSearchShowMoreItem showMoreItem) {
        indicator.setVisibility(GONE);
        JSONObject hits = searchResponse == null ? null : searchResponse.optJSONObject("hits");
        ArrayList<ClinadMenuSearchItem> results = resultItems(hits);
        searchModel.addBefore(showMoreItem, results);
        list.addAll(results);
        if (hits != null && hits.opt("total") != null) {
            showMoreItem.setTotal(total(hits));
        }
        if (results.isEmpty() || list.size() >= showMoreItem.getTotal()) {
            searchModel.remove(showMoreItem);
        }
    }

    /** Draws the last divider, when the config sets one, in the divider's place after each section. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable lastDivider = controller.getDrawable("last_divider");
        for (int i = 0; lastDivider != null && i < getChildCount(); i++) {
            if (searchModel.endsSection(getFirstVisiblePosition() + i)) {
                int top = getChildAt(i).getBottom();
                lastDivider.setBounds(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + getDividerHeight());
                lastDivider.draw(canvas);
            }
        }
    }

    private void search(String text) {
        if (editText != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        controller.search(text);
    }

    private void showMessage(String text) {
        indicator.setVisibility(GONE);
        message.setText(text);
        message.setVisibility(VISIBLE);
        // An empty list may hold no laid-out footer to pass the change on: the list lays itself out again.
        requestLayout();
    }

    /** One result item per hits.hits[]._source: its "title" and "url". */
    private static ArrayList<ClinadMenuSearchItem> resultItems(JSONObject hits) {
        ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();
        JSONArray list = hits == null ? null : hits.optJSONArray("hits");
        if (list == null) {
            return items;
        }
        for (Object hit : list) {
            JSONObject source = hit instanceof JSONObject ? ((JSONObject) hit).optJSONObject("_source") : null;
            if (source != null) {
                items.add(new ClinadMenuSearchModel.ClinadMenuSearchResultItem(source.optString("title"), source.optString("url")));
            }
        }
        return items;
    }

    /** hits.total: a number, or {"value": n} from Elasticsearch 7 on. */
    private static long total(JSONObject hits) {
        Object total = hits == null ? null : hits.opt("total");
        if (total instanceof JSONObject) {
            total = ((JSONObject) total).opt("value");
        }
        return total instanceof Number ? ((Number) total).longValue() : 0;
    }
}
