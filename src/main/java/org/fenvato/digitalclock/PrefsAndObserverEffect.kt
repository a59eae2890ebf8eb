/*
 * Cleanup result for a Compose DisposableEffect. When the effect leaves composition, dispose
 * unregisters the preferences listener and removes the observer from the activity's lifecycle.
 */
package org.fenvato.digitalclock

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class PrefsAndObserverEffect(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same listener object that was registered.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        activity.lifecycle.removeObserver(observer)
    }
}
