/*
 * Function object that calls StudyViewModel.clearAnswers each time it is invoked.
 */
package com.cyvilio.galnerel.study

internal class ClearAnswersAction(private val receiver: StudyViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.clearAnswers()
    }
}
