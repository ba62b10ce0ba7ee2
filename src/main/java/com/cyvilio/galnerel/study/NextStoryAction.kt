/*
 * Function object that calls StudyViewModel.nextStory each time it is invoked.
 */
package com.cyvilio.galnerel.study

internal class NextStoryAction(private val receiver: StudyViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.nextStory()
    }
}
