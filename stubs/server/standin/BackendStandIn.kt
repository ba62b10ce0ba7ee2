// Stand-in for the app's backend (api.reader.example), which can't be had here: a small working
// server for both roots, /api/ireader/v1 (accounts, books, reading progress) and /api/galnerel/v1
// (stories, exercises, reviews, library, points, billing), written from the app's calls. Users and
// their progress live in memory; stories and books come from stubs/server/catalog.json.
// Billing always answers unpaid: Play purchases are refused and PayPal never completes here.
package standin

import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.AttemptResult
import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookChapterRef
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.ExerciseQuestion
import com.cyvilio.galnerel.model.ExerciseResponse
import com.cyvilio.galnerel.model.ExerciseSummary
import com.cyvilio.galnerel.model.HistoryItem
import com.cyvilio.galnerel.model.HistoryResponse
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.model.MembershipPoints
import com.cyvilio.galnerel.model.Occurrence
import com.cyvilio.galnerel.model.PremiumMembership
import com.cyvilio.galnerel.model.QuestionResult
import com.cyvilio.galnerel.model.ReviewItem
import com.cyvilio.galnerel.model.ReviewQueue
import com.cyvilio.galnerel.model.ReviewQuestion
import com.cyvilio.galnerel.model.ReviewRequest
import com.cyvilio.galnerel.model.ReviewResult
import com.cyvilio.galnerel.model.StoryDetail
import com.cyvilio.galnerel.model.TodayLesson
import com.cyvilio.galnerel.model.TodayResponse
import com.cyvilio.galnerel.model.UserSettings
import com.cyvilio.galnerel.model.VocabularyCard
import com.cyvilio.galnerel.model.WordDetails
import com.cyvilio.galnerel.model.WordOfDay
import com.cyvilio.galnerel.model.WordOption
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
class CatalogBook(
    val id: String,
    val kind: String = "book",
    val title: String,
    val author: String? = null,
    val language: String? = null,
    val versionId: String = "v1",
    val includedWithAccount: Boolean = false,
    val redeemableWithPoints: Boolean = false,
    val redeemPoints: Int = 7,
    val chapters: List<BookChapter> = emptyList(),
)

@Serializable
class Catalog(val stories: List<StoryDetail>, val wordOfDay: WordOfDay? = null, val books: List<CatalogBook> = emptyList())

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

