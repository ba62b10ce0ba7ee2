/*
 * Adapts the Play Billing client to the PremiumBilling interface for one subscription product with
 * monthly and yearly base plans. Each suspend method first awaits connect(), which a mutex
 * serializes, then wraps one asynchronous client call in a cancellable coroutine that resumes at
 * most once. purchase() allows one checkout at a time: it parks its continuation in
 * pendingPurchase, and whichever comes first, onPurchasesUpdated or the developer billing listener
 * (matched by external transaction token), resumes and clears it. Purchased tokens that arrive
 * with no checkout waiting go out through completedPurchases, and restoreTokens() queries the
 * current ones on demand.
 */
package com.cyvilio.galnerel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingProgramAvailabilityDetails
import com.android.billingclient.api.BillingProgramAvailabilityListener
import com.android.billingclient.api.BillingProgramReportingDetails
import com.android.billingclient.api.BillingProgramReportingDetailsListener
import com.android.billingclient.api.BillingProgramReportingDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.DeveloperBillingOptionParams
import com.android.billingclient.api.DeveloperProvidedBillingListener
import com.android.billingclient.api.EnableBillingProgramParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.PremiumPlan
import com.cyvilio.galnerel.data.PremiumPurchase
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registers itself as the client's PurchasesUpdatedListener, so purchase updates from this client
 * reach onPurchasesUpdated whether or not a checkout is waiting.
 */
