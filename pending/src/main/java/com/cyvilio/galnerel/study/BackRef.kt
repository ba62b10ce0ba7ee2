/*
 * Binds StudyViewModel.back to a receiver as a Function0, behaving the same as BackFromStudyRef.
 */
package com.cyvilio.galnerel.study

internal class BackRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    StudyViewModel::class.java,
    "back",
    "back()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as StudyViewModel).back()
    }
}
