package com.ralnotor.troposphere.utils

import android.app.AlertDialog

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.logging.TropoLogger

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * The app's settings from assets/config.json, read once per application. Paths are the
 * [JSONObject.search] paths, e.g. "controllers[2].search_url". Objects and arrays are handed
 * out as copies, so callers may change what they get without changing the settings.
 */
object Config {
    private const val TAG = "config"
    private const val FILE = "config.json"

    private var settings: JSONObject? = null
    private var loadedFor: Any? = null

    @Synchronized
    private fun config(): JSONObject {
        val app = BaseApp.getInstance()
        if (settings == null || loadedFor !== app) {
            settings = app.assets.open(FILE).use { JSONObject(it.readBytes()) }
            loadedFor = app
        }
        return settings!!
    }

    /**
     * Replaces the loaded settings with [json] until the application changes. For tests only.
     */
    @JvmStatic
    @Synchronized
    fun load(json: JSONObject) {
        settings = json
        loadedFor = BaseApp.getInstance()
    }

    /**
     * The value at [path]; a missing value is an error.
     */
    @JvmStatic
    operator fun get(path: String): Any =
            opt(path) ?: throw IllegalStateException("Key '$path' was not found in the config")

    /**
     * The value at [path], or null.
     */
    @JvmStatic
    fun opt(path: String): Any? = Utils.deepCopy(config().search(path))

    /**
     * The value at [path], or [defaultValue] when it is missing.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> opt(path: String, defaultValue: T): T = (opt(path) ?: defaultValue) as T

    @JvmStatic
    fun getString(path: String): String? = opt(path)?.toString()

    @JvmStatic
    fun getArray(path: String): JSONArray? = opt(path) as JSONArray?

    @JvmStatic
    fun getJSONObject(path: String): JSONObject? = opt(path) as JSONObject?

    @JvmStatic
    fun getColor(path: String): Int = Utils.string2color(get(path).toString())

    @JvmStatic
    fun optColor(path: String, defaultColor: String): Int = Utils.string2color((opt(path) ?: defaultColor).toString())

    /**
     * The URL at [path] resolved against the server URL (setting "server_url"), or null.
     */
    @JvmStatic
    fun getURL(path: String): String? = Utils.realUrl(getString(path))

    /**
     * The resolved first_jump_url.
     */
    @JvmStatic
    fun getInitialUrl(): String? = getURL("first_jump_url")

    /**
     * A copy of all the settings.
     */
    @JvmStatic
    fun getAsMap(): JSONObject = Utils.deepCopy(config()) as JSONObject

    /**
     * Logs [e] and shows it in a dialog on the activity in front, if there is one.
     */
    @JvmStatic
    fun showConfigError(e: Throwable) {
        TropoLogger.e(TAG, e, "Configuration error")
        val activity = BaseApp.getInstance()?.currentActivity ?: return
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                AlertDialog.Builder(activity)
                        .setTitle("Configuration error")
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }
}
