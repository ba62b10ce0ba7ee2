package com.cyvilio.galnerel.data

import kotlinx.coroutines.flow.Flow

interface PremiumBilling {
    suspend fun plans(): List<PremiumPlan>
    /**
     * The order id and approval URL go to paypalCheckout, which suspends and returns a String.
     */
    suspend fun purchase(
        planId: String,
        accountId: String,
        paypalCheckout: suspend (orderId: String, approveUrl: String) -> String,
    ): PremiumPurchase
    val completedPurchases: Flow<String>
    suspend fun restoreTokens(): List<String>
    fun manageSubscription()
}
