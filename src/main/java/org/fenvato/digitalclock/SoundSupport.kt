/*
 * Lets the user pick, preview and reset the alarm or timer sound from a collapsible Compose panel,
 * with labels in the app's chosen language. Texts come from a key table split into per-language
 * lists and looked up through soundText. SoundSelector keeps local UI state (title, busy flag,
 * expanded flag, error key) and hands storage to ClockSounds and playback to ClockSoundPreview. A
 * pick from the system ringtone picker comes back as an activity result, is saved on the IO
 * dispatcher, and then the shown title is read again. Preview is stopped by the toggle, choose and
 * reset buttons, on ON_STOP, on disposal and when the selector is disabled.
 */
package org.fenvato.digitalclock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Texts per key, one entry per language in ClockLanguages index order.
private val soundWords = mapOf(
 "alarm" to "Alarm sound (all alarms)|Zvuk alarma (svi alarmi)|Weckton (alle Wecker)|Suono sveglia (tutte)|Sonido de alarma (todas)",
 "timer" to "Timer sound|Zvuk mjerača|Timer-Ton|Suono timer|Sonido del temporizador",
 "default" to "Device default|Zadani zvuk uređaja|Gerätestandard|Predefinito del dispositivo|Predeterminado del dispositivo",
 "choose" to "Choose sound|Odaberi zvuk|Ton auswählen|Scegli suono|Elegir sonido",
 "listen" to "Listen|Poslušaj|Anhören|Ascolta|Escuchar",
 "stop" to "Stop preview|Zaustavi pregled|Vorschau stoppen|Ferma anteprima|Detener vista previa",
 "reset" to "Use device default|Koristi zadani zvuk uređaja|Gerätestandard verwenden|Usa predefinito del dispositivo|Usar sonido predeterminado",
 "saving" to "Saving sound…|Spremanje zvuka…|Ton wird gespeichert…|Salvataggio suono…|Guardando sonido…",
 "error" to "Sound could not be loaded. Try another sound.|Zvuk nije moguće učitati. Pokušaj drugi zvuk.|Ton konnte nicht geladen werden. Anderen Ton wählen.|Impossibile caricare il suono. Prova un altro suono.|No se pudo cargar el sonido. Prueba otro.",
 "previewError" to "Sound could not be played. Check the alarm volume.|Zvuk nije moguće reproducirati. Provjeri glasnoću alarma.|Ton nicht abspielbar. Weckerlautstärke prüfen.|Impossibile riprodurre il suono. Controlla il volume sveglia.|No se pudo reproducir. Revisa el volumen de alarma.",
 "note" to "Uses alarm volume. Preview lasts up to 15 seconds. Selection is saved immediately on this device.|Koristi glasnoću alarma. Preslušavanje traje najviše 15 sekundi. Izbor se odmah sprema na ovom uređaju.|Verwendet die Weckerlautstärke. Vorschau bis zu 15 Sekunden. Auswahl wird sofort auf diesem Gerät gespeichert.|Usa il volume sveglia. Anteprima fino a 15 secondi. La scelta viene salvata subito su questo dispositivo.|Usa el volumen de alarma. Vista previa de hasta 15 segundos. La selección se guarda inmediatamente en este dispositivo."
).mapValues { it.value.split('|') }
/**
 * Picks the list entry at the language index, so "stop" with index 2 gives "Vorschau stoppen". An
 * unknown key makes getValue throw, and an index past the last entry throws as well.
 */
internal fun soundText(c: Context, key:String) = soundWords.getValue(key)[ClockLanguages.index(c)]

