package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.GalneRelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel internal constructor(
    private val repository: GalneRelRepository,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(
        StudyUiState(
            preferences = StudyPreferences(
                appLanguage = repository.appLanguage,
            ),
        ),
    )
    val state: StateFlow<StudyUiState> = mutableState
    private var startupJob: Job? = null
    private var startupVersion = 0
    private var wordOfDayJob: Job? = null
    private var profileSaveJob: Job? = null
    private var signOutJob: Job? = null
    private val sessionJobs = mutableSetOf<Job>()
    private val pendingReviews = mutableMapOf<String, String>()
    private var pendingAttempt: Pair<Map<String, String>, String>? = null

    private fun invalidateSessionWork() {
        wordOfDayJob?.cancel()
        wordOfDayJob = null
        startupJob?.cancel()
        startupJob = null
        // Each invalidation gives the next session a new startupVersion.
        startupVersion += 1
        // Copied first because each job's completion handler removes itself from sessionJobs,
        // possibly while it is being cancelled.
        sessionJobs.toList().forEach(Job::cancel)
        sessionJobs.clear()
        pendingAttempt = null
        pendingReviews.clear()
    }

    private fun finishSignOut() {
        invalidateSessionWork()
        repository.signOut()
        // Everything except the app language is reset.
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
        val saveJob = profileSaveJob
        if (saveJob?.isActive == true) {
            if (signOutJob?.isActive == true) return
            // Sign-out waits for an in-flight profile save before clearing the session; further
            // calls while waiting are ignored.
            signOutJob = scope.launch { saveJob.join(); finishSignOut() }
            return
        }
        finishSignOut()
    }

    private suspend fun refreshToday() {
        val today = repository.today()
        mutableState.update {
            it.copy(
                today = today.copy(
                    tasks = today.tasks.filter { task ->
                        task.studyDate == today.studyDate
                    },
                ),
            )
        }
        wordOfDayJob?.cancel()
        // A failed word-of-day fetch leaves the previous word in place, but cancellation is
        // rethrown so invalidateSessionWork can still stop this job.
        val job = scope.launch { try { val word = repository.wordOfDay().wordOfDay; mutableState.update { it.copy(wordOfDay = word) } } catch (cause: CancellationException) { throw cause } catch (ignored: Throwable) {} }
        sessionJobs += job
        // Finished jobs drop out, so sessionJobs only holds live work.
        job.invokeOnCompletion { sessionJobs -= job }
        wordOfDayJob = job
    }

    fun nextStory() = work {
        val lesson = mutableState.value.today?.lesson ?: return@work
        val response = repository.nextStory(lesson.revisionId)
        mutableState.update {
            it.copy(
                screen = StudyScreen.TODAY,
                today = response,
                story = null,
                quiz = null,
                quizAnswers = emptyList(),
                quizResult = null,
                attemptResult = null,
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
        if (settings == null || !onboardingComplete(settings)) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Waits for a pending profile save so today's data is loaded after it lands.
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
                cardId = null,
            )
        }
    }

    fun openCard(vocabularyId: String) {
        if (mutableState.value.user == null) return
        // The old card is cleared so it is never shown under the new cardId.
        mutableState.update { it.copy(screen = StudyScreen.CARD, cardId = vocabularyId, card = null) }
    }

}
