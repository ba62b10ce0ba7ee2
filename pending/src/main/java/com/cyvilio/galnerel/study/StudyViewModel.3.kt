package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.GalneRelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(
    private val repository: GalneRelRepository,
) {
    private val mutableState = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = mutableState.asStateFlow()

    fun signIn(email: String, password: String) = work {
        val session = repository.signIn(email, password)
        val settings = repository.settings()
        mutableState.update {
            it.copy(
                message = null,
                isBusy = false,
                session = session,
                settings = settings,
                preferences = preferences(settings),
                screen = destination(settings),
            )
        }
        // Until onboarding is complete, destination(settings) picks the screen and today's content
        // is not loaded yet.
        if (onboardingComplete(settings)) refreshToday()
        // Purchase sync runs after every sign-in, whether or not onboarding is complete.
        syncPlayPurchasesOnStartup()
    }

    fun signUp(name: String, email: String, password: String, confirmPassword: String) = work {
        val session = repository.signUp(name, email, password, confirmPassword)
        val settings = repository.settings()
        mutableState.update {
            it.copy(
                message = null,
                isBusy = false,
                session = session,
                settings = settings,
                preferences = preferences(settings),
                screen = destination(settings),
            )
        }
        if (onboardingComplete(settings)) refreshToday()
        syncPlayPurchasesOnStartup()
    }

    fun selectAppLanguage(value: String) {
        // Codes outside this list are ignored silently and leave preferences unchanged.
        if (value !in listOf("en", "zh-CN")) return
        mutableState.update {
            it.copy(preferences = it.preferences.copy(appLanguage = value))
        }
    }

    fun selectCefrLevel(value: String) {
        // Only the six CEFR levels are accepted; anything else is dropped.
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
     * Only the first two onboarding screens advance; any other screen stays put, though error is
     * still cleared.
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
        // Without a signed-in session's settings, error() throws here and nothing is saved.
        val currentSettings = mutableState.value.settings
            ?: error("Sign in again to save preferences")
        // State is rebuilt from what the repository returns, so the local preferences are replaced
        // by the saved values.
        val saved = repository.saveSettings(withPreferences(currentSettings, mutableState.value.preferences))
        mutableState.update {
            it.copy(
                settings = saved,
                preferences = preferences(saved),
                screen = StudyScreen.TODAY,
            )
        }
        refreshToday()
    }

    fun resetPassword(email: String) = work {
        repository.resetPassword(email)
        // The same message is shown for every address, whether or not it has an account.
        mutableState.update {
            it.copy(
                screen = StudyScreen.LOGIN,
                message = "If this address has an account, a reset email is on its way.",
            )
        }
    }

}
