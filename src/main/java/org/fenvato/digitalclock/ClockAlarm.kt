/*
 * Immutable alarm record holding its time, days, and trigger and snooze state; every field is val,
 * so changes need copy.
 */
package org.fenvato.digitalclock

data class ClockAlarm(
    val id: String, val name: String, val hour: Int, val minute: Int,
    val days: Int = 0, val enabled: Boolean = false,
    val triggerAt: Long = 0L, val token: String = "",
    val snoozeAt: Long = 0L, val snoozeToken: String = "",
    val snoozeElapsed: Long = 0L, val snoozeBoot: Int = -1
)
