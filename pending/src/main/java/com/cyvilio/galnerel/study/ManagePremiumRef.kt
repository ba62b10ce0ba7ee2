/*
 * Exposes StudyViewModel.managePremium as a no-argument function value bound to one view model
 * instance.
 */
package com.cyvilio.galnerel.study

internal class ManagePremiumRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    StudyViewModel::class.java,
    "managePremium",
    "managePremium()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as StudyViewModel).managePremium()
    }
}
