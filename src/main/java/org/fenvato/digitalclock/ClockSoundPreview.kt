/*
 * Plays a short preview of a clock sound on the alarm audio stream, with at most one MediaPlayer
 * alive at a time. play always calls stop first, so a new preview replaces the old one. stop
 * cancels the 15-second timeout, releases the player and clears the playing flag. Compose can
 * observe that flag. The prepared, completion and error callbacks check that their player is still
 * the current one, so a replaced player cannot stop or report on its successor.
 */
package org.fenvato.digitalclock

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ClockSoundPreview {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stop() }
    /**
     * Only stop and play change this, so the UI sees true from the moment playback is requested
     * until any stop path runs.
     */
    var playing by mutableStateOf(false)
        private set

    fun stop() {
        handler.removeCallbacks(timeout)
        val current = player
        // The field is cleared before release, so callbacks that arrive during or after release
        // fail the identity check.
        player = null
        current?.release()
        playing = false
    }

    fun play(c: Context, kind: ClockSoundKind, onError: () -> Unit) {
        stop()
        val active = MediaPlayer().also { player = it }
        // The flag is set before preparation, so it is already true while the sound loads
        // asynchronously.
        playing = true
        try {
            active.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            ClockSounds.setSource(active, c.applicationContext, kind)
            // Callbacks from a player that has since been replaced are ignored.
            active.setOnPreparedListener { if (player === active) runCatching { it.start() }.onFailure { stop(); onError() } }
            active.setOnCompletionListener { if (player === active) stop() }
            active.setOnErrorListener { _, _, _ -> if (player === active) { stop(); onError() }; true }
            active.prepareAsync()
            // Even if playback never completes, the preview ends after 15 seconds.
            handler.postDelayed(timeout, 15_000L)
        } catch (_: Exception) { stop(); onError() }
    }
}
