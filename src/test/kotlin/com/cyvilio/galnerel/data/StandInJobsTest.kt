/*
 * Runs the app's repositories against StandInServer over HTTPS, served with a Conscrypt provider,
 * through the connection setup the app uses. The study test walks one chain where each call feeds
 * the next: sign-up, sign-in, today's lesson, its story, the exercise, an attempt, history, a
 * review, then a magazine's manifest and chapter. The podcast tests cover search, trending,
 * episodes, downloads and the rules for mapping directory answers. One more test races two
 * searches in ListeningViewModel.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.listening.ListeningViewModel
import com.cyvilio.galnerel.listening.PodcastWifiChecker
import com.cyvilio.galnerel.model.AnswerChoice
import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.ReviewRequest
import com.cyvilio.galnerel.productionConnection
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.conscrypt.Conscrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The app's repositories, built as App builds them, against the stand-ins on their real host names. */
@RunWith(RobolectricTestRunner::class)
class StandInJobsTest {
    /**
     * Runs once per test instance, so the HTTPS server is up before any repository in a test makes
     * a request.
     */
    init {
        StandInServer.startHttps(Conscrypt.newProvider())
    }

    @Test
    fun studyJobsRunAgainstTheBackend() = runBlocking {
        val repository = GalneRelRepository(MemorySessionStore(), productionConnection())
        // The nanosecond suffix gives each run a fresh address, so sign-up does not collide with
        // an account made earlier.
        val email = "jobs-${System.nanoTime()}@example.com"
        repository.signUp("Jobs Reader", email, "secret-pass", "secret-pass")
        repository.signOut()
        assertEquals(email, repository.signIn(email, "secret-pass").email)
        val lesson = repository.today().lesson!!
        val story = repository.story(lesson.id, lesson.revisionId)
        assertEquals("Street markets open early in many towns.", story.background?.en)
        val exercise = repository.exercise(story.id, story.revisionId)
        // Each answer picks the option id "o-" plus the question's vocabulary id, which the server
        // scores as correct, so the score must equal the maximum.
        val answers = exercise.questions.map { question -> AnswerChoice(question.id, "o-${question.vocabularyId}") }
        val result = repository.submitAttempt(exercise.exerciseId, AttemptRequest(story.revisionId, "attempt-1", answers))
        assertEquals(result.maxScore, result.score)
        assertEquals(listOf(story.title), repository.history(null, 20).items.map { it.title })
        val review = repository.reviews().items.first()
        // The review is answered the same way, with the card id after "o-", and must come back
        // correct at stage 1.
        val reviewed = repository.submitReview(review.reviewItemId, ReviewRequest(review.progressRevision, "review-1", "o-${review.card.id}"))
        assertTrue(reviewed.correct && reviewed.stage == 1)
        val library = repository.library()
        // The library must hold exactly one magazine issue; single throws otherwise.
        val magazine = library.books.single { it.kind == "magazine_issue" }
        val manifest = repository.bookManifest(magazine.id)
        assertEquals("The bridge reopened.", repository.bookChapter(magazine.id, manifest.chapters.first().id).blocks.single().text)
    }

    @Test
    fun podcastJobsRunAgainstTheDirectory() = runBlocking {
        val podcasts = PodcastRepository(blobs = MemoryBlobStore(), country = "us", ownerId = "jobs")
        assertEquals(listOf("Everyday English Talk"), podcasts.search("english").map { it.title })
        val trending = podcasts.trending()
        // For country "us", trending holds these three shows in this order.
        assertEquals(listOf(3001L, 3002L, 3003L), trending.map { it.id })
        assertEquals(listOf("Ordering Coffee", "Asking for Directions"), podcasts.episodes(trending[0]).map { it.title })
        val fromFeed = podcasts.episodes(trending[1])
        // Feed durations arrive as milliseconds: 600,000 is 10 minutes and 3,725,000 is 1 h 2 min
        // 5 s.
        assertEquals(listOf(600_000L, 3_725_000L), fromFeed.map { it.durationMillis })
        // Downloading the first feed episode must make it the only downloaded item, with non-empty
        // stored audio.
        podcasts.download(fromFeed.first())
        assertEquals(listOf(fromFeed.first().id), podcasts.downloaded().map { it.id })
        assertTrue(podcasts.downloadedAudio(fromFeed.first().id)!!.isNotEmpty())
    }

    /**
     * An interceptor holds the "science" request until the newer "english" results are on screen,
     * so the older search finishes last; the state must still show the newer query and its
     * results.
     */
    @Test
    fun anOlderSearchFinishingLastLeavesTheNewerQuerysResults() = runBlocking {
        val newerShown = CompletableDeferred<Unit>()
        val client = createGalneRelHttpClient().apply {
            plugin(HttpSend).intercept { request ->
                if (request.url.parameters["term"] == "science") newerShown.await()
                execute(request)
            }
        }
        val podcasts = PodcastRepository(MemoryBlobStore(), client, "us", "race")
        lateinit var model: ListeningViewModel
        // ListeningViewModel is given this scope, so coroutineScope returns only after both
        // searches, including the held one, have finished.
        coroutineScope {
            model = ListeningViewModel(podcasts, this, object : PodcastWifiChecker { override fun isWifiConnected() = true })
            model.search("science")
            model.search("english")
            // The first non-empty results can only be the english ones while science is held; the
            // held request is released right after.
            model.state.first { it.searchResults.isNotEmpty() }
            newerShown.complete(Unit)
        }
        assertEquals("english", model.state.value.query)
        assertEquals(listOf("Everyday English Talk"), model.state.value.searchResults.map { it.title })
    }

    @Test
    fun directoryAnswersMapToShowsAndEpisodesByTheirRules() = runBlocking {
        val podcasts = PodcastRepository(blobs = MemoryBlobStore(), country = "GB", ownerId = "rules")
        // With country "GB" the directory ranks two shows, in the opposite order to "us".
        assertEquals(listOf(3002L, 3001L), podcasts.trending().map { it.id })
        val show = podcasts.search("english").single()
        assertEquals("Short conversations for learners.", show.description)
        assertEquals("https://feeds.podcasts.example/3001.xml", show.feedUrl)
        val feedShow = podcasts.search("science").single()
        val first = podcasts.episodes(feedShow).first()
        // Expected episode id: show id 3002 in the high 32 bits and the low 32 bits of the guid
        // string's hashCode in the low bits.
        assertEquals((3002L shl 32) or ("urn:episode:4101".hashCode().toLong() and 0xffffffffL), first.id)
        assertEquals("https://media.podcasts.example/4101.mp3", first.audioUrl)
        // securePodcastAudioUrl switches this host to https, in the scheme and in the "proto/http"
        // path segment, and leaves other hosts' http URLs unchanged.
        assertEquals("https://open.live.bbc.co.uk/x/proto/https/a.mp3", securePodcastAudioUrl("http://open.live.bbc.co.uk/x/proto/http/a.mp3"))
        assertEquals("http://other.example/a.mp3", securePodcastAudioUrl("http://other.example/a.mp3"))
    }
}