@Composable fun SoundSelector(activity: ComponentActivity, kind: ClockSoundKind, enabled: Boolean = true) {
    val context = activity.applicationContext
    val scope = rememberCoroutineScope()
    // Keyed on kind, so switching between alarm and timer reads the title again. The busy and
    // error states below are not keyed and carry over across such a switch.
    var title by remember(kind) { mutableStateOf(ClockSounds.title(context, kind)) }
    var busy by remember { mutableStateOf(false) }
    // Saveable, so the panel stays open across configuration changes. Busy and error are plain
    // remember and start fresh.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled picker or a result with no picked URI changes nothing.
            val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                busy = true; error = null
                // The save runs on IO, and the title is then read back on the composition's scope.
                // CancellationException is rethrown so that leaving the composition cancels
                // cleanly, and finally clears busy on success, failure or cancellation.
                scope.launch { try { withContext(Dispatchers.IO) { ClockSounds.save(context, kind, uri) }; title = ClockSounds.title(context, kind) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "error" } finally { busy = false } }
            }
        }
    }
    DisposableEffect(activity, kind) {
        // ON_STOP stops playback when the activity leaves the screen. ON_RESUME reads the title
        // again, so a stored choice that changed while the activity was away is shown.
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) ClockSoundPreview.stop(); if (e == Lifecycle.Event.ON_RESUME) title = ClockSounds.title(context, kind) }
        activity.lifecycle.addObserver(o)
        // Also runs when activity or kind changes, so a preview of the previous kind is stopped
        // before the new observer is added.
        onDispose { ClockSoundPreview.stop(); activity.lifecycle.removeObserver(o) }
    }
    // Runs again only when enabled changes. Turning it on starts nothing.
    LaunchedEffect(enabled) { if (!enabled) ClockSoundPreview.stop() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Busy swaps the title line for the saving text until the save coroutine ends.
        OutlinedButton(onClick = { expanded = !expanded; ClockSoundPreview.stop() }, modifier = Modifier.fillMaxWidth()) { Column { Text(soundText(activity,kind.key) + if (expanded) " ▴" else " ▾", color=Color.White); Text(if(busy) soundText(activity,"saving") else title, color=Color.LightGray, fontSize = 13.sp) } }
        if (expanded) {
            // Asks for alarm-type sounds, shows a default entry, hides silent and preselects the
            // stored sound. If launch throws, for example when no activity handles the picker
            // intent, only the error key is set. It is disabled while busy so a new pick cannot
            // overlap a running save.
            Button(onClick={ClockSoundPreview.stop();error=null;val intent=Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALARM).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,ClockSounds.existingUri(context,kind)).putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,soundText(activity,kind.key));runCatching{launcher.launch(intent)}.onFailure{error="error"}}, enabled=enabled&&!busy, modifier=Modifier.fillMaxWidth(), colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF303030),contentColor=Color.White)){Text(soundText(activity,"choose"))}
            // The same button starts or stops playback depending on ClockSoundPreview.playing. The
            // failure callback stores "previewError" for display.
            OutlinedButton(onClick={if(ClockSoundPreview.playing)ClockSoundPreview.stop() else{error=null;ClockSoundPreview.play(context,kind){error="previewError"}}}, enabled=enabled&&!busy, modifier=Modifier.fillMaxWidth()){Text(soundText(activity,if(ClockSoundPreview.playing)"stop" else "listen"),color=if(enabled&&!busy)Color(0xFFFFC000)else Color.Gray)}
            // Unlike save, reset runs on the calling thread. The error is cleared only when reset
            // succeeds.
            TextButton(onClick={ClockSoundPreview.stop();runCatching{ClockSounds.reset(context,kind)}.onSuccess{title=ClockSounds.title(context,kind);error=null}.onFailure{error="error"}}, enabled=enabled&&!busy){Text(soundText(activity,"reset"),color=Color.LightGray)}
            // Error holds a text key rather than a message, so it is translated at render time and
            // follows a language change.
            error?.let{Text(soundText(activity,it),color=Color(0xFFFF8080),fontSize=12.sp)}
            // Shown whenever the panel is open, whatever the state.
            Text(soundText(activity,"note"),color=Color.Gray,fontSize=12.sp)
        }
    }
}
