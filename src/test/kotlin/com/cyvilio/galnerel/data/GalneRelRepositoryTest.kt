/*
 * Exercises GalneRelRepository against BackendStandIn served over local HTTP. Sessions are held in
 * MemorySessionStore, and a clock the tests move by hand expires tokens and brings reviews due.
 * sampleEpub and MemoryBlobStore run the local EPUB path against localhost port 1, so those tests
 * pass only if local books make no network calls. The tests cover error messages, token refresh,
 * the library, reader assets and progress revisions, history paging, review modes and membership
 * calls.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.AnswerChoice
import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.ReviewRequest
import com.cyvilio.galnerel.model.SettingsPatch
import io.documentnode.epub4kmp.util.StringUtil
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.StandInServer

/** Blob store held in memory, as the app's file store would hold it on a device. */
class MemoryBlobStore : LocalBookBlobStore {
    /**
     * Public, so a test can inspect what the repository stored.
     */
    val values = mutableMapOf<String, String>()
    override suspend fun put(id: String, value: String) { values[id] = value }
    override suspend fun get(id: String): String? = values[id]
    override suspend fun remove(id: String) { values.remove(id) }
}

/** A small EPUB: one chapter with a heading, a list, a table and an image, and a spine item that is missing. */
fun sampleEpub(): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
        fun entry(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        // Written like any other entry; parseEpub never reads it.
        entry("mimetype", "application/epub+zip")
        entry("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
        // The dc:-prefixed names rely on local-name matching in parseEpub. The item "gone" sits in
        // the spine but its file is never written, so it is skipped.
        entry("OEBPS/content.opf", """<package><metadata><dc:title>Small Book</dc:title><dc:creator>Ann Lee</dc:creator><dc:language>en</dc:language></metadata>
            <manifest><item id="c1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/><item id="img" href="img/cover.png" media-type="image/png" properties="cover-image"/>
            <item id="gone" href="text/gone.xhtml" media-type="application/xhtml+xml"/></manifest>
            <spine><itemref idref="c1"/><itemref idref="gone"/></spine></package>""")
        // The body yields heading, paragraph, list item, table and image, in that order. The ul is
        // walked rather than added, and ../img/cover.png resolves to OEBPS/img/cover.png.
        entry("OEBPS/text/ch1.xhtml", """<html><body><h1>Opening</h1><p>First <em>words</em>.</p><ul><li>One</li></ul>
            <table><tr><th>A</th></tr><tr><td>B</td></tr></table><img src="../img/cover.png" alt="Cover"/></body></html>""")
        // The same PNG bytes are later compared with the cover and asset reads.
        zip.putNextEntry(ZipEntry("OEBPS/img/cover.png")); zip.write(BackendStandIn.placeholderPng); zip.closeEntry()
    }
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class GalneRelRepositoryTest {
    // Mutable, so a test can move time on the backend, which reads it through the now lambda.
    private var clock = Instant.parse("2026-12-16T10:00:00Z")
    private val server = StandInServer(BackendStandIn(now = { clock }))
    // start() runs when the test instance is built and returns the port the base URL uses; stop()
    // runs after each test.
    private val port = server.start()
    private val store = MemorySessionStore()
    private val repository = GalneRelRepository(store, ConnectionSettings("http://localhost:$port/api/galnerel/v1"))

    @After
    fun stop() = server.stop()

    // Later tests rely on this leaving id and refresh tokens in the store.
    private suspend fun signedUp() = repository.signUp("Reader One", "reader@example.com", "secret-pass", "secret-pass")

    @Test
    fun signInStoresTokensAndErrorsBecomeMessages() = runBlocking {
        signedUp()
        repository.signOut()
        try {
            repository.signIn("reader@example.com", "wrong-pass")
            fail("a wrong password must fail")
        } catch (error: ApiFailure) {
            // The server's error arrives as ApiFailure, whose message is the user-facing text.
            assertEquals("Email or password is incorrect.", error.message)
        }
        // After signOut and a failed sign-in, no id token is left behind.
        assertNull(store.get("idToken"))
        val user = repository.signIn("reader@example.com", "secret-pass")
        assertEquals("reader@example.com", user.email)
        assertTrue(repository.signedIn && store.get("idToken") != null && store.get("refreshToken") != null)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndAFailedRefreshSignsOut() = runBlocking {
        signedUp()
        val firstRefresh = store.get("refreshToken")
        // Two hours on, the id token counts as expired, so the next call must refresh first.
        clock = clock.plusSeconds(7200)
        assertEquals("B1", repository.settings().cefrLevel)
        // The refresh rotated the refresh token, so the stored value changed.
        assertNotEquals(firstRefresh, store.get("refreshToken"))

        // With no id token and an unknown refresh token, the refresh fails with 401 and signedIn
        // turns false.
        store.put("idToken", null)
        store.put("refreshToken", "unknown")
        try {
            repository.membershipPoints()
            fail("an unknown refresh token must fail")
        } catch (error: ApiFailure) {
            assertEquals(401, error.status)
        }
        assertTrue(!repository.signedIn)
    }

    @Test
    fun theLibrarySetsUpTheReaderAccountOnItsConflictThenRetries() = runBlocking {
        signedUp()
        // Only the outcome is checked: the ids in this order and a cover URL under the ireader
        // publications path.
        val library = repository.library()
        assertEquals(listOf("garden-book", "sea-stories", "city-weekly-12"), library.books.map { it.id })
        assertTrue(library.books.first().coverUrl!!.endsWith("/api/ireader/v1/publications/garden-book/cover"))
    }

    @Test
    fun localBooksNeverReachTheNetwork() = runBlocking {
        val blobs = MemoryBlobStore()
        // Nothing is expected to answer on localhost port 1, so any network call would fail the
        // test.
        val offline = GalneRelRepository(MemorySessionStore(), ConnectionSettings("http://localhost:1/api/galnerel/v1"), localBooks = LocalEpubRepository(blobs))
        val book = offline.importLocalEpub("small.epub", sampleEpub())
        assertEquals("Small Book", book.title)
        val manifest = offline.bookManifest(book.id)
        assertEquals(listOf("Opening"), manifest.chapters.map { it.title })
        val chapter = offline.bookChapter(book.id, manifest.chapters.single().id)
        // One block per top-level block in the sample chapter, in document order.
        assertEquals(listOf("heading", "paragraph", "list_item", "table", "image"), chapter.blocks.map { it.type })
        assertEquals(BackendStandIn.placeholderPng.toList(), offline.bookCover(book.id)!!.toList())
        // The offline library lists only the imported book.
        assertEquals(listOf(book.id), offline.library().books.map { it.id })
    }

    @Test
    fun readerAssetsMustBelongToTheBookAndStaleProgressIsRefused() = runBlocking {
        signedUp()
        repository.library()
        repository.redeemBook("garden-book")
        // An asset is served only when its URL names this book's publication path on the
        // configured server.
        assertEquals(BackendStandIn.placeholderPng.toList(), repository.bookAsset("garden-book", "/api/ireader/v1/publications/garden-book/assets/sprout")!!.toList())
        // A path under another book's id gives null instead of a fetch.
        assertNull(repository.bookAsset("garden-book", "/api/ireader/v1/publications/sea-stories/assets/sprout"))
        // A URL on another host gives null even though the path matches.
        assertNull(repository.bookAsset("garden-book", "https://elsewhere.example/publications/garden-book/assets/sprout"))
        repository.saveBookProgress("garden-book", "v1", "ch2", 0, 0.5)
        // The first save yields revision 1.
        assertEquals(1, repository.bookProgress("garden-book")?.revision)
        try {
            // The second save is refused with 409 as a stale revision.
            repository.saveBookProgress("garden-book", "v1", "ch1", 0, 0.0)
            fail("a stale revision must be refused")
        } catch (error: ApiFailure) {
            assertEquals(409, error.status)
        }
    }

    @Test
    fun localImportRefusesLargeAndBrokenFilesAndServesItsOwnImages() = runBlocking {
        val local = LocalEpubRepository(MemoryBlobStore())
        val offline = GalneRelRepository(MemorySessionStore(), ConnectionSettings("http://localhost:1/api/galnerel/v1"), localBooks = local)
        // 30,000,001 bytes is one byte over the limit the message states.
        assertEquals("EPUB must be smaller than 30 MB.", runCatching { local.import("big.epub", ByteArray(30_000_001)) }.exceptionOrNull()?.message)
        // A valid zip without container.xml fails with the same message parseEpub uses for every
        // missing piece.
        val notEpub = ByteArrayOutputStream().also { ZipOutputStream(it).use { zip -> zip.putNextEntry(ZipEntry("a.txt")); zip.write(1) } }.toByteArray()
        assertEquals("This is not an EPUB file.", runCatching { local.import("a.epub", notEpub) }.exceptionOrNull()?.message)
        val book = offline.importLocalEpub("small.epub", sampleEpub())
        val image = offline.bookChapter(book.id, offline.bookManifest(book.id).chapters.single().id).blocks.single { it.type == "image" }.src!!
        // Chapter images carry local-asset:<book id>:<path>, and here the path ends with the
        // resolved img/cover.png.
        assertTrue(image.startsWith("local-asset:${book.id}:") && image.endsWith("img/cover.png"))
        assertEquals(BackendStandIn.placeholderPng.toList(), offline.bookAsset(book.id, image)!!.toList())
        // A reference naming a different book id is refused with null.
        assertNull(offline.bookAsset(book.id, "local-asset:local:other:OEBPS/img/cover.png"))
        // collapsePathDots keeps leading .. segments it cannot collapse, whereas safePath throws
        // on them.
        assertEquals(listOf("../a.png", "../b.png"), listOf("../a.png", "a/../../b.png").map(StringUtil::collapsePathDots))
    }

    @Test
    fun historyPagesByCursorAndReviewsMoveThroughTheirModes() = runBlocking {
        signedUp()
        repository.saveSettings(repository.settings().let { SettingsPatch("A2", it.studyTimezone, it.display) })
        val lesson = repository.today().lesson!!
        val exercise = repository.exercise(lesson.id, lesson.revisionId)
        // The first attempt answers each question with o-<vocabularyId>; the second sends no
        // answers.
        repository.submitAttempt(exercise.exerciseId, AttemptRequest(lesson.revisionId, "first", exercise.questions.map { AnswerChoice(it.id, "o-${it.vocabularyId}") }))
        repository.submitAttempt(exercise.exerciseId, AttemptRequest(lesson.revisionId, "second", emptyList()))
        val page = repository.history(null, 1)
        // With a page size of 1 the newest attempt comes first and scores 0. Its cursor leads to
        // the first attempt, which scores 2.
        assertEquals(0, page.items.single().score)
        assertEquals(2, repository.history(page.nextCursor, 1).items.single().score)
        val item = repository.reviews().items.first()
        assertEquals("word_bank", item.mode)
        val answered = repository.submitReview(item.reviewItemId, ReviewRequest(item.progressRevision, "r-1", "o-${item.card.id}"))
        assertEquals(1, answered.stage)
        // Two days later the item answered to stage 1 is due again, and it now asks for a self
        // rating.
        clock = clock.plusSeconds(2 * 86_400)
        val again = repository.reviews().items.first { it.reviewItemId == item.reviewItemId }
        assertEquals("self_rating", again.mode)
        // Rating "again" drops the stage back to 0.
        assertEquals(0, repository.submitReview(again.reviewItemId, ReviewRequest(again.progressRevision, "r-2", rating = "again")).stage)
    }

    @Test
    fun payPalRefreshAndCancelKeepTheAccountUnpaid() = runBlocking {
        signedUp()
        // Refresh and cancel both reach the server, yet the account type stays free throughout.
        assertEquals("free", repository.refreshPaypalMembership().accountType)
        assertEquals("CANCELLED", repository.cancelPaypalMembership("sub-1").state)
        assertEquals("free", repository.premiumMembership().accountType)
    }
}
