/*
 * Extension helpers: hiding the soft keyboard, sending responses or errors to a listener that may
 * be null through Utils.notifyAsyncListener, walking or creating nested JSON objects by a dotted
 * path, and reading JSON stored in SharedPreferences.
 */
package com.ralnotor.troposphere.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager

import org.jsonmap.JSONObject

/**
 * Hides the soft keyboard and clears focus from this view
 */
fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 hides the keyboard with no extra conditions.
    imm.hideSoftInputFromWindow(this.windowToken, 0)

    if (this.isFocusable) {
        this.clearFocus()
    }
}

/**
 * Set request response
 * Implements logic for setting ActionRequest response in a pleasant way
 *
 */
fun NavigationManager.ActionRequestListener?.setResponse(response: CacheResponse) {
    // A null listener makes every setResponse and setError overload a no-op.
    this?.let {
        Utils.notifyAsyncListener(it, response)
    }
}

fun NavigationManager.ActionRequestListener?.setResponse(message: String, status: Int = 200) =
        this?.let {
            // The message is sent as its UTF-8 bytes with status 200 unless another is given.
            Utils.notifyAsyncListener(it,
                    CacheResponse("", message.toByteArray(), status))
        }

fun NavigationManager.ActionRequestListener?.setResponse(json: JSONObject) =
        this?.let {
            Utils.notifyAsyncListener(it, CacheResponse.jsonResponse(json))
        }

/**
 * Set request error
 * See [setResponse]
 *
 */
fun NavigationManager.ActionRequestListener?.setError(error: String, code: Int = 400) =
        this?.let {
            // The body is a JSON object holding both fields, e.g. setError("bad") sends status 400
            // with code 400 and error "bad".
            Utils.notifyAsyncListener(it,
                    CacheResponse("", Utils.json("code", code, "error", error).bytes, code))
        }

fun NavigationManager.ActionRequestListener?.setError(error: CacheResponse) =
        this?.let {
            // The failed response's status code is reused both inside the body and as the new
            // response status.
            Utils.notifyAsyncListener(it,
                    CacheResponse("", Utils.json("code", error.statusCode, "error", error.stringValue).bytes, error.statusCode))
        }

fun JSONObject.getOrCreate(path: String): JSONObject {
    val tokens = path.split('.')

    // Walks one key per dotted segment, reusing existing objects and inserting empty ones where
    // missing, e.g. "a.b" on {} leaves {"a":{"b":{}}} and returns the inner object.
    return tokens.fold(this) { current, key ->
        current.searchJSONObject(key) ?: JSONObject().also {
            (current as MutableMap<String, JSONObject>)[key] = it
        }
    }
}

/**
 * Returns [JSONObject] object stored in preferences as string under given [path] key
 */
fun SharedPreferences.getJSONObject(path: String): JSONObject? =
        getString(path, null)?.let { JSONObject(it) }
