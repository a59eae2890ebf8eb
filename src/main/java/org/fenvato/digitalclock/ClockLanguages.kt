package org.fenvato.digitalclock

import android.content.Context

object ClockLanguages {
    // The order of the texts in every '|'-separated entry.
    private val codes = listOf("en", "hr", "de", "it", "es")

    fun index(c: Context) = codes.indexOf(c.resources.configuration.locales[0].language).coerceAtLeast(0)
}
