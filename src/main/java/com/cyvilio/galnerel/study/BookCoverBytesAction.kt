/*
 * Adapts StudyViewModel.bookCoverBytes into a suspending function value that takes a path and
 * returns bytes or null.
 */
package com.cyvilio.galnerel.study

internal class BookCoverBytesAction(
    private val viewModel: StudyViewModel,
) : suspend (String) -> ByteArray? {
    override suspend fun invoke(path: String): ByteArray? {
        return viewModel.bookCoverBytes(path)
    }
}
