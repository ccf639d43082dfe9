/*
 * Drives Home through the real Compose screen of MainActivity and checks the outcome in
 * AppViewModel's state. Each test starts from a reset view model, then most load two photos with
 * twoPhotos, which waits until the first photo's preview is on the stage before anything is
 * tapped. Helpers pick dialog buttons over same-labelled screen text and find the stage's middle
 * between the Export button and the filmstrip's add tile. The tests cover the demo start,
 * templates, layers, photo actions, swipes and taps on the stage, the location tab and the export
 * sheet.
 */
package com.dranotix.watermarkandroid

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.HomeTab
import com.dranotix.watermarkandroid.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home's jobs, driven through the screen from the app's start. */
@RunWith(RobolectricTestRunner::class)
// A phone's height, so the stage keeps its room. The width stays Robolectric's 320dp: a wider one
// makes a dialog holding a text field never settle (robolectric/robolectric#8460).
@Config(qualifiers = "h800dp")
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, so each use asks the provider for the activity's current view model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    // The view model factory keeps the first test's Application, so a later test's view model
    // loads the state an earlier test saved there; each test starts from a first start instead.
    @Before fun firstStart() = rule.runOnUiThread {
        // Clearing layers, settings and the tab undoes anything loaded from an earlier test's
        // saved state.
        vm.layers.clear()
        vm.updateSettings { AppSettings() }
        vm.homeTab = HomeTab.Templates
    }

    private fun text(id: Int) = rule.activity.getString(id)

    /** Loads two photos, the first with GPS when [gps], and waits until its preview is on the stage. */
    private fun twoPhotos(gps: Boolean = false) {
        val a = TestPhotos.jpeg(tmp.newFile("a.jpg"), color = 0xFF3366AA.toInt(), gps = gps)
        // Different colours tell the two photos apart; only the first may carry GPS.
        val b = TestPhotos.jpeg(tmp.newFile("b.jpg"), color = 0xFFAA6633.toInt(), gps = false)
        rule.runOnUiThread { vm.addUris(listOf(Uri.fromFile(a), Uri.fromFile(b))) }
        // The preview width of 400 is the first photo's width, so the stage is showing it, not the
        // demo.
        rule.settle { vm.photos.size == 2 && vm.preview?.bitmap?.width == 400 }
    }

    /** Clicks a dialog's button, where the same text may also stand on the screen behind it. */
    private fun clickInDialog(label: String) =
        rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    /** A point in the middle of the stage: between the top bar and the filmstrip. */
    private fun stageCenter(): Offset {
        // Bottom of the top bar's Export button.
        val top = rule.onNodeWithText(text(R.string.export)).fetchSemanticsNode().boundsInRoot.bottom
        // Top of the filmstrip's add tile, found by its content description.
        val bottom = rule.onNodeWithContentDescription(text(R.string.add_photos)).fetchSemanticsNode().boundsInRoot.top
        val root = rule.onRoot().fetchSemanticsNode().boundsInRoot
        return Offset(root.center.x, (top + bottom) / 2)
    }

    @Test fun startShowsDemoAndOpensSourceChooser() {
        rule.onNodeWithText(text(R.string.welcome_title)).assertExists()
        rule.settle { vm.preview != null }
        rule.onNodeWithText(text(R.string.sample_badge)).assertExists()
        rule.onNodeWithText(text(R.string.add_photos)).performClick()
        assertTrue(vm.chooseSource)
        rule.onNodeWithText(text(R.string.source_album)).performClick()
        assertFalse(vm.chooseSource)
        // The system photo picker was asked for.
        assertNotNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test fun templateAddedReachesEditor() {
        twoPhotos()
        // The template list can run below the screen, so it is scrolled to before the click.
        rule.onNodeWithText(text(R.string.tpl_worklog)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Screen.Editor, vm.screen)
        assertEquals(text(R.string.tpl_worklog), vm.draft?.name)
    }

    @Test fun signatureTemplateAsksForTheNameFirst() {
        twoPhotos()
        rule.onNodeWithText(text(R.string.tpl_signature)).performClick()
        // The name dialog comes first, and the screen stays on Home until it is answered.
        rule.onNodeWithText(text(R.string.signature_ask)).assertExists()
        assertEquals(Screen.Home, vm.screen)
        rule.onNode(hasSetTextAction()).performTextInput("Ann")
        clickInDialog(text(R.string.action_ok))
        assertEquals("Ann", vm.settings.signature)
        assertEquals(Screen.Editor, vm.screen)
        // Answering clears the pending signature request.
        assertEquals(null, vm.signatureFor)
    }

    @Test fun layersAreAddedHiddenDuplicatedMovedAndDeleted() {
        twoPhotos()
        rule.onNodeWithText(text(R.string.dock_layers)).performClick()
        rule.onNodeWithText(text(R.string.add_text)).performClick()
        assertEquals(Screen.Editor, vm.screen)
        // Saving is the editor's part; Home shows the saved layer.
        rule.runOnUiThread { vm.saveDraft() }
        // Hides the only layer; its `enabled` flag carries the hidden state.
        rule.onNodeWithContentDescription(text(R.string.layer_hide)).performClick()
        assertFalse(vm.layers.single().enabled)
        rule.onNodeWithContentDescription(text(R.string.cd_more)).performClick()
        rule.onNodeWithText(text(R.string.layer_duplicate)).performClick()
        assertEquals(2, vm.layers.size)
        val copy = vm.layers[1].id
        // Index 0 is the original layer's menu.
        rule.onAllNodesWithContentDescription(text(R.string.cd_more))[0].performClick()
        // The first layer can only move right.
        rule.onNodeWithText(text(R.string.layer_move_left)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.layer_move_right)).performClick()
        // Moving the original right puts the copy first.
        assertEquals(copy, vm.layers[0].id)
        rule.onAllNodesWithContentDescription(text(R.string.cd_more))[0].performClick()
        rule.onNodeWithText(text(R.string.action_delete)).performClick()
        rule.onNodeWithText(text(R.string.layer_delete_title)).assertExists()
        // Deleting asks first; the dialog's button shares its label with the menu item.
        clickInDialog(text(R.string.action_delete))
        assertEquals(1, vm.layers.size)
        assertTrue(vm.layers.none { it.id == copy })
    }

    @Test fun photoIsRotatedMirroredRemovedAndClearedAfterConfirming() {
        twoPhotos()
        rule.onNodeWithText(text(R.string.dock_photo)).performClick()
        rule.onNodeWithText(text(R.string.photo_rotate_right)).performClick()
        // Rotate right sets the current photo's rotation to 90.
        assertEquals(90, vm.photos[0].rotation)
        rule.onNodeWithText(text(R.string.photo_mirror)).performClick()
        assertTrue(vm.photos[0].flipH)
        rule.onNodeWithText(text(R.string.photo_remove)).performClick()
        // Remove drops the current photo, the first, leaving b.jpg.
        assertEquals(listOf("b.jpg"), vm.photos.map { it.uri.lastPathSegment })
        rule.onNodeWithText(text(R.string.photo_clear)).performClick()
        rule.onNodeWithText(text(R.string.clear_all_title)).assertExists()
        // The confirm button shares its label with the Clear action behind the dialog.
        clickInDialog(text(R.string.photo_clear))
        assertTrue(vm.photos.isEmpty())
    }

    @Test fun swipingTheStageChangesThePhoto() {
        twoPhotos()
        // A left swipe moves to the next photo and a right swipe back.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForIdle()
        assertEquals(1, vm.current)
        rule.onRoot().performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(0, vm.current)
    }

    @Test fun tappingALayerOnTheStageOpensItsEditor() {
        // A big centred layer, so the middle of the photo is on it.
        val layer = TextLayer(text = "MM\nMM", fontSize = 400f, layout = LayerLayout(anchor = 4))
        // Added before the photos load, so the first real preview already places it.
        rule.runOnUiThread { vm.layers.add(layer) }
        twoPhotos()
        // Waits until the renderer reports where the layer landed, since taps are matched against
        // that placement.
        rule.settle { vm.preview?.placements?.containsKey(layer.id) == true }
        rule.onRoot().performTouchInput { click(stageCenter()) }
        rule.waitForIdle()
        assertEquals(Screen.Editor, vm.screen)
        assertEquals(layer.id, vm.draft?.id)
    }

    @Test fun tappingBesideLayersOpensFullscreenWhereSwipesChangeThePhoto() {
        twoPhotos()
        // The stage's middle with no layer under it opens the fullscreen viewer.
        rule.onRoot().performTouchInput { click(stageCenter()) }
        rule.onNodeWithContentDescription(text(R.string.cd_close)).assertExists()
        // The viewer is a dialog: its window is the second root.
        rule.onAllNodes(isRoot())[1].performTouchInput { swipeLeft() }
        rule.waitForIdle()
        assertEquals(1, vm.current)
        rule.onNodeWithContentDescription(text(R.string.cd_close)).performClick()
        rule.onNodeWithContentDescription(text(R.string.cd_close)).assertDoesNotExist()
    }

    @Test fun locationTabShowsAddressStateAndLeadsToLocations() {
        twoPhotos(gps = true)
        rule.onNodeWithText(text(R.string.dock_location)).performClick()
        rule.settle { vm.metas.size == 2 }
        // Only the first photo has GPS, so the banner counts 1.
        rule.onNodeWithText(rule.activity.getString(R.string.location_banner_count, 1)).assertExists()
        // No layer prints a place, so the current photo is not looked up: its coordinates show.
        rule.onNodeWithText("30.25556, 120.16000").assertExists()
        // Picking a format in the tab writes it straight into settings.
        rule.onNodeWithText(text(R.string.locfmt_province_city_district)).performClick()
        assertEquals(LocationFormat.PROVINCE_CITY_DISTRICT, vm.settings.locationFormat)
        rule.onNodeWithText(text(R.string.location_manage)).performClick()
        assertEquals(Screen.Locations, vm.screen)
    }

    @Test fun exportSheetAndPreferencesOpen() {
        twoPhotos()
        rule.onNodeWithText(text(R.string.export)).performClick()
        assertTrue(vm.showExport)
        // The sheet's button names both loaded photos through the plural.
        rule.onNodeWithText(rule.activity.resources.getQuantityString(R.plurals.export_n, 2, 2)).assertExists()
        rule.onNodeWithText(text(R.string.action_cancel)).performClick()
        assertFalse(vm.showExport)
        rule.onNodeWithContentDescription(text(R.string.settings_title)).performClick()
        assertEquals(Screen.Settings, vm.screen)
    }
}
