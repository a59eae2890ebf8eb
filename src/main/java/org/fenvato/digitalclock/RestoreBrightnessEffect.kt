package org.fenvato.digitalclock

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

// Puts the window brightness back to the value it had before the alarm overlay changed it.
class RestoreBrightnessEffect(
    private val activity: ComponentActivity,
    private val previousBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        // The attributes object is reassigned, not only mutated, so the window applies the
        // restored brightness.
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = previousBrightness
        }
    }
}
