package org.fenvato.digitalclock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class ClockAlarmService : Service() {
    private var player: MediaPlayer? = null
    private var lock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4302, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(4302, notification())
        NativeAlarm.event(intent)?.let { NativeAlarm.ring(this, it) }
        if (NativeAlarm.state(this).ringingIds.isEmpty()) { stopSelf(); return START_NOT_STICKY }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(4302, notification())
        if (player != null) return START_NOT_STICKY
        ClockSoundPreview.stop()
        lock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:alarm").also { it.acquire(605_000L) }
        handler.postDelayed(timeout, 600_000L)
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                ClockSounds.setSource(this, this@ClockAlarmService, ClockSoundKind.ALARM)
                isLooping = true
                setOnPreparedListener { runCatching { it.start() }.onFailure { NativeAlarm.audioError(this@ClockAlarmService) } }
                setOnErrorListener { _, _, _ -> NativeAlarm.audioError(this@ClockAlarmService); true }
                prepareAsync()
            }
        } catch (_: Exception) { NativeAlarm.audioError(this) }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val s = NativeAlarm.state(this)
        fun action(text: String, action: String) = NotificationCompat.Action(0, text, PendingIntent.getBroadcast(
            this, 0, Intent(action).setClass(this, ClockAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE,
        ))
        return NotificationCompat.Builder(this, channel(this, "alarm", screenText(this, "alarms")))
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setOngoing(true)
            .setContentTitle(s.alarms.filter { it.id in s.ringingIds }.joinToString { alarmTitle(it) }.ifEmpty { screenText(this, "alarms") })
            .addAction(action(timerText(this, "cancel"), "org.fenvato.digitalclock.STOP_ALARM"))
            .addAction(action(screenText(this, "snooze"), "org.fenvato.digitalclock.SNOOZE_ALARM"))
            .build()
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        player?.release(); player = null
        lock?.takeIf(PowerManager.WakeLock::isHeld)?.release(); lock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}

/** Creates the notification channel if needed and answers its id. */
internal fun channel(c: Context, id: String, name: String): String {
    (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH))
    return id
}
