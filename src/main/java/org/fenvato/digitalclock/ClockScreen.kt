package org.fenvato.digitalclock

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

// Texts per key, one entry per language in ClockLanguages index order.
private val screenWords = mapOf(
 "alarms" to "Alarms|Alarmi|Wecker|Sveglie|Alarmas",
 "add" to "Add alarm|Dodaj alarm|Wecker hinzufügen|Aggiungi sveglia|Añadir alarma",
 "name" to "Name|Naziv|Name|Nome|Nombre",
 "hour" to "Hour|Sat|Stunde|Ora|Hora",
 "minute" to "Minute|Minuta|Minute|Minuto|Minuto",
 "days" to "Mo,Tu,We,Th,Fr,Sa,Su|Po,Ut,Sr,Če,Pe,Su,Ne|Mo,Di,Mi,Do,Fr,Sa,So|Lu,Ma,Me,Gi,Ve,Sa,Do|Lu,Ma,Mi,Ju,Vi,Sá,Do",
 "once" to "Once|Jednom|Einmalig|Una volta|Una vez",
 "save" to "Save|Spremi|Speichern|Salva|Guardar",
 "cancel" to "Cancel|Odustani|Abbrechen|Annulla|Cancelar",
 "edit" to "Edit|Uredi|Bearbeiten|Modifica|Editar",
 "delete" to "Delete|Obriši|Löschen|Elimina|Eliminar",
 "invalid" to "Enter an hour 0–23 and a minute 0–59.|Unesi sat 0–23 i minutu 0–59.|Stunde 0–23 und Minute 0–59 eingeben.|Inserisci ora 0–23 e minuto 0–59.|Introduce hora 0–23 y minuto 0–59.",
 "scheduleError" to "Alarms could not be scheduled.|Alarmi nisu zakazani.|Wecker konnten nicht gestellt werden.|Impossibile programmare le sveglie.|No se pudieron programar las alarmas.",
 "snoozeError" to "Snooze could not be scheduled.|Odgodu nije moguće zakazati.|Schlummern konnte nicht gestellt werden.|Impossibile posticipare.|No se pudo posponer.",
 "snooze" to "Snooze 10 min|Odgodi 10 min|Schlummern 10 Min.|Posticipa 10 min|Posponer 10 min",
 "audioError" to "Alarm sound could not be played.|Zvuk alarma nije moguće reproducirati.|Weckton konnte nicht abgespielt werden.|Impossibile riprodurre la sveglia.|No se pudo reproducir la alarma.",
 "minutes" to "Minutes|Minute|Minuten|Minuti|Minutos",
 "seconds" to "Seconds|Sekunde|Sekunden|Secondi|Segundos",
 "start" to "Start|Pokreni|Starten|Avvia|Iniciar",
 "pause" to "Pause|Pauziraj|Pausieren|Pausa|Pausar",
 "resume" to "Resume|Nastavi|Fortsetzen|Riprendi|Reanudar",
 "backup" to "Backup of alarms|Sigurnosna kopija alarma|Sicherung der Wecker|Backup delle sveglie|Copia de seguridad de alarmas",
 "export" to "Export|Izvezi|Exportieren|Esporta|Exportar",
 "import" to "Import|Uvezi|Importieren|Importa|Importar",
 "restore" to "Restore|Vrati|Wiederherstellen|Ripristina|Restaurar",
 "pending" to "Restore %d alarms from the backup?|Vratiti %d alarma iz kopije?|%d Wecker aus der Sicherung wiederherstellen?|Ripristinare %d sveglie dal backup?|¿Restaurar %d alarmas de la copia?",
 "exported" to "Alarms exported.|Alarmi su izvezeni.|Wecker exportiert.|Sveglie esportate.|Alarmas exportadas.",
 "backupFailed" to "Backup could not be written.|Kopiju nije moguće zapisati.|Sicherung konnte nicht geschrieben werden.|Impossibile scrivere il backup.|No se pudo escribir la copia.",
 "invalidBackup" to "This file is not a valid backup.|Ova datoteka nije valjana kopija.|Diese Datei ist keine gültige Sicherung.|Questo file non è un backup valido.|Este archivo no es una copia válida."
).mapValues { it.value.split('|') }
internal fun screenText(c: Context, key: String) = screenWords.getValue(key)[ClockLanguages.index(c)]

private val amber = Color(0xFFFFC000)
private val errorColor = Color(0xFFFF8080)

internal fun alarmTitle(a: ClockAlarm) = a.name.ifEmpty { "%02d:%02d".format(a.hour, a.minute) }

private fun dayText(c: Context, days: Int) = if (days == 0) screenText(c, "once")
    else screenText(c, "days").split(',').filterIndexed { i, _ -> days and (1 shl i) != 0 }.joinToString(" ")

