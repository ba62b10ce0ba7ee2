package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.model.UserSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(
    private val repository: GalneRelRepository,
    private val scope: CoroutineScope,
    val debugMode: Boolean = false,
    private val billing: PremiumBilling? = null,
    initialState: StudyUiState? = null,
) {
    /**
     * The repository's app language is read only when no initial state is passed.
     */
    private val mutableState = MutableStateFlow(
        initialState ?: StudyUiState(
            studyPreferences = StudyPreferences(
                appLanguage = repository.getAppLanguage(),
                englishVariant = null,
                targetLanguages = null,
                nativeTranslationVisible = false,
                autoDifficultyEnabled = false,
                dailyGoalMinutes = 30,
                statsDnaTab = null,
            ),
        ),
    )
    private val sessionJobs = mutableSetOf<Job>()
    private var startupJob: Job? = null
    private var wordOfDayJob: Job? = null
    private var profileSaveJob: Job? = null
    private var signOutJob: Job? = null
    private var pendingAttempt: Pair<Map<String, String>, String>? = null
    private var startupVersion = 0
    private val pendingReviews = mutableMapOf<String, String>()

    val state: StateFlow<StudyUiState> = mutableState

    init {
        if (billing != null) {
            // Premium entitlement is observed only when a billing instance is supplied.
            scope.launch { observePremiumEntitlement(billing) }
        }
    }

    val connection: ConnectionSettings
        get() = repository.connection()

    val billingAvailable: Boolean
        get() = billing != null

    val developmentApiBaseUrl
        get() = repository.getDevelopmentApiBaseUrl()

    private fun destination(settings: UserSettings): StudyScreen =
        if (onboardingComplete(settings)) StudyScreen.TODAY else StudyScreen.ONBOARD_APP_LANGUAGE

    // Runs the block as a tracked job, showing loading while it runs and reporting failures as an error.
    private fun work(block: suspend () -> Unit) {
        val job = scope.launch {
            // A new run clears the previous error before starting.
            mutableState.update { it.copy(loading = true, error = null) }
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends quietly instead of being shown
                // as an error.
                throw error
            } catch (error: Throwable) {
                mutableState.update { it.copy(error = error.message ?: "Something went wrong") }
            } finally {
                // Loading is cleared on success, failure and cancellation alike.
                mutableState.update { it.copy(loading = false) }
            }
        }
        sessionJobs.add(job)
        // If the job has already finished by now, the handler runs at once, so the set never keeps
        // a completed job.
        job.invokeOnCompletion {
            sessionJobs.remove(job)
        }
    }
}
