/*
 * Wraps StudyViewModel.showToday as a no-argument function value for UI callbacks.
 */
package com.cyvilio.galnerel.study

internal class ShowTodayAction(
    private val viewModel: StudyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showToday()
    }
}
