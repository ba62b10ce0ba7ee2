/*
 * Adapts StudyViewModel.bookImageBytes into a suspending two-string function value, passing the
 * image key and fallback URL through unchanged.
 */
package com.cyvilio.galnerel.study

internal class BookImageBytesAction(
    private val viewModel: StudyViewModel,
) : suspend (String, String) -> ByteArray? {
    override suspend fun invoke(imageKey: String, fallbackUrl: String): ByteArray? {
        return viewModel.bookImageBytes(imageKey, fallbackUrl)
    }
}
