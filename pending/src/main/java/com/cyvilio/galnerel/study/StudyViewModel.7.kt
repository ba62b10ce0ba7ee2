package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.PremiumMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives premium purchase, restore and PayPal management, plus library actions. Billing is
 * optional; Play-only actions fail or do nothing without it.
 */
class StudyViewModel(
    private val repository: GalneRelRepository,
    private val scope: CoroutineScope,
    private val billing: PremiumBilling? = null,
) {

    private val _state = MutableStateFlow(StudyUiState())

    private val sessionJobs = mutableSetOf<Job>()

    val state: StateFlow<StudyUiState> = _state.asStateFlow()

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
        val membership = repository.premiumMembership()
        // This is checked first, so a disabled payment flag blocks checkout even when billing and
        // sign-in are available.
        if (!membership.paymentEnabled) {
            throw IllegalStateException("New subscriptions are temporarily unavailable.")
        }
        val playBilling = billing ?: throw IllegalStateException(
            "Google Play checkout is available in the Android app.",
        )
        val userId = _state.value.user?.id ?: throw IllegalStateException(
            "Sign in before purchasing.",
        )
        // The signed-in user id is passed as the account token, tying the Play purchase to this
        // account.
        val result = playBilling.purchase(
            planId = planId,
            accountToken = userId,
            onOpenUrl = { url ->
                launchAuthUrl(url, "galnerel://purchase-complete")
            },
        )
        val purchaseToken = result.token
        // A pending purchase is not verified yet, so the premium state stays as it was.
        if (result.pending) {
            _state.update {
                it.copy(
                    success = "Checkout is pending. Premium starts after the payment is verified.",
                )
            }
            return@work
        }
        // With no token and nothing pending, this returns without changing state or showing a
        // message.
        if (purchaseToken == null) {
            return@work
        }

        val premium = repository.verifyPlayPurchase(purchaseToken)
        _state.update {
            it.copy(
                premiumCheckoutUrl = null,
                premiumMembership = premium,
                success = "Premium is active for your account.",
            )
        }
    }

    fun restorePremium() = work {
        val playBilling = billing ?: throw IllegalStateException(
            "Restore purchases in the Android app.",
        )
        val purchaseTokens = playBilling.restoreTokens()
        // With no tokens, a message is shown and premiumMembership is left unchanged.
        if (purchaseTokens.isEmpty()) {
            _state.update { it.copy(success = "No Google Play subscription was found.") }
            return@work
        }
        var premium: PremiumMembership? = null
        // Every token is verified in order, but only the last result is kept, so the shown
        // membership reflects the final token.
        purchaseTokens.forEach { token ->
            premium = repository.verifyPlayPurchase(token)
        }
        _state.update {
            it.copy(
                premiumCheckoutUrl = null,
                premiumMembership = premium,
                success = if (premium?.accountType == "premium") {
                    "Premium restored."
                } else {
                    "Purchase is not currently active."
                },
            )
        }
    }

    fun refreshPaypalPremium() = work {
        val premium = repository.refreshPaypalMembership()
        _state.update {
            it.copy(
                premiumCheckoutUrl = null,
                premiumMembership = premium,
                success = if (premium.accountType == "premium") {
                    "Premium is active for your account."
                } else {
                    "PayPal has not confirmed a current paid period yet."
                },
            )
        }
    }

    fun cancelPaypalPremium() = work {
        val subscriptionId = _state.value.premiumMembership?.paypalSubscriptionId
            ?: throw IllegalStateException("No PayPal subscription was found.")
        val membership = repository.cancelPaypalMembership(subscriptionId)
        // Membership is reloaded after cancelling rather than taken from the cancel response.
        val premium = repository.premiumMembership()
        _state.update {
            it.copy(
                premiumCheckoutUrl = null,
                premiumMembership = premium,
                success = if (membership.state == "CANCELLED") {
                    "PayPal renewal canceled. Access continues through the paid period."
                } else {
                    "PayPal subscription status was updated."
                },
            )
        }
    }

    fun managePremium() {
        // Does nothing when billing is absent.
        billing?.manageSubscription()
    }

    fun toggleBookBookmark(book: LibraryBook) = work {
        // Writes the inverse of the passed book's flag, then refresh reloads the state.
        repository.setBookBookmarked(book.id, !book.bookmarked)
        refresh()
    }

    fun openBook(book: LibraryBook) = work {
        val opened = repository.openBook(book)
        // Chapters are loaded by the id returned from openBook, not the argument's id.
        val chapters = repository.loadBookChapters(opened.id)
        _state.update {
            it.copy(
                selectedBook = opened,
                selectedBookChapters = chapters,
            )
        }
    }

}
