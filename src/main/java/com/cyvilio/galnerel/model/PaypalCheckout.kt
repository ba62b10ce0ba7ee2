/*
 * Serializable subscription checkout data; choiceUrl falls back to null when absent.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class PaypalCheckout(
    val subscriptionId: String,
    val approvalUrl: String,
    val choiceUrl: String? = null
)
