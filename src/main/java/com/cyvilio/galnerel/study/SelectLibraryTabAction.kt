/*
 * Function value that passes the showBooks flag straight to StudyViewModel.selectLibraryTab.
 */
package com.cyvilio.galnerel.study

internal class SelectLibraryTabAction(
    private val viewModel: StudyViewModel,
) : (Boolean) -> Unit {
    override fun invoke(showBooks: Boolean) {
        viewModel.selectLibraryTab(showBooks)
    }
}
