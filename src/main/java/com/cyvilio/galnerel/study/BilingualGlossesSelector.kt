/*
 * Function object that forwards the enabled flag to StudyViewModel.selectBilingualGlosses.
 */
package com.cyvilio.galnerel.study

internal class BilingualGlossesSelector(private val receiver: StudyViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        receiver.selectBilingualGlosses(enabled)
    }
}
