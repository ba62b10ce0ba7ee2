package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.GalneRelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(
    private val repository: GalneRelRepository,
    dispatcher: CoroutineDispatcher,
    private val debugMode: Boolean,
) {
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val sessionJobs = mutableSetOf<Job>()
    private val _state = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = _state

    private var profileSaveJob: Job? = null
    fun updateProfilePreferences(change: (StudyPreferences) -> StudyPreferences) {
        val current = _state.value
        if (current.screen != StudyScreen.SETTINGS || current.user == null || current.settings == null) return
        val updated = change(current.preferences)
        // An unchanged result starts no save and leaves any current error in place.
        if (updated == current.preferences) return
        _state.update { it.copy(preferences = updated, loginError = null) }
        // A running save loop rereads the latest preferences on its next pass, so only one save
        // job runs at a time.
        if (profileSaveJob?.isActive == true) return
        // Keeps saving until the stored settings match the latest preferences.
        profileSaveJob = scope.launch {
            while (true) {
                // A reset state with no settings ends the loop without saving.
                val settings = _state.value.settings ?: return@launch
                val desired = _state.value.preferences
                // This is the normal exit: stored settings already match what the user last chose.
                if (desired == settings.preferences()) return@launch
                try {
                    val saved = repository.saveSettings(settings.withPreferences(desired))
                    _state.update { it.copy(settings = saved, loginError = null) }
                    // Today's story is reloaded only when the saved CEFR level differs from the
                    // level before the save.
                    if (saved.cefrLevel != settings.cefrLevel) {
                        try {
                            refreshToday()
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Throwable) {
                            _state.update {
                                it.copy(loginError = failure.message ?: "Could not refresh today's story")
                            }
                        }
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Throwable) {
                    // Revert only if the user made no further change since this attempt. Otherwise
                    // keep the newer preferences and loop again to save them.
                    var revert = false
                    _state.update {
                        revert = it.preferences == desired
                        it.copy(
                            preferences = if (revert) settings.preferences() else it.preferences,
                            loginError = failure.message ?: "Could not save study settings",
                        )
                    }
                    if (!revert) continue
                    return@launch
                }
            }
        }.also { job ->
            sessionJobs += job
            // Drops the job from the tracked set once it ends, whether it succeeded, failed or was
            // cancelled.
            job.invokeOnCompletion { sessionJobs -= job }
        }
    }

    fun saveConnection(settings: ConnectionSettings) {
        if (!debugMode || _state.value.screen != StudyScreen.DEVELOPMENT) return
        try {
            repository.saveConnection(settings)
            invalidateSessionWork()
            _state.value = StudyUiState(
                screen = StudyScreen.SPLASH,
                preferences = StudyPreferences(appLanguage = repository.getAppLanguage()),
            )
            start()
        } catch (e: Exception) {
            _state.update { it.copy(loginError = e.message ?: "Invalid connection settings") }
        }
    }

    fun deleteAccount(password: String) {
        work {
            // Waits for any pending preference save so it finishes before the account is deleted.
            profileSaveJob?.join()
            val email = _state.value.user?.email ?: error("Sign in again before deleting your account")
            repository.deleteAccount(email, password)
            _state.value = StudyUiState(
                screen = StudyScreen.LOGIN,
                signupMessage = "Your account and study data were deleted.",
            )
        }
    }

    fun back() {
        val value = _state.value
        val current = value.screen
        if (current == StudyScreen.DEVELOPMENT) {
            _state.update { it.copy(screen = StudyScreen.SPLASH, loginLoading = false, loginError = null) }
            start()
            return
        }
        // Going back from the first onboarding step signs out.
        if (current == StudyScreen.ONBOARD_APP_LANGUAGE) {
            signOut()
            return
        }

        val target = when {
            // With no signed-in user, every other screen goes back to login.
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
        _state.update { it.copy(screen = target, loginError = null) }
    }

    fun clearError() {
        _state.update { it.copy(loginError = null) }
    }

}
