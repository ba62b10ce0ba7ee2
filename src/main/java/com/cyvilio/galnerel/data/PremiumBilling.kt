package com.cyvilio.galnerel.data

import kotlinx.coroutines.flow.Flow

interface PremiumBilling {
    suspend fun plans(): List<PremiumPlan>
    /**
     * The plan id and the external transaction token go to paypalCheckout, which returns the checkout URL.
     */
    suspend fun purchase(
        planId: String,
        accountId: String,
        paypalCheckout: suspend (planId: String, externalToken: String?) -> String,
    ): PremiumPurchase
    val completedPurchases: Flow<String>
    suspend fun restoreTokens(): List<String>
    fun manageSubscription()
}
