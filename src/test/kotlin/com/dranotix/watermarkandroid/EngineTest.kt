/*
 * Tests the engine's rules one at a time under Robolectric: placeholder expansion and renaming,
 * address display and geocoder conversion, resize plans, output names, encoding into each output
 * format, the built-in templates, EXIF reading, decoding and the store's round trip. Most tests
 * call engine objects directly with the shared `meta` and `hangzhou` fixtures and compare against
 * worked values. The geocoder, template, reader, decode and store tests also need the Application
 * from ApplicationProvider. Photos on disk come from TestPhotos and are written into the per-test
 * TemporaryFolder.
 */
package com.dranotix.watermarkandroid

import android.graphics.Bitmap
import android.location.Address
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dranotix.watermarkandroid.data.Store
import com.dranotix.watermarkandroid.engine.ImagePipeline
import com.dranotix.watermarkandroid.engine.LocationResolver
import com.dranotix.watermarkandroid.engine.MetaReader
import com.dranotix.watermarkandroid.engine.PhotoMeta
import com.dranotix.watermarkandroid.engine.PlaceholderContext
import com.dranotix.watermarkandroid.engine.Placeholders
import com.dranotix.watermarkandroid.engine.Processor
import com.dranotix.watermarkandroid.engine.Templates
import com.dranotix.watermarkandroid.engine.TextFormats
import com.dranotix.watermarkandroid.engine.WatermarkRenderer
import com.dranotix.watermarkandroid.model.AddressParts
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.OutputFormat
import com.dranotix.watermarkandroid.model.OutputOptions
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.RenameOptions
import com.dranotix.watermarkandroid.model.ResizeMode
import com.dranotix.watermarkandroid.model.ResizeOptions
import com.dranotix.watermarkandroid.model.StoredState
import com.dranotix.watermarkandroid.model.TextLayer
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: placeholders, addresses, resize plans, names, codecs, templates, storage. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * The rule sits on the getter because JUnit reads only public fields or methods, and a Kotlin
     * property's backing field is private; the folder is new for each test and deleted after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so each use asks ApplicationProvider for the
     * Application of the test now running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Camera fields are already in the printed form the placeholders emit, so expected strings can
     * be written straight from them.
     */
    private val meta = PhotoMeta(
        width = 400, height = 300, dateTimeOriginal = 1_714_979_289_000L, make = "Acme", model = "Acme X100",
        fNumber = "f/2.8", exposure = "1/250s", iso = "200", focalLength = "35mm", latitude = 30.25556, longitude = 120.16,
    )
    /**
     * Only the parts LANDMARK reads are left at their defaults, so that format finds nothing and
     * shows `line` instead.
     */
    private val hangzhou = AddressParts(country = "China", countryCode = "CN", province = "Zhejiang", city = "Hangzhou", district = "Xihu", line = "Xihu, Hangzhou")

    /**
     * [exif_params] joins focal length, aperture, exposure and ISO with two spaces, in that order,
     * with ISO glued to its number; the second case expects the empty [exif_art] line to vanish,
     * leaving the place and the signature.
     */
    @Test fun placeholdersExpandTokensAndDropEmptyLines() {
        val c = PlaceholderContext("IMG_1.jpg", meta, PhotoLocation(listOf(hangzhou)), LocationFormat.CITY_DISTRICT, TextFormats(signature = "Ann"))
        assertEquals("35mm  f/2.8  1/250s  ISO200", Placeholders.expand("[exif_params]", c))
        assertEquals("Hangzhou, Xihu\nAnn", Placeholders.expand("[loc]\n[exif_art]\n[signature]", c))
        // Unknown tokens stay as typed.
        assertEquals("IMG_1 [nope]", Placeholders.expand("[name] [nope]", c))
    }

    /**
     * [###] pads 7 to three digits as 007; [##] leaves 1234 whole rather than cutting it; the
     * slash in the rule becomes an underscore; a rule that expands to nothing falls back to
     * "image" plus the serial.
     */
    @Test fun renamePadsSerialsAndCleansNames() {
        assertEquals("trip_007", Placeholders.rename("trip_[###]", "a.jpg", meta, 7))
        assertEquals("a_b_1234", Placeholders.rename("a/b_[##]", "a.jpg", meta, 1234))
        assertEquals("image3", Placeholders.rename("[exif_art]", "a.jpg", PhotoMeta(), 3))
    }

    /**
     * The last two arguments are the photo's coordinates, used only when no custom text or
     * matching address part exists.
     */
    @Test fun locationDisplayPrefersCustomThenFormatThenCoordinates() {
        val loc = PhotoLocation(listOf(hangzhou))
        assertEquals("Home", LocationResolver.display(loc.copy(custom = "Home"), LocationFormat.FULL, 1.0, 2.0))
        assertEquals("China, Hangzhou", LocationResolver.display(loc, LocationFormat.COUNTRY_CITY, 1.0, 2.0))
        assertEquals("30.25556, 120.16000", LocationResolver.display(loc, LocationFormat.COORDINATES, 30.25556, 120.16))
        // With no address candidates even FULL falls back to the coordinates, each printed with
        // five decimals.
        assertEquals("1.00000, 2.00000", LocationResolver.display(PhotoLocation(), LocationFormat.FULL, 1.0, 2.0))
        // A format whose parts are all missing falls back to the address line.
        assertEquals("Xihu, Hangzhou", LocationResolver.display(loc, LocationFormat.LANDMARK, 1.0, 2.0))
        val seattle = AddressParts(countryCode = "US", province = "Washington", city = "Seattle")
        // CITY_STATE shortens a US state to its two-letter code; for the CN address below
        // stateCode hands back the province unchanged.
        assertEquals("Seattle, WA", LocationResolver.display(PhotoLocation(listOf(seattle)), LocationFormat.CITY_STATE, 1.0, 2.0))
        assertEquals("Zhejiang", LocationResolver.stateCode(hangzhou))
    }

    @Test fun geocoderAddressesBecomeCandidates() {
        val resolver = LocationResolver(context)
        val address = Address(Locale.US).apply {
            countryName = "United States"; countryCode = "US"; adminArea = "Washington"; locality = "Seattle"
            subLocality = "Belltown"; thoroughfare = "1st Ave"; featureName = "Pike Place"; setAddressLine(0, "Pike Place, Seattle")
        }
        shadowOf(resolver.geocoder).setFromLocation(listOf(address))
        // resolve is a suspend function, so runBlocking waits for its list; single also asserts
        // that exactly one candidate came back.
        assertEquals(
            AddressParts("United States", "US", "Washington", "Seattle", "Belltown", "1st Ave", "Pike Place", "Pike Place, Seattle"),
            runBlocking { resolver.resolve(47.6, -122.3) }.single(),
        )
    }

    @Test fun resizePlansFollowTheirMode() {
        // Default mode is MIN. Worked case: 400x300 into 200x200 scales by 0.5 to 200x150.
        val box = ResizeOptions(enabled = true, width = 200, height = 200)
        // MIN fits inside and never enlarges.
        assertEquals(200 to 150, ImagePipeline.plan(400, 300, box).let { it.canvasW to it.canvasH })
        // A 100x75 photo already fits, so the plan keeps it at 100x75.
        assertEquals(100 to 75, ImagePipeline.plan(100, 75, box).let { it.canvasW to it.canvasH })
        // CROP fills the box, overflowing on the long side.
        val crop = ImagePipeline.plan(400, 300, box.copy(mode = ResizeMode.CROP))
        // CROP scales by the larger ratio, 200/300, giving about 267x200 on a 200-wide canvas, so
        // the photo starts about 33 pixels left of the edge.
        assertEquals(200, crop.canvasW); assertTrue(crop.dst.left < 0f)
        // PAD centres the fitted photo on the box.
        val pad = ImagePipeline.plan(400, 300, box.copy(mode = ResizeMode.PAD))
        // PAD keeps the 200x200 canvas and the fitted 200x150 photo, leaving (200 - 150) / 2 = 25
        // above it.
        assertTrue(pad.pad); assertEquals(25f, pad.dst.top, 0.01f)
        // A locked percent uses the width percentage for both sides.
        val pct = ImagePipeline.plan(400, 300, ResizeOptions(enabled = true, byPercent = true, percentWidth = 50, percentHeight = 10))
        // 50% of 400x300 is 200x150; the 10% height is ignored.
        assertEquals(200 to 150, pct.canvasW to pct.canvasH)
    }

    @Test fun outputNamesFollowRenameAndExtensionCase() {
        val item = PhotoItem(1, Uri.EMPTY, "IMG_1.JPEG")
        val s = AppSettings()
        // With default settings the source name comes back whole, extension and its case included.
        assertEquals("IMG_1.JPEG", Processor.outputName(item, meta, s, 0))
        // Choosing PNG24 swaps in that format's lower-case extension.
        assertEquals("IMG_1.png", Processor.outputName(item, meta, s.copy(output = OutputOptions(format = OutputFormat.PNG24)), 0))
        val renamed = s.copy(rename = RenameOptions(enabled = true, rule = "x[##]", begin = 5, step = 2), output = OutputOptions(extCase = 1))
        // Serial = begin + index * step = 5 + 2 * 2 = 9, padded by [##] to 09; extCase 1 writes
        // the extension upper-case as JPG rather than the source's JPEG.
        assertEquals("x09.JPG", Processor.outputName(item, meta, renamed, 2))
    }

    @Test fun everyFormatEncodesThePixels() {
        // A flat opaque colour, so any pixel can be checked after a lossy round trip.
        val bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFCC2200.toInt()) }
        for (f in OutputFormat.entries) {
            val bytes = ByteArrayOutputStream().also { ImagePipeline.encode(bmp, f, 90, it) }.toByteArray()
            if (f == OutputFormat.TIFF) {
                // Android can't decode TIFF: its big-endian header is checked.
                assertEquals(listOf<Byte>(0x4D, 0x4D, 0, 0x2A), bytes.take(4))
                continue
            }
            val back = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            assertNotNull("$f decodes", back)
            assertEquals(8 to 6, back.width to back.height)
            // The centre pixel, away from edges where lossy codecs blur most.
            val px = back.getPixel(4, 3)
            // Loose bounds on red (high) and blue (low) against the 0xCC red and 0x00 blue drawn,
            // so lossy formats still pass.
            assertTrue("$f keeps the colour: ${Integer.toHexString(px)}", (px shr 16 and 0xFF) > 0xB0 && (px and 0xFF) < 0x30)
        }
    }

    @Test fun everyTemplateBuildsTheTextItMeans() {
        val c = PlaceholderContext("IMG_1.jpg", meta, PhotoLocation(listOf(hangzhou)), LocationFormat.CITY_DISTRICT, TextFormats(signature = "Ann"))
        for (t in Templates.all(context)) {
            // Every template builds exactly one layer, named after the template's title.
            val layer = t.build()
            assertEquals(t.title, layer.name)
            val base = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)
            // Renders on a blank 1080x720 bitmap with the same context as the expansion check, so
            // placements can be looked up by layer id.
            val r = WatermarkRenderer.render(base, listOf(layer), c, 1080, 1L)
            when (layer) {
                is TextLayer -> {
                    val text = Placeholders.expand(layer.text, c)
                    // A '[' left in the expanded text means a token the expander did not know.
                    assertFalse("${t.key}: $text", text.isBlank() || '[' in text)
                    // Single placements are reported; tiled layers cover the photo instead.
                    if (!layer.layout.tile) assertNotNull(t.key, r.placements[layer.id])
                }
                is FrameLayer -> assertTrue(t.key, r.bitmap.height > 720)
                is ImageLayer -> Unit
            }
        }
    }

    @Test fun metaReaderReadsCameraTags() {
        // TestPhotos writes a 400x300 JPEG carrying these camera, GPS and date tags.
        val f = TestPhotos.jpeg(tmp.newFile("a.jpg"))
        val m = MetaReader.read(context, Uri.fromFile(f))
        assertEquals(400 to 300, m.width to m.height)
        assertEquals("Acme X100", m.model)
        assertEquals("f/2.8", m.fNumber)
        assertEquals("1/250s", m.exposure)
        // The tolerance absorbs the precision lost when latitude is stored in EXIF as degree,
        // minute and second rationals.
        assertEquals(30.25556, m.latitude!!, 1e-4)
        // The expected value comes from parseExifDate itself, so this checks that read takes
        // DateTimeOriginal through that parse, not the parse's result.
        assertEquals(MetaReader.parseExifDate("2024:05:06 07:08:09"), m.dateTimeOriginal)
    }

    @Test fun decodeOfAPhotoThatIsGoneIsNull() {
        val f = TestPhotos.jpeg(tmp.newFile("a.jpg"))
        val item = PhotoItem(1, Uri.fromFile(f), "a.jpg")
        assertNotNull(ImagePipeline.decode(context, item, meta))
        f.delete()
        // Once the file is gone, decode returns null rather than throwing.
        assertNull(ImagePipeline.decode(context, item, meta))
    }

    @Test fun storeKeepsEveryLayerKind() {
        val state = StoredState(
            AppSettings(signature = "Ann"),
            listOf(TextLayer(text = "[date]"), ImageLayer(path = "/x.png"), FrameLayer(leftTitle = "[loc]")),
        )
        // Saving and loading through two separate Store instances makes load read what was
        // persisted, not an object kept in memory.
        Store(context).save(state)
        assertEquals(state, Store(context).load())
    }
}
