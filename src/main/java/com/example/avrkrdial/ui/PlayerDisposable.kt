/*
 * Releases whatever MediaPlayer the shared state holds when a Compose disposable effect ends.
 */
package com.example.avrkrdial.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // No player held means nothing is released, and the state keeps its reference afterwards.
        playerState.value?.release()
    }
}
