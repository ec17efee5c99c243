package com.example.avrkrdial.ui

import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult

/** Releases the proximity wake lock on dispose, if it is still held. */
class WakeLockRelease(
    private val lock: PowerManager.WakeLock?,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipping unheld locks avoids the exception from releasing too often; the flag keeps the
        // screen off until the proximity sensor clears.
        lock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    }
}
