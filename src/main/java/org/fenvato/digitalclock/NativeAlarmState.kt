/*
 * Bundles alarms with ringing ids and audio, schedule and snooze error flags.
 */
package org.fenvato.digitalclock

data class NativeAlarmState(
    val alarms: List<ClockAlarm>,
    val ringingIds: Set<String>,
    val audioError: Boolean,
    val scheduleError: Boolean,
    val snoozeError: Boolean
)
