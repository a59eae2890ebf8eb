/*
 * Turns off clock fullscreen mode when its Compose effect is disposed.
 */
package org.fenvato.digitalclock

import androidx.compose.runtime.DisposableEffectResult

class FullscreenRestore(
    private val activity: MainActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.setClockFullscreen(false)
    }
}
