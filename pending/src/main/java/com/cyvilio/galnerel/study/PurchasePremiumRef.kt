/*
 * Turns StudyViewModel.purchasePremium into a function value that forwards a product id string to
 * the bound view model.
 */
package com.cyvilio.galnerel.study

internal class PurchasePremiumRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "purchasePremium",
    "purchasePremium(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(productId: String) {
        (this.receiver as StudyViewModel).purchasePremium(productId)
    }
}
