/*
 * Cleanup result for a Compose DisposableEffect that only detaches one lifecycle observer from the
 * activity when the effect leaves composition.
 */
package org.fenvato.digitalclock

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class RemoveLifecycleObserverEffect(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
