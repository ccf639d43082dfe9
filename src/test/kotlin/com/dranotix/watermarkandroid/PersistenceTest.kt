package com.dranotix.watermarkandroid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.stubs.StandIns
import com.dranotix.watermarkandroid.ui.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings, the layer stack and the history are back when the app starts again. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun vm(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    @Test fun stackSettingsAndHistorySurviveARestart() {
        val docs = tmp.newFolder("docs")
        StandIns.install(docs, tmp.newFolder("media"))
        TestPhotos.jpeg(File(docs, "a.jpg"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            scenario.onActivity {
                vm.layers.clear()
                vm.history.clear()
                vm.addUris(listOf(StandIns.documentUri("a.jpg")))
                vm.newText()
                vm.updateDraft((vm.draft as TextLayer).copy(text = "[date] kept"))
                vm.saveDraft()
                vm.newFrame()
                vm.saveDraft()
                vm.updateSettings { it.copy(signature = "Ann") }
            }
            rule.settle { vm.photos.size == 1 }
            scenario.onActivity { vm.startProcessing() }
            rule.settle { vm.process?.finished == true }
            // Saving is debounced; the app is closed once the last state is on disk.
            rule.settle { vm.store.load()?.history?.size == 1 }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            assertEquals(listOf("[date] kept"), vm.layers.filterIsInstance<TextLayer>().map { it.text })
            assertEquals(1, vm.layers.filterIsInstance<FrameLayer>().size)
            assertEquals("Ann", vm.settings.signature)
            assertEquals(1, vm.history.single().success)
        }
    }
}
