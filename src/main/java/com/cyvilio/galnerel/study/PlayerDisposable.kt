/*
 * Stops the given pronunciation player when a Compose disposable effect is disposed.
 */
package com.cyvilio.galnerel.study

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerDisposable(private val player: PronunciationPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
