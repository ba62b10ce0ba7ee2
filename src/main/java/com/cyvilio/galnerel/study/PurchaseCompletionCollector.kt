/*
 * Verifies each completed purchase token for the signed-in user and stores the returned membership
 * in shared state. A premium account also sets a notice. Any verification failure other than
 * cancellation is ignored.
 */
package com.cyvilio.galnerel.study

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PurchaseCompletionCollector(
    private val viewModel: StudyViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (!viewModel.repository.signedIn || viewModel.mutableState.value.user == null) return
        try {
            val membership = viewModel.repository.verifyPlayPurchase(value)
            viewModel.mutableState.update {
                it.copy(
                    premiumMembership = membership,
                    notice = if (membership.accountType == "premium") "Premium is active for your account." else it.notice,
                    error = null,
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the collecting coroutine stop instead of being
            // swallowed below.
            throw e
        } catch (e: Throwable) {
            // A purchase that cannot be verified leaves the state unchanged.
        }
    }
}
