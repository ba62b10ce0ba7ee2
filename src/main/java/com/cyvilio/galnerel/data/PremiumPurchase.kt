/*
 * Result of a premium purchase: token defaults to null and pending to false unless they are set.
 */
package com.cyvilio.galnerel.data

data class PremiumPurchase(
    val token: String? = null,
    val pending: Boolean = false,
)
