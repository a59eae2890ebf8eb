package org.fenvato.digitalclock

import org.json.JSONArray
import org.json.JSONObject

/** The alarms that a backup restores; sound choices stay on the device. */
data class ClockBackup(val alarms: List<ClockAlarm>)

/** Throws for text that isn't a backup: bad JSON, a field missing, or an hour, minute or days out of range. */
fun parseClockBackup(json: String): ClockBackup {
    val list = JSONObject(json).getJSONArray("alarms")
    return ClockBackup(List(list.length()) { i ->
        clockAlarm(list.getJSONObject(i)).also { require(it.hour in 0..23 && it.minute in 0..59 && it.days in 0..127) }
    })
}

/** The snapshot that Export writes: each alarm's own fields. */
internal fun backupJson(alarms: List<ClockAlarm>): String = JSONObject().put("alarms", JSONArray(alarms.map { it.toJson(false) })).toString()
