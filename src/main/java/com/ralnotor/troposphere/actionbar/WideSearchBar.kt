/*
 * Turns the action bar's search container into a wide search field. While collapsed, a tappable
 * label stands in for the field; when expanded, the inflated edit layout replaces it. Whether
 * searchLabel is attached to parent is the state that collapse, expand and onBackPressed read to
 * tell the two modes apart. expand and collapse also animate the drawer toggle between its two
 * icons and move back handling to the controller. show with a provider lays a results overlay
 * under the bar, and endSearch removes it and hands back handling to the manager.
 */
package com.ralnotor.troposphere.actionbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.actionbar.databinding.WideSearchEditBinding
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils

/**
 * Every use of controller in this class resolves through getController to actionBarController.
 */
class WideSearchBar(val actionBarController: ActionBarController) : SearchBar {

    private val editTextBinding: WideSearchEditBinding
    val parent: ViewGroup
    private val bgParent: ViewGroup
    val background: View
    private var overlay: View? = null
    /**
     * Opaque dark gray, used for the drawer toggle and the back arrow when the action bar color
     * resolves to white, so they stay visible against it.
     */
    private val substituteBarColor = 0xff696969.toInt()
    private val backArrow: Drawable

    private var mTextListener: TextWatcher? = null
    private var context: Any? = null
    private val searchLabel: TextView

    /**
     * searchContainer must be non-null here. show() runs only after both the label and the
     * background exist, because it attaches both.
     */
    init {
        editTextBinding = WideSearchEditBinding.inflate(controller.layoutInflater)
        bgParent = controller.view.parent as ViewGroup
        parent = controller.searchContainer!!
        searchLabel = controller.inflate(R.layout.wide_search_label, parent, false) as TextView
        // Tapping the label expands the field and also asks for focus and the keyboard.
        searchLabel.setOnClickListener { expand(true, true) }
        // Clearing empties the text but leaves the field expanded.
        editTextBinding.searchCloseButton.setOnClickListener { searchView.setText("") }
        background = controller.inflate(R.layout.wide_search_background, bgParent, false)
        show()
        // Only on a white action bar is the back arrow loaded separately and tinted with
        // substituteBarColor; otherwise the controller's arrow is reused.
        backArrow = if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {
            ContextCompat.getDrawable(BaseApp.instance, R.drawable.ic_arrow_back_24dp)!!.apply {
                setColorFilter(substituteBarColor, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            controller.backArrow
        }
    }

    override fun show() {

        // Both views are detached first, so a repeated show does not try to add a view that
        // already has a parent.
        LayoutManager.clearParentView(background)
        LayoutManager.clearParentView(searchLabel)

        val et = editTextBinding.searchView
        // Leftover text keeps the bar expanded without grabbing focus; only an empty field brings
        // back the label.
        if (TextUtils.isEmpty(et.text)) {
            parent.addView(searchLabel)
        } else {
            expand(true, false)
        }

        // Index 0 places the background beneath every other child of the controller view's parent.
        bgParent.addView(background, 0)
        controller.logoView?.visibility = View.GONE

        // Tints the drawer toggle on a white bar, matching the backArrow choice made in init.
        if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {

            val drawer = controller.manager.layoutManager.drawerToggle!!
            drawer.drawerArrowDrawable!!.color = substituteBarColor
        }
    }

    override fun isIgnoringLogo(): Boolean {
        return true
    }

    override fun usesIcon(): Boolean {
        return false
    }

    override fun setHint(hint: CharSequence?) {
        searchLabel.text = hint
        searchView.hint = hint
    }

    override fun setSearchContext(context: Any?) {
        this.context = context
    }

    override fun collapse(animate: Boolean) {
        hideKeyboard()
        parent.removeView(editTextBinding.root)
        // The parent check keeps a second collapse from adding the label twice.
        if (searchLabel.parent == null) {
            parent.addView(searchLabel)
        }
        animateDrawer(false)
    }

    override fun updateClearButtonVisibility() {
        val s = searchView.text
        if (s.isEmpty()) {
            editTextBinding.searchCloseButton.visibility = View.GONE
        } else {
            editTextBinding.searchCloseButton.visibility = View.VISIBLE
        }
    }

    override fun expand(animate: Boolean, requestFocus: Boolean) {
        parent.removeView(searchLabel)
        // The identity check skips re-adding when the field is already there. Otherwise it is
        // detached from any other parent first.
        if (editTextBinding.root.parent !== parent) {
            LayoutManager.clearParentView(editTextBinding.root)
            parent.addView(editTextBinding.root)
        }

        if (requestFocus) {
            searchView.requestFocus()
            showKeyboard()
        }

        animateDrawer(true)
        // While expanded, back presses go to the controller instead of the manager.
        controller.activity.backHandler = controller
    }

    private fun animateDrawer(expand: Boolean) {
        val drawer = controller.manager.layoutManager.drawerToggle
        val drawerLayout = controller.manager.layoutManager.drawerLayout

        val animator: ValueAnimator
        if (expand) {
            // Each animated value is fed straight to onDrawerSlide, so 0 to 1 morphs the toggle
            // toward its arrow and 1 to 0 morphs it back, over 250 ms with deceleration.
            animator = ValueAnimator.ofFloat(0f, 1f)
        } else {
            animator = ValueAnimator.ofFloat(1f, 0f)
        }

        animator.addUpdateListener { valueAnimator ->
            val slideOffset = valueAnimator.animatedValue as Float
            drawer.onDrawerSlide(drawerLayout, slideOffset)
        }

        animator.interpolator = DecelerateInterpolator()
        animator.duration = 250

        // Expanding swaps in backArrow only after the morph ends. Collapsing restores the drawer
        // indicator at once, so the reverse morph plays on it.
        if (expand) {
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    drawer.isDrawerIndicatorEnabled = false
                    val ab = controller.activity.supportActionBar
                    ab?.setHomeAsUpIndicator(backArrow)
                }
            })
        } else {
            drawer.isDrawerIndicatorEnabled = true
        }

