/*
 * Tests StudyViewModel's rules without any UI. Each model gets a GalneRelRepository that points at
 * a StandInServer wrapping VerifyingBackend, and a freshly signed-up account. Results are read by
 * waiting on the model's state with first under a 10-second timeout. PaidBilling and
 * VerifyingBackend stand in for the store and for purchase verification, so a purchase can both
 * complete and be checked. The server and the coroutine scope belong to each test instance and are
 * shut down in stop.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.data.MemorySessionStore
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.PremiumPlan
import com.cyvilio.galnerel.data.PremiumPurchase
import com.cyvilio.galnerel.model.PremiumMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.StandInServer

/** A Play Store that the tests control: here a purchase can complete, which no start or stand-in allows. */
class PaidBilling(private val tokens: List<String>) : PremiumBilling {
    /**
     * Two fixed plans, each with a price string and an ISO-8601 period (P1M is one month, P1Y is
     * one year).
     */
    override suspend fun plans() = listOf(PremiumPlan("monthly", "$1.99", "P1M"), PremiumPlan("yearly", "$19.99", "P1Y"))
    /**
     * Ignores the plan, the account and the PayPal callback. The purchase carries the first token,
     * or null when the list is empty.
     */
    override suspend fun purchase(planId: String, accountId: String, paypalCheckout: suspend (String, String?) -> String) = PremiumPurchase(tokens.firstOrNull())
    override val completedPurchases = emptyFlow<String>()
    override suspend fun restoreTokens() = tokens
    override fun manageSubscription() = Unit
}

/** The backend with Play verification answered by the test: the token "paid-token" is premium. */
class VerifyingBackend : BackendStandIn() {
    /**
     * Any other token gives null. The backend then answers 402 PURCHASE_NOT_VERIFIED, which the
     * model reports as "This purchase could not be verified."
     */
    override fun verifyPlayPurchase(token: String) =
        if (token == "paid-token") PremiumMembership("premium", paymentEnabled = true, state = "ACTIVE") else null
}

@RunWith(RobolectricTestRunner::class)
class StudyViewModelRulesTest {
    private val server = StandInServer(VerifyingBackend())
    /**
     * start returns the port that the repositories' URLs use. It runs while the test instance is
     * built, before any test body.
     */
    private val port = server.start()
    /**
     * The SupervisorJob keeps one failing child from cancelling the model's other coroutines. stop
     * cancels the scope before the server is shut down.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /**
     * All models in one test share this store. The offline test depends on that: its second model
     * finds the user that the first one cached.
     */
    private val store = MemorySessionStore()

    /**
     * Signs up over HTTP before the model starts, using an 8-character password that passes the
     * backend's minimum. The function then blocks until a user is loaded and loading has ended, so
     * every test begins from a settled, signed-in state.
     */
    private fun model(billing: PremiumBilling? = null) = runBlocking {
        val repository = GalneRelRepository(store, ConnectionSettings("http://localhost:$port/api/galnerel/v1"))
        repository.signUp("Premium Reader", "premium-${System.nanoTime()}@example.com", "secret-pass", "secret-pass")
        StudyViewModel(repository, scope, billing = billing).also { model ->
            model.start()
            withTimeout(10_000) { model.state.first { it.user != null && !it.loading } }
        }
    }

    /**
     * first(check) suspends until some state satisfies check and returns that state. withTimeout
     * fails the test with a TimeoutCancellationException after 10 s rather than letting it hang.
     */
    private fun StudyViewModel.await(check: (StudyUiState) -> Boolean) = runBlocking { withTimeout(10_000) { state.first(check) } }

    @Test
    fun aVerifiedPurchaseMakesTheMembershipPremium() {
        val model = model(PaidBilling(listOf("paid-token")))
        model.purchasePremium("monthly")
        // A notice marks the end of the purchase. "paid-token" verifies, so the membership it
        // leaves behind must be premium.
        assertEquals("premium", model.await { it.notice != null }.premiumMembership?.accountType)
    }

    @Test
    fun restoreWithNoTokensSaysSoAndAnUnverifiedOneStaysFree() {
        val none = model(PaidBilling(emptyList()))
        none.restorePremium()
        assertEquals("No Google Play subscription was found.", none.await { it.notice != null }.notice)
        val unverified = model(PaidBilling(listOf("forged-token")))
        unverified.restorePremium()
        // A token that the backend rejects lands in error, not in notice.
        assertEquals("This purchase could not be verified.", unverified.await { it.error != null }.error)
    }

    @Test
    fun startupOfflineFallsBackToTheCachedUser() {
        val signedIn = model()
        val email = signedIn.state.value.user!!.email
        // The server is stopped before the second model starts. Its calls then fail, so it must
        // fall back to the user cached in the shared store and stay on SPLASH.
        server.stop()
        val offline = StudyViewModel(GalneRelRepository(store, ConnectionSettings("http://localhost:$port/api/galnerel/v1")), scope)
        offline.start()
        val state = offline.await { !it.loading && it.user != null }
        assertEquals(email, state.user?.email)
        assertEquals(StudyScreen.SPLASH, state.screen)
    }

    @Test
    fun signUpReportsTheFirstValidationMessageWithoutCallingTheServer() {
        // Nothing listens on port 1, so any server call would fail. Getting the validation message
        // shows that no call was made.
        val model = StudyViewModel(GalneRelRepository(MemorySessionStore(), ConnectionSettings("http://localhost:1/api/galnerel/v1")), scope)
        model.signUp("A", "reader@example.com", "secret-pass", "secret-pass")
        assertEquals("Name must have 2–120 characters.", model.await { it.error != null }.error)
        model.signUp("Reader", "reader@example.com", "secret-pass", "other-pass")
        // No clearError call runs between the two sign-ups, so error still holds the first
        // message. The wait skips that message until the mismatch replaces it.
        assertEquals("Passwords do not match.", model.await { it.error != "Name must have 2–120 characters." && it.error != null }.error)
    }

    @Test
    fun aFailedReviewKeepsItsIdempotencyKeyForTheRetry() {
        val model = model()
        val repository = model.repository
        runBlocking {
            val today = repository.today().lesson!!
            val exercise = repository.exercise(today.id, today.revisionId)
            // An attempt with no answers scores zero, but it still completes the story. That
            // creates its cards as due now, so reviews() below has an item.
            repository.submitAttempt(exercise.exerciseId, com.cyvilio.galnerel.model.AttemptRequest(today.revisionId, "a-1", emptyList()))
        }
        val item = runBlocking { repository.reviews().items.first() }
        server.stop()
        // "o-<card id>" is BackendStandIn's correct option, but the server is already stopped, so
        // the call fails.
        model.submitReview(item, optionId = "o-${item.card.id}")
        model.await { it.error != null }
        val key = model.pendingReviews.values.single()
        model.clearError()
        model.submitReview(item, optionId = "o-${item.card.id}")
        model.await { it.error != null }
        // Retrying after clearError must reuse the first key and add none. A server that did
        // record the first try would then answer the retry from its idempotency record.
        assertEquals(listOf(key), model.pendingReviews.values.toList())
    }
}
