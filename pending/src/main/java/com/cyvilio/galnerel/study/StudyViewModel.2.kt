package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ApiFailure
import com.cyvilio.galnerel.data.GalneRelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(
    private val repository: GalneRelRepository,
    private val scope: CoroutineScope,
    private val debugMode: Boolean,
) {
    private val mutableState = MutableStateFlow(
        StudyUiState(
            screen = StudyScreen.SPLASH,
            loading = repository.signedIn,
            preferences = StudyPreferences(repository.appLanguage),
        ),
    )
    val state: StateFlow<StudyUiState> = mutableState
    private var startupJob: Job? = null
    private var startupVersion = 0

    fun start() {
        startupJob?.cancel()
        // Each run takes a new version; a run whose version is no longer current writes nothing,
        // so an older start() can never overwrite a newer one's state.
        val version = ++startupVersion
        startupJob = scope.launch {
            mutableState.update { it.copy(loading = true, error = null) }
            try {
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
                            preferences = preferences(settings),
                        )
                    }
                    if (onboardingComplete(settings)) refreshToday()
                    syncPlayPurchasesOnStartup()
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled run is not handled as a failure and does not fall back
                // to cached data.
                throw e
            } catch (e: Throwable) {
                if (version != startupVersion) return@launch
                // A 401 signs out and replaces the whole state, dropping user, settings and
                // library.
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
                    // Other failures fall back to cached data. A cached library clears the error
                    // and opens LIBRARY; without both a cached user and settings, only the error
                    // is set.
                    val cachedUser = repository.cachedUser()
                    val cachedSettings = repository.cachedSettings()
                    val cachedLibrary = repository.localLibrary()
                    mutableState.update {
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
                                preferences = preferences(cachedSettings),
                                error = if (cachedLibrary != null) null else e.message,
                            )
                        } else {
                            it.copy(error = e.message ?: "Something went wrong")
                        }
                    }
                }
            } finally {
                // Only the current run clears loading; a superseded run must not hide the newer
                // run's spinner.
                if (version == startupVersion) mutableState.update { it.copy(loading = false) }
            }
        }
    }

    fun continueFromSplash() {
        mutableState.update {
            // Calls made off the splash screen change nothing.
            if (it.screen != StudyScreen.SPLASH) return@update it
            it.copy(
                screen = when {
                    it.user != null && it.library != null -> StudyScreen.LIBRARY
                    it.user != null && it.settings != null -> destination(it.settings)
                    // Signed in but not yet loaded: start() later moves PREPARING to its
                    // destination.
                    repository.signedIn -> StudyScreen.PREPARING
                    else -> StudyScreen.LOGIN
                },
            )
        }
    }

    fun showDevelopment() {
        // Debug builds only, and only from splash or a PREPARING screen showing an error.
        if (
            !debugMode ||
            (mutableState.value.screen != StudyScreen.SPLASH &&
                !(mutableState.value.screen == StudyScreen.PREPARING &&
                    mutableState.value.error != null))
        ) return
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

}
