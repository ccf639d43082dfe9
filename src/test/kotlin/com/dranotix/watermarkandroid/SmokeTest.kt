package com.dranotix.watermarkandroid

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun starts() {
        rule.waitForIdle()
        println("VM preview: " + rule.activity.let { androidx.lifecycle.ViewModelProvider(it)[com.dranotix.watermarkandroid.ui.AppViewModel::class.java].preview })
    }
}
