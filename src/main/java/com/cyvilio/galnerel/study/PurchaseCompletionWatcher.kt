/*
 * Collects completed purchases from billing into the verifying collector, suspending while that
 * flow stays active.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.PremiumBilling

class PurchaseCompletionWatcher(
    private val billing: PremiumBilling,
    private val viewModel: StudyViewModel,
) {
    suspend fun execute() {
        billing.completedPurchases.collect(PurchaseCompletionCollector(viewModel))
    }
}
