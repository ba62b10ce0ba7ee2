/*
 * Function object that forwards the enabled flag to StudyViewModel.selectPhoneticsAudio.
 */
package com.cyvilio.galnerel.study

internal class PhoneticsAudioSelector(private val receiver: StudyViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        receiver.selectPhoneticsAudio(enabled)
    }
}
