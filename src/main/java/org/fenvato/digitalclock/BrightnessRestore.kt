/*
 * Writes the saved screen brightness back to the activity window when the Compose effect is
 * disposed.
 */
package org.fenvato.digitalclock

import androidx.compose.runtime.DisposableEffectResult

class BrightnessRestore(
    private val activity: MainActivity,
    private val old: Float
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = old
        }
    }
}
