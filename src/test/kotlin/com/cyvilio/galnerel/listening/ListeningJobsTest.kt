/*
 * Drives the listening screens of MainActivity through AppDriver on a tall screen against the
 * podcast directory and backend test servers. Playback is checked at its boundary: tests read the
 * intents sent to PodcastPlaybackService through AppDriver.startedService, and one test also
 * builds the service to check its notification. The tests cover browsing, following, search, saved
 * episodes, the Wi-Fi-only download setting, downloads stored in the media store, and streaming
 * that asks for confirmation off Wi-Fi. Local audio is read from MediaStore after a runtime
 * permission.
 */
package com.cyvilio.galnerel.listening

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import android.app.Notification
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import standin.PodcastDirectoryStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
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
    /**
     * Servers start at construction, before the compose rule launches MainActivity.
     */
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
        // Following is checked only through the button's label changing.
        app.click("+ Follow")
        app.waitFor("Following ✓")
        rule.onNodeWithContentDescription("Back").performClick()
        app.click("Science in Plain Words")
        app.waitFor("Why Is the Sky Blue?")
        app.waitFor("How Plants Drink")
    }

    /**
     * The Wi-Fi-only setting is on unless a test turns it off, and the test host is not on Wi-Fi,
     * so the download must be refused with a message.
     */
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

/**
 * Further listening jobs, each starting from a freshly onboarded account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ListeningMoreJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    /**
     * Waiting for DISCOVER makes sure the Listening screen has loaded before later clicks look for
     * its nodes.
     */
    private fun openListening() {
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.waitFor("DISCOVER")
    }

    @Test
    fun searchShowsTheTopListUntilAQueryThenItsResults() {
        openListening()
        app.click("Search podcasts")
        // Before a query is entered, search shows the top list for the US.
        app.waitFor("Top 10 podcasts in US")
        app.type("Search podcasts", "science")
        rule.onNodeWithContentDescription("Search podcasts").performClick()
        app.waitFor("Results for “science”")
        app.waitFor("Science in Plain Words")
        // The single editable field's text is replaced, so the new query is not appended to
        // "science".
        rule.onNode(hasSetTextAction()).performTextReplacement("nothing")
        rule.onNodeWithContentDescription("Search podcasts").performClick()
        app.waitFor("No podcasts found.")
    }

    @Test
    fun browseListsAndSaveAnEpisode() {
        openListening()
        app.click("Categories", substring = false)
        app.click("Science", substring = false)
        app.waitFor("Science in Plain Words")
        // Two Back presses are needed to climb out of a category and then out of the category
        // list.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        app.click("Channels", substring = false)
        app.waitFor("Lingo Studio")
        rule.onNodeWithContentDescription("Back").performClick()
        app.click("Tech Tonight")
        app.click("Phones That Fold")
        app.click("☆ Save")
        app.waitFor("Episode saved")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        app.click("Saved Episodes")
        app.waitFor("Phones That Fold")
    }

    /**
     * Turns the Wi-Fi-only setting off in Profile so the download goes ahead. Then checks the
     * stored copy's bytes and that deleting it makes Play stream again.
     */
    @Test
    fun downloadAndDeleteAnEpisodeWithWifiOnlyOff() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.waitFor("Download over Wi-Fi only")
        // The switch has no text of its own, so it is found as a toggleable node next to its
        // label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Download over Wi-Fi only"))).performScrollTo().performClick()
        app.click("Listening", substring = false)
        app.click("Tech Tonight")
        app.click("Phones That Fold")
        app.click("↓ Download")
        app.waitFor("Episode download complete")
        app.waitFor("✓ Downloaded")
        // Play starts the service with the stored copy, which holds the bytes that were served.
        rule.onNodeWithContentDescription("Play").performClick()
        val stored = Uri.parse(app.startedService(PodcastPlaybackService.ACTION_PLAY_ITEM).getStringExtra(PodcastPlaybackService.EXTRA_SOURCE))
        // Dropping the row id leaves the external audio collection, which shows the copy lives in
        // the media store.
        assertEquals("content://media/external/audio/media", stored.toString().substringBeforeLast('/'))
        // The bytes the server gives for this episode are taken straight from the handler for
        // comparison.
        val served = PodcastDirectoryStandIn().handle("media.podcasts.example", "/4201.mp3", emptyMap()).body
        val resolver = rule.activity.contentResolver
        assertArrayEquals(served, resolver.openInputStream(stored)!!.use { it.readBytes() })
        app.click("✓ Downloaded")
        app.click("Delete", substring = false)
        app.waitFor("↓ Download")
        // The row is gone and Play streams again.
        assertEquals(0, resolver.query(stored, null, null, null, null)!!.use { it.count })
        rule.onNodeWithContentDescription("Play").performClick()
        assertEquals("https://media.podcasts.example/4201.mp3", app.startedService(PodcastPlaybackService.ACTION_PLAY_ITEM).getStringExtra(PodcastPlaybackService.EXTRA_SOURCE))
    }

    @Test
    fun streamingAsksFirstOffWifiThenPlaysThroughTheService() {
        openListening()
        app.click("Tech Tonight")
        app.click("Phones That Fold")
        app.waitFor("Episode notes")
        rule.onNodeWithContentDescription("Play").performClick()
        app.waitFor("Play episode online?")
        app.click("Confirm", substring = false)
        val started = app.startedService(PodcastPlaybackService.ACTION_PLAY_ITEM)
        assertEquals("https://media.podcasts.example/4201.mp3", started.getStringExtra(PodcastPlaybackService.EXTRA_SOURCE))
        // The host has no media decoder: the shadow player is told the stream's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(started.getStringExtra(PodcastPlaybackService.EXTRA_SOURCE)), ShadowMediaPlayer.MediaInfo(1_800_000, 0))
        // Builds the service from that same intent and runs one start command, so it posts its
        // foreground notification with the episode title.
        val service = Robolectric.buildService(PodcastPlaybackService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Phones That Fold", notification.extras.getString(Notification.EXTRA_TITLE))
        app.click("Phones That Fold")
        app.waitFor("Now Playing")
        app.click("15s ↷")
        // The "15s ↷" button must send a seek-by intent of 15,000 ms.
        assertEquals(15_000, app.startedService(PodcastPlaybackService.ACTION_SEEK_BY).getIntExtra(PodcastPlaybackService.EXTRA_SEEK_MILLIS, 0))
        rule.onNodeWithContentDescription("Pause").performClick()
        // Pause must also reach the service as an intent.
        app.startedService(PodcastPlaybackService.ACTION_PAUSE)
    }
}

