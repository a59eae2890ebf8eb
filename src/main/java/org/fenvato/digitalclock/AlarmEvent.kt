/*
 * Immutable data record of an alarm event, compared by all six fields.
 */
package org.fenvato.digitalclock

data class AlarmEvent(
    val id: String,
    val kind: String,
    val at: Long,
    val token: String,
    val elapsed: Long = 0L,
    val boot: Int = -1,
)
