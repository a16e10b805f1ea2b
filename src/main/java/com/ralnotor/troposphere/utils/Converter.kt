package com.ralnotor.troposphere.utils

import android.content.SharedPreferences

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache

import org.jsonmap.JSONObject

/**
 * Converter loads the resources file from the given url once per project version
 * and hands its resources to a callback. It can also find the version conversion map
 * that converts mapped resources from a given version
 */
class Converter(private val prefs: SharedPreferences, private val versionKey: String) {

    fun convert(url: String, callback: (JSONObject) -> Unit) {
        // If current saved version is actually current -- no conversion is needed
        if (currentVersion.equals(Utils.getProjectVersion(), ignoreCase = false)) return

        val cacheRequest = CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) = convertBookmarks(response, callback)
        })
        cacheRequest.execute()
    }

    private fun convertBookmarks(conversionResponse: CacheResponse, callback: (JSONObject) -> Unit) {
        callback(conversionResponse.jsonResources)

        saveCurrentVersion(Utils.getProjectVersion())
    }

    fun getConversionMap(version: String, map: JSONObject): JSONObject? {
        var conversionJson: JSONObject? = null
        val currentVersion = MajorMinor(version)
        var lastVersion: MajorMinor? = null
        var lastVersionString: String? = null

        // If we has a conversion map for its exact supported version, use it
        // Or use map of version that is next one after current version
        for (s in map.keys) {
            val conversionVersion = MajorMinor(s)
            if (conversionVersion.isEqual(currentVersion)) {
                lastVersionString = s
                break
            } else if (conversionVersion.isGreater(currentVersion)) {
                // if conversion version is greater than current version
                // Let's compare it with last version to use
                // If conversion version is less -- replace last version to use
                // If conversion version is greater -- leave last version
                if (lastVersion == null || lastVersion.isGreater(conversionVersion)) {
                    lastVersion = conversionVersion
                    lastVersionString = s
                }
            } else {
                // if conversion version less than current version that means
                // that this conversion version is not in our current conversion path
                continue
            }
        }

        if (lastVersionString != null) {
            conversionJson = map.getJSONObject(lastVersionString)
        }

        return conversionJson
    }

    private val currentVersion: String?
        get() = prefs.getString(versionKey, "0.0")

    private fun saveCurrentVersion(version: String) {
        val editor = prefs.edit()
        editor.putString(versionKey, version)
        editor.apply()
    }

    /**
     * Helper class for parsing user readable version string
     */
    private class MajorMinor(majorMinor: String) {

        private var major: Int = 0
        private var minor: Int = 0

        init {
            val versions = majorMinor.split('.')
            if (versions.size != 2) {
                throw IllegalStateException("Incorrect version: $majorMinor")
            }
            try {
                major = versions[0].toInt()
                minor = versions[1].toInt()
            } catch (e: NumberFormatException) {
                throw IllegalStateException("Incorrect version: $majorMinor")
            }
        }

        fun isGreater(other: MajorMinor): Boolean {
            return major > other.major || major == other.major && minor > other.minor
        }

        fun isEqual(other: MajorMinor): Boolean {
            return major == other.major && minor == other.minor
        }
    }
}
