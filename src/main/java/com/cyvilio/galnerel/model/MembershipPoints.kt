/*
 * Serializable points account totals; each field has a default, so absent keys still decode.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class MembershipPoints(
    val balance: Int = 0,
    val earned: Int = 0,
    val spent: Int = 0,
    val redeemCost: Int = 7,
    val accountType: String = "free"
)
