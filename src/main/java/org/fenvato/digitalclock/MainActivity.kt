/*
 * Hosts ClockScreen in an edge-to-edge window that keeps the screen on while visible.
 * immersiveClock holds whether the clock is fullscreen. setClockFullscreen updates it, and
 * applySystemBars applies it by hiding or showing the status and navigation bars. The state is
 * reapplied whenever the window regains focus.
 */
package org.fenvato.digitalclock

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.fenvato.digitalclock.ui.theme.DigitalClockTheme

class MainActivity : ComponentActivity() {
    /**
     * The activity is passed to ClockScreen, which lets it toggle this flag through
     * setClockFullscreen.
     */
    private var immersiveClock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applySystemBars()
        setContent {
            DigitalClockTheme {
                ClockScreen(this)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed while focus was elsewhere are hidden again here when fullscreen is on.
        if (hasFocus) applySystemBars()
    }

    fun setClockFullscreen(enabled: Boolean) {
        immersiveClock = enabled
        applySystemBars()
    }

    private fun applySystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // In fullscreen, a swipe shows the bars only briefly and does not leave immersive mode.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (immersiveClock) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
