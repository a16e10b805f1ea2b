/*
 * Shrinks a photo file to fit inside a bounding box, applies its EXIF orientation, and writes the
 * result to a new JPEG temp file. scalePhoto drives the retries. It calls scaleImage with the
 * bounds at full, three-quarter and half size, and moves to the next size only when an
 * OutOfMemoryError escapes. If all three attempts run out of memory, it shows a dialog. scaleImage
 * reads the dimensions, decodes, then resizes and rotates with one Matrix in createScaledBitmap,
 * and compresses the result; it deletes the source only after the new file exists.
 */
package com.ralnotor.troposphere.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class PhotoScaler(private val context: Context) {

    /**
     * Other failures are caught inside scaleImage and come back as null at once, with no retry and
     * no dialog.
     */
    fun scalePhoto(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth, deleteOriginal: Boolean = false): File? {
        for (scaleRatio in floatArrayOf(1f, 0.75f, 0.5f)) {
            try {
                return scaleImage(scaleRatio, photoFile, maxWidth, maxHeight, deleteOriginal)
            } catch (e: OutOfMemoryError) {
                // Try smaller ratio
            }

        }
        showOutOfMemoryDialog()
        return null
    }

    private fun showOutOfMemoryDialog() {
        AlertDialog.Builder(context)
            .setTitle("Out of memory")
            .setPositiveButton("Ok") { dlg, _ -> dlg.dismiss() }
            .show()
    }

    private fun scaleImage(scaleRatio: Float, photoFile: File, maxWidth: Int, maxHeight: Int, deleteOriginal: Boolean): File? {
        var scaledFile: File? = null
        val maxWidthFloat = maxWidth * scaleRatio
        val maxHeightFloat = maxHeight * scaleRatio

        try {
            val dimensions = decodeSize(photoFile)
            // The larger of the two ratios makes both sides fit. A 4000x3000 photo with 1000x1000
            // bounds at scaleRatio 1 gives max(4, 3) = 4 and a 1000x750 result; at 0.75 the bounds
            // become 750, the ratio 5.33, and the result 750x562.
            val ratio = Math.max(dimensions.outWidth / maxWidthFloat, dimensions.outHeight / maxHeightFloat)
            var bitmap = decodeFile(photoFile, ratio.toInt())
            bitmap = createScaledBitmap(
                bitmap,
                (dimensions.outWidth / ratio).toInt(),
                (dimensions.outHeight / ratio).toInt(),
                getExifOrientation(photoFile)
            )

            val parentDir = photoFile.parentFile

            // Only the parent directory's name, not its path, is passed on for naming the temp
            // file.
            scaledFile = compressBitmap(parentDir.name, bitmap)

            // The original is deleted only after the scaled file was written, so any earlier
            // failure keeps it.
            if (deleteOriginal)
                deleteFile(photoFile)

            return scaledFile
        } catch (e: Exception) {
            // scaledFile is still null unless compressBitmap returned, so an earlier failure
            // deletes nothing.
            deleteFile(scaledFile)
            return null
        }

    }

    private fun createScaledBitmap(src: Bitmap, dstWidth: Int, dstHeight: Int, orientation: Int): Bitmap {
        val m = Matrix()

        val width = src.width
        val height = src.height

        // The scale is set first and the orientation steps are post-concatenated, so they act on
        // the already scaled image.
        if (width != dstWidth || height != dstHeight) {
            val sx = dstWidth.toFloat() / width
            val sy = dstHeight.toFloat() / height
            m.setScale(sx, sy)
        }

        when (orientation) {
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.postRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(-90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.postRotate(180f)
                m.postScale(-1f, 1f)
            }
        }

        return Bitmap.createBitmap(src, 0, 0, width, height, m, true)
    }

    private fun getExifOrientation(file: File): Int {
        var orientation = ExifInterface.ORIENTATION_NORMAL

        // If EXIF cannot be read, the orientation stays ORIENTATION_NORMAL and the image is only
        // resized.
        try {
            FileInputStream(file).use { input ->
                val exif = ExifInterface(input)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (ex: Exception) {
        }

        return orientation
    }

    private fun compressBitmap(parentDir: String, bitmap: Bitmap): File {
        val bitmapFile = IOUtil.createTempFile(context, parentDir, "PHOTO_SCALED", "JPG")

        // The JPEG quality is 80, and use closes the stream even if compress throws.
        FileOutputStream(bitmapFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        }

        return bitmapFile
    }

    private fun deleteFile(file: File?): Boolean {
        return file?.delete() ?: false
    }

    companion object {

        /**
         * A side equal to its limit does not count as too big.
         */
        fun isPhotoTooBig(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth): Boolean {
            val dimensions: BitmapFactory.Options = decodeSize(photoFile)
            return dimensions.outWidth > maxWidth || dimensions.outHeight > maxHeight
        }
    }
}
