/*
 * Routes incoming broadcasts by action to NativeAlarm. The stop and snooze actions go to their
 * matching calls, and time, zone, package, exact-alarm permission and boot events all lead to
 * reschedule. Any other action matches no branch and is ignored.
 */
package org.fenvato.digitalclock

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ClockAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "org.fenvato.digitalclock.STOP_ALARM" -> NativeAlarm.stop(context)
            "org.fenvato.digitalclock.SNOOZE_ALARM" -> NativeAlarm.snooze(context)
            // The wall clock or time zone moved: reschedule against the new time.
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> NativeAlarm.reschedule(context, true)
            // These calls pass only the context, so reschedule's other parameters keep their
            // defaults.
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> NativeAlarm.reschedule(context)
            // Boot is the only branch that passes afterBoot by name.
            Intent.ACTION_BOOT_COMPLETED -> NativeAlarm.reschedule(context, afterBoot = true)
        }
    }
}
