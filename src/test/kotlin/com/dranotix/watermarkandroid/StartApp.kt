package com.dranotix.watermarkandroid

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.dranotix.watermarkandroid.stubs.StandIns
import com.dranotix.watermarkandroid.ui.AppViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command (not part of the test run): launches the real MainActivity under
 * Robolectric, handing it the photos of the folder given as -Dphotos=<folder> the way another app
 * shares photos in, lets it settle and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so the screenshot shows the app as on a device.
@Config(qualifiers = "w400dp-h840dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val folder = System.getProperty("photos")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        StandIns.install(folder ?: app.filesDir, File(app.cacheDir, "media"))
        // The photos are shared as documents of the stand-in provider, so they keep their names.
        val shared = folder?.listFiles()?.filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp") }
            ?.sortedBy { it.name }?.map { StandIns.documentUri(it.name) }.orEmpty()
        // Granted as the user would on the system prompt, so the shared photos load at once.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_MEDIA_LOCATION)
        val intent = Intent(app, MainActivity::class.java)
        if (shared.isNotEmpty()) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.type = "image/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(shared))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // Lets the photos load and the preview of the current one render.
            rule.settle { vm.photos.size == shared.size && vm.preview != null && !vm.previewBusy && !vm.importing }
            // A render the last import started may only just be on its way.
            repeat(10) { rule.waitForIdle(); Thread.sleep(100) }
            rule.settle { !vm.previewBusy }
            val out = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
            out.parentFile?.mkdirs()
            scenario.onActivity { activity ->
                // The window's views are drawn into a bitmap (Robolectric's native graphics).
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(android.graphics.Canvas(shot))
                out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Started with ${shared.size} shared photo(s); screenshot: $out")
            }
        }
    }
}
