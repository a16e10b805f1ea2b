/*
 * Runs a toolbar search bar that switches between a collapsed pill (logo, hint, bordered bar) and
 * an expanded text field, and can open a results overlay below the toolbar. The constructor adds
 * this view to the toolbar's parent, inflates the layout, wires the buttons and starts hidden.
 * expand and collapse swap visibility between the toolbar, this view and its two parts. The two
 * animate methods resize the bar and fade the field. A shared animationStart timestamp gates every
 * transition through isAnimating, and searchMode decides whether collapsing returns to the toolbar
 * or to the pill.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.AnimUtils;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

public class SearchBarView extends FrameLayout implements SearchBar {
    /**
     * Width in dp of the collapsed bar; both animations convert it with Utils.dp2px and use it as
     * the narrow end of the resize.
     */
    public static final int EXPANDED_VIEW_WIDTH = 220;
    public static final int ANIMATION_DURATION = 250;
    public static final int FADE_ANIMATION_DURATION = 150;

    private View mExpanded;
    private EditText mSearchView;
    private View mClearButtonView;

    private ExpandCollapseLayout mCollapsed;
    private TextView collapsedHint;
    private ActionBarController controller;
    /**
     * True only after setSearchMode received "search"; while true, collapse shrinks back to the
     * pill instead of restoring the toolbar.
     */
    private boolean searchMode;

    private ImageView logoIcon;
    private ImageView searchIconView;
    private View mCollapsedBar;
    /**
     * Wall-clock millis when a transition began; isAnimating treats the next 500 ms as busy, and
     * -1 clears that at once.
     */
    private long animationStart;
    private PaintDrawable background;
    private View backgroundView;
    private Object searchContext;

    private Toolbar toolbar;

    public SearchBarView(final Context context) {
        super(context);
        // The context must be an ActionBarController, otherwise this cast throws
        // ClassCastException.
        controller = (ActionBarController) context;
        setToolbar(controller.getView());

        ViewGroup wrapper = (ViewGroup) controller.manager.getLayoutManager().findViewById(R.id.toolbar_parent);
        ViewGroup.LayoutParams layoutParams = controller.getView().getLayoutParams();
        // Reuses the toolbar's layout params so this view takes the same slot as the toolbar
        // inside the wrapper.
        wrapper.addView(this, new LayoutParams(layoutParams));

        // Wide search view
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.search_bar_expanded, this);
        mExpanded = findViewById(R.id.search_box_expanded);
        mSearchView = mExpanded.findViewById(R.id.search_view);

        View backButton = findViewById(R.id.search_back_button);

        mClearButtonView = findViewById(R.id.search_close_button);
        // With empty text, a tap collapses the bar, but only outside search mode; with text, it
        // just clears the field.
        findViewById(R.id.search_close_button).setOnClickListener(v -> {
            if (TextUtils.isEmpty(mSearchView.getText())) {
                if (!searchMode) {
                    collapse(true);
                }
            } else {
                mSearchView.setText(null);
            }
        });

        // In search mode the bar shrinks back to the pill; otherwise the toolbar returns.
        backButton.setOnClickListener(v -> {
            if (isSearchMode()) {
                animateExpandedToCollapsed();
            } else {
                collapse(true);
            }
        });

        // Collapsed view
        mCollapsed = findViewById(R.id.search_box_collapsed);
        logoIcon = findViewById(R.id.icon_collapsed);
        collapsedHint = findViewById(R.id.text_collapsed);

        mCollapsedBar = findViewById(R.id.collapsed_bar);
        backgroundView = findViewById(R.id.background_view);
        // The border colour comes from config, falling back to opaque white when the key is unset.
        Utils.setBackground(mCollapsedBar, createBackground(
                Utils.string2color(Config.opt(controller.getAddress("search_subview.search_field_border_color"),
                        "#ffffffff"))));

        mCollapsedBar.setOnClickListener(v -> animateCollapsedToExpanded());

        searchIconView = findViewById(R.id.search_icon);

        // Starts hidden; setSearchMode or expand makes it visible.
        setVisibility(GONE);
        updateBackground();
    }

    private void updateBackground() {
        // A fresh drawable is built on each call because show hands the current one to the
        // provider, which may change it; onSearchEnded calls this to restore the default.
        background = new PaintDrawable(ContextCompat.getColor(controller, R.color.searchbox_background_color));
        background.setCornerRadius(Utils.dp2px(3));
        backgroundView.setBackground(null);
        backgroundView.setBackground(background);
    }


    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Enter is consumed here and in dispatchKeyEventPreIme, so it never reaches the field or
        // its listeners.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void setBg(Drawable drawable) {
        Utils.setBackground(this, drawable);
        Utils.setBackground(mCollapsed, drawable);
    }

    @Override
    public void setSearchIcon(Drawable drawable) {
        searchIconView.setImageDrawable(drawable);
    }

    @Override
    public void setLogoIcon(Drawable drawable) {
        logoIcon.setImageDrawable(drawable);
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        // Back is caught on key-up before the IME sees it, and collapse is posted so it runs after
        // the current dispatch finishes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            post(() -> collapse(true));
            return true;
        }
        return event.getKeyCode() == KeyEvent.KEYCODE_ENTER || super.dispatchKeyEventPreIme(event);
    }

    /**
     * Alpha is reset along with visibility because collapse fades this view to alpha 0; showing it
     * without setAlpha(1) would leave it invisible.
     */
    public void setVisible(boolean visible) {
        if(visible) {
            setAlpha(1);
            setVisibility(VISIBLE);
        } else {
            setAlpha(0);
            setVisibility(GONE);
        }
    }

    @Override
    public void setSearchMode(final String searchMode) {
        // Any other value, including null, counts as leaving search mode.
        boolean isSearchMode = "search".equals(searchMode);

        boolean wasInSearchMode = this.searchMode;
        this.searchMode = isSearchMode;
        // Leaving search hides the toolbar and lets the pill animate into the icon.
        if (wasInSearchMode && !isSearchMode) { // quit search
            setVisible(true);
            mCollapsed.setVisibility(VISIBLE);
            mExpanded.setVisibility(GONE);
            toolbar.setVisibility(GONE);
            mCollapsed.collapseToIcon(toolbar, this);
        } else if (!wasInSearchMode && isSearchMode) { // enter search
            setVisible(true);
            setVisibility(VISIBLE);
            mCollapsed.setVisibility(VISIBLE);
            mExpanded.setVisibility(GONE);
            mCollapsed.expandFromIcon(toolbar);
        } else {
            // Staying in the same mode does nothing while hidden; otherwise the bar collapses.
            if (getVisibility() == GONE) {
                return;
            }
            collapse(true);
        }
    }

    @Override
    public void updateClearButtonVisibility() {
        boolean hasText = !TextUtils.isEmpty(mSearchView.getText());
        mClearButtonView.setVisibility(hasText ? VISIBLE : GONE);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    @Override
    public void expand(final boolean animate, final boolean forceFocus) {
        // Uses this view and the toolbar as the pair whose visibility is swapped.
        expand(animate, forceFocus, this, toolbar);
    }

    public void expand(final boolean animate, final boolean forceFocus,
                       final View searchBarView, final View toolbarView) {
        // Requests made within 500 ms of a transition's start are dropped, not queued.
        if (isAnimating()) {
            return;
        }

        this.getSearchView().setFocusable(true);
        this.getSearchView().setFocusableInTouchMode(true);

        // When already expanded, only the focus request applies.
        if (getVisibility() == VISIBLE && mExpanded.getVisibility() == VISIBLE) {
            if (forceFocus) {
                // Clears the lockout so later transitions are not blocked by an earlier timestamp.
                animationStart = -1;
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                mSearchView.requestFocus();
            }
            return;
        }

        mExpanded.setVisibility(VISIBLE);
        mExpanded.setAlpha(1.0f);
        mCollapsed.setVisibility(GONE);

        if (animate) {
            searchBarView.setVisibility(VISIBLE);
            toolbarView.setVisibility(GONE);
            searchBarView.setAlpha(1.0f);
        } else {
            toolbarView.setVisibility(GONE);
            searchBarView.setAlpha(1.0f);
        }
        searchBarView.setVisibility(VISIBLE);

        if (forceFocus) {
            animationStart = -1;
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mSearchView.requestFocus();
        }
    }

    @Override
    public void collapse(final boolean animate) {
        if (isAnimating()) {
            return;
        }

        // The field cannot take focus while collapsed, so taps and keys do not reach it.
        this.getSearchView().setFocusable(false);
        this.getSearchView().setFocusableInTouchMode(false);

        // In search mode the pill is shown at once and the expanded field is hidden before the
        // shrink starts.
        if (searchMode) {
            mCollapsed.setVisibility(VISIBLE);
            mCollapsed.setAlpha(1.0f);
            mExpanded.setVisibility(View.GONE);

            animateExpandedToCollapsed();
            return;
        }

        toolbar.setVisibility(VISIBLE);
        toolbar.setAlpha(1.0f);

        if (animate) {
            // Starts the lockout; the fade runs through ViewPropertyAnimator, and withEndAction
            // hides the view once alpha reaches 0.
            animationStart = System.currentTimeMillis();
            // Nothing fades when this view is already hidden; the results overlay fades only when
            // one was shown.
            if (getVisibility() == View.VISIBLE) {
                animate().alpha(0).withEndAction(() -> setVisibility(GONE));
                // overlay is set only by show, so before the first search there is nothing to
                // fade.
                if (overlay != null) {
                    overlay.findViewById(R.id.results).animate().scaleY(0);
                    overlay.findViewById(R.id.dark_bg).animate().alpha(0);
                }
                findViewById(R.id.dark_bg).animate().alpha(0);
            }
        } else {
            mExpanded.setVisibility(View.GONE);
            setVisibility(GONE);
        }

        // Reached on both the animated and the immediate path, so the keyboard closes either way.
        hideInputMethod(this);
    }

    /**
     * Results overlay from the latest show; it is kept after collapse, and show checks whether it
     * is still attached.
     */
    private View overlay;

    public static void showInputMethod(final View containerView) {
        InputMethodManager imm = (InputMethodManager) containerView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(containerView, 0);
        }
    }

    public static void hideInputMethod(final View containerView) {
        InputMethodManager imm = (InputMethodManager) containerView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(containerView.getWindowToken(), 0);
        }
    }

    @Override
    public void setHint(CharSequence hint) {
        // The hint is mirrored so the pill and the field read the same.
        collapsedHint.setText(hint);
        mSearchView.setHint(hint);
    }

    public void animateCollapsedToExpanded() {
        if (isAnimating()) {
            return;
        }

        animationStart = System.currentTimeMillis();

        final int startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH);

        logoIcon.setVisibility(View.VISIBLE);
        logoIcon.setAlpha(1);
        mCollapsedBar.setAlpha(1);
        mCollapsedBar.setVisibility(VISIBLE);
        mCollapsedBar.getLayoutParams().width = startWidth;

        this.getSearchView().setFocusable(true);
        this.getSearchView().setFocusableInTouchMode(true);

        // Extra width needed to fill the bar minus a 10 dp gap, e.g. width 1080 px at density 2:
        // 1080 - 440 - 20 = 620 px.
        final int missing = getWidth() - startWidth - Utils.dp2px(10);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With those numbers, at interpolatedTime 0.5 the width is 440 + 310 = 750 px.
                mCollapsedBar.getLayoutParams().width = startWidth + (int) (missing * interpolatedTime);
                // At the final frame the width becomes MATCH_PARENT, so later size changes still
                // fill the bar, and the logo is hidden.
                if (interpolatedTime == 1.0f) {
                    logoIcon.setVisibility(View.GONE);
                    mCollapsedBar.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                }
                mCollapsedBar.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the 250 ms resize the field fades in over 150 ms; only then is the lockout
                // cleared and focus given.
                AnimUtils.fadeIn(mExpanded, FADE_ANIMATION_DURATION,
                        0, new AnimUtils.AnimationCallback() {
                            @Override
                            public void onAnimationEnd() {
                                animationStart = -1;
                                mCollapsed.setVisibility(GONE);
                                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                mSearchView.requestFocus();
                            }
                        });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mCollapsedBar.startAnimation(animation);
    }

    public void animateExpandedToCollapsed() {
        if (isAnimating()) {
            return;
        }

        animationStart = System.currentTimeMillis();

        final int startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH);
        final int padding = Utils.dp2px(10);

        final int missing = getWidth() - startWidth - padding;
        // Starts from the full width, which equals startWidth + missing, and shrinks back to
        // startWidth.
        mCollapsedBar.getLayoutParams().width = startWidth + missing;
        mCollapsedBar.setAlpha(1);
        mCollapsedBar.setVisibility(VISIBLE);
        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Mirror of the expand step, e.g. at 0.5 it is 440 + 310 = 750 px, and at 1.0
                // exactly startWidth.
                mCollapsedBar.getLayoutParams().width = startWidth + (int) (missing * (1f - interpolatedTime));
                if (interpolatedTime == 1.0f) {
                    mCollapsedBar.getLayoutParams().width = startWidth;
                }
                mCollapsedBar.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        mCollapsed.setVisibility(View.VISIBLE);
        mExpanded.setVisibility(View.VISIBLE);
        // The field fades out first and the resize starts in the fade callback; this path never
        // resets animationStart, so the lockout simply runs out after 500 ms.
        AnimUtils.fadeOut(mExpanded, FADE_ANIMATION_DURATION, new AnimUtils.AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                logoIcon.setVisibility(View.VISIBLE);
                mCollapsedBar.startAnimation(animation);
            }
        });
    }

    private Drawable createBackground(int borderColor) {
        // A white fill made as a two-stop gradient of the same colour, with a 1 dp border in the
        // given colour and 4 dp corners.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { Color.WHITE, Color.WHITE });
        drawable.setStroke(Utils.dp2px(1), borderColor);
        drawable.setCornerRadius(Utils.dp2px(4));
        return drawable;
    }

    public boolean isAnimating() {
        // E.g. a start at 10000 ms stays busy until 10500 ms; -1 is never busy.
        return animationStart + 500 > System.currentTimeMillis();
    }

    @Override
    public EditText getSearchView() {
        return mSearchView;
    }

    @Override
    public ActionBarController getController() {
        return controller;
    }

    @Override
    public Object getSearchContext() {
        return searchContext;
    }

    @Override
    public void setSearchContext(Object searchContext) {
        this.searchContext = searchContext;
    }

    @Override
    public void clear() {
        LayoutManager.clearParentView(this);
    }

    @Override
    public void show(SearchManager.SearchProvider provider) {
        // A second show while the overlay is still attached does nothing.
        if (overlay != null && overlay.getParent() != null) {
            return;
        }

        controller.getActivity().setBackHandler(controller);
        final EditText v = getSearchView();
        showInputMethod(v);
        ViewGroup parent = controller.manager.getLayoutManager().getOverlayLayout();
        overlay = controller.inflate(R.layout.wide_search_results, parent, false);
        ViewGroup results = overlay.findViewById(R.id.results);
        if (provider != null) {
            provider.setBackground(backgroundView, background);
            // The provider gets the results container, the stored context and the field, and
            // textChanged seeds it with the text already typed.
            provider.startSearch(results, getSearchContext(), v);
            provider.textChanged(v.getText().toString());
        }

        int marginInPx = Utils.dp2px(13F);
        // The overlay starts 13 dp above the toolbar's bottom edge, e.g. 112 - 26 = 86 px at
        // density 2; the dark layer's 13 dp top margin brings it back to that edge.
        int topMargin = controller.manager.getLayoutManager().getToolbarLayout().getMeasuredHeight() - marginInPx;
        controller.manager.getLayoutManager().setOverlay(overlay,
                LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, topMargin);

        // One unit above the app bar's elevation, so the overlay draws over the toolbar.
        parent.setElevation(controller.appBarLayout.getElevation() + 1);

        results.setOnClickListener(v1 -> collapse(true));

        controller.forceFocusOnSearch = false;

        View darkBg = overlay.findViewById(R.id.dark_bg);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) darkBg.getLayoutParams();
        layoutParams.topMargin = marginInPx;
        // The dark layer inside this view fades in too; collapse fades both layers out.
        fadeInView(findViewById(R.id.dark_bg));
        darkBg.setLayoutParams(layoutParams);
        // A pivot of 0 makes the results grow downward from their top edge.
        results.setPivotY(0);
        results.setScaleY(0);
        results.animate().scaleY(1);

        fadeInView(darkBg);
    }

    private void fadeInView(View v) {
        v.setVisibility(VISIBLE);
        // Starts from 0.2, not 0, so the view is partly visible at once.
        v.setAlpha(0.2F);
        v.animate().alpha(1);
    }

    @Override
    public void onSearchEnded() {
        updateBackground();
    }

    /**
     * Only stored and returned here; this class never attaches it to the field.
     */
    private TextWatcher mTextListener;

    @Override
    public TextWatcher getTextListener() {
        return mTextListener;
    }

    @Override
    public void setTextListener(TextWatcher textListener) {
        mTextListener = textListener;
    }
}
