/*
 * Prepares photos for upload: compressInto downsamples and rescales an image file into a JPEG
 * whose long side is at most MAX_EDGE, and fileToDataUri turns such a file into a base64 data URI.
 */
package com.mivenex.technician.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.IOException

object ImageUtil {
    private const val MAX_EDGE = 1600
    private const val JPEG_QUALITY = 80

    /** Writes [src] into [dest] as a JPEG no larger than [MAX_EDGE] on its long side. */
    fun compressInto(src: File, dest: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        var sample = 1
        // Doubles the power-of-two sample while the next halving would still be at least MAX_EDGE.
        // Example: 5000×3000 gives sample 2 (5000/4 = 1250 < 1600), decoding to 2500×1500, and
        // scale 0.64 then yields 1600×960.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        // An unreadable file leaves outWidth at -1, keeps sample 1 and decodes to null, hence the
        // IOException.
        val decoded = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Not an image: ${src.name}")
        val scale = MAX_EDGE.toFloat() / maxOf(decoded.width, decoded.height)
        // Images already within MAX_EDGE are re-encoded at their decoded size and never enlarged.
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded
        dest.parentFile?.mkdirs()
        dest.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    /**
     * The prefix always says JPEG, matching what compressInto writes; NO_WRAP keeps the whole URI
     * on one line.
     */
    fun fileToDataUri(file: File): String =
        "data:image/jpeg;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
