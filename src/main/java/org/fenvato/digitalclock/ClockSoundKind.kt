package org.fenvato.digitalclock

// The key is soundWords' title entry and the prefix of ClockSounds' preference keys.
enum class ClockSoundKind(val key: String) { ALARM("alarm"), TIMER("timer") }