        animator.start()
    }

    override fun clear() {
        LayoutManager.clearParentView(searchLabel)
        LayoutManager.clearParentView(editTextBinding.root)
        LayoutManager.clearParentView(background)
    }

    override fun onBackPressed(): Boolean {
        // A detached label means the bar is expanded, so it collapses and consumes the press;
        // false lets the caller handle back.
        if (searchLabel.parent == null) {
            collapse(false)
            return true
        }
        return false
    }


    fun hideKeyboard() {
        val inputMgr = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMgr?.hideSoftInputFromWindow(searchView.windowToken, 0)
    }

    fun showKeyboard() {
        // Focus moves to the label first; 50 ms later it returns to the field and the soft input
        // is requested for it.
        searchLabel.requestFocus()
        controller.postDelayed({
            searchView.requestFocus()
            val inputMgr = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMgr.showSoftInput(searchView, 0)
        }, 50)
    }

    override fun show(searchProvider: SearchManager.SearchProvider?) {
        controller.activity.backHandler = controller

        val overlayLayout = controller.manager.layoutManager.overlayLayout
        val overlay = controller.inflate(R.layout.wide_search_results, overlayLayout, false) as FrameLayout
        val results = overlay.findViewById<ViewGroup>(R.id.results)

        // With no provider, the overlay is still shown, just without results. Passing the current
        // text lets results match anything already typed.
        searchProvider?.run {
            startSearch(results, searchContext, searchView)
            textChanged(searchView.text.toString())
        }

        // The overlay is the toolbar's measured height minus the margin. For example, a 168 px
        // toolbar and a 30 px margin give 138.
        val margin = Utils.dp2px(10f)
        val layoutHeight = controller.manager.layoutManager.toolbarLayout.measuredHeight - margin
        controller.manager.layoutManager.setOverlay(overlay, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, layoutHeight)
        // The overlay takes the app bar's elevation so it sits at the same depth as the bar.
        overlayLayout.elevation = controller.appBarLayout.elevation

        // Tapping the results container collapses the field.
        results.setOnClickListener { collapse(true) }
        controller.forceFocusOnSearch = false

        // Fade in view bg
        val bgDark = background.findViewById<View>(R.id.bg_dark)
        fadeInView(bgDark)


        val bg = overlay.findViewById<View>(R.id.dark_bg)
        fadeInView(bg)

        // The same margin is applied as the dark layer's top margin.
        val params = bg.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = margin
        bg.layoutParams = params

        showKeyboard()
        this.overlay = overlay
    }

    /**
     * Starts the view at 0.2 alpha and animates it to fully opaque. It returns the animator, which
     * callers here do not use.
     */
    fun fadeInView(view: View): ViewPropertyAnimator {
        view.visibility = View.VISIBLE
        view.alpha = 0.2f
        return view.animate().alpha(1f)
    }

    override fun getController(): ActionBarController {
        return actionBarController
    }

    override fun getSearchView(): EditText {
        return editTextBinding.searchView
    }

    override fun getSearchContext(): Any? {
        return context
    }

    override fun hasFocus(): Boolean {
        return searchView.hasFocus()
    }

    /**
     * Ends the search without collapsing the field or detaching the background; only its dark
     * layer is hidden.
     */
    override fun endSearch(provider: SearchManager.SearchProvider?) {
        controller.activity.backHandler = controller.manager
        hideKeyboard()
        val bgDark = background.findViewById<View>(R.id.bg_dark)
        bgDark.visibility = View.GONE
        provider?.endSearch()
        controller.manager.layoutManager.clearOverlay()
    }

    override fun getTextListener(): TextWatcher? {
        return mTextListener
    }

    override fun setTextListener(textListener: TextWatcher) {
        mTextListener = textListener
    }
}
