@file:JvmName("CacheIOKt")

package com.ralnotor.troposphere.cache

import android.content.Context
import android.content.SharedPreferences
import android.widget.ProgressBar
import com.ralnotor.troposphere.BaseApp
import java.io.File
import java.io.InputStream
import java.io.OutputStream

private const val CACHE_KEY = "cache"
private const val CACHE_VERSION = "version"
internal val app: BaseApp = BaseApp.getInstance()
/**
 * Placed beside cacheDir in the app's data directory, not inside it.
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
  // Both streams are closed even when copying fails, and the target file is created or truncated.
  return inputStream.use { input ->
    outputStream().use { output ->
      input.copyTo(output, progressBar, read, total)
    }
  }
}

fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
  // Counting starts from the bytes already written for earlier assets, so the bar and the returned
  // count cover all files.
  var bytesCopied = read
  val buffer = ByteArray(262144)
  var bytes = read(buffer)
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
  // Posted because copying runs off the UI thread. For example, 30 of 120 bytes gives 25, and a
  // total of zero throws ArithmeticException.
  post {
    progress = (read * 100 / total).toInt()
  }
}
