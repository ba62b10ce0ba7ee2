/*
 * Exposes StudyViewModel.showLibrary as a no-argument function value bound to one receiver.
 */
package com.cyvilio.galnerel.study

internal class ShowLibraryRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    StudyViewModel::class.java,
    "showLibrary",
    "showLibrary()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as StudyViewModel).showLibrary()
    }
}
