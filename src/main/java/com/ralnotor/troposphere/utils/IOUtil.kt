package com.ralnotor.troposphere.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

/**
 * The app's document folders: named folders inside the app's files directory.
 */
object IOUtil {

    /** The documents folder [name] (files/<name>), created when missing. */
    @JvmStatic
    fun getDocumentDir(ctx: Context, name: String): File {
        val dir = File(ctx.filesDir, name)
        dir.mkdirs()
        return dir
    }

    /** A new empty file "<prefix>...<.ext>" in the documents folder [dirName]. */
    @JvmStatic
    fun createTempFile(ctx: Context, dirName: String, prefix: String, ext: String): File {
        return File.createTempFile(prefix + "_", ".$ext", getDocumentDir(ctx, dirName))
    }
}

/** The image's size (outWidth, outHeight) without decoding its pixels. */
fun decodeSize(file: File): BitmapFactory.Options {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
    return options
}

/** Decodes the image, reduced by [sampleSize] (values below 2 decode at full size). */
fun decodeFile(file: File, sampleSize: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize
    return file.inputStream().use { BitmapFactory.decodeStream(it, null, options) } ?: throw IOException("Unable to decode $file")
}
