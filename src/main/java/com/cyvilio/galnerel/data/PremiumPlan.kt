/*
 * One premium plan's id, price and billing period, plus an optional trialDescription that is null
 * by default.
 */
package com.cyvilio.galnerel.data

data class PremiumPlan(
    val id: String,
    val formattedPrice: String,
    val billingPeriod: String,
    val trialDescription: String? = null,
)
