/*
 * Drives the app's search bar end to end: each test opens it through the toolbar's search menu
 * item, enters text in the search field, then checks the labels in the elastic provider's list
 * model, the footer message and the requests the test server logged in server.searches.
 * changeConfig edits the config for just two test methods, told apart through the TestName rule,
 * to point search at a closed port or to add row and divider images. openSearch must run before
 * type, submit or any use of field, since it finds the field and registers note, which records
 * "search.start" and "search.select_item" messages into posted.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.fulltextsearchprovider.ElasticSearchView;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class SearchTest extends AppTestCase {
    /**
     * changeConfig reads the running method's name from this rule.
     */
    @Rule
    public TestName testName = new TestName();

    /**
     * Each notification note receives, oldest first; tests read the last entry.
     */
    private final List<JSONObject> posted = new ArrayList<>();
    /**
     * Set by openSearch; type and submit throw a NullPointerException if it has not run.
     */
    private EditText field;

    @Override
    protected void changeConfig(JSONObject config) {
        if (testName.getMethodName().equals("serverErrorShowsItsTitle")) {
            // Port 0 lets the system pick a free port; the try block closes the socket once the
            // URL is written, so the search requests of serverErrorShowsItsTitle fail to connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                // Every ElasticSearchProvider entry is rewritten; other controllers keep their
                // URLs.
                for (JSONObject entry : config.getJSONArray("controllers").toJSONList()) {
                    if (entry.optString("class_name").equals("ElasticSearchProvider")) {
                        // A port nothing listens on once the socket is closed.
                        entry.put("search_url", "http://localhost:" + socket.getLocalPort() + "/search");
                    }
                }
            } catch (Exception e) {
                // changeConfig declares no checked exceptions, so the socket's IOException is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        if (testName.getMethodName().equals("configuredRowBackgroundAndDividerAreShown")) {
            // findFirst().get() throws if the config has no ElasticSearchProvider entry; only the
            // first one is skinned, and its subviews must already hold a search_result object.
            JSONObject subviews = config.getJSONArray("controllers").toJSONList().stream()
                    .filter(entry -> entry.optString("class_name").equals("ElasticSearchProvider")).findFirst().get().getJSONObject("subviews");
            // configuredRowBackgroundAndDividerAreShown expects this image back from
            // search.getDrawable("divider") as the list's divider.
            subviews.put("sections", new JSONObject("divider", new JSONObject("image", "img/skin_divider.png")));
            // The plain and highlight images are expected back as the drawables named
            // search_item_background and search_item_selected.
            subviews.getJSONObject("search_result").put("result_item", new JSONObject("background",
                    new JSONObject("image", "img/skin_row.png", "highlight_image", "img/skin_row_selected.png")));
        }
    }

    /**
     * openSearch registers this method by the name "note", so renaming it means changing those
     * strings too.
     */
    public void note(NotificationCenter.AppMessage message) {
        // Kept as JSON so tests can read nested values with paths such as "extra.term".
        posted.add(new JSONObject("name", message.name, "extra", message.extra));
    }

    /** Starts the app and opens the search bar as a tap on its button does. */
    private ElasticSearchProviderController openSearch() {
        launch();
        NotificationCenter.addObserver(this, "search.start", "note");
        NotificationCenter.addObserver(this, "search.select_item", "note");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.search));
        // Settling here lets the search bar appear before the field is looked up by id.
        settle();
        field = activity.findViewById(R.id.search_view);
        // The field gets focus as a user's tap would; the reopening in
        // endingDetachesAndInvalidatingDownloadsAgain repeats this step.
        field.requestFocus();
        settle();
        // The cast fails if the provider registered under "elastic" is of another type.
        return (ElasticSearchProviderController) SearchManager.getInstance().getProvider("elastic");
    }

    private void type(String text) {
        // Setting the text takes the place of typing key by key; settle lets the suggestion
        // request and list update finish before assertions run.
        field.setText(text);
        settle();
    }

    private void submit(String text) {
        type(text);
        // The keyboard's search action is what runs a full search: the tests see a
        // /search/_msearch request after it, but /search/_suggest after typing alone.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private List<String> rows(ElasticSearchProviderController search) {
        List<String> rows = new ArrayList<>();
        ElasticSearchView view = search.getView();
        // Labels come from the adapter's model rather than from views, so section headers and
        // "Show more" rows are listed too, and rows off screen count.
        for (int i = 0; i < view.searchModel.getCount(); i++) {
            rows.add(((ClinadMenuSearchItem) view.searchModel.getItem(i)).getLabel());
        }
        return rows;
    }

    private void tapRow(ElasticSearchProviderController search, String label) {
        ListView list = search.getView();
        // lastIndexOf picks the bottom row of a repeated label: with rows "pages", ..., "Show
        // more", "help", ..., "Show more" it is index 9, the help section's "Show more".
        int pos = rows(search).lastIndexOf(label);
        // The child index is taken to equal the adapter position, which holds while the list shows
        // its rows from the top; position and id are both pos.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        settle();
    }

    private String lastSearch() {
        // Throws IndexOutOfBoundsException when no request was logged.
        return server.searches.get(server.searches.size() - 1);
    }

    /** The message under the list (its footer's text), "" when hidden. */
    private String message(ElasticSearchProviderController search) {
        ListView list = search.getView();
        // The footer is the adapter's last position; its view's second child holds the message
        // text.
        TextView message = (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(1);
        return message.isShown() ? message.getText().toString() : "";
    }

    @Test
    public void twoCharactersListSuggestionsAndOneClearsThem() {
        ElasticSearchProviderController search = openSearch();
        // "We" goes out as "we", so the query text is lower-cased before sending.
        type("We");
        assertEquals(Arrays.asList("Weather map", "Weather warnings", "Weather symbols", "The drawer menu"), rows(search));
        String request = lastSearch();
        assertTrue(request, request.startsWith("/search/_suggest "));
        // The logged request is the path, a space, then the body; the substring from the first
        // space starts at the body.
        assertEquals("we", new JSONObject(request.substring(request.indexOf(' '))).searchString("autosuggest.text"));
        // Counting before and after the one-character edit shows no request was sent for it.
        int requests = server.searches.size();
        type("w");
        assertEquals(new ArrayList<String>(), rows(search));
        assertEquals(requests, server.searches.size());
    }

    @Test
    public void submitShowsEachSectionWithHeaderHitsAndShowMore() {
        ElasticSearchProviderController search = openSearch();
        submit("the \"drawer\"");
        // The _msearch body is newline-delimited: a header line then a query line per section, so
        // lines[1] is the first query.
        String[] lines = lastSearch().substring("/search/_msearch ".length()).split("\n");
        assertEquals("the \"drawer\"", new JSONObject(lines[1]).searchString("query.bool.must.multi_match.query"));
        assertEquals("No results", message(search));
        submit("the");
        // Here each section shows its header, three hits and a "Show more" row.
        assertEquals(Arrays.asList("pages", "Home", "About", "A modal", "Show more",
                "help", "Help", "Push notifications", "The drawer menu", "Show more"), rows(search));
        lines = lastSearch().substring("/search/_msearch ".length()).split("\n");
        // Four lines are two sections, pages and help, each with a header and a query line.
        assertEquals(4, lines.length);
        assertEquals("pages", new JSONObject(lines[1]).searchString("query.bool.filter.term.section"));
        assertEquals("help", new JSONObject(lines[3]).searchString("query.bool.filter.term.section"));
        assertEquals(0, new JSONObject(lines[3]).getInt("from"));
        assertEquals("the", posted.get(posted.size() - 1).searchString("extra.term"));
    }

    @Test
    public void showMoreAppendsTheNextPageOfItsSection() {
        ElasticSearchProviderController search = openSearch();
        submit("the");
        // The tap hits the help section's "Show more", the last one in the list.
        tapRow(search, "Show more");
        JSONObject query = new JSONObject(lastSearch().substring("/search/_search ".length()));
        // from is 3 because the help section already shows three hits.
        assertEquals(3, query.getInt("from"));
        assertEquals("help", query.searchString("query.bool.filter.term.section"));
        // The next hit takes the place of the "Show more" row, and no new "Show more" follows it.
        assertEquals(Arrays.asList("pages", "Home", "About", "A modal", "Show more",
                "help", "Help", "Push notifications", "The drawer menu", "Weather symbols"), rows(search));
    }

    @Test
    public void tappingResultOpensItsUrl() {
        ElasticSearchProviderController search = openSearch();
        submit("drawer");
        tapRow(search, "About");
        // page() starts with the resolved URL, while the notification below carries the relative
        // one.
        assertTrue(page(), page().startsWith(serverUrl + "about.html"));
        JSONObject selected = posted.get(posted.size() - 1);
        // The last message is the selection, with the row's title and URL in its extra.
        assertEquals("search.select_item", selected.getString("name"));
        assertEquals("About", selected.searchString("extra.title"));
        assertEquals("about.html", selected.searchString("extra.url"));
    }

    @Test
    public void serverErrorShowsItsTitle() {
        ElasticSearchProviderController search = openSearch();
        type("we");
        // Suggestions and full searches show the same footer text.
        assertEquals("No connection", message(search));
        submit("weather");
        assertEquals("No connection", message(search));
    }

    @Test
    public void configuredRowBackgroundAndDividerAreShown() {
        ElasticSearchProviderController search = openSearch();
        submit("the");
        ListView list = search.getView();
        // The divider must be the very drawable the provider holds, not a copy.
        assertSame(search.getDrawable("divider"), list.getDivider());
        View row = list.getChildAt(rows(search).indexOf("Home"));
        // Bitmaps are compared, not drawables, so the check holds whatever drawable object the row
        // wraps around the same image; getCurrent gives the one for the row's present state.
        assertSame(bitmap(search.getDrawable("search_item_background")), bitmap(row.getBackground().getCurrent()));
        // Pressing switches the background's current state to the highlighted image.
        row.setPressed(true);
        assertSame(bitmap(search.getDrawable("search_item_selected")), bitmap(row.getBackground().getCurrent()));
    }

    private static Object bitmap(Object drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void searchOpenedWhileItsResourcesLoadShowsOneList() {
        // openSearch is not used here because the invalidation must start between launch and
        // opening search.
        launch();
        ElasticSearchProviderController search = (ElasticSearchProviderController) SearchManager.getInstance().getProvider("elastic");
        // the search opens before the downloads that invalidating starts have come back
        activity.getNavigationManager().handleUrl("action://navigationmanager/invalidate_view_caches");
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        activity.findViewById(R.id.search_view).requestFocus();
        // One settle after both steps, so the downloads come back only after the search is open.
        settle();
        ViewGroup results = activity.findViewById(R.id.results);
        // Exactly one child, and it is the provider's current view.
        assertEquals(1, results.getChildCount());
        assertSame(search.getView(), results.getChildAt(0));
    }

    @Test
    public void endingDetachesAndInvalidatingDownloadsAgain() {
        ElasticSearchProviderController search = openSearch();
        ElasticSearchView view = search.getView();
        assertNotNull(view.getParent());
        // The back button ends the search and the view leaves its parent.
        activity.findViewById(R.id.search_back_button).performClick();
        settle();
        assertNull(view.getParent());
        // The request log is read from System.err, so it is redirected into a buffer; finally
        // restores it even when open throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flush makes each printed line reach the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            open("action://navigationmanager/invalidate_view_caches");
        } finally {
            System.setErr(err);
        }
        // Both query templates and both section icons must be fetched again, each with status 200.
        for (String url : new String[] {"/search/templates/search_query.json", "/search/templates/autosuggest_query.json",
                "/img/section_pages.png", "/img/section_help.png"}) {
            assertTrue(log.toString(), log.toString().contains("GET " + url + " -> 200"));
        }
        assertNotSame(view, search.getView());
        assertNotNull(search.getDrawable("icon_pages"));
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        settle();
        // field is the one openSearch found; the test takes it to still be the search field after
        // reopening.
        field.requestFocus();
        type("map");
        // The results container shows the new view, which answers "map" with one suggestion.
        assertSame(search.getView(), ((ViewGroup) activity.findViewById(R.id.results)).getChildAt(0));
        assertEquals(Arrays.asList("Weather map"), rows(search));
    }
}
