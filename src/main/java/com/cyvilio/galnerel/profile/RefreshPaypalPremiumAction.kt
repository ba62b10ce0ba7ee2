/*
 * Wraps StudyViewModel.refreshPaypalPremium as a no-argument function object, forwarding each call
 * unchanged.
 */
package com.cyvilio.galnerel.profile

import com.cyvilio.galnerel.study.StudyViewModel

internal class RefreshPaypalPremiumAction(
    private val receiver: StudyViewModel
) : () -> Unit {
    override fun invoke() = receiver.refreshPaypalPremium()
}