@Composable
fun ClockScreen(activity: MainActivity) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1000L - now % 1000L); now = System.currentTimeMillis() } }
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    val prefs = remember(activity) { NativeAlarm.prefs(activity) }
    var alarms by remember { mutableStateOf(NativeAlarm.state(activity)) }
    DisposableEffect(activity) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> alarms = NativeAlarm.state(activity) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        alarms = NativeAlarm.state(activity)
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) alarms = NativeAlarm.state(activity) }
        activity.lifecycle.addObserver(observer)
        PrefsAndObserverEffect(prefs, listener, activity, observer)
    }
    val timer = rememberTimerState(activity)
    val clock = @Composable { size: Int ->
        Text(SimpleDateFormat("HH:mm:ss").format(Date(now)), color = Color.White, fontSize = size.sp)
        Text(DateFormat.getDateInstance(DateFormat.FULL).format(Date(now)), color = Color.LightGray)
    }
    if (alarms.ringingIds.isNotEmpty()) return RingingOverlay(activity, alarms)
    if (fullscreen) {
        DisposableEffect(Unit) {
            activity.setClockFullscreen(true)
            FullscreenRestore(activity)
        }
        return Column(Modifier.fillMaxSize().background(Color.Black).clickable { fullscreen = false },
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { clock(96) }
    }
    Column(
        Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.fillMaxWidth().clickable { fullscreen = true }, horizontalAlignment = Alignment.CenterHorizontally) { clock(56) }
        AlarmList(activity, alarms)
        Text(timerText(activity, "title"), color = amber, fontSize = 20.sp)
        TimerPart(activity, timer, remember(now, timer) { timer.timeLeft() })
        TimerPermissions(activity)
        Text(timerHelp(activity), color = Color.Gray, fontSize = 12.sp)
        if (timer.error) Text(timerAudioError(activity), color = errorColor)
        SoundSelector(activity, ClockSoundKind.ALARM, enabled = !timer.finished)
        SoundSelector(activity, ClockSoundKind.TIMER, enabled = !timer.finished)
        BackupPart(activity, alarms.alarms)
        Row(content = ClockCredit.row)
    }
}

@Composable
private fun RingingOverlay(activity: MainActivity, state: NativeAlarmState) {
    DisposableEffect(Unit) {
        val previous = activity.window.attributes.screenBrightness
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = 1f }
        RestoreBrightnessEffect(activity, previous)
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), Arrangement.spacedBy(16.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        state.alarms.filter { it.id in state.ringingIds }.forEach { Text(alarmTitle(it), color = Color.White, fontSize = 40.sp) }
        Button(onClick = { NativeAlarm.stop(activity) }) { Text(timerText(activity, "cancel")) }
        OutlinedButton(onClick = { NativeAlarm.snooze(activity) }) { Text(screenText(activity, "snooze"), color = amber) }
        if (state.audioError) Text(screenText(activity, "audioError"), color = errorColor)
    }
}

@Composable
private fun AlarmList(activity: MainActivity, state: NativeAlarmState) {
    var editing by remember { mutableStateOf<ClockAlarm?>(null) }
    Text(screenText(activity, "alarms"), color = amber, fontSize = 20.sp)
    for (a in state.alarms) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("%02d:%02d".format(a.hour, a.minute), color = if (a.enabled) Color.White else Color.Gray, fontSize = 28.sp)
                Text(listOf(a.name, dayText(activity, a.days)).filter(String::isNotEmpty).joinToString(" · "), color = Color.LightGray)
            }
            Switch(a.enabled, { on -> NativeAlarm.save(activity, state.alarms.map { if (it.id == a.id) it.copy(enabled = on) else it }) })
        }
        Row {
            TextButton(onClick = { editing = a }) { Text(screenText(activity, "edit"), color = amber) }
            TextButton(onClick = { NativeAlarm.save(activity, state.alarms.filter { it.id != a.id }) }) { Text(screenText(activity, "delete"), color = Color.LightGray) }
        }
    }
    val edited = editing
    if (edited == null) OutlinedButton(onClick = { editing = ClockAlarm(UUID.randomUUID().toString(), "", 7, 0, enabled = true) }) {
        Text(screenText(activity, "add"), color = amber)
    } else key(edited.id) {
        AlarmEditor(activity, edited, { saved ->
            val known = state.alarms.any { it.id == saved.id }
            NativeAlarm.save(activity, if (known) state.alarms.map { if (it.id == saved.id) saved else it } else state.alarms + saved)
            editing = null
        }) { editing = null }
    }
    if (state.scheduleError) Text(screenText(activity, "scheduleError"), color = errorColor)
    if (state.snoozeError) Text(screenText(activity, "snoozeError"), color = errorColor)
}

