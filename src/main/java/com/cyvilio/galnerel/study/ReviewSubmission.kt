/*
 * Submits one review answer, turns the result into feedback text, reloads the review list and then
 * refreshes today's data.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.ReviewItem
import com.cyvilio.galnerel.model.ReviewRequest
import kotlinx.coroutines.flow.update

internal class ReviewSubmission(
    private val item: ReviewItem,
    private val optionId: String?,
    private val rating: String?,
    private val viewModel: StudyViewModel,
) {
    suspend fun execute() {
        val activeItem = item
        // The key joins item id, progress revision and the chosen option, or the rating when there
        // is no option. For example, item 7, revision 3 and option "b" give "7:3:b".
        val key = "${activeItem.reviewItemId}:${activeItem.progressRevision}:${optionId ?: rating}"
        // The same answer keeps its request id until the submission succeeds.
        val idempotencyKey = viewModel.pendingReviews.getOrPut(key) { randomUuid() }
        val result = viewModel.repository.submitReview(
            activeItem.reviewItemId,
            ReviewRequest(activeItem.progressRevision, idempotencyKey, optionId, rating),
        )
        // The key is removed only after success, so a failed submit retried with the same answer
        // reuses its request id.
        viewModel.pendingReviews.remove(key)
        viewModel.mutableState.update {
            val feedback = if (result.correct) {
                "Correct · next review ${result.nextDueAt.take(10)}"
            } else {
                "Review again ${result.nextDueAt.take(10)} · ${result.correctAnswer ?: activeItem.card.expression}"
            }
            it.copy(
                error = null,
                reviews = viewModel.repository.reviews().items,
                reviewFeedback = feedback,
            )
        }
        viewModel.refreshToday()
    }
}
