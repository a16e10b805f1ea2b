/*
 * Provides search through an Elasticsearch-style HTTP endpoint. It posts rendered query templates
 * to searchUrl plus /_suggest, /_search or /_msearch. The constructor registers the controller
 * with SearchManager under "elastic". handleResources downloads the two query templates and the
 * skin images once, and resourcesDownloaded then sets initialized and builds the view. startSearch
 * stores the container, context and edit text and attaches the view. textChanged asks for
 * suggestions, search sends one sub-query for each configured section, and onItemClick either
 * opens a result or asks for more hits. Every new request cancels the one held in searchRequest,
 * so only the latest reply reaches the view.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.fulltextsearchprovider.ElasticSearchView;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class ElasticSearchProviderController extends BaseController<ElasticSearchView> implements SearchManager.SearchProvider, AdapterView.OnItemClickListener {

    private static final String PROVIDER_TYPE = "elastic";

    private EditText editText;
    /**
     * Set by startSearch so that the next textChanged is ignored. That call clears the flag again.
     */
    private boolean mSkipSearch;
    private String searchUrl;
    /**
     * Keeps the term of the last full search so that showMore pages through the same term.
     */
    private String lastSearch;

    /**
     * Holds the request in flight. showMore, textChanged and search each cancel it before they
     * replace it.
     */
    private CacheRequest searchRequest;
    private ViewGroup container;
    /**
     * Handed to startSearch and passed to every query template as "context".
     */
    private Object context;

    /**
     * Makes handleResources a no-op once the resources have arrived. invalidateViewCaches resets
     * it.
     */
    private boolean initialized;

    public ElasticSearchProviderController(NavigationManager manager) {
        super(manager);
        SearchManager.getInstance().setProvider(PROVIDER_TYPE, this);
    }

    @Override
    protected void init() {
        // Base URL. The endpoint suffixes are appended to it for each request.
        searchUrl = Config.getString(getAddress("search_url"));
    }

    @Override
    protected void createView() {
        // A view that startSearch built and attached before the resources arrived gives way to
        // this one.
        LayoutManager.clearParentView(view);
        view = new ElasticSearchView(this);
        // The new view is attached only while a search is open, that is, after startSearch and
        // before endSearch clears container.
        if(container != null) {
            container.addView(view);
            view.setEditText(editText);
        }
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        // Runs on every jump. The initialized guard turns repeat calls into no-ops.
        handleResources();
        return false;
    }

    private void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> itemList, final String sectionName, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem showMoreItem) {
        if(searchRequest != null) {
            searchRequest.cancel();
        }
        view.showIndicator();
        // The number of items already shown becomes "from". With 10 results on screen, the
        // template gets from = 10.
        int from = itemList.size();
        // Needs the "search_query_template" download to have finished and to hold text.
        String queryTemplate = ((String) getAsyncState("search_query_template").value).replace("\n", "");
        final String query = renderTemplate(queryTemplate,
                new JSONObject("search_string", JSONObject.escape(lastSearch), "from", from, "section_name",
                        sectionName, "context", context));
        final String url = searchUrl + "/_search";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // The reply is appended to the given item list, after the items already shown.
                view.showMoreItems(response.getJSONResources(), itemList, showMoreItem);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Controller.getErrorTitle(response.getStatusCode()));
            }
        }, query.getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    @Override
    public void textChanged(String text) {
        // Returns early when the view is not built yet, or to drop the single change that follows
        // startSearch. Either way the skip flag is cleared.
        if (view == null || mSkipSearch) {
            mSkipSearch = false;
            return;
        }
        view.clearSearchResults();
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        // Input shorter than two characters, such as "a", only clears the view and sends no
        // request.
        if (text.length() < 2) {
            view.clear();
            return;
        }
        String queryTemplate = (String) getAsyncState("autosuggest_query_template").value;
        final String query = renderTemplate(queryTemplate,
                new JSONObject("search_string", JSONObject.escape(text.toLowerCase()), "context", context));
        final String url = searchUrl + "/_suggest";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showAutoSuggest(response.getJSONResources());
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Controller.getErrorTitle(response.getStatusCode()));
            }
        }, query.getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    @Override
    public void handleResources() {
        // Once initialized, repeated calls start no new downloads.
        if (initialized) {
            return;
        }
        // Drops downloads left from an earlier round before queuing new ones. The base version is
        // called because this class's override is empty.
        super.cancelDownloadingResources();
        addAsynchronousRequest(Config.getURL(getAddress("search_query_template_url")),
            "search_query_template");

        addAsynchronousRequest(Config.getURL(getAddress("autosuggest_query_template_url")),
                "autosuggest_query_template");
        // Each put queues an image only when the config gives it a URL. Missing entries are
        // skipped quietly.
        put("title_icon", "subviews.search_result.result_item.title_icon");
        put("search_field_background", "subviews.search_bar.background_image");
        put("autosuggest_background", "subviews.auto_suggest.item.background.image");
        put("autosuggest_background_selected", "subviews.auto_suggest.item.background.highlight_image");
        put("divider", "subviews.divider.image");
        put("search_item_background", "subviews.search_result.result_item.background.image");
        put("search_background", "subviews.search_result.background_image");
        put("search_item_selected", "subviews.search_result.result_item.background.highlight_image");
        put("header_background", "subviews.search_result.header_item.background.image");
        put("search_item_icon", "subviews.search_result.result_item.icon.loading_image");
        {
            JSONArray sections = Config.getArray(getAddress("search_sections"));
            if (sections != null) {
                for (Object sectionName : sections) {
                    // For a section named "news" this requests "...icon.images.news" and stores it
                    // as "icon_news".
                    put("icon_" + sectionName,
                            "subviews.search_result.header_item.icon.images." + sectionName);
                }
            }
        }
        put("background", "subviews.sections.background_image");
        put("divider", "subviews.sections.divider.image");
        put("last_divider", "subviews.sections.divider.last_image");
        put("search_bg_list_highlight", "subviews.search_result.result_item.background.highlight_image");
        put("search_bg_list", "subviews.search_result.result_item.background.image");
        put("show_more_background", "subviews.show_more.background.image");

        // Starts the queued downloads. resourcesDownloaded runs when they are done.
        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Set before createView so that a handleJump arriving during the build does not download
        // again.
        initialized = true;
        createView();
    }

    private void put(String name, String address) {
        // opt yields nothing for an address that is absent, and then no request is made.
        String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress(address)));
        if (url == null) {
            return;
        }
        addAsynchronousRequest(url, name);
    }

    @Override
    public synchronized void search(String term) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        // Needs a view. startSearch builds one if none exists yet.
        view.showIndicator();
        view.clear();
        // Posts "search.start" with the term before the request is sent.
        NotificationCenter.postNotification("search.start", "term", term);
        String queryTemplate = ((String) getAsyncState("search_query_template").value).replace("\n", "");
        lastSearch = term;
        StringBuilder builder = new StringBuilder();
        final JSONArray sections = Config.getArray(getAddress("search_sections"));
        JSONObject contextJson = new JSONObject("search_string", JSONObject.escape(lastSearch), "from", 0, "context", context);
        // Newlines and spaces are taken out so that each rendered sub-query stays on one line of
        // the newline-delimited body.
        String processedQueryTemplate = queryTemplate.replace("\n", "").replace(" ", "");
        // For two sections the body is "{}\n<query a>\n{}\n<query b>\n"; sections are passed on so
        // the view can pair responses with sections in request order.
        // With no search_sections configured the body stays empty.
        for (Object section : sections == null ? new JSONArray() : sections) {
            // contextJson is shared across the loop: only section_name changes, and "from" stays
            // 0.
            contextJson.put("section_name", section);
            // Each sub-request of the multi-search body goes on its own line
            builder.append("{}\n");
            builder.append(renderTemplate(processedQueryTemplate, contextJson));
            builder.append('\n');
        }
        String query = builder.toString();
        final String url = searchUrl + "/_msearch";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showSearchItems(response.getJSONResources(), sections);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Controller.getErrorTitle(response.getStatusCode()));
            }
        }, query.getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    @Override
    public void startSearch(ViewGroup container, Object context, EditText editText) {
        // These three fields serve createView, textChanged and the request callbacks until
        // endSearch.
        this.context = context;
        this.editText = editText;
        this.container = container;
        // The search result's background goes under the list, on the area it is shown in.
        if (getDrawable("search_background") != null) {
            container.setBackground(getDrawable("search_background"));
        }
        // Drops the text change that attaching the field sets off, so no suggestion request is
        // sent for it.
        mSkipSearch = true;
        if(view == null) {
            createView();
        } else {
            // An existing view is moved from its old parent into the new container rather than
            // rebuilt.
            LayoutManager.clearParentView(view);
            view.setEditText(editText);
            this.container.addView(view);
        }
    }

    /** The search field shows search_field_background, when the config sets one, while it searches. */
    @Override
    public void setBackground(View view, PaintDrawable drawable) {
        if (getDrawable("search_field_background") != null) {
            view.setBackground(getDrawable("search_field_background"));
        }
    }

    @Override
    public void endSearch() {
        // Clearing container keeps a later createView from attaching the view while no search is
        // open.
        LayoutManager.clearParentView(view);
        container = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        // The item is read from the view's model at the clicked position. Result items post
        // "search.select_item" with their label and URL and then open that URL. A show-more item
        // asks for the next page of its section.
        ClinadMenuSearchModel.ClinadMenuSearchItem item = (ClinadMenuSearchModel.ClinadMenuSearchItem) view.searchModel.getItem(pos);
        if (item.isItemView()) {
            if(item instanceof ClinadMenuSearchModel.ClinadMenuSearchResultItem) {
                NotificationCenter.postNotification("search.select_item", "title",
                        ((ClinadMenuSearchModel.ClinadMenuSearchResultItem)item).getLabel(), "url", item.getUrl());
            }
            processUrl(item.getUrl());
        } else if (item.isMoreView()) {
            ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem showMoreItem = (ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem) item;
            showMore(showMoreItem.getItemList(), showMoreItem.getSectionName(), showMoreItem);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        // Downloads are not cancelled from outside
    }

    @Override
    public void invalidateViewCaches() {
        // Drops the view and the initialized flag, so handleResources downloads everything again
        // and resourcesDownloaded rebuilds the view.
        LayoutManager.clearParentView(view);
        view = null;
        initialized = false;
        handleResources();
    }

    @Override
    public int getImeOptions() {
        // Gives the keyboard a search action key.
        return EditorInfo.IME_ACTION_SEARCH;
    }

}
