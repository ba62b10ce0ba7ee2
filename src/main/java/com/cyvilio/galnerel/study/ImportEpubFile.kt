/*
 * Checks a picked file's size, then hands its name and bytes to importEpub; any Exception goes to
 * reportImportError.
 */
package com.cyvilio.galnerel.study

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.readBytes
import io.github.vinceglb.filekit.size

internal suspend fun importEpubFile(file: PlatformFile, viewModel: StudyViewModel) {
    try {
        // The limit includes exactly 30,000,000 bytes, and larger files fail here before readBytes
        // runs.
        require(file.size() <= 30000000L) {
            "EPUB must be smaller than 30 MB."
        }
        viewModel.importEpub(file.name, file.readBytes())
    } catch (exception: Exception) {
        viewModel.reportImportError(exception)
    }
}
