/*
 * Supplies a composable that draws one fixed credit label in a fully opaque color.
 */
package org.fenvato.digitalclock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ClockCredit {
    /**
     * As a RowScope extension lambda, it can be called only inside a Row's content.
     */
    internal val row: @Composable RowScope.() -> Unit = {
        Text(
            "studio.example",
            color = Color(0xFFE5FF00),
        )
    }
}
