/*
 * Function object that calls StudyViewModel.showReviews each time it is invoked.
 */
package com.cyvilio.galnerel.study

internal class ShowReviewsAction(private val receiver: StudyViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.showReviews()
    }
}