class GooglePlayBilling(
    private val activity: Activity
) : PremiumBilling, PurchasesUpdatedListener {
    companion object {
        /**
         * Passed unchanged to all four billing-program calls here (enable, availability, reporting
         * details, developer option), so they must keep the same value.
         */
        private const val BILLING_PROGRAM = 5
    }
    /**
     * Continuation of the checkout in flight; set only inside purchase()'s final suspension and
     * cleared by whichever path resumes it, by a failed launch, or by cancellation.
     */
    private var pendingPurchase: Continuation<PremiumPurchase>? = null
    /**
     * Token of the checkout in flight; set only when the developer billing option is offered and
     * always cleared together with pendingPurchase.
     */
    private var pendingExternalToken: String? = null
    /**
     * True while purchase() awaits availability, the token and the checkout URL, a span in which
     * pendingPurchase is still null.
     */
    private var checkoutStarting = false
    /**
     * Fires when the user picks the developer-provided option; the waiting checkout is resumed as
     * pending, with no purchase token in the result.
     */
    private val developerBillingListener = DeveloperProvidedBillingListener { details ->
        val purchase = pendingPurchase ?: return@DeveloperProvidedBillingListener
        val token = pendingExternalToken ?: return@DeveloperProvidedBillingListener
        // Ignores a callback whose token differs from this checkout's, such as one belonging to an
        // earlier, cancelled checkout.
        if (details.externalTransactionToken != token) {
            return@DeveloperProvidedBillingListener
        }
        // Cleared before resuming so a checkout started from the resumed coroutine is not refused
        // and onPurchasesUpdated cannot resume the same continuation a second time.
        pendingPurchase = null
        pendingExternalToken = null
        purchase.resume(PremiumPurchase(pending = true))
    }
    /**
     * Built once per instance; connect() still makes the first startConnection call and checks
     * isReady before each query.
     */
    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .enableBillingProgram(
            EnableBillingProgramParams.newBuilder()
                .setBillingProgram(BILLING_PROGRAM)
                .setDeveloperProvidedBillingListener(developerBillingListener)
                .build()
        )
        .build()
    /**
     * The extra buffer of 8 lets tryEmit return without suspending while collectors lag; with no
     * subscribers and no replay an emitted token is simply dropped, and with a full buffer tryEmit
     * returns false and drops it.
     */
    private val purchaseUpdates = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * Same instance as purchaseUpdates, so collectors see exactly the tokens onPurchasesUpdated
     * emits.
     */
    override val completedPurchases: MutableSharedFlow<String> = purchaseUpdates
    /**
     * Serializes connect() so concurrent callers do not start overlapping connections; a caller
     * queued behind a successful connect sees isReady and returns.
     */
    private val connectionMutex = Mutex()

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // An update arriving while no checkout waits, for example after the waiting coroutine was
        // cancelled, is forwarded as tokens of purchased entries for the product; error codes and
        // pending entries are dropped.
        val continuation = pendingPurchase
        if (continuation == null) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.orEmpty()
                    .filter {
                        it.products.contains("mammoth_premium") &&
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }
                    .forEach { purchaseUpdates.tryEmit(it.purchaseToken) }
            }
            return
        }
        // Cleared before resuming so any later update is routed to completedPurchases rather than
        // to this finished continuation.
        pendingPurchase = null
        pendingExternalToken = null
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first entry for the product counts: purchased yields its token, pending
                // yields a pending result, and OK with no match yields an empty result, the same
                // as a cancel.
                val purchase = purchases?.firstOrNull {
                    it.products.contains("mammoth_premium")
                }
                continuation.resume(when {
                    purchase?.purchaseState == Purchase.PurchaseState.PURCHASED ->
                        PremiumPurchase(purchase.purchaseToken)
                    purchase?.purchaseState == Purchase.PurchaseState.PENDING ->
                        PremiumPurchase(pending = true)
                    else -> PremiumPurchase()
                })
            }
            // A user cancel is an empty result rather than an error; every other response code
            // fails the caller with the client's debug message.
            BillingClient.BillingResponseCode.USER_CANCELED ->
                continuation.resume(PremiumPurchase())
            else -> continuation.resumeWithException(
                IllegalStateException(
                    "Google Play: ${result.debugMessage}"
                )
            )
        }
    }

    /**
     * Holding the mutex across the suspension makes a second caller wait for this outcome instead
     * of calling startConnection again.
     */
    private suspend fun connect(): Unit = connectionMutex.withLock {
        if (client.isReady) return
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            client.startConnection(object : BillingClientStateListener {
                // Setup and disconnect can both be reported for one connection attempt; the
                // isActive checks let only the first callback resume, so a later one, or one after
                // cancellation, is ignored.
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) continuation.resumeWithException(
                        IllegalStateException("Google Play connection was interrupted")
                    )
                }
            })
        }
        // A finished but non-OK setup is thrown here, so callers continue only after an OK setup.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw IllegalStateException(
                "Google Play is unavailable: ${result.debugMessage}"
            )
        }
    }

    /**
     * Returns the product's details or throws, on a failed query or when the response lacks the
     * product, so callers never receive a missing product.
     */
    private suspend fun details(): ProductDetails {
        connect()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("mammoth_premium")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            ).build()
        val products = suspendCancellableCoroutine<List<ProductDetails>> { continuation ->
            client.queryProductDetailsAsync(
                params,
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(
                        result: BillingResult,
                        response: QueryProductDetailsResult
                    ) {
                        // Skips a response that arrives after the caller was cancelled.
                        if (!continuation.isActive) return
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            continuation.resume(response.productDetailsList)
                        } else {
                            continuation.resumeWithException(
                                IllegalStateException(
                                    "Google Play: ${result.debugMessage}"
                                )
                            )
                        }
                    }
                }
            )
        }
        // An OK response can still hold an empty list, which becomes this exception.
        return products.firstOrNull { it.productId == "mammoth_premium" }
            ?: throw IllegalStateException(
                "Mammoth Premium is not available in Google Play for this account"
            )
    }

    /**
     * Yields at most one plan per base plan, monthly and yearly only, in the order groupBy first
     * meets them. Each takes the offer with a null offerId, else the first offer; base plans with
     * no offer or no pricing phase are skipped.
     */
    override suspend fun plans(): List<PremiumPlan> =
        details().subscriptionOfferDetails.orEmpty()
            .filter { it.basePlanId == "monthly" || it.basePlanId == "yearly" }
            .groupBy { it.basePlanId }
            .mapNotNull { (basePlanId, offers) ->
                val offer = offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
                    ?: return@mapNotNull null
                // The last pricing phase sets the shown price, so an offer with phases [free
                // trial, 4.99] reports 4.99.
                val phase = offer.pricingPhases.pricingPhaseList.lastOrNull()
                    ?: return@mapNotNull null
                PremiumPlan(
                    id = basePlanId,
                    formattedPrice = phase.formattedPrice,
                    billingPeriod = if (basePlanId == "monthly") "P1M" else "P1Y"
                )
            }

    /**
     * True only for an OK response whose availability details exist, report choice screen type 2
     * and allow an external link; any other answer, errors included, yields false so purchase()
     * uses the plain Play flow.
     */
    private suspend fun billingChoiceAvailable(): Boolean {
        connect()
        return suspendCancellableCoroutine { continuation ->
            client.isBillingProgramAvailableAsync(
                BILLING_PROGRAM,
                object : BillingProgramAvailabilityListener {
                    override fun onBillingProgramAvailabilityResponse(
                        result: BillingResult,
                        details: BillingProgramAvailabilityDetails
                    ) {
                        if (!continuation.isActive) return
                        val availability = details.billingChoiceAvailabilityDetails
                        continuation.resume(
                            result.responseCode == BillingClient.BillingResponseCode.OK &&
                            availability?.choiceScreenType == 2 &&
                            availability.isExternalLinkAvailable
                        )
                    }
                }
            )
        }
    }

    /**
     * Does not call connect(); purchase() reaches it only after billingChoiceAvailable() has
     * connected. Unlike that check, an error or a null or blank token throws here and aborts the
     * checkout.
     */
    private suspend fun externalTransactionToken(): String =
        suspendCancellableCoroutine { continuation ->
            val params = BillingProgramReportingDetailsParams.newBuilder()
                .setBillingProgram(BILLING_PROGRAM)
                .setDeveloperBillingType(2)
                .build()
            client.createBillingProgramReportingDetailsAsync(
                params,
                object : BillingProgramReportingDetailsListener {
                    override fun onCreateBillingProgramReportingDetailsResponse(
                        result: BillingResult,
                        details: BillingProgramReportingDetails?
                    ) {
                        if (!continuation.isActive) return
                        val token = details?.externalTransactionToken
                        if (
                            result.responseCode != BillingClient.BillingResponseCode.OK ||
                            token.isNullOrBlank()
                        ) {
                            continuation.resumeWithException(
                                IllegalStateException(
                                    "Google Play billing choice is unavailable"
                                )
                            )
                        } else {
                            continuation.resume(token)
                        }
                    }
                }
            )
        }

    /**
     * Steps run in order: load product and offer, refuse a second checkout, optionally prepare the
     * developer billing option, build the flow, then suspend until a listener, a launch failure or
     * cancellation ends it.
     */
    override suspend fun purchase(
        planId: String,
        accountId: String,
        paypalCheckout: suspend (planId: String, externalToken: String?) -> String
    ): PremiumPurchase {
        val product = details()
        // sortedBy is stable and puts a null offerId first, so offers [promo, base] become [base,
        // promo] and base is picked; an unknown planId throws before any state changes.
        val offer = product.subscriptionOfferDetails.orEmpty()
            .filter { it.basePlanId == planId }
            .sortedBy { if (it.offerId == null) 0 else 1 }
            .firstOrNull() ?: throw IllegalStateException(
                "Selected Google Play plan is unavailable"
            )
        // pendingPurchase holds one checkout at a time, and checkoutStarting covers the wait for
        // the billing choice and the token before it is set, so a second one is refused.
        if (pendingPurchase != null || checkoutStarting) {
            throw IllegalStateException("A Google Play checkout is already open")
        }
        // Set before the first suspension below so a call arriving during those awaits sees it and
        // is refused.
        checkoutStarting = true
        val developerOption = try {
            if (billingChoiceAvailable()) {
                val token = externalTransactionToken()
                // The caller's callback receives the plan and token and returns the URL to link
                // to; a URL with another scheme or host throws before pendingExternalToken is set.
                val checkoutUrl = paypalCheckout(planId, token)
                val checkoutUri = Uri.parse(checkoutUrl)
                if (
                    checkoutUri.scheme != "https" ||
                    checkoutUri.host != "checkout.galnerel.example"
                ) {
                    throw IllegalStateException(
                        "PayPal checkout must open the approved site"
                    )
                }
                // Stored only after the URL passes its checks, so a rejected URL leaves no token
                // for developerBillingListener to match.
                pendingExternalToken = token
                DeveloperBillingOptionParams.newBuilder()
                    .setBillingProgram(BILLING_PROGRAM)
                    .setExternalTransactionToken(token)
                    .setLinkUri(checkoutUri)
                    .setLaunchMode(1)
                    .build()
            } else null
        } finally {
            checkoutStarting = false
        }
        // Hex-encoded SHA-256 of the account id
        val obfuscatedAccount = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        // The developer option is added only when billing choice was available; otherwise this is
        // a plain Play flow for the chosen offer token.
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product)
                    .setOfferToken(offer.offerToken)
                    .build()
            ))
            .setObfuscatedAccountId(obfuscatedAccount)
            .apply {
                developerOption?.let { enableDeveloperBillingOption(it) }
            }
            .build()
        // pendingPurchase is set before the launch so a listener firing during or right after
        // launchBillingFlow finds the continuation.
        return suspendCancellableCoroutine { continuation ->
            pendingPurchase = continuation
            val launch = client.launchBillingFlow(activity, flow)
            // A failed launch resumes with an exception at once and clears both fields, so the
            // next purchase() is not refused.
            if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                pendingPurchase = null
                pendingExternalToken = null
                continuation.resumeWithException(
                    IllegalStateException("Google Play: ${launch.debugMessage}")
                )
            }
            // Clears the fields only if they still belong to this continuation, so a newer
            // checkout's state survives; a late result then reaches completedPurchases.
            continuation.invokeOnCancellation {
                if (pendingPurchase === continuation) {
                    pendingPurchase = null
                    pendingExternalToken = null
                }
            }
        }
    }

    /**
     * Queries subscriptions including suspended ones, but returns tokens only for entries that
     * contain the product and are in PURCHASED state; an empty list means none were found, and a
     * non-OK response throws.
     */
    override suspend fun restoreTokens(): List<String> {
        connect()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .includeSuspendedSubscriptions(true)
            .build()
        return suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params, object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    result: BillingResult,
                    purchases: MutableList<Purchase>
                ) {
                    if (!continuation.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(
                            purchases
                                .filter {
                                    it.products.contains("mammoth_premium") &&
                                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                                }
                                .map { it.purchaseToken }
                        )
                    } else {
                        continuation.resumeWithException(
                            IllegalStateException(
                                "Google Play: ${result.debugMessage}"
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Opens the Play subscription page for this product and package through an ACTION_VIEW intent;
     * it needs no billing connection.
     */
    override fun manageSubscription() {
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/account/subscriptions" +
                        "?sku=mammoth_premium&package=${activity.packageName}"
                )
            )
        )
    }

    /**
     * Ends the client connection; nothing here clears pendingPurchase or pendingExternalToken.
     */
    fun close() {
        client.endConnection()
    }
}
