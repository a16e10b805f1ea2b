/*
 * Builds the app's controllers from the "controllers" config by reflection, then routes every URL
 * it is given by scheme: "action" URLs go to an ActionHandler chosen by the URI host, http(s) URLs
 * go through the jump pipeline, and other schemes go to the URL filter's external handling. A jump
 * passes through handleJumpUrl, which gates it or queues it, and startJumpTo, which resolves a
 * history state, starts the layout transition and asks WebCache for the page with this object as
 * listener. requestFinished then offers the response to each controller, falls back to the error
 * controller, records it in history, and finishJump starts any queued URL. The flags jumping,
 * ignoreJumps, nextUrl and currentState are shared across these steps. initLayoutManager must be
 * called before any jump can start.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ErrorController;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Main app controller. Sets up all the controllers specified in the app's config and handles
 * navigation jumps.
 */
public class NavigationManager implements BackHandler, WebCache.AsyncRequestListener, ProtocolHandler,
        LayoutAnimator.LayoutAnimatorListener, ActionHandler {
    private final static String TAG = "nav_manager";
    /**
     * Set on every entry to handleJumpUrl, including calls that are then dropped; requestFinished
     * logs the time elapsed since it.
     */
    public static long start;
    /**
     * Set when a jump actually starts, in startJumpTo.
     */
    public static long jumpStart;

    /**
     * Only filled by addBackgroundUpdateHandler and handed out by getBackgroundUpdateHandlers;
     * nothing here reads it.
     */
    private ArrayList<BackgroundUpdateHandler> mBackgroundUpdateHandlers;
    private ArrayList<Controller> controllers;
    /**
     * Keyed by the host part of action URLs: the fixed keys set in initHandlers plus the
     * lower-cased class name of each configured controller.
     */
    private HashMap<String, ActionHandler> actionHandlers;
    private TroposphereActivity mContext;
    private LayoutManager layoutManager;
    private ErrorHandler errorHandler;
    private ErrorController errorController;
    private AdHandler adHandler;
    private UrlFilter urlFilter;

    private final History history;
    /**
     * State of the jump in flight; requestFinished attaches it to the response so controllers see
     * which jump it answers.
     */
    private JSONObject currentState;
    /**
     * One-slot queue of a pending jump URL, where a newer request overwrites an older one, drained
     * by finishJump or onAnimationEnd.
     */
    private String nextUrl;
    /**
     * True from the start of a jump until finishJump runs with no queued URL, or until the jump is
     * refused.
     */
    private boolean jumping;
    /**
     * Set by a replaceFirst jump; while true, handleJumpUrl drops every new http(s) jump until the
     * current one finishes or is refused.
     */
    private boolean ignoreJumps;
    /**
     * Recomputed from each response in requestFinished and read through isModalDismissable.
     */
    private boolean modalDismissable;

    /**
     * Initializes the internal state, using the supplied context as the gateway. The context is
     * used for retrieving resources and app level messages.
     *
     * @param context Context that the app was launched with.
     */
    public NavigationManager(TroposphereActivity context) {
        mContext = context;
        history = new History(mContext);

        urlFilter = new UrlFilter(mContext);

        // Must run before initControllers, because initController registers each controller in
        // actionHandlers.
        initHandlers();

        try {
            initControllers();
            initErrorController();

        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Initialization failed.");
            // Clearing the list makes isInitialized return false and makes handleJumpUrl drop
            // every jump, so a partly built setup never navigates.
            controllers.clear();
            Config.showConfigError(e);
        }
    }

    private void initHandlers() {
        actionHandlers = new HashMap<>();
        mBackgroundUpdateHandlers = new ArrayList<>(1);

        actionHandlers.put("env", Environment.env);
        actionHandlers.put("navigationmanager", this);
        actionHandlers.put("history", history);
        addActionHandler("devicedata", DeviceDataManager.getInstance());
        // Volley hands requests for "action" URLs back to handleProtocolUrl, so code can fetch
        // action results like pages.
        Volley.addProtocolHandler("action", this);
    }

    /**
     * Not called from the constructor; until it runs, handleJumpUrl drops every jump because
     * layoutManager is null.
     */
    public void initLayoutManager() {
        layoutManager = new LayoutManager(this);
    }

    private void initControllers() throws Exception {
        controllers = new ArrayList<Controller>();
        JSONArray controllersConfig = Config.getArray("controllers");
        // A missing "controllers" array yields zero controllers, which leaves the manager
        // uninitialized.
        int nbControllers = (controllersConfig == null) ? 0 : controllersConfig.length();
        for (int i = 0; i < nbControllers; i++) {
            initController(i, controllersConfig);
        }
    }

    /**
     * The index passed to init is the position in the config array, so skipped entries leave gaps
     * in the numbering.
     */
    private void initController(int index, JSONArray controllersConfig) throws Exception {
        JSONObject controllerConfig = controllersConfig.optJSONObject(index);
        // Entries that are not JSON objects are skipped without error.
        if (controllerConfig == null)
            return;
        String className = controllerConfig.getString("class_name");
        try {
            Controller controller = getControllerForClass(className);

            controller.init(index);
            controllers.add(controller);
            // A class name "Foo" registers under "foo"; a name that lower-cases to "env",
            // "history", "navigationmanager" or "devicedata" replaces that built-in entry.
            actionHandlers.put(className.toLowerCase(), controller);

        } catch (ClassNotFoundException exception) {
            handleMissingController(className);
        }
    }

    private Controller getControllerForClass(String className) throws Exception {
        Controller controller;

        // The legacy package is tried first, then the module package. For example, "Foo" tries
        // com.ralnotor.troposphere.core.controllers.FooController, then
        // com.ralnotor.troposphere.foo.FooController.
        try {
            // Only ClassNotFoundException triggers the module fallback; a legacy class that exists
            // but cannot be built fails outright.
            String classPath = getLegacyControllerClassPath(className);
            controller = getController(classPath);

        } catch (ClassNotFoundException e) {
            String classPath = getModuleControllerClassPath(className);
            controller = getController(classPath);
        }

        return controller;
    }

    private String getLegacyControllerClassPath(String className) {
        return Utils.format("com.ralnotor.troposphere.core.controllers.%sController", className);
    }

    private String getModuleControllerClassPath(String className) {
        return Utils.format("com.ralnotor.troposphere.%s.%sController", className.toLowerCase(),
                className);
    }

    private Controller getController(String classPath) throws Exception {
        Class<?> controllerClass = Class.forName(classPath);
        // Each controller class must declare a constructor taking exactly a NavigationManager.
        Constructor<?> constructor = controllerClass.getDeclaredConstructor(NavigationManager.class);
        return (Controller) constructor.newInstance(this);
    }

    private void handleMissingController(String className) throws ClassNotFoundException {
        // In debug builds a missing controller is logged and skipped; otherwise the exception
        // aborts initialization and the constructor shows a config error.
        if (Utils.isDebugEnabled()) {
            TropoLogger.d(TAG, "%s controller is missing", className);
        } else {
            throw new ClassNotFoundException(className);
        }
    }

    /**
     * Kept out of the controllers list, so it only receives jumps that no configured controller
     * handled, or the failure responses built in requestFinished.
     */
    private void initErrorController() throws Exception {
        errorController = new ErrorController(this);
        errorController.init();
    }

    public void handleUrl(String url) {
        handleUrl(url, false);
    }

    /**
     * replaceFirst only matters for http(s) URLs; the other schemes ignore it.
     */
    public void handleUrl(String jumpUrl, boolean replaceFirst) {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d("jump", "jumpToURL: %s", jumpUrl);
        }

        URI uri = getURI(Utils.realUrl(jumpUrl));
        // Unparsable URLs and URLs without a scheme, such as relative paths, are dropped without
        // notice.
        if (uri == null || uri.getScheme() == null) {
            return;
        }

        String scheme = uri.getScheme();
        switch (scheme) {
            case "action":
                // No listener or tag is passed, so whatever the action produces is not returned to
                // this caller.
                handleURI(uri, null, null);
                break;

            case "http":
            case "https":
                handleJumpUrl(uri.toString(), replaceFirst);
                break;

            default:
                // If we have no history and jumping to this URL fails
                // we want to ensure jumping to the root url
                checkHistory();
                // The original string, not the parsed URI, is handed to the external handler.
                urlFilter.handleExternalUrl(jumpUrl);
        }
    }

    private void handleURI(URI uri, ActionRequestListener listener, Object tag) {
        String decodedUrl = uri.toString();

        ActionHandler targetActionHandler = actionHandlers.get(uri.getHost());
        if (targetActionHandler != null) {
            String action = uri.getPath();
            if (action != null && !action.isEmpty()) {
                action = action.substring(1);
                String paramsText = Utils.decode((String) Utils.parseParameters(decodedUrl).get("params"));
                JSONObject params = (paramsText == null) ? new JSONObject() : new JSONObject(paramsText);

                try {
                    targetActionHandler.handleAction(action, params, tag, listener);
                } catch (IllegalArgumentException e) {
                    // Only IllegalArgumentException becomes a bad-request response; any other
                    // exception from the handler propagates to the caller.
                    Utils.notifyAsyncListener(listener, CacheResponse.badRequestResponse());
                }
                return;
            }
        }
        // An unknown host, or a null or empty path (no action), answers not-found.
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(decodedUrl));
    }

    /**
     * Returns null on a syntax error, which every caller treats as a URL to ignore or answer with
     * not-found.
     */
    private URI getURI(String url) {
        url = Utils.realUrl(url);

        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void handleJumpUrl(String jumpUrl, boolean replaceFirstUrl) {
        start = System.currentTimeMillis();

        // These three checks drop the jump outright instead of queueing it.
        if (controllers.isEmpty()) {
            return;
        }
        if (layoutManager == null) {
            return;
        }
        if (ignoreJumps) {
            return;
        }

        if (replaceFirstUrl) {
            // Set before the queue check, so a replaceFirst jump that only gets queued still
            // blocks later jumps.
            ignoreJumps = true;
        }

        // If there is a jump/transition in progress, store this request by overwriting any newer
        // request; the latest one takes precedence.
        if (jumping || layoutManager.isAnimating()) {
            // For example, if A arrives during a transition and C follows before it ends, nextUrl
            // ends up as C and A is never loaded.
            nextUrl = jumpUrl;
            return;
        }

        jumping = true;
        startJumpTo(jumpUrl);
    }

    private void checkHistory() {
        if (history.isEmpty()) {
            String url = Config.getURL("first_jump_url");
            if (Utils.isLoggingEnabled()) {
                TropoLogger.d("nav_m", "History is empty jumping to: %s", url);
            }
            // Passing true blocks other jumps until this first page has loaded.
            handleJumpUrl(url, true);
        }
    }

    /**
     * finishJump and onAnimationEnd also call this directly, bypassing the gates in handleJumpUrl,
     * so queued URLs are not rechecked against ignoreJumps.
     */
    private void startJumpTo(String jumpUrl) {
        jumpStart = System.currentTimeMillis();
        String url = Utils.realUrl(jumpUrl, null);

        String handler = urlFilter.filterUrl(url);
        // Clearing the flags hands control back, while checkHistory still loads the first page if
        // the app has none.
        if (handler.equals("os_browser")) {
            jumping = false;
            ignoreJumps = false;
            checkHistory();
            urlFilter.handleExternalUrl(url);
            return;
        }

        // Close any open drawer before jumping.
        DrawerLayout drawerLayout = layoutManager.getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        // Set again here because callers other than handleJumpUrl reach this method.
        jumping = true;

        JSONObject state = history.getJumpState(url);
        // With no jump state the jump is abandoned and any open modal is removed.
        if (state == null) {
            jumping = false;
            ignoreJumps = false;
            if (this.layoutManager.isModalMode()) {
                this.layoutManager.removeModal();
            }
            return;
        }

        // Ensure there is a primary view before presenting a modal.
        if ("modal".equals(state.search("transition.type")) && history.isEmpty()) {
            // The modal URL is queued and the first page is loaded first, so finishJump can
            // present the modal over it afterwards.
            nextUrl = url;
            startJumpTo(Config.getURL("first_jump_url"));
            return;
        }

        // Posted before the transition starts; is_back_jump is true only when the URL equals
        // History.BACK_URL.
        NotificationCenter.postNotification("navigation.before_jump",
                "is_back_jump", url.equals(History.BACK_URL),
                "url", state.get("url"));

        try {
            layoutManager.startMainTransition(state);
        } catch (LayoutManager.IllegalModalStateException e) {
            jumping = false;
            ignoreJumps = false;
            return;
        }
        // The flag stays false until the response arrives and requestFinished sets it. A refused
        // jump leaves the shown modal's flag as it was.
        modalDismissable = false;

        // If we are in a modal, leave the previously set back handler.
        if (!layoutManager.isModalMode()) {
            // Only outside modal mode does the activity route back presses here and do controllers
            // drop their in-progress downloads; inside a modal both stay as they were.
            mContext.setBackHandler(this);
            for (Controller controller : controllers) {
                controller.cancelDownloadingResources();
            }
        }
        mContext.setModalBackHandler(null);

        String jumpUrlString = (String) state.get("url");
        // Assigned just before the request, so the response reaching requestFinished is paired
        // with this state.
        currentState = state;
        // WebCache reports back through requestFinished or requestFailed on this object.
        WebCache.getInstance().get(jumpUrlString, this, null);
    }

    /**
     * Propagates the metadata to all the controllers.
     *
     * @param metadata The JSON metadata for the jump.
     * @param baseUrl  The URL of the page that the metadata came with.
     */
    public void handleMetadata(JSONObject metadata, String baseUrl) {
        // Controllers receive the metadata in config order.
        for (Controller controller: controllers) {
            controller.handleMetadata(metadata, baseUrl);
        }
    }

    /**
     * Returns the layout manager that's in use.
     */
    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public History getHistory() {
        return history;
    }

    /**
     * Sets the error handler that is to display the error to the user.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Returns the active error handler that is to display the error to the user. It can be null.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Sets given AdHandler for displaying ads
     */
    public void setAdHandler(AdHandler adHandler) {
        this.adHandler = adHandler;
    }

    /**
     * Returns AdHandler specified using setAdHandler or null if there is no AdHandler available
     */
    public AdHandler getAdHandler() {
        return adHandler;
    }

    @Override
    public void backPressed() {
        // Goes through handleUrl like any other URL, so the scheme of History.BACK_URL decides its
        // route.
        handleUrl(History.BACK_URL);
    }

    public boolean isJumping() {
        // An animation still running after the response was handled also counts as jumping.
        return (jumping || (layoutManager != null && layoutManager.isAnimating()));
    }

    public boolean isInitialized() {
        return (controllers != null && !controllers.isEmpty());
    }

    @Override
    public void requestFinished(CacheResponse response) {
        TropoLogger.d("profile", "jump returned: %dms", (System.currentTimeMillis() - start));

        long stopTime = 0;
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d("jump", "Request finished: ConType is: %s. StatCode: %d",
                    response.getContentType(), response.getStatusCode());
            stopTime = System.currentTimeMillis();
        }

        // Any non-200 status makes the modal dismissable; a 200 response reads "modal_dismissable"
        // from its metadata, defaulting to true. For example, a 404 gives true, while a 200 with
        // the key set to false gives false.
        modalDismissable = (response.getStatusCode() != 200
                        || response.getMetadata().optBoolean("modal_dismissable", true));

        boolean isJumpHandled = false;
        try {
            response.state = currentState;
            for (Controller controller : controllers) {
                // Every controller is offered the response, even after one has handled it; the
                // results are ORed together.
                boolean handled = controller.handleJump(response);
                if (handled && Utils.isLoggingEnabled()) {
                    TropoLogger.d("jump", "Jump was handled by %s", controller.getClass().getSimpleName());
                }
                isJumpHandled |= handled;
            }
            // The null check covers a constructor whose initialization failed before the error
            // controller was created.
            if (!isJumpHandled && errorController != null)
                errorController.handleJump(response);

            // Each response is added to history, including those only the error controller
            // handled.
            history.add(response);
        } catch (Throwable e) {
            try {
                CacheResponse errorResponse;

                // Any failure is turned into a status-599 response; debug builds put the stack
                // trace in its JSON body under "error_stacktrace".
                if (Utils.isDebugEnabled()) {
                    StringWriter buffer = new StringWriter();
                    PrintWriter stream = new PrintWriter(buffer);
                    e.printStackTrace(stream);

                    errorResponse = new CacheResponse(response.getURL(),
                            Utils.json("error_stacktrace", buffer.toString()).getBytes(),
                            599);
                } else {
                    errorResponse = new CacheResponse(response.getURL(), null, 599);
                }

                errorController.handleJump(errorResponse);

            } catch (Throwable errorHandlingFailure) {
                // Even if error handling throws, the flags are reset or the queued jump starts
                // before the failure is rethrown.
                finishJump(stopTime);
                throw errorHandlingFailure;
            }
        }

        finishJump(stopTime);
    }

    private void finishJump(long stopTime) {
        // With a queued URL, jumping stays true and the next jump starts at once; otherwise both
        // flags are cleared.
        if (nextUrl != null) {
            startJumpTo(nextUrl);
            nextUrl = null;
        } else {
            jumping = false;
            ignoreJumps = false;
        }
        if (Utils.isLoggingEnabled()) {
            // stopTime holds the time the response arrived, so a 1000 ms start and a 1250 ms
            // finish log 250ms.
            stopTime = System.currentTimeMillis() - stopTime;
            TropoLogger.d("jump", "handleJump() took %dms", stopTime);
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Failures take the same path as successes; the status code then makes the modal
        // dismissable.
        requestFinished(response);
    }

    @Override
    public void processResponse(CacheResponse response) {
        response.getContentType();
        response.getJSONResources();

        // NOTE: override this method for pre-load processing of the response.
    }

    public void addActionHandler(String actionCategory, ActionHandler actionHandler) {
        actionHandlers.put(actionCategory, actionHandler);
    }

    public boolean isModalDismissable() {
        return modalDismissable;
    }

    @Override
    public void handleProtocolUrl(Request request) {
        // Only requests for the "action" scheme reach here, so the cast relies on the requests
        // sent through Volley being CacheRequests.
        CacheRequest cacheRequest = (CacheRequest) request;
        String protocolUrl = request.getUrl();
        URI uri = getURI(Utils.realUrl(protocolUrl));
        if (uri == null || uri.getScheme() == null) {
            // An unparsable URL is answered with not-found on the request's own listener.
            Utils.notifyAsyncListener(cacheRequest.getListener(), CacheResponse.notFoundResponse(protocolUrl));
            return;
        }

        // Wraps the request so the handler's result is delivered back to it under the original
        // URL.
        ActionRequestListener listener = new ActionRequestListener(cacheRequest);
        handleURI(uri, listener, cacheRequest.getTag());
    }

    @Override
    public void onAnimationEnd() {
        // Starts a URL that was queued only because an animation was running; a URL queued during
        // a jump in flight is started by finishJump instead.
        if (!jumping && nextUrl != null) {
            startJumpTo(nextUrl);
            nextUrl = null;
        }
    }

    Context getContext() {
        return mContext;
    }

    @Override
    public void onCancel() {
    }

    /**
     * Adapts an action handler's result to a CacheRequest: success goes through deliverResponse,
     * failure goes straight to the request's listener, and both first reset the response URL to
     * the request's URL.
     */
    public static class ActionRequestListener implements WebCache.AsyncRequestListener {

        private CacheRequest mRequest;
        private boolean cancelled;

        public ActionRequestListener(CacheRequest request) {
            mRequest = request;
        }

        @Override
        public void requestFinished(CacheResponse response) {
            response.setUrl(mRequest.getUrl());
            mRequest.deliverResponse(response);
        }

        @Override
        public void requestFailed(CacheResponse response) {
            response.setUrl(mRequest.getUrl());
            mRequest.getListener().requestFailed(response);
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        @Override
        public void processResponse(CacheResponse response) {
        }

        public boolean isCancelled() {
            // Reports cancelled when either this listener or the wrapped request was cancelled.
            return cancelled || mRequest.isCanceled();
        }
    }

    @Override
    public void handleAction(String actionName, JSONObject params, Object tag, ActionRequestListener listener) {
        // Only this action name clears the controllers' view caches; the history view cache is
        // cleared for any action.
        if (actionName.equals("invalidate_view_caches")) {
            for (Controller controller: controllers) {
                controller.invalidateViewCaches();
            }
        }
        history.clearViewCache();
    }

    public void addBackgroundUpdateHandler(BackgroundUpdateHandler handler) {
        mBackgroundUpdateHandlers.add(handler);
    }

    public ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
        return mBackgroundUpdateHandlers;
    }

    public ActionHandler getActionHandler(String type) {
        // Returns null for an unknown key; keys are the built-in names or lower-cased controller
        // class names.
        return actionHandlers.get(type);
    }
}
