/*
 * Serializable library snapshot of streak, points, redeem cost and books; each field has a
 * default, so missing keys still decode.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryResponse(
    val streakDays: Int = 0,
    val pointsBalance: Int = 0,
    val redeemCost: Int = 7,
    val availableRewards: Int = 0,
    val books: List<LibraryBook> = emptyList()
)
