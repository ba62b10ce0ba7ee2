/*
 * Wraps StudyViewModel.showHistory as a no-argument function value for UI callbacks.
 */
package com.cyvilio.galnerel.study

internal class ShowHistoryAction(
    private val viewModel: StudyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showHistory()
    }
}
