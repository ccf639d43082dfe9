package com.dranotix.watermarkandroid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.Screen
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The editor's jobs, driven through its UI; the editor is opened the way Home's actions open it.
 * Robolectric's default screen is kept: with a screen size in the qualifiers, a dialog holding a
 * text field (the colour picker's hex field) never lets Compose get idle (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private fun s(id: Int) = rule.activity.getString(id)
    private fun click(id: Int) = rule.onNodeWithText(s(id)).performClick()
    /** Clicks a control of the scrolling tool panel, scrolling it into view first. */
    private fun tap(id: Int) {
        val text = hasText(s(id))
        // A chip of a horizontal list is reached in two steps: the panel to the list, the list to it.
        val row = hasScrollToIndexAction() and hasAnyDescendant(text)
        if (rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty()) rule.onNode(row).performScrollTo()
        rule.onNode(text).performScrollTo().performClick()
    }
    private fun clickIcon(id: Int) = rule.onNodeWithContentDescription(s(id)).performClick()
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun text() = vm.draft as TextLayer

    /** A user's pause between two edits, so each edit is its own undo step. */
    private fun pause() = ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

    // The stored layers of an earlier test are loaded at start; each test begins with none.
    @Before fun noLayers() = rule.runOnUiThread { vm.layers.clear() }

    /** Opens the editor on a new text layer, as Home's "add text" does, and waits for its preview. */
    private fun newText() {
        rule.runOnUiThread { vm.newText() }
        rule.settle { vm.preview?.placements?.containsKey(vm.draft?.id) == true }
        // The emulated clock starts near zero, within the view model's 600 ms undo window.
        pause()
    }

    private fun png(w: Int, h: Int): File = tmp.newFile("$w-$h.png").also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the document picker the editor just opened with [uri]. */
    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun textLayerIsEditedUndoneRedoneAndSaved() {
        newText()
        // A new layer isn't in the stack, so there is nothing to delete.
        rule.onNodeWithContentDescription(s(R.string.action_delete)).assertDoesNotExist()
        type("Hi ")
        tap(R.string.token_group_datetime)
        tap(R.string.token_date)
        assertEquals("Hi [date]", text().text)
        pause()
        click(R.string.style_font)
        tap(R.string.font_serif)
        assertEquals("serif", text().fontFamily)
        pause()
        click(R.string.color_title)
        rule.onNode(hasText(s(R.string.color_target_text)) and hasClickAction()).performClick()
        type("FFFF0000")
        click(R.string.color_ok)
        assertEquals(0xFFFF0000.toInt(), text().color)
        pause()
        val cx = vm.preview!!.placements.getValue(text().id).cx
        rule.onNodeWithText(s(R.string.editor_gesture_hint)).performTouchInput { swipeLeft() }
        assertTrue(text().layout.customX!! < cx)
        pause()
        click(R.string.tab_effects)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(text().effects.shadow)
        val edited = text()

        clickIcon(R.string.cd_undo)
        assertFalse(text().effects.shadow)
        clickIcon(R.string.cd_undo)
        assertEquals(null, text().layout.customX)
        clickIcon(R.string.cd_redo)
        clickIcon(R.string.cd_redo)
        assertEquals(edited, text())

        click(R.string.action_save)
        assertEquals(Screen.Home, vm.screen)
        assertEquals(listOf(edited), vm.layers.toList())
        rule.settle { vm.preview?.placements?.containsKey(edited.id) == true }
    }

    @Test fun undoneTextIsWhatTheFieldEditsNext() {
        newText()
        type("Hello")
        pause()
        clickIcon(R.string.cd_undo)
        rule.onNode(hasSetTextAction()).performTextInput("!")
        assertEquals("\u00a9 [year]!", text().text)
    }

    @Test fun replacedTextKeepsItsTokensWhileACutTokenGoesWhole() {
        newText()
        // Both the old "© [year]" and the new text end in "]".
        type("Shot on [date] at [loc]")
        assertEquals("Shot on [date] at [loc]", text().text)
        type("[loc] | [state]")
        assertEquals("[loc] | [state]", text().text)
        type("a[date]b")
        type("a[dateb")
        assertEquals("ab", text().text)
    }

    @Test fun alignRightIsReachedOnTheDefaultNarrowScreen() {
        newText()
        click(R.string.style_font)
        // The style toggles are the icon-only clickables of a sideways-scrolling row.
        val toggles = rule.onAllNodes(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)),
        )
        // As in tap(): the panel to the row, then the row to the toggle.
        toggles[5].onParent().performScrollTo()
        toggles[5].performScrollTo().assertWidthIsEqualTo(44.dp).performClick()
        assertEquals(2, text().align)
    }

    @Test fun importedFontBecomesTheLayersFamily() {
        newText()
        click(R.string.style_font)
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(R.string.font_import)))
        click(R.string.font_import)
        answerPicker(Uri.fromFile(tmp.newFile("my.ttf")))
        rule.settle { text().fontFamily.startsWith("file:") }
        // The imported family shows as its own card once the layer uses it.
        rule.onNodeWithText(s(R.string.font_custom)).assertExists()
    }

    @Test fun imageLayerGetsItsPicture() {
        rule.runOnUiThread { vm.newImage(Uri.fromFile(png(40, 20))) }
        rule.settle { vm.draft is ImageLayer }
        val before = vm.draft as ImageLayer
        // Text-only tools are left out for a picture.
        rule.onNodeWithText(s(R.string.tab_content)).assertDoesNotExist()
        tap(R.string.image_change)
        answerPicker(Uri.fromFile(png(30, 60)))
        rule.settle { (vm.draft as ImageLayer).path != before.path }
        // The width is kept and the height follows the new picture's proportions.
        val after = vm.draft as ImageLayer
        assertEquals(80, after.height)
        click(R.string.action_save)
        assertEquals(listOf(after), vm.layers.toList())
    }

    @Test fun frameLayerGetsItsTexts() {
        rule.runOnUiThread { vm.newFrame() }
        tap(R.string.frame_left_subtitle)
        type("Shot in [city]!")
        tap(R.string.frame_left_title)
        type("My camera")
        click(R.string.action_save)
        val frame = vm.layers.single() as FrameLayer
        assertEquals("My camera", frame.leftTitle)
        assertEquals("Shot in [city]!", frame.leftSubtitle)
        assertEquals(FrameLayer().rightTitle, frame.rightTitle)
    }

    @Test fun existingLayerIsDeleted() {
        rule.runOnUiThread { vm.newText(); vm.saveDraft(); vm.edit(0) }
        clickIcon(R.string.action_delete)
        // The dialog's confirm button, not the icon, carries the text.
        click(R.string.action_delete)
        assertEquals(Screen.Home, vm.screen)
        assertTrue(vm.layers.isEmpty())
    }

    @Test fun closingWithChangesAsksBeforeDiscarding() {
        newText()
        type("Draft")
        clickIcon(R.string.cd_close)
        click(R.string.action_cancel)
        assertEquals(Screen.Editor, vm.screen)
        assertEquals("Draft", text().text)
        clickIcon(R.string.cd_close)
        click(R.string.action_discard)
        assertEquals(Screen.Home, vm.screen)
        assertTrue(vm.layers.isEmpty())
    }
}
