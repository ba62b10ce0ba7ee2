/*
 * Starts a PayPal checkout for a product and optional plan, and returns the URL of its billing
 * choice.
 */
package com.cyvilio.galnerel.study

internal class PaypalPurchaseStep(
    private val viewModel: StudyViewModel,
) {
    suspend fun purchase(productId: String, planId: String?): String {
        val checkout = viewModel.repository.createPaypalCheckout(productId, planId)
        return checkout.choiceUrl ?: error("PayPal billing choice is not configured.")
    }
}
