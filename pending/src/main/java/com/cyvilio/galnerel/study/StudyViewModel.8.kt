package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.model.ReviewItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(
    private val repository: GalneRelRepository,
) {
    private var profileSaveJob: Job? = null
    private val mutableState = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = mutableState.asStateFlow()

    fun openBookChapter(chapterId: String) = work {
        // Snapshot taken before any suspending call, so the book and manifest stay consistent even
        // if state changes meanwhile.
        val state = mutableState.value
        val book = state.selectedBook ?: return@work
        // A blank id only clears the open chapter and leaves saved progress untouched.
        if (chapterId.isBlank()) {
            mutableState.update { it.copy(chapter = null) }
            return@work
        }
        val chapter = repository.bookChapter(book.id, chapterId)
        mutableState.update { it.copy(chapter = chapter) }
        // Read first so its revision can be sent with the save; no stored progress means revision
        // 0.
        val progress = repository.bookProgress(book.id)
        // The manifest is taken from the state captured when the chapter was opened.
        val manifest = state.bookManifest ?: return@work
        // An id not in the manifest gives -1, which is clamped to 0; dividing by at least 1 avoids
        // division by zero for an empty manifest. For example, index 2 of 5 chapters saves 0.4,
        // and the last chapter saves 0.8, not 1.0.
        val chapterIndex = manifest.chapters.indexOfFirst { it.id == chapterId }.coerceAtLeast(0)
        repository.saveBookProgress(
            bookID = book.id,
            versionId = manifest.versionId,
            chapterId = chapterId,
            expectedRevision = progress?.revision ?: 0,
            progress = chapterIndex.toDouble() / manifest.chapters.size.coerceAtLeast(1)
        )
    }

    suspend fun bookImageBytes(bookId: String, source: String): ByteArray {
        return repository.bookAsset(bookId, source)
    }

    suspend fun bookCoverBytes(bookId: String): ByteArray = repository.bookCover(bookId)

    fun showReviews() = work {
        if (mutableState.value.user == null) {
            error("Sign in to review words")
        }
        mutableState.update {
            it.copy(
                screen = StudyScreen.REVIEWS,
                reviewItems = repository.reviews().items,
                reviewComposer = null,
            )
        }
    }

    fun submitReview(item: ReviewItem, optionId: String? = null, rating: String? = null) = work {
        submitReviewStep(item, optionId, rating, ::error)
    }

    fun showSettings() = work {
        if (mutableState.value.user == null) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val currentSettings = mutableState.value.settings
        // Missing settings are treated as unfinished onboarding.
        if (currentSettings == null || !onboardingComplete(currentSettings)) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Waits for any pending profile save so the settings fetched next include it.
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
                settingsPreference = preferences(settings),
                membershipPoints = points,
                premiumMembership = premium,
            )
        }
    }

}
