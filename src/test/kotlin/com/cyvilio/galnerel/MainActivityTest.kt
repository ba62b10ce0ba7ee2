/*
 * Launches MainActivity under Robolectric on a tall 411 by 2000 dp screen. It checks the
 * splash-to-sign-in path and the handling of files sent from other apps. The file tests build
 * their own intent and launch it with ActivityScenario, then drive the UI through an empty compose
 * rule. They expect an EPUB to open in the reader once signed in, and an audio file to play once
 * and not again after recreation.
 */
package com.cyvilio.galnerel

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvilio.galnerel.data.sampleEpub
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    /**
     * Runs in the constructor, so servers and providers exist before the rule launches the
     * activity.
     */
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun startsWithTheSplashThenShowsSignIn() {
        app.passSplash()
        app.waitFor("Forgot password?")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class OpenedFileTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun anEpubSentWithActionViewIsImportedOnceSignedIn() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.cacheDir, "small.epub").apply { writeBytes(sampleEpub()) }
        // ACTION_VIEW with a file URI and the EPUB MIME type, as a file manager would send it.
        val intent = Intent(Intent.ACTION_VIEW).setClass(context, MainActivity::class.java)
            .setDataAndType(Uri.fromFile(file), "application/epub+zip")
        ActivityScenario.launch<MainActivity>(intent).use {
            val app = AppDriver(rule)
            // Passes untilToday = false because the app is expected to move past Today into the
            // imported book.
            app.signUpAndOnboard(untilToday = false)
            app.waitFor("Contents")
            // "Opening" is the first heading of sampleEpub, so the chapter itself was parsed and
            // shown.
            app.waitFor("Opening")
        }
    }

    @Test
    fun anAudioFileSentWithActionSendOpensInThePlayer() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The contents are 2,048 zero bytes. Only the name, shown without its extension, is
        // checked.
        val file = File(context.cacheDir, "morning-tone.mp3").apply { writeBytes(ByteArray(2048)) }
        val intent = Intent(Intent.ACTION_SEND).setClass(context, MainActivity::class.java)
            .setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val app = AppDriver(rule)
            app.signUpAndOnboard(untilToday = false)
            app.waitFor("Now Playing")
            app.waitFor("morning-tone")
            // Recreated with the same intent (a rotation), the file is not delivered again.
            scenario.recreate()
            // After recreation the splash shows again. The same clock advance passes it, and the
            // stored session leads straight to Today.
            app.waitFor("Words come alive")
            rule.mainClock.advanceTimeBy(3_500)
            app.waitFor("Read today's story")
            // A real second of sleep plus idle gives any redelivered request time to appear before
            // the absence check.
            Thread.sleep(1_000)
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Now Playing").fetchSemanticsNodes().isEmpty())
        }
    }
}
