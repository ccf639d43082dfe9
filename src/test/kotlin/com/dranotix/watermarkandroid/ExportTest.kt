/*
 * Runs whole exports through MainActivity's AppViewModel, with StandIns installed so document-tree
 * and media writes land in the temporary docs and media folders. setUp writes two photos under
 * trip, one of them in day2, loads that folder and waits for both photos and their metadata. It
 * then replaces the layers with one text layer and a frame, and sets a 200x200 resize and the
 * wm_[##] rename. Each test changes output options and calls export, which restarts processing,
 * waits for the run to finish and requires both photos to succeed before the written files are
 * checked.
 */
package com.dranotix.watermarkandroid

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.OutputFormat
import com.dranotix.watermarkandroid.model.RenameOptions
import com.dranotix.watermarkandroid.model.ResizeOptions
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.stubs.StandIns
import com.dranotix.watermarkandroid.ui.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Export from the app: every format into a chosen folder and into the gallery, resized and renamed. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * Order 0 makes the folder the outer rule: it exists before the activity starts and is removed
     * only after the activity ends.
     */
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var docs: File
    private lateinit var media: File
    /**
     * Fetched again on each use; ViewModelProvider hands back the same instance for the same
     * activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @Before fun setUp() {
        docs = tmp.newFolder("docs")
        media = tmp.newFolder("media")
        StandIns.install(docs, media)
        TestPhotos.jpeg(File(docs, "trip/a.jpg"), 400, 300, 0xFF2040C0.toInt())
        // A portrait photo in a subfolder, so outputs are expected to keep the day2 folder under
        // the target.
        TestPhotos.jpeg(File(docs, "trip/day2/b.jpg"), 300, 400, 0xFF2040C0.toInt())
        File(docs, "out").mkdirs()
        rule.runOnUiThread { vm.addFolder(StandIns.treeUri("trip")) }
        // Loading runs in the background, so the test waits until both photos and their metadata
        // are in.
        rule.settle { vm.photos.size == 2 && vm.metas.size == 2 }
        rule.runOnUiThread {
            // Robolectric keeps the app's files between tests: what another test saved goes.
            vm.layers.clear()
            vm.layers.add(TextLayer(text = "[date] [exif_params] [loc]", layout = LayerLayout(anchor = 0)))
            vm.layers.add(FrameLayer())
            // The whole settings object is replaced, so no output options saved by an earlier test
            // carry over.
            vm.updateSettings {
                AppSettings(resize = ResizeOptions(enabled = true, width = 200, height = 200), rename = RenameOptions(enabled = true, rule = "wm_[##]"))
            }
        }
    }

    private fun export() {
        // The previous run is dismissed first so that the finished flag waited on next belongs to
        // this run.
        rule.runOnUiThread { vm.dismissProcess(); vm.startProcessing() }
        rule.settle { vm.process?.finished == true }
        assertEquals(2, vm.process!!.success)
    }

    @Test fun exportsEveryFormatIntoTheChosenFolder() {
        rule.runOnUiThread { vm.updateOutput { it.copy(folderUri = StandIns.treeUri("out").toString()) } }
        for (format in OutputFormat.entries) {
            rule.runOnUiThread { vm.updateOutput { it.copy(format = format) } }
            export()
            // Serials count from 1 in source order with two digits, and the day2 photo's output
            // sits in out/day2.
            val a = File(docs, "out/wm_01.${format.ext}")
            val b = File(docs, "out/day2/wm_02.${format.ext}")
            assertTrue("$format: ${docs.walk().toList()}", a.isFile && b.isFile)
            if (format == OutputFormat.TIFF) continue
            val bmp = BitmapFactory.decodeFile(a.path)
            // Resized to fit 200x200, then the frame bar (11% of the short side) added below.
            assertEquals("$format", 200 to 150 + 17, bmp.width to bmp.height)
            // The photo keeps its colour beside the text; the frame bar is white.
            val photo = bmp.getPixel(190, 100)
            // Blue high and red low, matching the 0x20/0xC0 red and blue drawn.
            assertTrue("$format photo ${Integer.toHexString(photo)}", (photo and 0xFF) > 0x90 && (photo shr 16 and 0xFF) < 0x60)
            // OR-ing in 0x0F0F0F accepts up to 15 below full white in each channel, as lossy
            // formats may give.
            assertEquals("$format bar", 0xFFFFFFFF.toInt(), bmp.getPixel(100, 160) or 0x0F0F0F)
            a.delete(); b.delete()
        }
    }

    @Test fun exportKeepsOrRemovesExif() {
        rule.runOnUiThread { vm.updateOutput { it.copy(folderUri = StandIns.treeUri("out").toString()) } }
        export()
        // The first export keeps the source tags and writes the resized width, 200, as the pixel
        // dimension.
        val kept = ExifInterface(File(docs, "out/wm_01.jpg"))
        assertEquals("2024:05:06 07:08:09", kept.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals(30.25556, kept.latLong!![0], 1e-4)
        assertEquals("200", kept.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION))
        // overwrite lets the second run replace wm_01.jpg instead of writing beside it.
        rule.runOnUiThread { vm.updateOutput { it.copy(removeExif = true, overwrite = true) } }
        export()
        val removed = ExifInterface(File(docs, "out/wm_01.jpg"))
        assertEquals("Acme X100", removed.getAttribute(ExifInterface.TAG_MODEL))
        // With removeExif the camera model stays but the GPS position is gone.
        assertNull(removed.latLong)
    }

    @Test fun exportsIntoTheGalleryWithUniqueNames() {
        // With no folder chosen, output goes to Pictures/Watermark in the media store; the second
        // run gets a " (1)" suffix instead of replacing the first file.
        export()
        export()
        val dir = File(media, "Pictures/Watermark")
        assertTrue(File(dir, "wm_01.jpg").isFile && File(dir, "wm_01 (1).jpg").isFile)
        assertTrue(File(dir, "day2/wm_02.jpg").isFile)
    }
}
