/*
 * Finishes sign-out only after the pending save job completes, whether that job succeeded or
 * failed.
 */
package com.cyvilio.galnerel.study

import kotlinx.coroutines.Job

class SignOutTask(
    private val pendingSave: Job,
    private val viewModel: StudyViewModel,
) {
    suspend fun execute() {
        pendingSave.join()
        viewModel.finishSignOut()
    }
}
