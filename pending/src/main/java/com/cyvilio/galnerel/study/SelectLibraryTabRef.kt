/*
 * Wraps StudyViewModel.selectLibraryTab as a Function1 over Boolean, matching the Z parameter in
 * the signature string.
 */
package com.cyvilio.galnerel.study

internal class SelectLibraryTabRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "selectLibraryTab",
    "selectLibraryTab(Z)V",
    0,
),
    Function1<Boolean, Unit> {
    /**
     * The flag goes through to the view model as given.
     */
    override fun invoke(books: Boolean) {
        (this.receiver as StudyViewModel).selectLibraryTab(books)
    }
}
