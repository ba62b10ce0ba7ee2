/*
 * Forwards a chapter key string to StudyViewModel.openBookChapter as a function value.
 */
package com.cyvilio.galnerel.study

internal class OpenBookChapterAction(
    private val viewModel: StudyViewModel,
) : (String) -> Unit {
    override fun invoke(chapterKey: String) {
        viewModel.openBookChapter(chapterKey)
    }
}
