/*
 * Exposes StudyViewModel.restorePremium as a bound no-argument function value.
 */
package com.cyvilio.galnerel.study

internal class RestorePremiumRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    StudyViewModel::class.java,
    "restorePremium",
    "restorePremium()V",
    0,
),
    Function0<Unit> {
    /**
     * Returns Unit once the view model call returns.
     */
    override fun invoke() {
        (this.receiver as StudyViewModel).restorePremium()
    }
}