open class BackendStandIn(
    catalogFile: File = File(System.getProperty("standin.catalog", "stubs/server/catalog.json")),
    private val idTokenLifetimeMillis: Long = 60 * 60 * 1000L,
    private val now: () -> Instant = Instant::now,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val catalog = json.decodeFromString(Catalog.serializer(), catalogFile.readText())

    private class Card(var stage: Int = 0, var revision: Int = 1, var dueAt: Instant)
    private class User(val id: String, var name: String, val email: String, var password: String) {
        var readerReady = false
        var settings = UserSettings()
        var points = 10
        var spent = 0
        val unlocked = mutableSetOf<String>()
        val shelf = mutableSetOf<String>()
        val progress = mutableMapOf<String, Triple<String, String, Int>>()
        val history = mutableListOf<HistoryItem>()
        val completed = mutableMapOf<String, String>()
        val cards = linkedMapOf<String, Card>()
        var todayStory: String? = null
        var todayDate: String? = null
        val attempts = mutableMapOf<String, String>()
    }

    private val users = mutableMapOf<String, User>()
    private val idTokens = mutableMapOf<String, Pair<String, Instant>>()
    private val refreshTokens = mutableMapOf<String, String>()

    private fun failure(status: Int, code: String, message: String? = null) = Reply(status, buildJsonObject {
        put("code", code)
        if (message != null) put("message", message)
    }.toString().encodeToByteArray())

    private fun <T> ok(serializer: KSerializer<T>, value: T) = Reply(200, json.encodeToString(serializer, value).encodeToByteArray())
    private fun ok(value: JsonElement = JsonObject(emptyMap())) = Reply(200, value.toString().encodeToByteArray())
    private fun field(body: String, name: String) = runCatching { json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content }.getOrNull()

    private fun tokens(user: User): JsonObject {
        val idToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        idTokens[idToken] = user.id to now().plusMillis(idTokenLifetimeMillis)
        refreshTokens[refreshToken] = user.id
        return buildJsonObject {
            put("idToken", idToken)
            put("refreshToken", refreshToken)
        }
    }

    /** Routes one request; [token] is the bearer token, if any. */
    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, token: String?, body: String): Reply {
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (segments.size < 3 || segments[0] != "api") return failure(404, "NOT_FOUND")
        val route = segments.drop(3)
        val user = token?.let { idTokens[it] }?.takeIf { it.second.isAfter(now()) }?.let { users[it.first] }
        return when (segments.take(3).joinToString("/")) {
            "api/ireader/v1" -> reader(method, route, query, token, user, body)
            "api/galnerel/v1" -> if (route.firstOrNull() == "media") audio(route) else if (route.firstOrNull() in setOf("me", "auth") || route.getOrNull(0) == "vocabulary" && (route.getOrNull(1) in setOf("senses", "exercises") || route.getOrNull(3) in setOf("exercise", "revisions"))) {
                if (user == null) failure(401, "TOKEN_EXPIRED") else vocabulary(method, route, query, user, body)
            } else {
                public(route, query)
            }
            else -> failure(404, "NOT_FOUND")
        }
    }

    private fun reader(method: String, route: List<String>, query: Map<String, String>, token: String?, user: User?, body: String): Reply {
        when ("$method ${route.joinToString("/")}") {
            "POST auth/sign-up" -> {
                val name = field(body, "name").orEmpty().trim()
                val email = field(body, "email").orEmpty().trim().lowercase()
                val password = field(body, "password").orEmpty()
                return when {
                    name.length !in 2..120 -> failure(400, "INVALID_NAME", "Name must have 2–120 characters.")
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> failure(400, "INVALID_EMAIL", "Enter a valid email address.")
                    password.length < 8 -> failure(400, "WEAK_PASSWORD")
                    password != field(body, "confirmPassword") -> failure(400, "PASSWORD_MISMATCH", "Passwords do not match.")
                    users.values.any { it.email == email } -> failure(400, "EMAIL_EXISTS")
                    else -> User(UUID.randomUUID().toString(), name, email, password).let { users[it.id] = it; ok(tokens(it)) }
                }
            }
            "POST auth/sign-in" -> {
                val email = field(body, "email").orEmpty().trim().lowercase()
                val match = users.values.firstOrNull { it.email == email && it.password == field(body, "password") }
                return if (match == null) failure(400, "INVALID_LOGIN_CREDENTIALS") else ok(tokens(match))
            }
            "POST auth/refresh" -> {
                val owner = refreshTokens.remove(field(body, "refreshToken").orEmpty())?.let(users::get)
                    ?: return failure(400, "INVALID_REFRESH_TOKEN")
                val fresh = tokens(owner)
                return ok(buildJsonObject {
                    put("id_token", fresh["idToken"]!!)
                    put("refresh_token", fresh["refreshToken"]!!)
                })
            }
            "POST auth/password-reset" -> return if (users.values.any { it.email == field(body, "email").orEmpty().trim().lowercase() }) {
                ok()
            } else {
                failure(400, "EMAIL_NOT_FOUND")
            }
        }
        if (route.getOrNull(0) == "publications" && route.getOrNull(2) == "cover") {
            return catalog.books.firstOrNull { it.id == route[1] }?.let { Reply(200, placeholderPng, "image/png") } ?: failure(404, "NOT_FOUND")
        }
        user ?: return failure(401, if (token == null) "MISSING_TOKEN" else "TOKEN_EXPIRED")
        val book = route.getOrNull(1)?.let { id -> catalog.books.firstOrNull { it.id == id } }
        return when {
            method == "POST" && route == listOf("auth", "bootstrap") -> ok().also { user.readerReady = true }
            route == listOf("me") && method == "GET" -> ok(buildJsonObject { put("id", user.id); put("email", user.email) })
            route == listOf("me") && method == "DELETE" -> ok().also {
                users.remove(user.id)
                idTokens.values.removeAll { it.first == user.id }
                refreshTokens.values.removeAll { it == user.id }
            }
            route.getOrNull(0) == "publications" -> when {
                book == null -> failure(404, "NOT_FOUND", "Book not found")
                !readable(user, book) -> failure(403, "LOCKED", "Unlock this book first")
                route.getOrNull(2) == "manifest" -> ok(BookManifest.serializer(), BookManifest(book.id, book.versionId, book.title, book.chapters.mapIndexed { index, chapter -> BookChapterRef(chapter.chapterId, chapter.title, index) }))
                route.getOrNull(2) == "chapters" -> book.chapters.firstOrNull { it.chapterId == route.getOrNull(3) }
                    ?.let { ok(BookChapter.serializer(), it) } ?: failure(404, "NOT_FOUND", "Chapter not found")
                route.getOrNull(2) == "assets" -> Reply(200, placeholderPng, "image/png")
                else -> failure(404, "NOT_FOUND")
            }
            route.take(2) == listOf("me", "progress") && route.size == 3 -> if (method == "GET") {
                user.progress[route[2]]?.let { (chapter, version, revision) ->
                    ok(buildJsonObject { put("chapter_id", chapter); put("version_id", version); put("revision", revision) })
                } ?: ok(JsonNull)
            } else {
                val current = user.progress[route[2]]?.third ?: 0
                val base = field(body, "baseRevision")?.toIntOrNull()
                if (base != current) {
                    failure(409, "REVISION_CONFLICT", "Reading progress changed on another device")
                } else {
                    user.progress[route[2]] = Triple(field(body, "chapterId").orEmpty(), field(body, "versionId").orEmpty(), current + 1)
                    ok(buildJsonObject { put("revision", current + 1) })
                }
            }
            route == listOf("me", "bookshelf") && method == "POST" -> ok().also { user.shelf += field(body, "publicationId").orEmpty() }
            route.take(2) == listOf("me", "bookshelf") && method == "DELETE" -> ok().also { user.shelf -= route.getOrNull(2).orEmpty() }
            else -> failure(404, "NOT_FOUND")
        }
    }

    private fun readable(user: User, book: CatalogBook) = book.includedWithAccount || book.id in user.unlocked

    private fun public(route: List<String>, query: Map<String, String>): Reply = when {
        route == listOf("vocabulary", "word-of-day") -> ok(buildJsonObject {
            put("wordOfDay", catalog.wordOfDay?.let { json.encodeToJsonElement(WordOfDay.serializer(), it) } ?: JsonNull)
        })
        route == listOf("vocabulary", "units") -> ok(buildJsonObject {
            put("items", json.parseToJsonElement(json.encodeToString(ListSerializer(StoryDetail.serializer()), catalog.stories.filter { query["level"] == null || it.level == query["level"] }.map(::story))))
        })
        route.size == 3 && route.take(2) == listOf("vocabulary", "units") ->
            catalog.stories.firstOrNull { it.id == route[2] }?.let { ok(StoryDetail.serializer(), story(it)) } ?: failure(404, "NOT_FOUND", "Story not found")
        else -> failure(404, "NOT_FOUND")
    }

    /** Pronunciation audio: a short WAV tone, higher for UK than for US. */
    private fun audio(route: List<String>): Reply {
        val id = route.getOrNull(1) ?: return failure(404, "NOT_FOUND")
        val rate = 8000
        val samples = ByteArray(rate / 4) { index -> (128 + 60 * kotlin.math.sin(index * (if (id.endsWith("uk")) 0.5 else 0.35))).toInt().toByte() }
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples.size); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(rate); putInt(rate); putShort(1); putShort(8); put("data".toByteArray()); putInt(samples.size)
        }.array()
        return Reply(200, header + samples, "audio/wav")
    }

    /** A story as served: each turn's occurrences mark where a card's expression stands. */
    private fun story(source: StoryDetail) = source.copy(
        conversation = source.conversation.copy(turns = source.conversation.turns.map { turn ->
            val found = source.vocabulary.mapNotNull { card ->
                Regex("\\b${Regex.escape(card.expression)}\\b", RegexOption.IGNORE_CASE).find(turn.text)?.let { Occurrence(card.id, it.range.first, it.range.last + 1) }
            }
            turn.copy(vocabularyRefs = found.map { it.vocabularyId }, occurrences = found)
        }),
        vocabulary = source.vocabulary.map { card -> card.copy(audio = card.audio.ifEmpty { listOf(com.cyvilio.galnerel.model.CardAudio("us", "${card.id}-us"), com.cyvilio.galnerel.model.CardAudio("uk", "${card.id}-uk")) }) },
        exercises = listOf(ExerciseSummary("${source.id}-fill", "fill_blank")),
    )

    private fun today(user: User): TodayResponse {
        val date = LocalDate.now(ZoneOffset.UTC).toString()
        val premium = false
        val level = user.settings.cefrLevel
        if (user.todayDate != date) {
            user.todayDate = date
            user.todayStory = catalog.stories.firstOrNull { it.level == level && it.id !in user.completed }?.id
        }
        val current = catalog.stories.firstOrNull { it.id == user.todayStory }
        val left = catalog.stories.filter { it.level == level && it.id !in user.completed && it.id != current?.id }
        return TodayResponse(
            studyDate = date,
            lesson = current?.let { TodayLesson(it.id, it.revisionId, it.title, it.level, if (it.id in user.completed) "completed" else "new", user.completed[it.id]) },
            dueReviews = user.cards.values.count { !it.dueAt.isAfter(now()) },
            completedStudyDates = user.completed.values.map { it.take(10) }.distinct().sorted(),
            tasks = current?.let { listOf(com.cyvilio.galnerel.model.DailyTask(date, it.id, it.revisionId, it.title, it.description, it.level)) }.orEmpty(),
            unlimitedStories = premium,
            noMoreStories = current == null || left.isEmpty() && current.id in user.completed,
        )
    }

    private fun exercise(story: StoryDetail): ExerciseResponse {
        val served = story(story)
        val questions = served.vocabulary.mapNotNull { card ->
            served.conversation.turns.firstOrNull { turn -> turn.occurrences.any { it.vocabularyId == card.id } }?.let { turn ->
                val at = turn.occurrences.first { it.vocabularyId == card.id }
                ExerciseQuestion("q-${card.id}", turn.text.replaceRange(at.start, at.end, "___"), card.id)
            }
        }
        return ExerciseResponse(story.id, story.revisionId, "${story.id}-fill", "fill_blank", served.conversation, "Choose the word for each blank.", served.vocabulary.map { WordOption("o-${it.id}", it.expression) }.sortedBy { it.text }, questions)
    }

    private fun reviewItem(cardId: String, card: Card): ReviewItem? {
        val story = catalog.stories.firstOrNull { s -> s.vocabulary.any { it.id == cardId } } ?: return null
        val vocabulary = story.vocabulary.first { it.id == cardId }
        val mode = if (card.stage % 2 == 0) "word_bank" else "self_rating"
        val question = if (mode == "word_bank") ReviewQuestion("rq-$cardId", "Which word means “${vocabulary.definition.en}”?", story.vocabulary.map { WordOption("o-${it.id}", it.expression) }.sortedBy { it.text }) else null
        return ReviewItem("ri-$cardId", card.revision, card.dueAt.toString(), vocabulary, mode, question)
    }

    private fun vocabulary(method: String, route: List<String>, query: Map<String, String>, user: User, body: String): Reply {
        val path = route.joinToString("/")
        return when {
            method == "POST" && path == "auth/bootstrap" -> ok(buildJsonObject { put("id", user.id); put("email", user.email); put("displayName", user.name) })
            path == "me/vocabulary/today" -> ok(TodayResponse.serializer(), today(user))
            method == "POST" && path == "me/vocabulary/today/next" -> {
                today(user)
                val current = user.todayStory
                if (current != null && current !in user.completed) return failure(409, "LESSON_OPEN", "Finish today's story first.")
                val next = catalog.stories.firstOrNull { it.level == user.settings.cefrLevel && it.id !in user.completed }
                if (next != null) user.todayStory = next.id
                ok(TodayResponse.serializer(), today(user))
            }
            route.getOrNull(0) == "vocabulary" && route.getOrNull(1) == "units" -> {
                val story = catalog.stories.firstOrNull { it.id == route.getOrNull(2) } ?: return failure(404, "NOT_FOUND", "Story not found")
                if (route.getOrNull(3) == "exercise") ok(ExerciseResponse.serializer(), exercise(story)) else ok(StoryDetail.serializer(), story(story))
            }
            route.getOrNull(1) == "senses" -> {
                val card = catalog.stories.flatMap { it.vocabulary }.firstOrNull { it.senseId == route.getOrNull(2) } ?: return failure(404, "NOT_FOUND", "Word not found")
                ok(WordDetails.serializer(), details(card, query["translationLanguage"]))
            }
            method == "POST" && route.getOrNull(1) == "exercises" -> {
                val story = catalog.stories.firstOrNull { "${it.id}-fill" == route.getOrNull(2) } ?: return failure(404, "NOT_FOUND", "Exercise not found")
                val request = json.decodeFromString(AttemptRequest.serializer(), body)
                user.attempts[request.idempotencyKey]?.let { return Reply(200, it.encodeToByteArray()) }
                val questions = exercise(story).questions.map { question ->
                    val chosen = request.answers.firstOrNull { it.questionId == question.id }?.optionId.orEmpty()
                    val card = story.vocabulary.first { it.id == question.vocabularyId }
                    QuestionResult(question.id, chosen, chosen == "o-${card.id}", card.expression, buildJsonObject { put("en", "“${card.expression}” means ${card.definition.en}."); put("zh", card.definition.zh) })
                }
                val completedAt = now().toString()
                val result = AttemptResult(UUID.randomUUID().toString(), story.revisionId, "${story.id}-fill", questions.count { it.correct }, questions.size, completedAt, questions)
                user.completed.putIfAbsent(story.id, completedAt)
                user.points += 1
                story.vocabulary.forEach { user.cards.getOrPut(it.id) { Card(dueAt = now()) } }
                user.history.add(0, HistoryItem(result.attemptId, story.revisionId, story.id, story.title, result.exerciseId, result.score, result.maxScore, completedAt))
                val encoded = json.encodeToString(AttemptResult.serializer(), result)
                user.attempts[request.idempotencyKey] = encoded
                Reply(200, encoded.encodeToByteArray())
            }
            path == "me/vocabulary/history" -> {
                val start = query["cursor"]?.toIntOrNull() ?: 0
                val limit = query["limit"]?.toIntOrNull() ?: 20
                val page = user.history.drop(start).take(limit)
                ok(HistoryResponse.serializer(), HistoryResponse(page, (start + limit).takeIf { it < user.history.size }?.toString()))
            }
            path == "me/vocabulary/reviews" -> ok(ReviewQueue.serializer(), ReviewQueue(user.cards.filterValues { !it.dueAt.isAfter(now()) }.entries.take(query["limit"]?.toIntOrNull() ?: 20).mapNotNull { reviewItem(it.key, it.value) }))
            method == "POST" && route.take(3) == listOf("me", "vocabulary", "reviews") -> {
                val cardId = route.getOrNull(3)?.removePrefix("ri-")
                val card = user.cards[cardId] ?: return failure(404, "NOT_FOUND", "Review not found")
                val item = reviewItem(cardId!!, card)!!
                val request = json.decodeFromString(ReviewRequest.serializer(), body)
                user.attempts[request.idempotencyKey]?.let { return Reply(200, it.encodeToByteArray()) }
                if (request.progressRevision != card.revision) return failure(409, "REVISION_CONFLICT", "This review was already answered.")
                val correct = if (item.mode == "word_bank") request.optionId == "o-$cardId" else request.rating == "good"
                card.stage = if (correct) card.stage + 1 else 0
                card.revision += 1
                card.dueAt = now().plusSeconds(86_400L * (if (correct) 1L shl (card.stage - 1).coerceAtMost(6) else 0L).coerceAtLeast(if (correct) 1 else 0) + if (correct) 0 else 600)
                val encoded = json.encodeToString(ReviewResult.serializer(), ReviewResult(item.reviewItemId, correct, item.mode, item.card.expression, card.dueAt.toString(), card.stage, card.revision))
                user.attempts[request.idempotencyKey] = encoded
                Reply(200, encoded.encodeToByteArray())
            }
            path == "me/vocabulary/settings" && method == "GET" -> ok(UserSettings.serializer(), user.settings)
            path == "me/vocabulary/settings" && method == "PATCH" -> {
                val patch = json.parseToJsonElement(body).jsonObject
                val level = patch["cefrLevel"]?.jsonPrimitive?.content ?: user.settings.cefrLevel
                if (level !in setOf("A1", "A2", "B1", "B2", "C1", "C2")) return failure(400, "INVALID_LEVEL", "Choose a CEFR level.")
                if (level != user.settings.cefrLevel) user.todayDate = null
                user.settings = UserSettings(level, patch["studyTimezone"]?.jsonPrimitive?.content ?: user.settings.studyTimezone, user.settings.display + (patch["display"]?.jsonObject ?: emptyMap()))
                ok(UserSettings.serializer(), user.settings)
            }
            path == "me/vocabulary" && method == "DELETE" -> ok().also {
                user.history.clear(); user.completed.clear(); user.cards.clear(); user.attempts.clear(); user.todayDate = null
            }
            path == "me/library" -> if (!user.readerReady) failure(409, "READER_SETUP", "Set up your iReader account first") else ok(LibraryResponse.serializer(), library(user))
            method == "POST" && path == "me/library/redeem" -> {
                val book = catalog.books.firstOrNull { it.id == field(body, "publicationId") } ?: return failure(404, "NOT_FOUND", "Book not found")
                when {
                    readable(user, book) -> ok()
                    !book.redeemableWithPoints -> failure(400, "NOT_REDEEMABLE", "This book can't be redeemed with points.")
                    user.points < book.redeemPoints -> failure(400, "NOT_ENOUGH_POINTS", "Not enough points to unlock this book.")
                    else -> ok().also { user.points -= book.redeemPoints; user.spent += book.redeemPoints; user.unlocked += book.id }
                }
            }
            path == "me/points" -> ok(MembershipPoints.serializer(), MembershipPoints(user.points, user.points + user.spent, user.spent, 7, "free"))
            path == "me/billing" -> ok(PremiumMembership.serializer(), PremiumMembership("free", paymentEnabled = true))
            method == "POST" && path == "me/billing/google-play/verify" ->
                verifyPlayPurchase(field(body, "purchaseToken").orEmpty())?.let { ok(PremiumMembership.serializer(), it) }
                    ?: failure(402, "PURCHASE_NOT_VERIFIED", "This purchase could not be verified.")
            method == "POST" && path == "me/billing/paypal/checkout" -> {
                val subscription = "sub-" + UUID.randomUUID().toString().take(8)
                ok(buildJsonObject {
                    put("subscriptionId", subscription)
                    put("approvalUrl", "https://checkout.galnerel.example/approve/$subscription")
                    put("choiceUrl", "https://checkout.galnerel.example/choice/$subscription?plan=${field(body, "planId").orEmpty()}")
                })
            }
            method == "POST" && path in setOf("me/billing/paypal/refresh", "me/billing/paypal/cancel") ->
                ok(PremiumMembership.serializer(), PremiumMembership("free", paymentEnabled = true, state = if (path.endsWith("cancel")) "CANCELLED" else null))
            else -> failure(404, "NOT_FOUND")
        }
    }

    /** Play purchase verification: no Play Store answers here, so no purchase is ever verified. */
    protected open fun verifyPlayPurchase(token: String): PremiumMembership? = null

    private fun details(card: VocabularyCard, translation: String?) = WordDetails(
        word = card.expression,
        ipa = card.ipa.orEmpty(),
        pronunciationUrl = "/api/galnerel/v1/media/${card.id}-us",
        pronunciationUrls = com.cyvilio.galnerel.model.PronunciationUrls("/api/galnerel/v1/media/${card.id}-us", "/api/galnerel/v1/media/${card.id}-uk"),
        partOfSpeech = card.partOfSpeech.orEmpty(),
        englishDefinition = card.definition.en,
        chineseMeaning = card.definition.zh.takeIf { translation?.startsWith("zh") != false },
    )

    private fun library(user: User) = LibraryResponse(
        pointsBalance = user.points,
        availableRewards = user.points / 7,
        books = catalog.books.map { book ->
            LibraryBook(book.id, book.kind, book.title, book.author, null, book.language, book.versionId, null, readable(user, book), book.id in user.shelf, book.includedWithAccount, book.redeemableWithPoints, book.redeemPoints)
        },
    )

    companion object {
        /** A 1×1 green PNG: the placeholder for every cover and book image. */
        val placeholderPng: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
    }
}
