/*
 * Drives MainActivity through AppDriver on a tall 411×2000 dp screen against the backend test
 * servers, one user job per test: spending points to unlock and read a book, adding a book to My
 * Reading, and importing an EPUB through the system file picker. Each test signs up and onboards a
 * fresh account first.
 */
package com.cyvilio.galnerel.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.cyvilio.galnerel.data.sampleEpub
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.cyvilio.galnerel.AppDriver
import com.cyvilio.galnerel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Library jobs in MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LibraryJobsTest {
    /**
     * Starting the servers in init puts them up before the compose rule launches the activity.
     */
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun unlockABookWithPointsThenReadItsChapters() {
        app.signUpAndOnboard()
        app.click("Library", substring = false)
        // A new account starts with 10 points: too few for the 20-point book, enough for The Quiet
        // Garden, which leaves 3, so it costs 7.
        app.waitFor("Current points: 10")
        app.click("Sea Stories", substring = false)
        app.waitFor("This publication costs 20 points; you have 10.")
        app.click("OK", substring = false)
        app.click("The Quiet Garden", substring = false)
        app.click("Redeem", substring = false)
        app.waitFor("Current points: 3")
        app.click("The Quiet Garden", substring = false)
        app.waitFor("Contents")
        app.click("Seeds", substring = false)
        app.waitFor("Every garden begins with a")
        app.waitFor("Water daily")
        app.waitFor("Plant")
        app.click("Next chapter")
        app.waitFor("Rain came in the night.")
    }

    @Test
    fun addABookToMyReading() {
        app.signUpAndOnboard()
        app.click("Library", substring = false)
        app.waitFor("City Weekly No. 12")
        // The first "Add to My Reading" button is tapped, and City Weekly No. 12 is then expected
        // under My Reading.
        rule.onAllNodesWithContentDescription("Add to My Reading").onFirst().performClick()
        app.click("My Reading", substring = false)
        app.waitFor("City Weekly No. 12")
    }

    @Test
    fun importAnEpubWithTheFilePickerAndReadItOffline() {
        // The sample EPUB is written into the app's cache directory so a file Uri to it can be
        // handed back as the picker's result.
        val file = File(rule.activity.cacheDir, "small.epub").apply { writeBytes(sampleEpub()) }
        app.signUpAndOnboard()
        app.click("Library", substring = false)
        app.click("Import  ⋮")
        app.click("Import EPUB")
        rule.waitForIdle()
        // Under Robolectric the picker is not shown; the launch is only recorded, and it must be
        // an ACTION_OPEN_DOCUMENT request.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Delivering the result on the UI thread answers the recorded request with the file's Uri,
        // as the picker would.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        app.waitFor("Small Book")
        app.click("Small Book", substring = false)
        app.click("Opening", substring = false)
        app.waitFor("First")
    }
}
