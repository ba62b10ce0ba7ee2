/*
 * Runs podcast audio in a foreground service around one MediaPlayer and one MediaSession. Start
 * intents handled in onStartCommand, the session callbacks and the notification buttons all lead
 * to the same resume, pause, seek and stop methods. Those methods share the playWhenReady,
 * prepared and pendingSeekMillis flags, so commands sent before preparation finishes are kept and
 * applied in onPrepared. Each change is pushed out through publishState, publishMetadata and
 * updateNotification, and all three read the same title, artwork and player fields. The companion
 * keeps a static reference to the live instance, which other code uses to read the position and
 * duration.
 */
package com.cyvilio.galnerel.listening

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.IBinder
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PodcastPlaybackService : Service() {
    private lateinit var session: MediaSession
    private var player: MediaPlayer? = null
    /**
     * Records whether the user wants playback, whether or not the player can play yet. onPrepared
     * starts playback when this is true, ACTION_TOGGLE branches on it, and the notification picks
     * its Play or Pause button from it.
     */
    private var playWhenReady = false
    /**
     * True only from onPrepared until the next startItem or stopPlayback. Every position,
     * duration, start and pause call on the player is guarded by it, because MediaPlayer does not
     * accept those calls before preparation.
     */
    private var prepared = false
    /**
     * A seek requested before preparation. onPrepared applies it once and clears it, and a new
     * item or a stop also discards it.
     */
    private var pendingSeekMillis: Long? = null
    private var title = "Podcast"
    private var showTitle = "iReadly"
    /**
     * Also marks which item is current: loadArtwork compares it with the URL it fetched and drops
     * the image if they differ.
     */
    private var artworkUrl = ""
    private var artwork: Bitmap? = null
    /**
     * The Main dispatcher makes coroutine results touch the service fields on the main thread.
     * SupervisorJob keeps one failed child from cancelling the scope, and onDestroy cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Read by the companion functions. onDestroy clears it only if it still points at this
        // instance.
        activeService = this
        val becomingNoisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // From Tiramisu the export flag can be passed, and RECEIVER_NOT_EXPORTED registers the
        // receiver as not exported. Older versions only have the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(becomingNoisyReceiver, becomingNoisyFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(becomingNoisyReceiver, becomingNoisyFilter)
        }
        // Notification channels exist from O onward. Creating a channel that already exists
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Podcast playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Media buttons and session controllers are routed into the same private methods that the
        // service intents use.
        session = MediaSession(this, "GalneRel Podcasts").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = resumePlayback()
                override fun onPause() = pausePlayback()
                override fun onRewind() = seekBy(-skipMillis)
                override fun onFastForward() = seekBy(skipMillis)
                override fun onSeekTo(pos: Long) = seekTo(pos)
                override fun onStop() = stopPlayback()
            })
            isActive = true
        }
        // Gives the session a paused state at position 0 before any item is loaded.
        publishState(false)
    }

    /**
     * A null or unknown action is ignored. START_NOT_STICKY stops the system from restarting the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY_ITEM -> startItem(intent)
            ACTION_RESUME -> resumePlayback()
            ACTION_PAUSE -> pausePlayback()
            // Branches on the requested state, not on the player's. A toggle during preparation
            // therefore cancels the automatic start.
            ACTION_TOGGLE -> if (playWhenReady) pausePlayback() else resumePlayback()
            ACTION_BACK -> seekBy(-skipMillis)
            ACTION_FORWARD -> seekBy(skipMillis)
            // A missing extra defaults to 0, which leaves the position unchanged once prepared.
            ACTION_SEEK_BY -> seekBy(intent.getIntExtra(EXTRA_SEEK_MILLIS, 0))
            ACTION_SEEK_TO -> seekTo(intent.getLongExtra(EXTRA_POSITION_MILLIS, 0L))
            ACTION_STOP -> stopPlayback()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A missing or blank source stops the service instead of loading anything.
     */
    private fun startItem(intent: Intent) {
        val source = intent.getStringExtra(EXTRA_SOURCE)?.takeIf { it.isNotBlank() } ?: run {
            stopSelf()
            return
        }
        // The previous item's player is released first, so the old and new players never exist
        // together. The flags are then reset for the new item.
        player?.release()
        player = null
        prepared = false
        pendingSeekMillis = null
        // Set before preparing, so onPrepared starts playback without a separate resume.
        playWhenReady = true
        title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Podcast"
        // Without a show name, the app's own label is shown as the artist.
        showTitle = intent.getStringExtra(EXTRA_SHOW)?.takeIf { it.isNotBlank() }
            ?: applicationInfo.loadLabel(packageManager).toString()
        artworkUrl = intent.getStringExtra(EXTRA_ARTWORK).orEmpty()
        // Cleared so the previous item's image never appears next to the new title.
        artwork = null
        // Metadata, state and the foreground notification go out before prepareAsync. The session
        // and notification exist while a slow stream is still preparing.
        publishMetadata()
        publishState(false)
        startForeground(NOTIFICATION_ID, notification())
        val nextPlayer = MediaPlayer()
        player = nextPlayer
        try {
            // http and https sources are passed as strings. Anything else is parsed as a Uri and
            // opened through this Context.
            if (source.startsWith("https://") || source.startsWith("http://")) {
                nextPlayer.setDataSource(source)
            } else {
                nextPlayer.setDataSource(this, Uri.parse(source))
            }
            // prepared is set first, so the queued seekTo runs instead of being queued again. The
            // seek happens before start, and the metadata is republished because the duration is
            // now known.
            nextPlayer.setOnPreparedListener {
                prepared = true
                pendingSeekMillis?.let {
                    pendingSeekMillis = null
                    seekTo(it)
                }
                publishMetadata()
                if (playWhenReady) resumePlayback()
            }
            // The player is kept and prepared stays true. By MediaPlayer's rules, a later start()
            // from the completed state plays again from the beginning.
            nextPlayer.setOnCompletionListener {
                playWhenReady = false
                publishState(false)
                updateNotification()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            nextPlayer.setOnErrorListener { _, _, _ ->
                stopPlayback()
                true
            }
            nextPlayer.prepareAsync()
            // Artwork is only fetched after setDataSource and prepareAsync have not thrown.
            loadArtwork(artworkUrl)
        } catch (error: Exception) {
            stopPlayback()
        }
    }

    /**
     * Before preparation this only sets the flag and reports a paused state. onPrepared calls this
     * method again once the player can start.
     */
    private fun resumePlayback() {
        playWhenReady = true
        if (prepared) player?.start()
        publishState(prepared)
        updateNotification()
    }

    private fun pausePlayback() {
        playWhenReady = false
        if (prepared) player?.pause()
        publishState(false)
        updateNotification()
    }

    /**
     * Before preparation the position is stored, clamped at 0. Afterwards it is clamped to the
     * duration, or only at 0 when the duration is not positive. For example, 610000 ms on a 600000
     * ms item seeks to 600000.
     */
    private fun seekTo(position: Long) {
        if (!prepared) {
            pendingSeekMillis = position.coerceAtLeast(0L)
            return
        }
        val maximum = player?.duration?.toLong()?.takeIf { it > 0L } ?: Long.MAX_VALUE
        player?.seekTo(position.coerceIn(0L, maximum).toInt())
        // Publishes the new position with the current requested playing flag.
        publishState(playWhenReady)
    }

    /**
     * Ignored, not queued, before preparation. For example, rewinding 15000 ms from 10000 ms gives
     * -5000, which seekTo clamps to 0.
     */
    private fun seekBy(milliseconds: Int) {
        if (!prepared) return
        player?.let { current ->
            seekTo(current.currentPosition.toLong() + milliseconds)
        }
    }

    /**
     * Clears the session metadata and removes the notification with stopForeground(true). stopSelf
     * then ends the service, and onDestroy releases the session.
     */
    private fun stopPlayback() {
        playWhenReady = false
        prepared = false
        pendingSeekMillis = null
        player?.release()
        player = null
        publishState(false)
        session.setMetadata(null)
        stopForeground(true)
        stopSelf()
    }

    /**
     * The position is reported only when prepared, otherwise 0. A speed of 1 or 0 lets controllers
     * advance the progress only while playing.
     */
    private fun publishState(playing: Boolean) {
        val position = if (prepared) player?.currentPosition?.toLong() ?: 0L else 0L
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY
                        or PlaybackState.ACTION_PAUSE
                        or PlaybackState.ACTION_PLAY_PAUSE
                        or PlaybackState.ACTION_REWIND
                        or PlaybackState.ACTION_FAST_FORWARD
                        or PlaybackState.ACTION_SEEK_TO
                        or PlaybackState.ACTION_STOP
                )
                .setState(
                    if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    position,
                    if (playing) 1f else 0f
                )
                .build()
        )
        AndroidPodcastPlaybackState.publish(playing)
    }

    private fun publishMetadata() {
        val metadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, showTitle)
            .apply {
                // Duration is left out until preparation reports a positive value, so an unknown
                // length never appears as a real one.
                val duration = if (prepared) player?.duration?.toLong() ?: 0L else 0L
                if (duration > 0L) putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                artwork?.let { putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
            }
            .build()
        session.setMetadata(metadata)
    }

    /**
     * Does nothing once the player is gone, so a stopped service never posts its notification
     * again.
     */
    private fun updateNotification() {
        if (player == null) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification())
    }

    /**
     * Tapping the notification opens the app's launch activity, if it has one. The compact view
     * indexes 0, 1 and 2 select back, toggle and forward, in the order the actions are added.
     */
    private fun notification(): Notification {
        val content = packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID).also { it.setColorized(true) }
        } else {
            Notification.Builder(this)
        })
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(showTitle)
            .setLargeIcon(artwork)
            .setContentIntent(content)
            .setColor(Color.rgb(28, 83, 66))
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .addAction(skipAction(backward = true))
            .addAction(
                if (playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playWhenReady) "Pause" else "Play",
                action(ACTION_TOGGLE, 2)
            )
            .addAction(skipAction(backward = false))
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    /**
     * Uses request codes 1, 2 and 3 for the three buttons. FLAG_UPDATE_CURRENT replaces the extras
     * of a matching PendingIntent.
     */
    private fun action(name: String, requestCode: Int): PendingIntent {
        return PendingIntent.getService(
            this,
            requestCode,
            Intent(this, PodcastPlaybackService::class.java).setAction(name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Draws the button icon at runtime on a 96×96 bitmap: a circular arc, an arrowhead and the
     * skip length in seconds, for example 15000 / 1000 = "15". The forward drawing mirrors the
     * backward one about x = 48 (10 ↔ 86, 30 ↔ 66). The backward arc sweeps counter-clockwise from
     * -50°, and the forward arc sweeps clockwise from 230°.
     */
    private fun skipAction(backward: Boolean): Notification.Action {
        val seconds = skipMillis / 1_000
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 7f
            strokeCap = Paint.Cap.ROUND
        }
        val circle = RectF(9f, 9f, 87f, 87f)
        if (backward) {
            canvas.drawArc(circle, -50f, -255f, false, stroke)
            val head = Path().apply {
                moveTo(10f, 19f)
                lineTo(10f, 39f)
                lineTo(30f, 35f)
            }
            canvas.drawPath(head, stroke)
        } else {
            canvas.drawArc(circle, 230f, 255f, false, stroke)
            val head = Path().apply {
                moveTo(86f, 19f)
                lineTo(86f, 39f)
                lineTo(66f, 35f)
            }
            canvas.drawPath(head, stroke)
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
            textSize = 35f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(seconds.toString(), 48f, 61f, textPaint)
        return Notification.Action.Builder(
            Icon.createWithBitmap(bitmap),
            if (backward) "Back $seconds seconds" else "Forward $seconds seconds",
            action(
                if (backward) ACTION_BACK else ACTION_FORWARD,
                if (backward) 1 else 3
            )
        ).build()
    }

    /**
     * Only https URLs are fetched. Reading happens on IO with 10 s connect and read timeouts, and
     * any exception gives null.
     */
    private fun loadArtwork(url: String) {
        if (!url.startsWith("https://")) return
        scope.launch {
            val image = withContext(Dispatchers.IO) {
                try {
                    val connection = URL(url).openConnection().apply {
                        connectTimeout = 10_000
                        readTimeout = 10_000
                    }
                    val input = connection.getInputStream()
                    input.use {
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(16 * 1024)
                        var total = 0
                        // Artwork larger than 4 MiB is discarded rather than decoded.
                        while (total <= 4 * 1024 * 1024) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            total += read
                        }
                        output.toByteArray()
                            .takeIf { it.size <= 4 * 1024 * 1024 }
                            ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    }
                } catch (error: Exception) {
                    null
                }
            }
            // Back on Main, the image is dropped if another item has started, decoding failed, or
            // playback has stopped.
            if (artworkUrl != url || image == null || player == null) return@launch
            artwork = image
            publishMetadata()
            updateNotification()
        }
    }

    /**
     * The scope is cancelled before the player and session are released, so a pending artwork load
     * cannot touch them. Publishing false leaves the shared state showing not playing.
     */
    override fun onDestroy() {
        if (activeService === this) activeService = null
        unregisterReceiver(becomingNoisyReceiver)
        scope.cancel()
        player?.release()
        player = null
        session.release()
        AndroidPodcastPlaybackState.publish(false)
        super.onDestroy()
    }

    companion object {
        const val ACTION_PLAY_ITEM = "com.cyvilio.galnerel.podcast.PLAY_ITEM"
        const val ACTION_RESUME = "com.cyvilio.galnerel.podcast.RESUME"
        const val ACTION_PAUSE = "com.cyvilio.galnerel.podcast.PAUSE"
        const val ACTION_TOGGLE = "com.cyvilio.galnerel.podcast.TOGGLE"
        const val ACTION_BACK = "com.cyvilio.galnerel.podcast.BACK"
        const val ACTION_FORWARD = "com.cyvilio.galnerel.podcast.FORWARD"
        const val ACTION_SEEK_BY = "com.cyvilio.galnerel.podcast.SEEK_BY"
        const val ACTION_SEEK_TO = "com.cyvilio.galnerel.podcast.SEEK_TO"
        const val ACTION_STOP = "com.cyvilio.galnerel.podcast.STOP"
        const val EXTRA_SOURCE = "source"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SHOW = "show"
        const val EXTRA_ARTWORK = "artwork"
        const val EXTRA_SEEK_MILLIS = "seek_millis"
        const val EXTRA_POSITION_MILLIS = "position_millis"

        private const val CHANNEL_ID = "galnerel-podcast-playback"
        private const val NOTIFICATION_ID = 1604
        private const val skipMillis = 15_000
        @Volatile private var activeService: PodcastPlaybackService? = null

        /**
         * Returns 0 when no service is running, the player is not prepared, or reading the player
         * throws.
         */
        fun currentPositionMillis(): Long {
            val service = activeService
            val position = if (service?.prepared == true) {
                runCatching { service.player?.currentPosition?.toLong() }.getOrNull()
            } else {
                null
            }
            return position ?: 0L
        }

        /**
         * A duration of zero or less, such as an unknown stream length, is reported as 0.
         */
        fun currentDurationMillis(): Long {
            val service = activeService
            val duration = if (service?.prepared == true) {
                runCatching { service.player?.duration?.toLong() }.getOrNull()
            } else {
                null
            }
            return duration?.takeIf { it > 0L } ?: 0L
        }
    }

    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, but only
     * while playback is requested.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY && playWhenReady) {
                pausePlayback()
            }
        }
    }
}
