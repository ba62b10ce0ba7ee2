package com.cyvilio.galnerel.listening

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.cyvilio.galnerel.AppDriver
import com.cyvilio.galnerel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Listening jobs in MainActivity against the podcast-directory stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ListeningJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun browseShowsFollowAndListEpisodesFromLookupAndFeed() {
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.waitFor("DISCOVER")
        app.click("Everyday English Talk")
        app.waitFor("Asking for Directions")
        app.click("+ Follow")
        app.waitFor("Following ✓")
        rule.onNodeWithContentDescription("Back").performClick()
        app.click("Science in Plain Words")
        app.waitFor("Why Is the Sky Blue?")
        app.waitFor("How Plants Drink")
    }

    @Test
    fun aDownloadOffWifiIsRefusedWhileTheSettingIsOn() {
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.waitFor("DISCOVER")
        app.click("Tech Tonight")
        app.click("Phones That Fold")
        app.click("↓ Download")
        app.waitFor("Connect to Wi-Fi to download")
    }
}
