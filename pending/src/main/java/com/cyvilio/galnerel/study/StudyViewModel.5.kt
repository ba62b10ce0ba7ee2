package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.model.AnswerChoice
import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.isComplete
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(private val repository: GalneRelRepository) {
    // Answers and attempt id of a submission that has not gone through yet,
    // so a retry with the same answers reuses the same attempt id.
    private var pendingAttempt: Pair<Map<String, String>, String>? = null
    private val mutableState = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = mutableState.asStateFlow()

    fun openWordDetails() {
        work {
            val card = mutableState.value.story?.vocabulary
                ?.firstOrNull { it.id == mutableState.value.selectedCardId }
                ?: return@work
            // The screen switches and the old word is cleared before the id checks, so a card with
            // no sense reference fails on the detail screen with no stale word shown.
            mutableState.update { it.copy(screen = StudyScreen.WORD_DETAIL, word = null) }
            val senseId = card.senseId ?: throw IllegalStateException("Word reference is unavailable")
            val senseRevisionId = card.senseRevisionId ?: throw IllegalStateException("Word revision is unavailable")
            val details = repository.wordDetails(
                senseId,
                senseRevisionId,
                mutableState.value.preferences.translationLanguage
            )
            mutableState.update { it.copy(word = details) }
        }
    }

    fun retryWordDetails() {
        openWordDetails()
    }

    fun startPractice() {
        work {
            val story = mutableState.value.story ?: return@work
            val response = repository.exercise(story.id, story.revisionId)
            // An attempt id from the previous exercise must not carry over to this one.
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
        val exercise = mutableState.value.exercise ?: return
        // Ids not in the current exercise are ignored.
        if (exercise.questions.none { it.id == questionId }) return
        if (exercise.options.none { it.optionId == optionId }) return
        // A changed answer set must not reuse an attempt id from an earlier set.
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
            require(exercise.isComplete(state.answers)) { "Fill every blank with a different word" }
            // A retry with unchanged answers reuses the stored attempt id. Any other answer set
            // gets a new id, which is stored with those answers.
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
            // Cleared only after a successful submit, so the next submission starts a new attempt.
            pendingAttempt = null
            mutableState.update {
                it.copy(
                    screen = StudyScreen.RESULT,
                    result = result,
                    history = emptyList(),
                    nextHistoryCursor = null,
                    selectedHistory = null,
                    recentWords = emptyList()
                )
            }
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
            // A missing settings record is treated as unfinished onboarding.
            if (settings == null || !onboardingComplete(settings)) {
                mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
                return@work
            }
            // Only the first page of 10 is loaded; the cursor is kept for the next page.
            val response = repository.history(limit = 10)
            mutableState.update { it.copy(history = response.items, nextHistoryCursor = response.nextCursor) }
            mutableState.update { it.copy(screen = StudyScreen.HISTORY) }
        }
    }
}
