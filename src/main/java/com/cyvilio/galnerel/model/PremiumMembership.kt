/*
 * Holds a serializable snapshot of an account's premium membership, defaulting to a free account
 * with payments off and no subscription, plan or PayPal fields set.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each as optional, so missing
 * keys decode to these values.
 */
@Serializable
data class PremiumMembership(
    val accountType: String = "free",
    val paymentEnabled: Boolean = false,
    val state: String? = null,
    val expiresAt: String? = null,
    val productId: String? = null,
    val source: String? = null,
    val paypalSubscriptionId: String? = null,
    val planId: String? = null,
    val renews: Boolean = false,
    val paypalState: String? = null,
    val paypalPlanId: String? = null,
    val paypalExpiresAt: String? = null,
)
