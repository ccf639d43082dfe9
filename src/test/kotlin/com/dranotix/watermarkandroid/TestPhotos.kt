package com.dranotix.watermarkandroid

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.exifinterface.media.ExifInterface
import java.io.File

/** Test photos: JPEGs of one colour carrying the EXIF and GPS tags a camera writes. */
object TestPhotos {
    fun jpeg(file: File, width: Int = 400, height: Int = 300, color: Int = 0xFF3366CC.toInt(), gps: Boolean = true): File {
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
            setAttribute(ExifInterface.TAG_MAKE, "Acme")
            setAttribute(ExifInterface.TAG_MODEL, "Acme X100")
            setAttribute(ExifInterface.TAG_F_NUMBER, "2.8")
            setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004")
            setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200")
            setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "35/1")
            if (gps) setLatLong(30.25556, 120.16)
            saveAttributes()
        }
        return file
    }
}

/**
 * Lets Compose's clock, the main looper and the background dispatchers run until [done]. Under
 * Robolectric, waitUntil only advances Compose's clock and leaves the main looper paused, so work
 * that resumes on the main thread (the export's steps, an import) may never run while it waits.
 */
fun ComposeTestRule.settle(done: () -> Boolean) {
    repeat(600) { if (done()) return; mainClock.advanceTimeByFrame(); waitForIdle(); Thread.sleep(100) }
    throw AssertionError("not settled")
}
