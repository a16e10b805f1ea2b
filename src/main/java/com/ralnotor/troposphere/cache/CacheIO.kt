/*
 * Unpacks three database files bundled in the app's assets into a "webcache" directory beside the
 * app cache, and records the app version code in private preferences once all three are written.
 * isDataValid compares that stored code with the current one, so extraction is done again after an
 * update. extractDatabases updates the progress views on the calling thread, then copies on a
 * worker thread. The copy first opens every asset to total their sizes and checks free storage. It
 * then streams each asset into its cache file with a running byte count, deletes the expansion
 * file and calls startApp back on the UI thread.
 */
package com.ralnotor.troposphere.cache

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.vending.expansion.downloader.Helpers
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.logging.TropoLogger
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

class CacheIO private constructor() {

  companion object {

    @JvmStatic
    fun isDataValid(): Boolean {
      // A stored code of 0 (the default when none is saved) only matches by chance; with no
      // bundled assets there is nothing to extract, so the data counts as valid.
      return preferences().getInt(CACHE_VERSION, 0) == getVersionCode() || !hasBundledDatabases()
    }

    @JvmStatic
    fun extractDatabases(activity: TroposphereActivity) {
      // Show the download progress bar.
      activity.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
      activity.findViewById<TextView>(R.id.download_status).apply {
        text = "Extracting database"
      }
      val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar).apply {
        visibility = View.VISIBLE
        progress = 0
        max = 100
      }
      // Extract the assets from inside the apk to the new cache location.
      thread {
        // Get the total number of bytes.
        var totalBytes = 0L
        // Streams are opened first so their sizes can be summed, then reused in the same order as
        // assets for writing.
        val streams = ArrayList<InputStream>(3)
        for (asset in assets) {
          val stream = getAsset(asset)
          streams.add(stream)
          totalBytes += stream.available().toLong()
        }
        // On failure the open streams are closed here, since nothing else would close them.
        if (!checkStorage(activity, totalBytes)) {
          streams.forEach { it.close() }
          return@thread
        }
        webCacheDir.mkdirs()
        var bytesRead = 0L
        var index = 0
        for (asset in assets) {
          // The count returned already includes the earlier assets.
          bytesRead = getCacheFile(asset).writeDataFromStream(streams[index], progressBar, bytesRead, totalBytes)
          index++
        }

        // Save the version code to preferences.
        preferences().edit().apply {
          putInt(CACHE_VERSION, getVersionCode())
          apply()
        }

        // Delete the obb file.
        deleteObb()

        activity.runOnUiThread {
          activity.startApp()
        }
      }
    }

    /**
     * Old cache files are deleted first, so the space they held counts as free.
     */
    internal fun checkStorage(activity: TroposphereActivity, totalBytes: Long): Boolean {
      // Delete existing cache files.
      for (asset in assets) {
        val cacheFile = getCacheFile(asset)
        if (cacheFile.exists()) {
          cacheFile.delete()
        }
      }
      val freeBytes = StatFs(activity.filesDir.absolutePath).availableBytes
      if (freeBytes < totalBytes) {
        showLowStorageError(activity)
        return false
      }
      return true
    }

    private fun showLowStorageError(activity: TroposphereActivity) {
      activity.runOnUiThread {
        AlertDialog.Builder(activity)
          .setMessage("Not enough free storage to extract the database.")
          .setPositiveButton(android.R.string.ok, null)
          .show()
      }
    }

    internal fun deleteObb() {
      val localObb = Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, getVersionCode()))
      val deleted = File(localObb).delete()
      TropoLogger.d("webcache", "obb deletion status: $deleted")
    }

    @JvmStatic
    fun getCacheFile(asset: String): File {
      return File(webCacheDir, asset)
    }

    fun getAsset(asset: String): InputStream {
      return app.assets.open("database/$asset")!!
    }

    @JvmStatic
    fun getCacheStream(asset: String): FileInputStream {
      return FileInputStream(getCacheFile(asset))
    }

  }

}

private const val CACHE_KEY = "cache"
private const val CACHE_VERSION = "version"
internal val app: BaseApp = BaseApp.getInstance()
/**
 * The directory sits beside cacheDir under its parent directory.
 */
internal val webCacheDir = File(app.cacheDir.parent, "webcache")
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

/**
 * Gets the cache preferences.
 * @return The cache shared preferences.
 */
internal fun preferences(): SharedPreferences {
  return app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)
}

/**
 * Gets the current app version code.
 * @return The app version code
 */
internal fun getVersionCode(): Int {
  return app.packageManager.getPackageInfo(app.packageName, 0).versionCode
}

/**
 * Any asset that fails to open makes this false.
 */
internal fun hasBundledDatabases(): Boolean {
  for (asset in assets) {
    try {
      app.assets.open("database/$asset").close()
    }
    catch (e: Exception) {
      return false
    }
  }
  return true
}

fun File.writeDataFromStream(inputStream: InputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
  // Both streams are closed once copying ends, and the running byte total is returned.
  return inputStream.use { input ->
    outputStream().use { output ->
      input.copyTo(output, progressBar, read, total)
    }
  }
}

fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
  var bytesCopied = read
  val buffer = ByteArray(262144)
  var bytes = read(buffer)
  // Progress is posted once before the first write and again after each read.
  progressBar.changeProgress(bytesCopied, total)
  while (bytes >= 0) {
    out.write(buffer, 0, bytes)
    bytesCopied += bytes
    bytes = read(buffer)
    progressBar.changeProgress(bytesCopied, total)
  }
  return bytesCopied
}

fun ProgressBar.changeProgress(read: Long, total: Long) {
  post {
    // Integer percent of the overall total: 150 of 600 bytes gives 25; post runs the update on the
    // view's UI thread.
    progress = (read * 100 / total).toInt()
  }
}
