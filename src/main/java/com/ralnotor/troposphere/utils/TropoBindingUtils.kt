/*
 * Kotlin extensions for Views and Ints, plus a data-binding adapter that renders HTML into a
 * TextView.
 */
package com.ralnotor.troposphere.utils

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.ralnotor.troposphere.utils.html.Html

@BindingAdapter("android:htmlText")
fun TextView.setHtmlText(text: String?) {
    setText(Html.fromHtml(text))
}

/**
 * The fraction is dropped, so 40.9f becomes 40.
 */
fun View.setLayoutHeight(height: Float) {
    setLayoutHeight(height.toInt())
}

fun View.setLayoutHeight(height: Int) {
    // A view without params gets WRAP_CONTENT ones, and setLayoutParams then requests a new
    // layout.
    val layoutParams: ViewGroup.LayoutParams = getLayoutParams() ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParams.height = height
    setLayoutParams(layoutParams)
}

fun Int.dp(): Int = Utils.dp2px(this.toFloat())
