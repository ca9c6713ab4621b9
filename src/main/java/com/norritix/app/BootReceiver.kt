/*
 * On device boot, re-arms bulb on/off alarms from the current user's stored bulb schedules.
 * onReceive hands a goAsync result down through sign-in (anonymous if there is no user), a
 * one-shot read of users/<uid>/bulbs, and per-bulb scheduling. The sign-in failure and both read
 * callbacks call finish on that result. Bulbs whose schedule has no onTime are handed day by day
 * to AdvancedScheduleActivity; the others get one exact ON alarm and one exact OFF alarm aimed at
 * BulbAlarmReceiver.
 */
package com.norritix.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and goAsync is not called for them.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("BootReceiver", "📱 Phone restarted, restoring alarms...")
            // Keeps the broadcast alive until the database read is handled; finish() ends it.
            restoreAllAlarms(context, goAsync())
        }
    }

    private fun restoreAllAlarms(context: Context, pendingResult: PendingResult) {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // With no current user, an anonymous sign-in supplies the uid used in the path; if sign-in
        // fails or still leaves no user, the broadcast is finished without scheduling anything.
        if (currentUser == null) {
            // Sign in first
            auth.signInAnonymously().addOnSuccessListener {
                val userId = auth.currentUser?.uid ?: return@addOnSuccessListener pendingResult.finish()
                loadAndRestoreAlarms(context, userId, pendingResult)
            }.addOnFailureListener { pendingResult.finish() }
        } else {
            loadAndRestoreAlarms(context, currentUser.uid, pendingResult)
        }
    }

    private fun loadAndRestoreAlarms(context: Context, userId: String, pendingResult: PendingResult) {
        val database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/").reference

        database.child("users").child(userId).child("bulbs")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    var count = 0
                    // Children that don't map to a Bulb or have no schedule are skipped. count
                    // counts bulbs with an enabled schedule, so a bulb restored day by day still
                    // adds one.
                    for (bulbSnapshot in snapshot.children) {
                        val bulb = bulbSnapshot.getValue(Bulb::class.java) ?: continue
                        val schedule = bulb.schedule ?: continue

                        if (schedule.enabled) {
                            scheduleAlarmsForBulb(context, bulb.id, schedule, userId)
                            count++
                        }
                    }
                    Log.d("BootReceiver", "✅ Restored $count alarms")
                    pendingResult.finish()
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("BootReceiver", "Failed to restore alarms: ${error.message}")
                    pendingResult.finish()
                }
            })
    }

    private fun scheduleAlarmsForBulb(context: Context, bulbId: String, schedule: Schedule, userId: String) {
        // ScheduleActivity saves no onTime; its times are in weekSchedule, restored day by day
        // as ScheduleActivity sets them.
        if (schedule.onTime.isEmpty()) {
            // dayIndex is the position of the key in ScheduleActivity.dayKeys, so the order of
            // that list decides which index each day is scheduled under.
            ScheduleActivity.dayKeys.forEachIndexed { dayIndex, dayKey ->
                val day = schedule.weekSchedule[dayKey]
                if (day?.enabled == true) {
                    AdvancedScheduleActivity.scheduleAlarmsForDay(context, bulbId, userId, dayIndex, day.timeSlots)
                }
            }
            return
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Parse ON time
        val onCalendar = Calendar.getInstance()
        // onTime is "H:mm" with numeric parts.
        val (onHour, onMinute) = schedule.onTime.split(":")
        onCalendar.set(Calendar.HOUR_OF_DAY, onHour.toInt())
        onCalendar.set(Calendar.MINUTE, onMinute.toInt())
        onCalendar.set(Calendar.SECOND, 0)
        onCalendar.set(Calendar.MILLISECOND, 0)

        // A time already past, or equal to now, moves to tomorrow; e.g. at 22:00 an onTime of
        // "7:30" first lands on today's 07:30, which is past, so it becomes tomorrow's 07:30.
        if (onCalendar.timeInMillis <= System.currentTimeMillis()) {
            onCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Parse OFF time
        val offCalendar = Calendar.getInstance()
        val (offHour, offMinute) = schedule.offTime.split(":")
        offCalendar.set(Calendar.HOUR_OF_DAY, offHour.toInt())
        offCalendar.set(Calendar.MINUTE, offMinute.toInt())
        offCalendar.set(Calendar.SECOND, 0)
        offCalendar.set(Calendar.MILLISECOND, 0)

        // ON and OFF roll forward independently, so OFF can fire first: at 12:00 with ON "10:00"
        // and OFF "14:00", ON goes to tomorrow 10:00 while OFF stays today 14:00.
        if (offCalendar.timeInMillis <= System.currentTimeMillis()) {
            offCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Create intents
        val onIntent = Intent(context, BulbAlarmReceiver::class.java).apply {
            putExtra("bulbId", bulbId)
            putExtra("action", "on")
            putExtra("userId", userId)
        }

        val offIntent = Intent(context, BulbAlarmReceiver::class.java).apply {
            putExtra("bulbId", bulbId)
            putExtra("action", "off")
            putExtra("userId", userId)
        }

        // Masking clears the sign bit of the hash, then doubling gives ON an even code and OFF the
        // next odd one, so each bulb has two separate PendingIntent slots; a hash of 5 gives 10
        // and 11.
        val onRequestCode = (bulbId.hashCode() and 0x7FFFFFFF) * 2
        val offRequestCode = (bulbId.hashCode() and 0x7FFFFFFF) * 2 + 1
        onIntent.putExtra("requestCode", onRequestCode)
        offIntent.putExtra("requestCode", offRequestCode)

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
        // so restoring again replaces the alarm rather than adding a second one.
        val onPendingIntent = PendingIntent.getBroadcast(
            context, onRequestCode, onIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val offPendingIntent = PendingIntent.getBroadcast(
            context, offRequestCode, offIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setExactAndAllowWhileIdle can throw SecurityException where exact alarms are not
        // permitted; the catch logs it, and since the ON alarm is set first, it may already be set
        // when the OFF one fails.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, onCalendar.timeInMillis, onPendingIntent
            )
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, offCalendar.timeInMillis, offPendingIntent
            )
            Log.d("BootReceiver", "Alarm restored for bulb: $bulbId")
        } catch (e: Exception) {
            Log.e("BootReceiver", "Failed to set alarm", e)
        }
    }
}
