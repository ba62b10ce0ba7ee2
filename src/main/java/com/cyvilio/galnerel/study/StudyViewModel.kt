/*
 * Holds all screen and session state for the study app in one MutableStateFlow of StudyUiState,
 * which user actions change and the UI reads through the read-only `state`. Actions that reach the
 * repository or billing run through `work`, which tracks each coroutine in `sessionJobs`, sets
 * `loading`, and turns thrown messages into `error`. Startup, the word of the day, profile saving,
 * sign-out and Play purchase restore have their own job handles, so a newer call can cancel or
 * wait for an older one. `invalidateSessionWork` cancels tracked work and clears pending
 * submissions before sign-out or a connection change. Startup runs also carry a version number, so
 * a result from a superseded run is dropped.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ApiFailure
import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.model.AnswerChoice
import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.PremiumMembership
import com.cyvilio.galnerel.model.ReviewItem
import com.cyvilio.galnerel.model.UserSettings
import com.cyvilio.galnerel.model.isComplete
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every coroutine is launched on the injected scope, so the caller owns cancellation of the whole
 * model; `initialState` replaces the default state built from the repository's app language.
 */
class StudyViewModel(
    internal val repository: GalneRelRepository,
    private val scope: CoroutineScope,
    val debugMode: Boolean = false,
    private val billing: PremiumBilling? = null,
    initialState: StudyUiState? = null,
) {
    /**
     * Single source of truth for the UI; every action replaces it with a copy, and
     * `finishSignOut`, `saveConnection` and `deleteAccount` replace it outright.
     */
    internal val mutableState = MutableStateFlow(
        initialState ?: StudyUiState(
            preferences = StudyPreferences(appLanguage = repository.appLanguage),
        ),
    )
    /**
     * Jobs cancelled together by `invalidateSessionWork`; each job removes itself on completion
     * through `invokeOnCompletion`.
     */
    private val sessionJobs = mutableSetOf<Job>()
    private var startupJob: Job? = null
    private var wordOfDayJob: Job? = null
    private var profileSaveJob: Job? = null
    private var signOutJob: Job? = null
    /**
     * Cleared by `choose`, `clearAnswers`, `startPractice`, a successful submission and
     * `invalidateSessionWork`, so a changed answer set always gets a fresh attempt id.
     */
    private var pendingAttempt: Pair<Map<String, String>, String>? = null
    /**
     * Incremented by each `start()` and by `invalidateSessionWork`; a startup coroutine whose
     * captured version no longer matches discards its results.
     */
    private var startupVersion = 0
    /**
     * Cleared together with the other pending work whenever the session is invalidated.
     */
    internal val pendingReviews = mutableMapOf<String, String>()

    val state: StateFlow<StudyUiState> = mutableState

    /**
     * The purchase watcher is launched outside `sessionJobs`, so sign-out and
     * `invalidateSessionWork` do not cancel it; it runs only when a billing implementation is
     * supplied.
     */
    init {
        if (billing != null) {
            scope.launch { PurchaseCompletionWatcher(billing, this@StudyViewModel).execute() }
        }
    }

    val connection: ConnectionSettings
        get() = repository.connection()

    val billingAvailable: Boolean
        get() = billing != null

    val developmentApiBaseUrl
        get() = repository.developmentApiBaseUrl

    /**
     * Users who have not finished onboarding always begin at the first onboarding step instead of
     * the today screen.
     */
    private fun destination(settings: UserSettings): StudyScreen =
        if (settings.onboardingComplete()) StudyScreen.TODAY else StudyScreen.ONBOARD_APP_LANGUAGE

    // Runs the block as a tracked job, showing loading while it runs and reporting failures as an error.
    private fun work(block: suspend () -> Unit) {
        // The first update clears any earlier error, so each action shows only its own failure.
        val job = scope.launch {
            mutableState.update { it.copy(loading = true, error = null) }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                mutableState.update { it.copy(error = error.message ?: "Something went wrong") }
            } finally {
                mutableState.update { it.copy(loading = false) }
            }
        }
        // Registering after launch means the job can already be running; the completion handler
        // removes it again whether it finished, failed or was cancelled.
        sessionJobs.add(job)
        job.invokeOnCompletion {
            sessionJobs.remove(job)
        }
    }

    fun start() {
        // Cancels a startup run that is still in flight and bumps the version, so even a run past
        // its last suspension point cannot apply stale data.
        startupJob?.cancel()
        val version = ++startupVersion
        startupJob = scope.launch {
            mutableState.update { it.copy(loading = true, error = null) }
            try {
                // A signed-out user gets no network calls here; the run only toggles `loading` and
                // leaves the screen to `continueFromSplash`.
                if (repository.signedIn) {
                    val user = repository.bootstrap()
                    val settings = repository.settings()
                    // A later start() call has superseded this run.
                    if (version != startupVersion) return@launch
                    mutableState.update {
                        it.copy(
                            screen = if (it.screen in listOf(StudyScreen.LOGIN, StudyScreen.PREPARING)) {
                                destination(settings)
                            } else {
                                it.screen
                            },
                            user = user,
                            settings = settings,
                            preferences = settings.preferences(),
                        )
                    }
                    // Today's data and the Play purchase sync are fetched only after the state
                    // update, so they build on the fresh settings.
                    if (settings.onboardingComplete()) refreshToday()
                    syncPlayPurchasesOnStartup()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure from a superseded run is dropped entirely, so it neither signs out nor
                // shows an error.
                if (version != startupVersion) return@launch
                // A 401 signs the user out and rebuilds a blank state, keeping SPLASH if showing
                // so the splash can finish before LOGIN appears.
                if (e is ApiFailure && e.status == 401) {
                    repository.signOut()
                    mutableState.update {
                        StudyUiState(
                            screen = if (it.screen == StudyScreen.SPLASH) {
                                StudyScreen.SPLASH
                            } else {
                                StudyScreen.LOGIN
                            },
                            preferences = StudyPreferences(repository.appLanguage),
                        )
                    }
                } else {
                    // Any failure other than a 401 falls back to the cached user, settings and
                    // local library so the app can work offline.
                    val cachedUser = repository.cachedUser()
                    val cachedSettings = repository.cachedSettings()
                    val cachedLibrary = repository.localLibrary()
                    mutableState.update {
                        // Both cached user and cached settings are needed; with either missing,
                        // only the error message is set and the screen is kept.
                        if (cachedUser != null && cachedSettings != null) {
                            it.copy(
                                screen = if (it.screen == StudyScreen.SPLASH) {
                                    StudyScreen.SPLASH
                                } else if (cachedLibrary != null) {
                                    StudyScreen.LIBRARY
                                } else {
                                    destination(cachedSettings)
                                },
                                user = cachedUser,
                                settings = cachedSettings,
                                library = cachedLibrary,
                                preferences = cachedSettings.preferences(),
                                error = if (cachedLibrary != null) null else e.message,
                            )
                        } else {
                            it.copy(error = e.message ?: "Something went wrong")
                        }
                    }
                }
            } finally {
                // Only the current run clears `loading`, so a cancelled older run cannot hide the
                // spinner of a newer one.
                if (version == startupVersion) mutableState.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Ignored unless the splash is showing, so repeated calls after leaving it change nothing.
     */
    fun continueFromSplash() {
        mutableState.update {
            if (it.screen != StudyScreen.SPLASH) return@update it
            it.copy(
                screen = when {
                    it.user != null && it.library != null -> StudyScreen.LIBRARY
                    it.user != null && it.settings != null -> destination(it.settings)
                    repository.signedIn -> StudyScreen.PREPARING
                    else -> StudyScreen.LOGIN
                },
            )
        }
    }

    fun showDevelopment() {
        // Allowed only in debug mode, and then only from the splash or from a PREPARING screen
        // that already shows an error.
        if (
            !debugMode ||
            (mutableState.value.screen != StudyScreen.SPLASH &&
                !(mutableState.value.screen == StudyScreen.PREPARING &&
                    mutableState.value.error != null))
        ) return
        // Session work is cancelled first so a startup run cannot move the screen away from the
        // development settings.
        invalidateSessionWork()
        mutableState.update { it.copy(screen = StudyScreen.DEVELOPMENT, loading = false, error = null) }
    }

    fun showSignIn() {
        mutableState.update { it.copy(screen = StudyScreen.LOGIN, notice = null, error = null) }
    }

    fun showSignUp() {
        mutableState.update { it.copy(screen = StudyScreen.SIGN_UP, notice = null, error = null) }
    }

    fun showResetPassword() {
        mutableState.update { it.copy(screen = StudyScreen.RESET_PASSWORD, notice = null, error = null) }
    }


    /**
     * On success this builds the session directly instead of calling `start()`; the explicit
     * `loading = false` is repeated by the `finally` in `work`.
     */
    fun signIn(email: String, password: String) = work {
        val session = repository.signIn(email, password)
        val settings = repository.settings()
        mutableState.update {
            it.copy(
                notice = null,
                loading = false,
                user = session,
                settings = settings,
                preferences = settings.preferences(),
                screen = destination(settings),
            )
        }
        if (settings.onboardingComplete()) refreshToday()
        syncPlayPurchasesOnStartup()
    }

    /**
     * Same flow as `signIn`; validation of the confirmation password is left to the repository,
     * and its thrown message becomes the error.
     */
    fun signUp(name: String, email: String, password: String, confirmPassword: String) = work {
        val session = repository.signUp(name, email, password, confirmPassword)
        val settings = repository.settings()
        mutableState.update {
            it.copy(
                notice = null,
                loading = false,
                user = session,
                settings = settings,
                preferences = settings.preferences(),
                screen = destination(settings),
            )
        }
        if (settings.onboardingComplete()) refreshToday()
        syncPlayPurchasesOnStartup()
    }

    fun selectAppLanguage(value: String) {
        // Values outside the supported language codes are ignored silently, leaving the preference
        // unchanged.
        if (value !in listOf("en", "zh-CN")) return
        mutableState.update {
            it.copy(preferences = it.preferences.copy(appLanguage = value))
        }
    }

    fun selectCefrLevel(value: String) {
        // Only the six CEFR level codes are accepted; any other string, including lowercase, is
        // ignored.
        if (value !in listOf("A1", "A2", "B1", "B2", "C1", "C2")) return
        mutableState.update {
            it.copy(preferences = it.preferences.copy(cefrLevel = value))
        }
    }

    fun selectTranslationLanguage(value: String) {
        if (value !in listOf("en", "zh-CN")) return
        mutableState.update {
            it.copy(preferences = it.preferences.copy(translationLanguage = value))
        }
    }

    fun selectBilingualGlosses(value: Boolean) {
        mutableState.update {
            it.copy(preferences = it.preferences.copy(bilingualGlosses = value))
        }
    }

    fun selectPhoneticsAudio(value: Boolean) {
        mutableState.update {
            it.copy(preferences = it.preferences.copy(phoneticsAudio = value))
        }
    }

    /**
     * Advances app language to CEFR level to translation language; the translation step stays put
     * because `completeOnboarding` finishes the flow.
     */
    fun nextOnboardingStep() {
        mutableState.update {
            it.copy(
                screen = when (it.screen) {
                    StudyScreen.ONBOARD_APP_LANGUAGE -> StudyScreen.ONBOARD_CEFR_LEVEL
                    StudyScreen.ONBOARD_CEFR_LEVEL -> StudyScreen.ONBOARD_TRANSLATION_LANGUAGE
                    else -> it.screen
                },
                error = null,
            )
        }
    }

    fun completeOnboarding() = work {
        // Preferences picked during onboarding live only in state until this call merges them into
        // the stored settings and saves them.
        val currentSettings = mutableState.value.settings
            ?: error("Sign in again to save preferences")
        val saved = repository.saveSettings(currentSettings.withPreferences(mutableState.value.preferences))
        mutableState.update {
            it.copy(
                settings = saved,
                preferences = saved.preferences(),
                screen = StudyScreen.TODAY,
            )
        }
        // Today's data is loaded only after the save, so it reflects the newly chosen level and
        // languages.
        refreshToday()
    }

    /**
     * The notice is worded the same whether or not the address has an account, and is shown on the
     * login screen.
     */
    fun resetPassword(email: String) = work {
        repository.resetPassword(email)
        mutableState.update {
            it.copy(
                screen = StudyScreen.LOGIN,
                notice = "If this address has an account, a reset email is on its way.",
            )
        }
    }


    /**
     * Stops every piece of session-scoped background work; the version bump also invalidates a
     * startup run between suspension points.
     */
    private fun invalidateSessionWork() {
        wordOfDayJob?.cancel()
        wordOfDayJob = null
        startupJob?.cancel()
        startupJob = null
        startupVersion += 1
        // A copy is iterated because each cancelled job's completion handler removes it from the
        // set.
        sessionJobs.toList().forEach(Job::cancel)
        sessionJobs.clear()
        pendingAttempt = null
        pendingReviews.clear()
    }

    /**
     * Cancels session work before clearing credentials, so no in-flight call can write a signed-in
     * user's data back into the fresh state.
     */
    internal fun finishSignOut() {
        invalidateSessionWork()
        repository.signOut()
        mutableState.update {
            StudyUiState(
                screen = StudyScreen.LOGIN,
                preferences = StudyPreferences(
                    appLanguage = repository.appLanguage,
                ),
            )
        }
    }

    fun signOut() {
        // A running profile save is allowed to finish before signing out, so the last preference
        // change is not lost.
        val saveJob = profileSaveJob
        if (saveJob?.isActive == true) {
            // A second sign-out while one is already waiting on the save does nothing.
            if (signOutJob?.isActive == true) return
            signOutJob = scope.launch { saveJob.join(); finishSignOut() }
            return
        }
        finishSignOut()
    }

    internal suspend fun refreshToday() {
        val today = repository.today()
        mutableState.update {
            // Tasks not dated for the response's study date are removed, so the today screen lists
            // only that day's tasks.
            it.copy(
                today = today.copy(
                    tasks = today.tasks.filter { task ->
                        task.studyDate == today.studyDate
                    },
                ),
            )
        }
        // A newer refresh cancels an older word-of-day request; failures other than cancellation
        // are dropped, leaving the previous word in place, and the job is tracked with the other
        // session work.
        wordOfDayJob?.cancel()
        val job = scope.launch { try { val word = repository.wordOfDay().wordOfDay; mutableState.update { it.copy(wordOfDay = word) } } catch (cause: CancellationException) { throw cause } catch (ignored: Throwable) {} }
        sessionJobs += job
        job.invokeOnCompletion { sessionJobs -= job }
        wordOfDayJob = job
    }

    fun nextStory() = work {
        // With no lesson loaded there is nothing to advance from, so the call does nothing.
        val lesson = mutableState.value.today?.lesson ?: return@work
        val response = repository.nextStory(lesson.revisionId)
        // The new story replaces the old one, so the reader, exercise, answers, result and reviews
        // from it are cleared.
        mutableState.update {
            it.copy(
                screen = StudyScreen.TODAY,
                today = response,
                story = null,
                exercise = null,
                answers = emptyMap(),
                result = null,
                reviews = emptyList(),
            )
        }
    }

    fun showToday() = work {
        if (mutableState.value.user == null) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val settings = mutableState.value.settings
        if (settings == null || !settings.onboardingComplete()) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Waits for a pending profile save so today's story matches the level just chosen in
        // settings.
        profileSaveJob?.join()
        refreshToday()
        mutableState.update { it.copy(screen = StudyScreen.TODAY) }
    }

    fun openStory(
        id: String,
        revisionId: String? = null,
    ) = work {
        if (mutableState.value.user == null) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val story = repository.story(id, revisionId)
        mutableState.update {
            it.copy(
                screen = StudyScreen.READER,
                story = story,
                selectedCardId = null,
            )
        }
    }

    fun openCard(vocabularyId: String) {
        if (mutableState.value.user == null) return
        mutableState.update { it.copy(screen = StudyScreen.CARD, selectedCardId = vocabularyId) }
    }

    // Answers and attempt id of a submission that has not gone through yet,
    // so a retry with the same answers reuses the same attempt id.

    fun openWordDetails() {
        // Switches to the detail screen with empty details before fetching, so a failure leaves
        // that screen showing only the error; `retryWordDetails` reruns the same lookup.
        work {
            // Nothing happens if the selected card is not part of the open story's vocabulary.
            val card = mutableState.value.story?.vocabulary
                ?.firstOrNull { it.id == mutableState.value.selectedCardId }
                ?: return@work
            mutableState.update { it.copy(screen = StudyScreen.WORD_DETAIL, wordDetails = null) }
            // Words without a sense id or sense revision cannot be looked up, and the thrown
            // message becomes the screen's error.
            val senseId = card.senseId ?: throw IllegalStateException("Word reference is unavailable")
            val senseRevisionId = card.senseRevisionId ?: throw IllegalStateException("Word revision is unavailable")
            val details = repository.wordDetails(
                senseId,
                senseRevisionId,
                mutableState.value.preferences.translationLanguage
            )
            mutableState.update { it.copy(wordDetails = details) }
        }
    }

    fun retryWordDetails() {
        openWordDetails()
    }

    fun startPractice() {
        work {
            val story = mutableState.value.story ?: return@work
            // The exercise is tied to the exact story revision being read; answers and result from
            // an earlier practice are reset.
            val response = repository.exercise(story.id, story.revisionId)
            pendingAttempt = null
            mutableState.update {
                it.copy(
                    screen = StudyScreen.PRACTICE,
                    exercise = response,
                    answers = emptyMap(),
                    result = null
                )
            }
        }
    }

    fun choose(questionId: String, optionId: String) {
        // Unknown question or option ids are ignored, so the stored answers only ever reference
        // the current exercise.
        val exercise = mutableState.value.exercise ?: return
        if (exercise.questions.none { it.id == questionId }) return
        if (exercise.options.none { it.optionId == optionId }) return
        pendingAttempt = null
        // An option can fill only one blank, so it is taken away from any other question.
        mutableState.update { state ->
            state.copy(
                answers = (state.answers - questionId).filterValues { it != optionId } + (questionId to optionId)
            )
        }
    }

    fun clearAnswers() {
        pendingAttempt = null
        mutableState.update { it.copy(answers = emptyMap()) }
    }

    fun submitAnswers() {
        work {
            val state = mutableState.value
            val exercise = state.exercise ?: return@work
            // `require` throws IllegalArgumentException, so an incomplete or duplicated answer set
            // shows this message through `work`.
            require(isComplete(exercise, state.answers)) { "Fill every blank with a different word" }
            // Example: a first submission fails after creating id X for answers A; a retry with A
            // reuses X, while any change to the answers clears `pendingAttempt` so a new id is
            // drawn.
            val attemptId = pendingAttempt
                ?.takeIf { it.first == state.answers }
                ?.second
                ?: randomUuid().also { pendingAttempt = state.answers to it }
            val request = AttemptRequest(
                exercise.revisionId,
                attemptId,
                exercise.questions.map { AnswerChoice(it.id, state.answers.getValue(it.id)) }
            )
            val result = repository.submitAttempt(exercise.exerciseId, request)
            // Cleared only after the server accepts the attempt; a failed call keeps it for the
            // retry.
            pendingAttempt = null
            mutableState.update {
                // History is emptied so it is loaded fresh after this new attempt.
                it.copy(
                    screen = StudyScreen.RESULT,
                    result = result,
                    history = emptyList(),
                    historyCursor = null,
                )
            }
            // Reloads today's data so completed tasks reflect the submission.
            refreshToday()
        }
    }

    fun showHistory() {
        work {
            if (mutableState.value.user == null) {
                mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
                return@work
            }
            val settings = mutableState.value.settings
            if (settings == null || !settings.onboardingComplete()) {
                mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
                return@work
            }
            // The first page always holds up to ten items and restarts paging from the beginning.
            val response = repository.history(cursor = null, limit = 10)
            mutableState.update { it.copy(history = response.items, historyCursor = response.nextCursor) }
            mutableState.update { it.copy(screen = StudyScreen.HISTORY) }
        }
    }

    fun loadMoreHistory() = work {
        // A null cursor means there are no more pages, so the call does nothing.
        val cursor = mutableState.value.historyCursor ?: return@work
        val response = repository.history(cursor, 10)
        mutableState.update {
            it.copy(
                history = it.history + response.items,
                historyCursor = response.nextCursor
            )
        }
    }

    fun showLibrary() = work {
        val signedIn = mutableState.value.user != null
        if (!signedIn) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val settings = mutableState.value.settings
        if (settings == null || !settings.onboardingComplete()) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Clear the previous library and selection while the fresh library loads.
        mutableState.update {
            it.copy(
                screen = StudyScreen.LIBRARY,
                library = null,
                selectedBook = null,
                bookChapter = null,
            )
        }
        // Repository failures are rethrown with a fixed message, so the user sees the HTTP status
        // instead of the server's text; a 404 gets its own wording.
        val library = try {
            repository.library()
        } catch (failure: ApiFailure) {
            if (failure.status == 404) {
                throw ApiFailure(404, "Library service is unavailable (HTTP 404).")
            }
            throw ApiFailure(failure.status, "Library request failed (${failure.status})")
        }
        mutableState.update {
            it.copy(
                screen = StudyScreen.LIBRARY,
                library = library,
                selectedBook = null,
                bookChapter = null,
            )
        }
    }

    fun showListening() {
        // Does nothing unless a user is signed in and onboarding is complete.
        val ready = mutableState.value.user != null && mutableState.value.settings?.onboardingComplete() == true
        if (ready) mutableState.update { it.copy(screen = StudyScreen.LISTENING, error = null) }
    }

    fun selectLibraryTab(bookmarks: Boolean) {
        mutableState.update { it.copy(libraryBookmarksTab = bookmarks) }
    }

    fun importEpub(fileName: String, bytes: ByteArray, openAfterImport: Boolean = false) = work {
        // After import the library is reloaded and the books tab is selected, so the new book is
        // visible before it is optionally opened.
        val book = repository.importLocalEpub(fileName, bytes)
        mutableState.update {
            it.copy(screen = StudyScreen.LIBRARY, library = repository.library(), libraryBookmarksTab = false)
        }
        if (openAfterImport) openBook(book)
    }

    fun reportImportError(error: Throwable) {
        mutableState.update { it.copy(error = error.message ?: "Could not import EPUB") }
    }

    fun unlockBook(book: LibraryBook) = work {
        // The repository returns the whole updated library, which replaces the current one.
        val updated = repository.redeemBook(book.id)
        mutableState.update { it.copy(library = updated) }
    }

    fun showPremiumPromotion() {
        // The promotion screen shows at once, and plans and membership fill in when loaded.
        mutableState.update { it.copy(screen = StudyScreen.PROMOTION, error = null) }
        work {
            val membership = repository.premiumMembership()
            // Store plans are listed only while the server allows payments and a billing
            // implementation exists; otherwise the list is empty.
            val products = if (membership.paymentEnabled) billing?.plans().orEmpty() else emptyList()
            mutableState.update {
                it.copy(premiumPlans = products, premiumMembership = membership)
            }
        }
    }





    // Verifies the Play purchases the store still holds, so a renewed or restored subscription
    // reaches the account; a failure leaves the membership as it was.
    private suspend fun restorePlayTokensOnStartup(billing: PremiumBilling) {
        try {
            // Each verified token overwrites the membership in turn, so the last token's result is
            // the one kept.
            billing.restoreTokens().forEach { token ->
                val premium = repository.verifyPlayPurchase(token)
                mutableState.update { it.copy(premiumMembership = premium) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
        }
    }

    /**
     * Without billing there is nothing to restore; the restore runs in the background so sign-in
     * and startup do not wait on the store.
     */
    private fun syncPlayPurchasesOnStartup() {
        val billing = billing ?: return
        val job = scope.launch {
            restorePlayTokensOnStartup(billing)
        }
        // Track the job so it can be cancelled with the session; drop it once it finishes.
        sessionJobs += job
        job.invokeOnCompletion { sessionJobs -= job }
    }

    fun purchasePremium(planId: String) = work {
        // Checks run in order: server payment switch, billing presence, then a signed-in user id,
        // and each failure's message becomes the error.
        val membership = repository.premiumMembership()
        if (!membership.paymentEnabled) {
            throw IllegalStateException("New subscriptions are temporarily unavailable.")
        }
        val playBilling = billing ?: throw IllegalStateException(
            "Google Play checkout is available in the Android app.",
        )
        val userId = mutableState.value.user?.id ?: throw IllegalStateException(
            "Sign in before purchasing.",
        )
        val result = playBilling.purchase(
            planId = planId,
            accountId = userId,
            paypalCheckout = PaypalPurchaseStep(this@StudyViewModel)::purchase,
        )
        val purchaseToken = result.token
        // A pending checkout is not verified yet; only the notice changes and membership stays as
        // it was.
        if (result.pending) {
            mutableState.update {
                it.copy(
                    notice = "Checkout is pending. Premium starts after the payment is verified.",
                )
            }
            return@work
        }
        // Without a token there is nothing to verify, so the call ends without a notice or any
        // state change.
        if (purchaseToken == null) {
            return@work
        }

        val premium = repository.verifyPlayPurchase(purchaseToken)
        mutableState.update {
            it.copy(
                premiumMembership = premium,
                notice = "Premium is active for your account.",
            )
        }
    }

    fun restorePremium() = work {
        val playBilling = billing ?: throw IllegalStateException(
            "Restore purchases in the Android app.",
        )
        // An empty store result produces a notice instead of an error.
        val purchaseTokens = playBilling.restoreTokens()
        if (purchaseTokens.isEmpty()) {
            mutableState.update { it.copy(notice = "No Google Play subscription was found.") }
            return@work
        }
        var premium: PremiumMembership? = null
        // Every token is verified, but only the last response is kept; example: tokens [t1, t2]
        // leave the membership returned for t2.
        purchaseTokens.forEach { token ->
            premium = repository.verifyPlayPurchase(token)
        }
        mutableState.update {
            it.copy(
                premiumMembership = premium,
                notice = if (premium?.accountType == "premium") {
                    "Premium restored."
                } else {
                    "Purchase is not currently active."
                },
            )
        }
    }

    fun refreshPaypalPremium() = work {
        // The notice depends only on whether the refreshed account type is "premium".
        val premium = repository.refreshPaypalMembership()
        mutableState.update {
            it.copy(
                premiumMembership = premium,
                notice = if (premium.accountType == "premium") {
                    "Premium is active for your account."
                } else {
                    "PayPal has not confirmed a current paid period yet."
                },
            )
        }
    }

    fun cancelPaypalPremium() = work {
        // The subscription id comes from the membership already in state, so membership must have
        // been loaded first.
        val subscriptionId = mutableState.value.premiumMembership?.paypalSubscriptionId
            ?: throw IllegalStateException("No PayPal subscription was found.")
        val membership = repository.cancelPaypalMembership(subscriptionId)
        // Membership is fetched again after cancelling, because the cancel response describes the
        // subscription rather than the account.
        val premium = repository.premiumMembership()
        mutableState.update {
            it.copy(
                premiumMembership = premium,
                notice = if (membership.state == "CANCELLED") {
                    "PayPal renewal canceled. Access continues through the paid period."
                } else {
                    "PayPal subscription status was updated."
                },
            )
        }
    }

    fun managePremium() {
        billing?.manageSubscription()
    }

    fun toggleBookBookmark(book: LibraryBook) = work {
        // The bookmark flag on the passed book decides whether to add or remove, and the library
        // is reloaded afterwards to show the change.
        if (book.bookmarked) repository.removeBookmark(book.id) else repository.addBookmark(book.id)
        refresh()
    }

    // Reloads the library after a change to one of its books.
    private suspend fun refresh() {
        val library = repository.library()
        mutableState.update { it.copy(library = library) }
    }

    fun openBook(book: LibraryBook) = work {
        OpenBookTask(book, this).execute()
    }


    fun openBookChapter(chapterId: String) = work {
        val state = mutableState.value
        // Needs a selected book; a blank chapter id closes the open chapter without saving
        // progress.
        val book = state.selectedBook ?: return@work
        if (chapterId.isBlank()) {
            mutableState.update { it.copy(bookChapter = null) }
            return@work
        }
        val chapter = repository.bookChapter(book.id, chapterId)
        mutableState.update { it.copy(bookChapter = chapter) }
        // Fetched for its revision number; with no stored progress the save starts from revision
        // zero.
        val progress = repository.bookProgress(book.id)
        // The manifest is taken from the state captured when the chapter was opened.
        val manifest = state.bookManifest ?: return@work
        // Progress is the chapter's index over the chapter count; example: index 2 of 5 chapters
        // saves 0.4, and an unknown id counts as index 0, so it saves 0.0.
        val chapterIndex = manifest.chapters.indexOfFirst { it.id == chapterId }.coerceAtLeast(0)
        repository.saveBookProgress(
            id = book.id,
            versionId = manifest.versionId,
            chapterId = chapterId,
            revision = progress?.revision ?: 0,
            overallProgress = chapterIndex.toDouble() / manifest.chapters.size.coerceAtLeast(1)
        )
    }

    suspend fun bookImageBytes(bookId: String, source: String): ByteArray? {
        return repository.bookAsset(bookId, source)
    }

    suspend fun bookCoverBytes(bookId: String): ByteArray? = repository.bookCover(bookId)

    fun showReviews() = work {
        if (mutableState.value.user == null) {
            // `error` throws, so a signed-out user sees this message instead of the review screen.
            error("Sign in to review words")
        }
        mutableState.update {
            it.copy(
                screen = StudyScreen.REVIEWS,
                reviews = repository.reviews().items,
            )
        }
    }

    fun submitReview(item: ReviewItem, optionId: String? = null, rating: String? = null) = work {
        ReviewSubmission(item, optionId, rating, this).execute()
    }

    fun showSettings() = work {
        if (mutableState.value.user == null) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val currentSettings = mutableState.value.settings
        if (currentSettings == null || !currentSettings.onboardingComplete()) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Waits for a pending profile save so the settings reloaded next include it.
        profileSaveJob?.join()
        val settings = repository.settings()
        // Membership details are optional; failures leave them empty, cancellation still propagates.
        val points = try {
            repository.membershipPoints()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        val premium = try {
            repository.premiumMembership()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        mutableState.update {
            it.copy(
                screen = StudyScreen.SETTINGS,
                settings = settings,
                preferences = settings.preferences(),
                membershipPoints = points,
                premiumMembership = premium,
            )
        }
    }


    fun updateProfilePreferences(change: (StudyPreferences) -> StudyPreferences) {
        val current = mutableState.value
        // Edits are accepted only on the settings screen with a loaded session, and a change that
        // leaves the preferences equal is dropped.
        if (current.screen != StudyScreen.SETTINGS || current.user == null || current.settings == null) return
        val updated = change(current.preferences)
        if (updated == current.preferences) return
        mutableState.update { it.copy(preferences = updated, error = null) }
        // A save loop already running picks up the new preferences on its next pass, so a second
        // one is not started.
        if (profileSaveJob?.isActive == true) return
        // Keeps saving until the stored settings match the latest preferences.
        profileSaveJob = scope.launch {
            // Each pass compares the latest preferences with the last stored settings; edits made
            // during a save trigger another save with the newest values.
            while (true) {
                val settings = mutableState.value.settings ?: return@launch
                val desired = mutableState.value.preferences
                if (desired == settings.preferences()) return@launch
                try {
                    val saved = repository.saveSettings(settings.withPreferences(desired))
                    mutableState.update { it.copy(settings = saved, error = null) }
                    // A level change alters today's story, so today is reloaded; a failed reload
                    // only sets an error and keeps the saved settings.
                    if (saved.cefrLevel != settings.cefrLevel) {
                        try {
                            refreshToday()
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Throwable) {
                            mutableState.update {
                                it.copy(error = failure.message ?: "Could not refresh today's story")
                            }
                        }
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Throwable) {
                    // If the user has not edited since this attempt, the preferences revert to the
                    // stored settings and the loop stops; otherwise it retries with the newer
                    // edits.
                    var revert = false
                    mutableState.update {
                        revert = it.preferences == desired
                        it.copy(
                            preferences = if (revert) settings.preferences() else it.preferences,
                            error = failure.message ?: "Could not save study settings",
                        )
                    }
                    if (!revert) continue
                    return@launch
                }
            }
        }.also { job ->
            sessionJobs += job
            job.invokeOnCompletion { sessionJobs -= job }
        }
    }

    fun saveConnection(settings: ConnectionSettings) {
        // Works only in debug mode on the development screen.
        if (!debugMode || mutableState.value.screen != StudyScreen.DEVELOPMENT) return
        try {
            repository.saveConnection(settings)
            // Session work is invalidated only after the repository accepts the settings, so a
            // rejected connection leaves the current session running.
            invalidateSessionWork()
            // Starts over from a blank splash state so nothing from the old server is kept, then
            // restarts startup.
            mutableState.value = StudyUiState(
                screen = StudyScreen.SPLASH,
                preferences = StudyPreferences(appLanguage = repository.appLanguage),
            )
            start()
        } catch (e: Exception) {
            mutableState.update { it.copy(error = e.message ?: "Invalid connection settings") }
        }
    }

    fun deleteAccount(password: String) {
        work {
            // A pending profile save finishes first, so it cannot run against an account that has
            // already been deleted.
            profileSaveJob?.join()
            val email = mutableState.value.user?.email ?: error("Sign in again before deleting your account")
            repository.deleteAccount(email, password)
            // The state is replaced outright, leaving no user data behind and showing the deletion
            // notice on the login screen.
            mutableState.value = StudyUiState(
                screen = StudyScreen.LOGIN,
                notice = "Your account and study data were deleted.",
            )
        }
    }

    fun back() {
        val value = mutableState.value
        val current = value.screen
        // Leaving the development screen returns to the splash and restarts startup with whatever
        // connection is now stored.
        if (current == StudyScreen.DEVELOPMENT) {
            mutableState.update { it.copy(screen = StudyScreen.SPLASH, loading = false, error = null) }
            start()
            return
        }
        // Backing out of the first onboarding step signs the user out.
        if (current == StudyScreen.ONBOARD_APP_LANGUAGE) {
            signOut()
            return
        }

        // Checked in order, so a missing user always goes to login before any screen mapping
        // applies; unlisted screens fall back to today.
        val target = when {
            value.user == null -> StudyScreen.LOGIN
            current == StudyScreen.ONBOARD_CEFR_LEVEL -> StudyScreen.ONBOARD_APP_LANGUAGE
            current == StudyScreen.ONBOARD_TRANSLATION_LANGUAGE -> StudyScreen.ONBOARD_CEFR_LEVEL
            current == StudyScreen.CARD ||
                current == StudyScreen.WORD_DETAIL ||
                current == StudyScreen.PRACTICE -> StudyScreen.READER
            current == StudyScreen.RESULT -> StudyScreen.HISTORY
            current == StudyScreen.BOOK_READER -> StudyScreen.LIBRARY
            current == StudyScreen.PROMOTION -> StudyScreen.LIBRARY
            else -> StudyScreen.TODAY
        }
        mutableState.update { it.copy(screen = target, error = null) }
    }

    fun clearError() {
        mutableState.update { it.copy(error = null) }
    }

}


/** A random id for an idempotency key. */
internal fun randomUuid(): String = java.util.UUID.randomUUID().toString()
