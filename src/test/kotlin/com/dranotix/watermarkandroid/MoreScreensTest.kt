package com.dranotix.watermarkandroid

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import com.dranotix.watermarkandroid.engine.PlaceholderContext
import com.dranotix.watermarkandroid.engine.Placeholders
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.OutputFormat
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.stubs.StandIns
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.Screen
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Geocoder whose answer, failure and presence the tests set; Robolectric's own shadow cannot make
 * a blocking lookup fail.
 */
@Implements(Geocoder::class)
class FakeGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Only background lookups wait, so an export can be held while the main thread runs on.
        if (Looper.myLooper() != Looper.getMainLooper()) gate?.await()
        if (fail) throw IOException("offline")
        return answer.take(maxResults)
    }

    companion object {
        var answer: List<Address> = emptyList()
        var fail = false
        var present = true
        var gate: CountDownLatch? = null

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = present
    }
}

/**
 * Locations, Compare, History and the export dialog, used as a user would from the app's start.
 * No screen-size qualifiers: with them Robolectric never settles a dialog holding a text field
 * (robolectric#8460), so the set-for-all dialog could not be typed into.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeGeocoder::class])
class MoreScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private lateinit var docs: File

    @Before fun setUp() {
        docs = tmp.newFolder("docs")
        StandIns.install(docs, tmp.newFolder("media"))
        FakeGeocoder.answer = listOf(address("Hangzhou", "Xihu", "West Lake"), address("Hangzhou", "Shangcheng", "Drum Tower"))
        FakeGeocoder.fail = false
        FakeGeocoder.present = true
        FakeGeocoder.gate = null
        // Robolectric keeps the app's files from test to test, so what an earlier test saved is
        // cleared first.
        rule.runOnUiThread {
            vm.layers.clear()
            vm.history.clear()
            vm.updateSettings { AppSettings() }
        }
    }

    private fun address(city: String, district: String, feature: String) = Address(Locale.US).apply {
        countryName = "China"; countryCode = "CN"; adminArea = "Zhejiang"
        locality = city; subLocality = district; featureName = feature
        setAddressLine(0, "$feature, $district, $city, Zhejiang, China")
    }

    /** Writes a JPEG (with GPS tags when asked) into the documents folder and loads it as a user would. */
    private fun addPhotos(vararg names: String, gps: Boolean = true, size: Int = 640) {
        val uris = names.map { name ->
            val file = File(docs, name)
            val bmp = Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888)
            // A gradient with fine stripes, so the JPEG size depends clearly on the quality.
            val paint = Paint().apply {
                shader = LinearGradient(0f, 0f, size.toFloat(), 0f, 0xFF2060C0.toInt(), 0xFFE0A040.toInt(), Shader.TileMode.CLAMP)
            }
            Canvas(bmp).apply {
                drawPaint(paint)
                val line = Paint().apply { color = 0x40FFFFFF }
                for (x in 0 until size step 3) drawLine(x.toFloat(), 0f, x.toFloat(), size.toFloat(), line)
            }
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            if (gps) ExifInterface(file).apply { setLatLong(30.25, 120.16); saveAttributes() }
            StandIns.documentUri(name)
        }
        val before = vm.photos.size
        vm.addUris(uris)
        rule.settle { vm.photos.size == before + names.size && vm.photos.all { vm.metas[it.id] != null } }
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.settle { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens Preferences, then one of its rows, as the user reaches Locations and History. */
    private fun openFromPreferences(row: Int) {
        rule.runOnUiThread { vm.open(Screen.Settings) }
        rule.onNodeWithText(str(row)).performScrollTo().performClick()
    }

    /** Taps a format chip, scrolling the chip row to it first. */
    private fun pickFormat(label: Int) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(str(label)))
        rule.onNodeWithText(str(label)).performClick()
    }

    /** Scrolls to a text and taps it. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun locationsResolveAndTakeACustomAddress() {
        addPhotos("a.jpg")
        openFromPreferences(R.string.location_title)
        pickFormat(R.string.locfmt_city_district)
        // The first candidate the geocoder gave, in the chosen format.
        waitForText("Hangzhou, Xihu")

        tap(vm.photos.single().name)
        rule.onNode(hasSetTextAction()).performTextReplacement("Summit Hut")
        tap(str(R.string.action_apply))
        waitForText("Summit Hut")
        val item = vm.photos.single()
        val loc = vm.locations[item.id]
        // [loc] writes the custom address instead of the looked-up one.
        val ctx = PlaceholderContext(item.name, vm.metas[item.id]!!, loc, vm.settings.locationFormat)
        assertEquals("Summit Hut", Placeholders.expand("[loc]", ctx))

        tap(str(R.string.location_clear_custom))
        waitForText("Hangzhou, Xihu")
        assertNull(vm.locations[item.id]!!.custom)
    }

    @Test fun locationsPickACandidate() {
        addPhotos("a.jpg")
        openFromPreferences(R.string.location_title)
        pickFormat(R.string.locfmt_city_district)
        waitForText("Hangzhou, Xihu")
        tap(vm.photos.single().name)
        tap("Hangzhou, Shangcheng")
        assertEquals(1, vm.locations[vm.photos.single().id]!!.selected)
        // The row's state now shows the picked candidate.
        rule.settle { rule.onAllNodes(hasText("Hangzhou, Shangcheng")).fetchSemanticsNodes().size == 2 }
    }

    @Test fun locationsSetForAllPhotos() {
        addPhotos("a.jpg")
        addPhotos("b.jpg", gps = false)
        openFromPreferences(R.string.location_title)
        rule.onNodeWithText(str(R.string.location_no_gps)).assertExists()
        tap(str(R.string.location_set_all))
        rule.onNode(hasSetTextAction()).performTextReplacement("Basecamp")
        rule.onNodeWithText(str(R.string.action_ok)).performClick()
        rule.settle { rule.onAllNodes(hasText("Basecamp")).fetchSemanticsNodes().size == 2 }
        assertTrue(vm.photos.all { vm.locations[it.id]?.custom == "Basecamp" })
    }

    @Test fun locationsFailedLookupRetries() {
        FakeGeocoder.fail = true
        addPhotos("a.jpg")
        openFromPreferences(R.string.location_title)
        waitForText(str(R.string.location_failed))
        FakeGeocoder.fail = false
        tap(str(R.string.action_retry))
        rule.settle { vm.locations[vm.photos.single().id]?.resolved == true }
        rule.onNodeWithText(str(R.string.location_failed)).assertDoesNotExist()
    }

    @Test fun locationsWithoutGeocoderSayWhy() {
        FakeGeocoder.present = false
        addPhotos("a.jpg")
        openFromPreferences(R.string.location_title)
        // No retry is offered: without a geocoder it could only fail again.
        waitForText(str(R.string.location_no_geocoder))
        rule.onNodeWithText(str(R.string.action_retry)).assertDoesNotExist()
    }

    /** The "w × h · size" captions of the Compare page, original first. */
    private fun sizes() = rule.onAllNodes(hasText("640 × 480 · ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    @Test fun compareShowsBothSidesAtTwoQualities() {
        addPhotos("a.jpg")
        rule.runOnUiThread { vm.updateOutput { it.copy(format = OutputFormat.JPG, quality = 95) } }
        rule.runOnUiThread { vm.open(Screen.Compare) }
        waitForText("640 × 480 · ", substring = true)
        rule.onNodeWithContentDescription(str(R.string.compare_original)).assertExists()
        rule.onNodeWithContentDescription(str(R.string.compare_processed)).assertExists()
        val atHigh = sizes()
        assertEquals(2, atHigh.size)

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        // The exported side is encoded again at the new quality and gets smaller; the original stays.
        rule.settle { sizes().let { it.size == 2 && it[1] != atHigh[1] } }
        assertEquals(atHigh[0], sizes()[0])
    }

    @Test fun compareWithoutQualitySaysSo() {
        addPhotos("a.jpg")
        rule.runOnUiThread { vm.updateOutput { it.copy(format = OutputFormat.PNG24) } }
        rule.runOnUiThread { vm.open(Screen.Compare) }
        rule.onNodeWithText(str(R.string.compare_no_quality)).assertExists()
        waitForText("640 × 480 · ", substring = true)
    }

    @Test fun exportShowsItsSummaryAndSharesTheFiles() {
        addPhotos("a.jpg", "b.jpg")
        rule.runOnUiThread { vm.startProcessing() }
        waitForText(str(R.string.processing_done))
        rule.onNodeWithText(str(R.string.processing_summary, 2, 0)).assertExists()
        rule.onNodeWithText(str(R.string.processing_folder, vm.process!!.folder)).assertExists()

        rule.onNodeWithText(str(R.string.action_share)).performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(vm.process!!.outputs, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        rule.onNode(hasText(str(R.string.action_ok)) and hasClickAction()).performClick()
        rule.waitForIdle()
        assertNull(vm.process)
    }

    @Test fun exportShowsProgressAndCanBeCancelled() {
        addPhotos("a.jpg", "b.jpg", "c.jpg")
        // A [loc] layer makes each photo of the run look up its address, which the gate holds, so
        // the run is still going when Cancel is pressed.
        FakeGeocoder.gate = CountDownLatch(1)
        rule.runOnUiThread { vm.layers.add(TextLayer(text = "[loc]")) }
        rule.runOnUiThread { vm.startProcessing() }
        rule.settle { (vm.process?.current ?: 0) >= 1 }
        rule.onNodeWithText(str(R.string.processing_title)).assertExists()
        rule.onNodeWithText(" / 3", substring = true).assertExists()
        rule.onNodeWithText(str(R.string.action_cancel)).performClick()
        FakeGeocoder.gate!!.countDown()
        // Cancelling is checked between photos: the photo under way is finished, no other.
        waitForText(str(R.string.processing_cancelled))
        val p = vm.process!!
        assertTrue(p.cancelled && p.success + p.failed < p.total)
        rule.onNodeWithText(str(R.string.processing_summary, p.success, p.failed)).assertExists()
    }

    @Test fun historyListsTheRunAndReusesItsSettings() {
        addPhotos("a.jpg")
        rule.runOnUiThread { vm.updateOutput { it.copy(format = OutputFormat.WEBP, quality = 77) } }
        rule.runOnUiThread { vm.startProcessing() }
        waitForText(str(R.string.processing_done))
        rule.onNode(hasText(str(R.string.action_ok)) and hasClickAction()).performClick()
        rule.runOnUiThread { vm.updateOutput { it.copy(format = OutputFormat.PNG8) } }

        openFromPreferences(R.string.history_title)
        rule.onNodeWithText(str(R.string.history_count, 1) + " · WebP · " + vm.history.single().folder).assertExists()
        tap(str(R.string.history_reuse))
        assertEquals(OutputFormat.WEBP, vm.settings.output.format)
        assertEquals(77, vm.settings.output.quality)

        rule.onNodeWithContentDescription(str(R.string.history_clear)).performClick()
        rule.onNodeWithText(str(R.string.history_clear_message)).assertExists()
        rule.onNode(hasText(str(R.string.history_clear)) and hasClickAction()).performClick()
        waitForText(str(R.string.history_empty))
        assertTrue(vm.history.isEmpty())
    }
}
