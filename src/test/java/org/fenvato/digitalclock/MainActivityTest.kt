/*
 * Drives the clock app end to end under Robolectric: a Compose rule launches MainActivity, and
 * helpers type into fields, click labels, fire PendingIntents by hand and start services directly.
 * Scheduled alarms and posted notifications are read back from the shadow AlarmManager and
 * NotificationManager, and stored state is read back through NativeAlarm and NativeTimer.
 * Broadcasts and service starts only take effect once the main looper is idled, so each step idles
 * before it asserts. Several tests keep an intent from an earlier firing to check that stale or
 * repeated tokens ring nothing.
 */
package org.fenvato.digitalclock

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Sorted by trigger time, so first() is always the earliest pending alarm, such as a
     * ten-minute snooze ahead of next Monday's ring.
     */
    private val scheduled get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun allow() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A 3 000 ms duration makes every data source load as playable; the sound test later swaps
        // in a provider that returns null so that loading fails.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> MediaInfo(3_000, 0) }
    }

    /**
     * Runs queued main-thread work such as broadcast receivers and service starts, which would
     * otherwise stay pending when the next assertion runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    /**
     * Finds the editable field whose label matches and replaces its whole content, so an empty
     * string clears the field.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun ringing() = NativeAlarm.state(app).ringingIds
    /**
     * Reduces a trigger time to local hour and minute, so the assertions hold whatever the current
     * date is.
     */
    private fun hourMinute(at: Long) = Calendar.getInstance().apply { timeInMillis = at }.let { it[Calendar.HOUR_OF_DAY] to it[Calendar.MINUTE] }

    /**
     * Fills an editor that is already open, toggles each weekday chip named in days, then presses
     * Save.
     */
    private fun edit(name: String, hour: String, minute: String, vararg days: String) {
        type("Name", name); type("Hour", hour); type("Minute", minute)
        days.forEach(::click)
        click("Save")
    }

    private fun add(name: String, hour: String, minute: String, vararg days: String) = click("Add alarm").also { edit(name, hour, minute, *days) }

    // A copy: later updates of the PendingIntent change the extras of the intent it holds.
    private fun started(operation: PendingIntent?): Intent {
        // Fires the operation the way AlarmManager would; idling lets the resulting service start
        // reach the shadow application.
        operation!!.send()
        idle()
        return Intent(shadowOf(app).nextStartedService)
    }

    /**
     * Creates the service with the given intent and calls onStartCommand with flags 0 and startId
     * 1, then idles so that work posted to the main thread has run.
     */
    private fun <T : Service> run(type: Class<T>, intent: Intent): T = Robolectric.buildService(type, intent).create().startCommand(0, 1).get().also { idle() }

    /**
     * Answers the next activity started for a result with RESULT_OK, then waits until the text in
     * until appears, because the UI reacts asynchronously. The picker intent is returned so
     * callers can check its action.
     */
    private fun pick(button: String, result: Intent, until: String): Intent {
        click(button)
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, result)
        rule.waitUntil { rule.onAllNodesWithText(until).fetchSemanticsNodes().isNotEmpty() }
        return picker
    }

    @Test
    fun clockTicksAndTapTogglesFullscreen() {
        // The clock is the first node whose text contains a colon.
        fun shown() = rule.onAllNodes(hasText(":", substring = true)).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        fun barsVisible() = ViewCompat.getRootWindowInsets(rule.activity.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())
        val first = shown()
        // The clock reads wall time, so a real second has to pass; advancing the Compose clock
        // then lets it recompose.
        Thread.sleep(1000)
        rule.mainClock.advanceTimeBy(1000)
        assertNotEquals(first, shown())
        // Either the current second or the one before is accepted, since a second boundary can
        // fall between the recomposition and this check.
        assertTrue(shown() in listOf(0L, 1000L).map { SimpleDateFormat("HH:mm:ss").format(Date(System.currentTimeMillis() - it)) })
        shows("studio.example")
        assertTrue(barsVisible())
        // Tapping the clock hides the alarm section and the status bars, and a second tap brings
        // both back.
        click(shown())
        rule.onNodeWithText("Alarms").assertDoesNotExist()
        assertFalse(barsVisible())
        click(shown())
        shows("Alarms")
        assertTrue(barsVisible())
    }

    @Test
    fun alarmsAreAddedEditedSwitchedDeletedAndScheduled() {
        add("Work", "6", "30", "Mo", "We")
        add("Nap", "23", "59")
        shows("Work · Mo We", "Nap · Once")
        // Compared as a set because the order by trigger time depends on the current time of day.
        assertEquals(setOf(6 to 30, 23 to 59), scheduled.map { hourMinute(it.triggerAtTime) }.toSet())
        click("Add alarm")
        // Hour 25 is out of range, so Save keeps the editor open with an error; an empty minute is
        // tried next before the edit is cancelled.
        edit("Bad", "25", "0")
        shows("Enter an hour 0–23 and a minute 0–59.")
        edit("Bad", "5", "")
        click("Cancel")
        assertEquals(2, NativeAlarm.state(app).alarms.size)
        // The first Edit button belongs to Work, the first alarm added.
        rule.onAllNodesWithText("Edit")[0].performClick()
        edit("Work", "7", "30")
        assertEquals(setOf(7 to 30, 23 to 59), scheduled.map { hourMinute(it.triggerAtTime) }.toSet())
        // Cancelling every alarm by hand and then sending ACTION_TIME_CHANGED checks that a clock
        // change schedules all enabled alarms again.
        scheduled.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idle()
        assertEquals(2, scheduled.size)
        // The second switch turns Nap off, so only Work stays scheduled; deleting Work afterwards
        // leaves nothing scheduled.
        rule.onAllNodes(isToggleable())[1].performClick()
        assertEquals(listOf(7 to 30), scheduled.map { hourMinute(it.triggerAtTime) })
        rule.onAllNodesWithText("Delete")[0].performClick()
        assertEquals(0, scheduled.size)
        assertEquals(listOf("Nap"), NativeAlarm.state(app).alarms.map { it.name })
    }

    @Test
    fun nextTriggerKeepsWeekdaysAndTime() {
        // From a fixed Wednesday at 08:00, each case gives hours until the next ring: 9:00 today
        // is 1, 7:00 tomorrow is 23, and 8:00 itself counts as passed, giving 24. The day masks
        // imply bit 0 is Monday (120 hours ahead), bit 2 is Wednesday (9:00 today, 1 hour) and bit
        // 6 is Sunday (96 hours).
        val wednesday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 8, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val hour = 3_600_000L
        fun next(h: Int, days: Int) = (NativeAlarm.nextTrigger(ClockAlarm("a", "", h, 0, days), wednesday) - wednesday) / hour
        assertEquals(listOf(1L, 23L, 24L, 120L, 1L, 96L), listOf(next(9, 0), next(7, 0), next(8, 0), next(8, 1), next(9, 4), next(8, 64)))
    }

    @Test
    fun firedAlarmRingsUntilStopped() {
        add("Wake", "6", "0")
        val service = run(ClockAlarmService::class.java, started(scheduled.single().operation))
        shows("Wake")
        // A ringing alarm forces full screen brightness, and Stop restores -1, the value that
        // follows the system setting.
        assertEquals(1f, rule.activity.window.attributes.screenBrightness)
        // The private player field is read by reflection to confirm that sound is playing.
        assertTrue((service.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(service) as MediaPlayer).isPlaying)
        val notification = notifications.getNotification(4302)
        assertEquals(listOf("Stop", "Snooze 10 min"), notification.actions.map { it.title.toString() })
        // Stopping a one-time alarm disables it, so nothing stays scheduled.
        click("Stop")
        rule.onNodeWithText("Wake").assertDoesNotExist()
        assertEquals(-1f, rule.activity.window.attributes.screenBrightness)
        assertFalse(NativeAlarm.state(app).alarms.single().enabled)
        assertEquals(0, scheduled.size)
        // After the alarm is switched back on and fires again, the Stop action of the earlier
        // notification still silences the current ring.
        rule.onAllNodes(isToggleable())[0].performClick()
        run(ClockAlarmService::class.java, started(scheduled.single().operation))
        notification.actions[0].actionIntent.send()
        idle()
        assertTrue(ringing().isEmpty())
    }

    @Test
    fun snoozeRingsAgainAndStaleTokensRingNothing() {
        add("Wake", "6", "0", "Mo")
        // Kept from before the snooze, so its token is outdated once the snooze is scheduled.
        val stale = started(scheduled.single().operation)
        run(ClockAlarmService::class.java, stale)
        click("Snooze 10 min")
        rule.onNodeWithText("Wake").assertDoesNotExist()
        val snooze = scheduled.first()
        // The snooze is ten minutes ahead, with two seconds of slack for test run time.
        assertEquals(System.currentTimeMillis() + 600_000.0, snooze.triggerAtTime.toDouble(), 2_000.0)
        // The weekly Monday ring stays scheduled next to the snooze.
        assertEquals(2, scheduled.size)
        // Delivering the stale intent makes the service stop itself without ringing.
        assertTrue(shadowOf(run(ClockAlarmService::class.java, stale)).isStoppedBySelf)
        assertTrue(ringing().isEmpty())
        run(ClockAlarmService::class.java, started(snooze.operation))
        shows("Wake")
        // After the snooze rings, the repeating alarm stays enabled and its snooze time is cleared
        // to 0.
        assertTrue(NativeAlarm.state(app).alarms.single().let { it.enabled && it.snoozeAt == 0L })
    }

    @Test
    fun movedClockKeepsThisBootsSnoozeOnElapsedTime() {
        val boot = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0)
        val elapsed = SystemClock.elapsedRealtime() + 300_000L
        // Both alarms hold a snooze 300 000 ms ahead on the elapsed clock: one tagged with this
        // boot count and one with the boot before.
        NativeAlarm.save(app, listOf(boot, boot - 1).map {
            ClockAlarm("$it", "", 6, 0, enabled = true, snoozeAt = 1_000L, snoozeToken = "t", snoozeElapsed = elapsed, snoozeBoot = it)
        })
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        idle()
        val (current, earlier) = NativeAlarm.state(app).alarms
        // Only the alarm from this boot has its wall-clock snooze rebuilt from the remaining
        // elapsed time, about five minutes from now. The other keeps 1 000 because its elapsed
        // value belongs to another boot.
        assertEquals(System.currentTimeMillis() + 300_000.0, current.snoozeAt.toDouble(), 2_000.0)
        assertEquals(1_000L, earlier.snoozeAt)
        // Rescheduling after a boot leaves the rebuilt snooze time unchanged.
        NativeAlarm.reschedule(app, true, afterBoot = true)
        assertEquals(current.snoozeAt, NativeAlarm.state(app).alarms[0].snoozeAt)
    }

    @Test
    fun timerPausesResumesRingsAndStops() {
        fun start(minutes: String, seconds: String) = type("Minutes", minutes).also { type("Seconds", seconds); click("Start") }
        start("1", "30")
        // 1:30 is 90 000 ms, scheduled against elapsed realtime rather than wall time.
        assertEquals(SystemClock.elapsedRealtime() + 90_000L, scheduled.single().triggerAtTime)
        shows("1:30")
        click("Pause")
        shows("Paused")
        // Pausing cancels the pending alarm, and Resume schedules the remaining time again.
        assertTrue(scheduled.isEmpty())
        click("Resume")
        assertEquals(SystemClock.elapsedRealtime() + 90_000.0, scheduled.single().triggerAtTime.toDouble(), 1_000.0)
        run(ClockTimerService::class.java, started(scheduled.single().operation))
        shows("Time is up")
        assertEquals("Time is up", notifications.getNotification(4301).extras.getString("android.text"))
        click("Stop")
        assertNull(notifications.getNotification(4301))
        // A zero duration schedules nothing.
        start("", "0")
        assertTrue(scheduled.isEmpty())
        NativeTimer.start(app, 5_000L)
        val players = mutableListOf<MediaPlayer>()
        // Every MediaPlayer created from here on is recorded, so the first one can be inspected
        // after a second firing.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val service = run(ClockTimerService::class.java, started(scheduled.single().operation))
        NativeTimer.start(app, 5_000L)
        // A second firing delivered to the same service with startId 2 must release the first
        // player (END state) rather than play over it.
        service.onStartCommand(started(scheduled.single().operation), 0, 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        // A copy of the Stop action's saved intent, run in a fresh service that stops itself,
        // clears the finished flag and the notification.
        val stop = Intent(shadowOf(notifications.getNotification(4301).actions[0].actionIntent).savedIntent)
        assertTrue(shadowOf(run(ClockTimerService::class.java, stop)).isStoppedBySelf)
        assertFalse(NativeTimer.state(app).finished)
        assertNull(notifications.getNotification(4301))
    }

    @Test
    fun timerConsumesOnlyTheCurrentTokenOnceAndPausesAfterRestart() {
        // Each start issues a new token, so the intent from the first start is no longer accepted.
        NativeTimer.start(app, 5_000L)
        val old = started(scheduled.single().operation)
        NativeTimer.start(app, 60_000L)
        val current = started(scheduled.single().operation)
        assertFalse(NativeTimer.consume(app, old))
        // With the same boot count, reconcile keeps the timer running.
        NativeTimer.reconcile(app)
        assertTrue(NativeTimer.state(app).running)
        // Raising BOOT_COUNT looks like a reboot, so reconcile pauses the timer with about 60 s
        // left and rejects the token issued before.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1 + Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0))
        NativeTimer.reconcile(app)
        assertTrue(NativeTimer.state(app).paused)
        assertEquals(60_000.0, NativeTimer.state(app).left.toDouble(), 2_000.0)
        assertFalse(NativeTimer.consume(app, current))
        NativeTimer.resume(app)
        val resumed = started(scheduled.single().operation)
        // A token is accepted once; consuming the same intent a second time fails.
        assertTrue(NativeTimer.consume(app, resumed))
        assertFalse(NativeTimer.consume(app, resumed))
    }

    @Test
    fun alarmSoundIsChosenPreviewedAndReset() {
        // Writes 64 bytes into the cache directory so the picked URI points at a real file.
        fun file(name: String) = Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(ByteArray(64)) }))
        click("Alarm sound (all alarms) ▾")
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick("Choose sound", file("bell.ogg"), "bell.ogg").action)
        // After a sound is chosen, only one "Device default" label is left on screen.
        assertEquals(1, rule.onAllNodesWithText("Device default").fetchSemanticsNodes().size)
        click("Listen")
        click("Stop preview")
        shows("Listen")
        // With no media info every load fails, so the error appears and bell.ogg stays selected.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> null }
        pick("Choose sound", file("broken.ogg"), "Sound could not be loaded. Try another sound.")
        shows("bell.ogg")
        // Resetting brings back the second "Device default" label.
        click("Use device default")
        assertEquals(2, rule.onAllNodesWithText("Device default").fetchSemanticsNodes().size)
    }

    @Test
    fun exportedAlarmsAreRestoredFromTheFile() {
        val file = Intent().setData(Uri.fromFile(File(app.filesDir, "alarms.json")))
        fun names() = NativeAlarm.state(app).alarms.map { it.name }
        // Only Work is built with enabled true, matching the single alarm scheduled after the
        // restore.
        NativeAlarm.save(app, listOf(ClockAlarm("a", "Work", 6, 30, 5, true), ClockAlarm("b", "Nap", 14, 0)))
        pick("Export", file, "Alarms exported.")
        assertEquals(listOf("Work", "Nap"), parseClockBackup(File(app.filesDir, "alarms.json").readText()).alarms.map { it.name })
        NativeAlarm.save(app, emptyList())
        // Import asks for confirmation first; Cancel leaves the emptied list untouched.
        pick("Import", file, "Restore")
        click("Cancel")
        assertEquals(emptyList<String>(), names())
        pick("Import", file, "Restore")
        click("Restore")
        assertEquals(listOf("Work", "Nap"), names())
        assertEquals(1, scheduled.size)
        // Hour 30 makes the whole file invalid, so nothing is replaced.
        File(app.filesDir, "alarms.json").writeText("""{"alarms":[{"id":"c","name":"Late","hour":30,"minute":0,"days":0,"enabled":true}]}""")
        pick("Import", file, "This file is not a valid backup.")
        assertEquals(listOf("Work", "Nap"), names())
    }

    @Test
    fun parseRefusesWhatIsNotABackup() {
        fun backup(fields: String) = """{"alarms":[{"id":"a","name":"","enabled":true,$fields}]}"""
        // Rejected in turn: truncated JSON, a missing alarms list, a missing days field, hour 24,
        // minute 60 and a days mask of 128, beyond seven bits.
        listOf("{", "{}", backup(""""hour":1,"minute":0"""), backup(""""hour":24,"minute":0,"days":0"""),
            backup(""""hour":1,"minute":60,"days":0"""), backup(""""hour":1,"minute":0,"days":128"""),
        ).forEach { assertThrows(Exception::class.java) { parseClockBackup(it) } }
        // The boundary values 23:59 with all seven days (127) are accepted.
        assertEquals(ClockAlarm("a", "", 23, 59, 127, true), parseClockBackup(backup(""""hour":23,"minute":59,"days":127""")).alarms.single())
    }

    @Test @Config(qualifiers = "+de")
    fun german() = shows("Wecker hinzufügen", "Starten", "Timer-Ton ▾", "Weckton (alle Wecker) ▾")

    @Test @Config(qualifiers = "+hr")
    fun croatian() = shows("Dodaj alarm", "Pokreni", "Zvuk mjerača ▾", "Zvuk alarma (svi alarmi) ▾")

    /**
     * French has no translation, so the English strings are shown.
     */
    @Test @Config(qualifiers = "+fr")
    fun otherLanguagesInEnglish() = shows("Add alarm", "Start", "Timer sound ▾", "Alarm sound (all alarms) ▾")
}
