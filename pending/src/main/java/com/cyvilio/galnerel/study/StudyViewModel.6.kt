package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ApiFailure
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.model.LibraryBook
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(
    private val repository: GalneRelRepository,
    private val billing: PremiumBilling?
) {
    private val mutableState = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = mutableState

    fun loadMoreHistory() = work {
        // A null cursor means no further pages, so nothing is requested; pages are fetched ten at
        // a time.
        val cursor = mutableState.value.historyCursor ?: return@work
        val response = repository.history(cursor, 10)
        // New items are appended to the history, and the returned cursor replaces the old one, so
        // a null nextCursor ends paging.
        mutableState.update {
            it.copy(
                history = it.history + response.items,
                historyCursor = response.nextCursor
            )
        }
    }

    fun showLibrary() = work {
        // Sign-in is checked before onboarding, so a signed-out user always lands on login first.
        val signedIn = mutableState.value.user != null
        if (!signedIn) {
            mutableState.update { it.copy(screen = StudyScreen.LOGIN) }
            return@work
        }
        val settings = mutableState.value.settings
        if (settings == null || !onboardingComplete(settings)) {
            mutableState.update { it.copy(screen = StudyScreen.ONBOARD_APP_LANGUAGE) }
            return@work
        }
        // Clear the previous library and selection while the fresh library loads.
        mutableState.update {
            it.copy(
                screen = StudyScreen.LIBRARY,
                library = null,
                selectedBook = null,
                selectedChapter = null,
                chapterContent = null
            )
        }
        val library = try {
            repository.library()
        } catch (failure: ApiFailure) {
            // Both branches keep the original status; only the message changes, with 404 getting
            // its own wording.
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
                selectedChapter = null,
                chapterContent = null
            )
        }
    }

    fun showListening() {
        // Null settings make the let yield null, which fails the == true check; when not ready,
        // the call does nothing.
        val ready = mutableState.value.user != null && mutableState.value.settings?.let(::onboardingComplete) == true
        if (ready) mutableState.update { it.copy(screen = StudyScreen.LISTENING, error = null) }
    }

    fun selectLibraryTab(bookmarks: Boolean) {
        mutableState.update { it.copy(libraryShowingBookmarks = bookmarks) }
    }

    fun importEpub(fileName: String, bytes: ByteArray, openAfterImport: Boolean = false) = work {
        val book = repository.importLocalEpub(fileName, bytes)
        mutableState.update {
            it.copy(screen = StudyScreen.LIBRARY, library = repository.library(), libraryShowingBookmarks = false)
        }
        if (openAfterImport) openBook(book)
    }

    fun reportImportError(error: Throwable) {
        mutableState.update { it.copy(error = error.message ?: "Could not import EPUB") }
    }

    fun unlockBook(book: LibraryBook) = work {
        val updated = repository.redeemBook(book.id)
        mutableState.update { it.copy(library = updated) }
    }

    fun showPremiumPromotion() {
        // The screen switches at once, before membership and products finish loading.
        mutableState.update { it.copy(screen = StudyScreen.PROMOTION, error = null) }
        work {
            val membership = repository.premiumMembership()
            // Products stay empty when payment is disabled or billing is null.
            val products = if (membership.paymentEnabled) billing?.plans().orEmpty() else emptyList()
            mutableState.update {
                it.copy(premiumProducts = products, membership = membership)
            }
        }
    }

}
