/*
 * Wraps StudyViewModel.openBookChapter as a one-argument function value that forwards a chapter id
 * string.
 */
package com.cyvilio.galnerel.study

internal class OpenBookChapterRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "openBookChapter",
    "openBookChapter(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    /**
     * The id reaches the view model without any change or check.
     */
    override fun invoke(chapterId: String) {
        (this.receiver as StudyViewModel).openBookChapter(chapterId)
    }
}