@Composable
private fun AlarmEditor(c: Context, alarm: ClockAlarm, onSave: (ClockAlarm) -> Unit, onCancel: () -> Unit) {
    var name by remember { mutableStateOf(alarm.name) }
    var hour by remember { mutableStateOf("%02d".format(alarm.hour)) }
    var minute by remember { mutableStateOf("%02d".format(alarm.minute)) }
    var days by remember { mutableIntStateOf(alarm.days) }
    var invalid by remember { mutableStateOf(false) }
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    OutlinedTextField(name, { name = it }, label = { Text(screenText(c, "name")) }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(hour, { hour = it }, Modifier.weight(1f), label = { Text(screenText(c, "hour")) }, keyboardOptions = number, singleLine = true)
        OutlinedTextField(minute, { minute = it }, Modifier.weight(1f), label = { Text(screenText(c, "minute")) }, keyboardOptions = number, singleLine = true)
    }
    Row {
        screenText(c, "days").split(',').forEachIndexed { i, day ->
            Text(day, Modifier.clickable { days = days xor (1 shl i) }.padding(8.dp), color = if (days and (1 shl i) != 0) amber else Color.Gray)
        }
    }
    if (invalid) Text(screenText(c, "invalid"), color = errorColor)
    Row {
        Button(onClick = {
            val h = hour.trim().toIntOrNull()
            val m = minute.trim().toIntOrNull()
            if (h != null && m != null && h in 0..23 && m in 0..59) onSave(alarm.copy(name = name.trim(), hour = h, minute = m, days = days)) else invalid = true
        }) { Text(screenText(c, "save")) }
        TextButton(onClick = onCancel) { Text(screenText(c, "cancel"), color = Color.LightGray) }
    }
}

@Composable
private fun TimerPart(activity: MainActivity, timer: TimerState, left: Long) {
    var minutes by rememberSaveable { mutableStateOf("") }
    var seconds by rememberSaveable { mutableStateOf("") }
    var failed by rememberSaveable { mutableStateOf(false) }
    val stop = @Composable { TextButton(onClick = { NativeTimer.stop(activity) }) { Text(timerText(activity, "cancel"), color = Color.LightGray) } }
    when {
        timer.finished -> { Text(timerText(activity, "finished"), color = amber, fontSize = 28.sp); stop() }
        timer.running || timer.paused -> {
            Text(duration(left), color = Color.White, fontSize = 40.sp)
            if (timer.paused) Text(timerText(activity, "paused"), color = Color.LightGray)
            Row {
                if (timer.running) Button(onClick = { NativeTimer.pause(activity) }) { Text(screenText(activity, "pause")) }
                else Button(onClick = { failed = !NativeTimer.resume(activity) }) { Text(screenText(activity, "resume")) }
                stop()
            }
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val number = KeyboardOptions(keyboardType = KeyboardType.Number)
            OutlinedTextField(minutes, { minutes = it }, Modifier.weight(1f), label = { Text(screenText(activity, "minutes")) }, keyboardOptions = number, singleLine = true)
            OutlinedTextField(seconds, { seconds = it }, Modifier.weight(1f), label = { Text(screenText(activity, "seconds")) }, keyboardOptions = number, singleLine = true)
            Button(onClick = {
                val total = ((minutes.trim().toLongOrNull() ?: 0L) * 60L + (seconds.trim().toLongOrNull() ?: 0L)) * 1000L
                if (total > 0L) failed = !NativeTimer.start(activity, total)
            }) { Text(screenText(activity, "start")) }
        }
    }
    if (failed) Text(timerFailure(activity), color = errorColor)
}

@Composable
private fun BackupPart(activity: MainActivity, alarms: List<ClockAlarm>) {
    val scope = rememberCoroutineScope()
    val backupStatus = remember { mutableStateOf("") }
    val backupBusy = remember { mutableStateOf(false) }
    val pendingBackup = remember { mutableStateOf<ClockBackup?>(null) }
    // The snapshot waits in cacheDir while the picker is open; exportBackup deletes it once written.
    val snapshotFile = File(activity.cacheDir, "alarm-backup.json")
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null && snapshotFile.isFile) {
            backupBusy.value = true
            scope.launch { exportBackup(activity, uri, snapshotFile.readText(), snapshotFile, backupStatus, backupBusy) }
        }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            backupBusy.value = true
            scope.launch { importBackup(activity, uri, pendingBackup, backupStatus, backupBusy) }
        }
    }
    Text(screenText(activity, "backup"), color = amber, fontSize = 20.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            backupStatus.value = ""
            snapshotFile.writeText(backupJson(alarms))
            exporter.launch("alarms.json")
        }, enabled = !backupBusy.value) { Text(screenText(activity, "export")) }
        Button(onClick = { backupStatus.value = ""; importer.launch(arrayOf("application/json", "text/plain")) }, enabled = !backupBusy.value) {
            Text(screenText(activity, "import"))
        }
    }
    if (backupStatus.value.isNotEmpty()) Text(screenText(activity, backupStatus.value), color = Color.LightGray)
    pendingBackup.value?.let { backup ->
        Text(screenText(activity, "pending").format(backup.alarms.size), color = Color.White)
        Row {
            Button(onClick = { NativeAlarm.save(activity, backup.alarms); pendingBackup.value = null }) { Text(screenText(activity, "restore")) }
            TextButton(onClick = { pendingBackup.value = null }) { Text(screenText(activity, "cancel"), color = Color.LightGray) }
        }
    }
}
