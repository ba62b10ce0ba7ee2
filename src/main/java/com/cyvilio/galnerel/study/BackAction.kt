/*
 * Wraps StudyViewModel.back as a no-argument function value that UI code can invoke.
 */
package com.cyvilio.galnerel.study

internal class BackAction(
    private val viewModel: StudyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.back()
    }
}
