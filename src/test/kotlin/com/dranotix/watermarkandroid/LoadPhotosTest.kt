/*
 * Checks that photos reach the app from three routes: a share intent from another app, and the
 * album, files and folder pickers opened from Home. Each test launches MainActivity itself through
 * ActivityScenario, so the empty compose rule only finds and clicks nodes. StandIns serve the docs
 * folder as documents and trees; choose clicks through to a picker and answer hands back URIs as
 * the system would. The fixtures include a hidden folder, a text file and a photo without GPS, so
 * skipping and GPS detection can be checked.
 */
package com.dranotix.watermarkandroid

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranotix.watermarkandroid.stubs.StandIns
import com.dranotix.watermarkandroid.ui.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Loading photos: shared in from another app, and through the pickers from Home. */
@RunWith(RobolectricTestRunner::class)
class LoadPhotosTest {
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    /**
     * Empty because each test launches the activity, so the share test can start it with its own
     * intent.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var docs: File

    @Before fun setUp() {
        docs = tmp.newFolder("docs")
        StandIns.install(docs, tmp.newFolder("media"))
        TestPhotos.jpeg(File(docs, "trip/a.jpg"))
        TestPhotos.jpeg(File(docs, "trip/day2/b.jpg"), gps = false)
        // Sits in a hidden folder, so the folder walk must leave it out.
        TestPhotos.jpeg(File(docs, "trip/.cache/c.jpg"))
        // Not an image, so the folder walk must skip it too.
        File(docs, "trip/notes.txt").writeText("not a photo")
        // Granted as on the system prompt, so the pickers open at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }

    private fun vm(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var vm: AppViewModel
        // onActivity runs the block before returning, so vm is set when it is returned.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    private fun text(id: Int) = app.getString(id)

    /** Answers the picker the app just opened with [uris], as the system would. */
    private fun answer(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) = scenario.onActivity { activity ->
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The first URI always travels as data.
        val data = Intent().setData(uris[0])
        // The tree picker returns only data for a single folder; other pickers, or several URIs,
        // also get the clip list, which repeats the first.
        if (uris.size > 1 || asked.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) {
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // Delivers the result to the request the activity last started, as the system picker
        // would.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** Opens the source chooser from Home and picks [entry]. */
    private fun choose(entry: Int) {
        // The welcome block's button, or the filmstrip's add tile once photos are loaded.
        val add = text(R.string.add_photos)
        // onFirst, because the welcome button and the filmstrip tile may both match.
        rule.onAllNodes(hasText(add) or hasContentDescription(add)).onFirst().performClick()
        // The filmstrip's add tile opens a small menu first, whose "Add photos" opens the chooser.
        if (rule.onAllNodesWithText(text(entry)).fetchSemanticsNodes().isEmpty()) rule.onNodeWithText(add).performClick()
        rule.onNodeWithText(text(entry)).performClick()
    }

    @Test fun albumAndFilesPickersAddPhotosSkippingDuplicates() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            choose(R.string.source_album)
            answer(scenario, StandIns.documentUri("trip/a.jpg"))
            rule.settle { vm.photos.size == 1 }
            choose(R.string.source_files)
            // a.jpg is picked again alongside b.jpg; only b.jpg is new, so the count goes to 2,
            // not 3.
            answer(scenario, StandIns.documentUri("trip/a.jpg"), StandIns.documentUri("trip/day2/b.jpg"))
            rule.settle { vm.photos.size == 2 && !vm.importing }
            assertEquals(listOf("a.jpg", "b.jpg"), vm.photos.map { it.name })
        }
    }

    @Test fun folderPickerWalksSubfoldersSkippingHiddenAndOtherFiles() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            choose(R.string.add_folder)
            answer(scenario, StandIns.treeUri("trip"))
            rule.settle { vm.photos.size == 2 && !vm.importing }
            // relativeDir is empty for files at the tree's root and names the subfolder otherwise.
            assertEquals(listOf("a.jpg" to "", "b.jpg" to "day2"), vm.photos.map { it.name to it.relativeDir })
            // A folder without photos says so.
            File(docs, "empty").mkdirs()
            choose(R.string.add_folder)
            answer(scenario, StandIns.treeUri("empty"))
            // An empty folder leaves the photos as they are and shows a message instead.
            rule.settle { vm.message == text(R.string.msg_no_images_in_folder) }
        }
    }

    @Test fun photosSharedInAreLoaded() {
        val uris = listOf(StandIns.documentUri("trip/a.jpg"), StandIns.documentUri("trip/day2/b.jpg"))
        // A share of several images from another app, with the URIs in EXTRA_STREAM.
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            val vm = vm(scenario)
            rule.settle { vm.photos.size == 2 && vm.metas.size == 2 }
            assertEquals(listOf("a.jpg", "b.jpg"), vm.photos.map { it.name })
            // a.jpg was written with TestPhotos' default GPS, so its metadata reports a position.
            assertEquals(true, vm.metas[vm.photos[0].id]!!.hasGps)
        }
    }
}