/**
 * Puts two songs in the device media store and grants the runtime audio permission. Then checks
 * the count, the artist grouping and that a track plays through the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LocalAudioJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun localAudioAsksForPermissionThenGroupsAndPlaysTracks() {
        // The device's media store holds two songs: the host has no media on it.
        fun song(title: String, track: Int, name: String) = ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, "Mara")
            put(MediaStore.Audio.Media.ALBUM, "Waters")
            put(MediaStore.Audio.Media.TRACK, track)
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/")
            put(MediaStore.Audio.Media.GENRE, "Folk")
        }
        val resolver = rule.activity.contentResolver
        // River Song's inserted Uri is kept to compare with the source later sent to the service.
        val river = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song("River Song", 2, "river.mp3"))
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song("Hill Song", 1, "hill.mp3"))
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.click("Local", substring = false)
        // Opening Local requests the permission; the wait lasts until Robolectric has recorded
        // that request.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests, so the grant is recorded and the result
        // callback is called by hand on the UI thread.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        app.waitFor("2 audio files")
        app.click("Artist", substring = false)
        app.click("Mara", substring = false)
        // Both songs share one artist, so its group lists Hill Song as well.
        app.waitFor("Hill Song")
        app.click("River Song")
        val started = app.startedService(PodcastPlaybackService.ACTION_PLAY_ITEM)
        // A local track is played from its media-store Uri.
        assertEquals(river.toString(), started.getStringExtra(PodcastPlaybackService.EXTRA_SOURCE))
    }
}
