package com.cyvilio.galnerel.listening

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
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
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ListeningMoreJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun openListening() {
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.waitFor("DISCOVER")
    }

    @Test
    fun searchShowsTheTopListUntilAQueryThenItsResults() {
        openListening()
        app.click("Search podcasts")
        app.waitFor("Top 10 podcasts in US")
        app.type("Search podcasts", "science")
        rule.onNodeWithContentDescription("Search podcasts").performClick()
        app.waitFor("Results for “science”")
        app.waitFor("Science in Plain Words")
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

    @Test
    fun downloadAndDeleteAnEpisodeWithWifiOnlyOff() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.waitFor("Download over Wi-Fi only")
        rule.onNode(isToggleable() and hasAnySibling(hasText("Download over Wi-Fi only"))).performScrollTo().performClick()
        app.click("Listening", substring = false)
        app.click("Tech Tonight")
        app.click("Phones That Fold")
        app.click("↓ Download")
        app.waitFor("Episode download complete")
        app.waitFor("✓ Downloaded")
        app.click("✓ Downloaded")
        app.click("Delete", substring = false)
        app.waitFor("↓ Download")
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
        val service = Robolectric.buildService(PodcastPlaybackService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Phones That Fold", notification.extras.getString(Notification.EXTRA_TITLE))
        app.click("Phones That Fold")
        app.waitFor("Now Playing")
        app.click("15s ↷")
        assertEquals(15_000, app.startedService(PodcastPlaybackService.ACTION_SEEK_BY).getIntExtra(PodcastPlaybackService.EXTRA_SEEK_MILLIS, 0))
        rule.onNodeWithContentDescription("Pause").performClick()
        app.startedService(PodcastPlaybackService.ACTION_PAUSE)
    }
}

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
        Robolectric.buildContentProvider(DeviceAudio::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        app.signUpAndOnboard()
        app.click("Listening", substring = false)
        app.click("Local", substring = false)
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        app.waitFor("2 audio files")
        app.click("Artist", substring = false)
        app.click("Mara", substring = false)
        app.waitFor("Hill Song")
        app.click("River Song")
        val started = app.startedService(PodcastPlaybackService.ACTION_PLAY_ITEM)
        assertEquals("content://media/external/audio/media/11", started.getStringExtra(PodcastPlaybackService.EXTRA_SOURCE))
    }
}

/** The device's media store, holding two songs: the host has no media on it. */
class DeviceAudio : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
        if (uri != MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) null else MatrixCursor(arrayOf("_id", "title", "artist", "album", "track", "_display_name", "relative_path", "genre")).apply {
            addRow(arrayOf<Any>(11L, "River Song", "Mara", "Waters", 2L, "river.mp3", "Music/", "Folk"))
            addRow(arrayOf<Any>(12L, "Hill Song", "Mara", "Waters", 1L, "hill.mp3", "Music/", "Folk"))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
