/*
 * Foreground service that rings the timer sound. Every start first enters the foreground with
 * NativeTimer's notification, then asks NativeTimer.consume whether this intent should ring. If it
 * should not, the service stops unless it is already ringing. When it rings, it stops any preview
 * and replaces the previous player and wake lock. It loops the TIMER sound and ends itself after
 * 60 seconds. onDestroy releases the player and wake lock and updates the notification. Audio
 * failures are recorded only as an "error" flag in NativeTimer's preferences.
 */
package org.fenvato.digitalclock

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

class ClockTimerService : Service() {
    private var player: MediaPlayer? = null
    private var lock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NativeTimer.notification(this, NativeTimer.state(this))
        // The foreground call comes before any early return, so every start path posts the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(4301, notification)
        // A start that should not ring still leaves an active ringing in place.
        if (!NativeTimer.consume(this, intent)) { if (player == null) stopSelf(); return START_NOT_STICKY }
        NativeTimer.notify(this)
        ClockSoundPreview.stop()
        // A repeated ringing start cancels the old timeout, player and wake lock, so the 60-second
        // window restarts.
        handler.removeCallbacks(timeout); player?.release(); lock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        // The 65-second wake lock outlasts the 60-second timeout, so the CPU stays awake until
        // stopSelf runs; onDestroy releases the lock sooner.
        lock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:timer").also { it.acquire(65_000L) }
        handler.postDelayed(timeout, 60_000L)
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                ClockSounds.setSource(this, this@ClockTimerService, ClockSoundKind.TIMER)
                // The sound repeats until the timeout or some other stop ends the service.
                isLooping = true
                setOnPreparedListener { runCatching { it.start() }.onFailure { audioError() } }
                setOnErrorListener { _, _, _ -> audioError(); true }
                prepareAsync()
            }
        } catch (_: Exception) { audioError() }
        return START_NOT_STICKY
    }

    private fun audioError() {
        NativeTimer.prefs(this).edit().putBoolean("error", true).apply()
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        player?.release(); player = null
        lock?.takeIf(PowerManager.WakeLock::isHeld)?.release(); lock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        NativeTimer.notify(this)
        super.onDestroy()
    }
}
