/*
 * Supplies the timer screen's translated texts, a composable that mirrors the stored timer state,
 * and buttons that ask for missing permissions. rememberTimerState reads state through
 * NativeTimer, then reads it again after each preference change and after a reconcile on start and
 * on every resume. TimerPermissions repeats its exact-alarm and notification checks when a counter
 * is bumped, on resume or when the permission dialog returns.
 */
package org.fenvato.digitalclock

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Each entry holds five variants split on '|', and ClockLanguages.index picks one by position, so
 * that index must lie in 0..4 and no variant may contain '|'. Any unlisted key falls to the
 * background-behaviour text.
 */
internal fun timerText(c: Context, key: String) = when (key) {
    "cancel" -> "Stop|Zaustavi|Stoppen|Ferma|Detener"
    "notify" -> "Allow notifications|Dopusti obavijesti|Benachrichtigungen erlauben|Consenti notifiche|Permitir notificaciones"
    "paused" -> "Paused|Pauzirano|Pausiert|In pausa|En pausa"
    "finished" -> "Time is up|Vrijeme je isteklo|Zeit abgelaufen|Tempo scaduto|Tiempo terminado"
    "audio" -> "Sound could not be played. Check the alarm sound on this device.|Zvuk se nije mogao reproducirati. Provjeri zvuk alarma na uređaju.|Ton konnte nicht abgespielt werden. Alarmton prüfen.|Impossibile riprodurre il suono. Controlla il suono della sveglia.|No se pudo reproducir el sonido. Revisa el tono de alarma."
    "error" -> "Could not start the timer. Check permissions and try again.|Mjerač nije pokrenut. Provjeri dozvole i pokušaj ponovno.|Timer konnte nicht gestartet werden. Berechtigungen prüfen.|Impossibile avviare il timer. Controlla le autorizzazioni.|No se pudo iniciar el temporizador. Revisa los permisos."
    "exact" -> "Allow alarms and reminders|Dopusti alarme i podsjetnike|Wecker und Erinnerungen erlauben|Consenti sveglie e promemoria|Permitir alarmas y recordatorios"
    "title" -> "Timer|Mjerač vremena|Timer|Timer|Temporizador"
    else -> {
        "Works in the background. Sound stops after 1 minute. After a device restart, the timer is paused.|Radi u pozadini. Zvuk prestaje nakon 1 minute. Nakon ponovnog pokretanja uređaja mjerač je pauziran.|Läuft im Hintergrund. Ton endet nach 1 Minute. Nach Geräteneustart pausiert.|Funziona in background. Suono per 1 minuto. Dopo il riavvio è in pausa.|Funciona en segundo plano. Suena durante 1 minuto. Se pausa al reiniciar el dispositivo."
    }
}.split('|')[ClockLanguages.index(c)]

@Composable
fun rememberTimerState(activity: ComponentActivity): TimerState {
    // Remembered per activity, so the same instance that registers the listener is the one handed
    // to the disposal effect.
    val prefs = remember(activity) { NativeTimer.prefs(activity) }
    // Read only on first composition; after that, the listener and the resume observer keep it
    // current.
    val state = remember { mutableStateOf(NativeTimer.state(activity)) }
    DisposableEffect(activity) {
        // Any key change triggers a full re-read rather than a check of which key changed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            state.value = NativeTimer.state(activity)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is registered first, so any preference writes made by reconcile also reach
        // it; the direct read below covers the case where nothing changes.
        NativeTimer.reconcile(activity)
        state.value = NativeTimer.state(activity)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                NativeTimer.reconcile(activity)
                state.value = NativeTimer.state(activity)
            }
        }
        activity.lifecycle.addObserver(observer)
        // The effect block must end in its disposal result, which is given both the listener and
        // the observer.
        PrefsAndObserverEffect(prefs, listener, activity, observer)
    }
    // Reading state.value during composition subscribes the caller, so it recomposes whenever a
    // new state is assigned.
    return state.value
}

@Composable
fun TimerPermissions(activity: ComponentActivity) {
    // A bump only forces the key block below to run again; the value itself is never read for
    // meaning.
    var check by remember { mutableIntStateOf(0) }
    // After the first runtime request, later taps open the app settings page instead of the system
    // dialog.
    var asked by remember { mutableStateOf(false) }
    // The granted flag is ignored; the bumped counter makes both checks run again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { check++ }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) check++ }
        activity.lifecycle.addObserver(observer)
        RemoveLifecycleObserverEffect(activity, observer)
    }
    // The permission queries are not Compose state, so key(check) re-runs this block whenever the
    // counter changes.
    key(check) {
        if (!NativeAlarm.exactAllowed(activity)) {
            TextButton(onClick = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.startActivity(Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:${activity.packageName}")
                    ))
                }
            }) { Text(timerText(activity, "exact"), color = Color(0xFFFFBF00)) }
        }
        // Settings open when a request was already made, when the API is below TIRAMISU, or when
        // the permission is held yet this check still fails.
        if (!NativeTimer.notificationsAllowed(activity)) {
            TextButton(onClick = {
                if (!asked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    asked = true
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    activity.startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    ))
                }
            }) { Text(timerText(activity, "notify"), color = Color(0xFFFFBF00)) }
        }
    }
}

/**
 * "note" is not a listed key, so the fallback text is returned.
 */
fun timerHelp(c: Context) = timerText(c, "note")
/**
 * Looks up the start-failure message in the current language.
 */
fun timerFailure(c: Context) = timerText(c, "error")
/**
 * Looks up the sound-playback failure message in the current language.
 */
fun timerAudioError(c: Context) = timerText(c, "audio")
