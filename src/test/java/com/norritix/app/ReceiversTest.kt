package com.norritix.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.norritix.standin.StandInBulb
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val notifications
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun alarm(bulbId: String, action: String, uid: String) {
        context.sendBroadcast(Intent(context, BulbAlarmReceiver::class.java)
            .putExtra("bulbId", bulbId).putExtra("action", action).putExtra("userId", uid))
        waitUntil { notifications.size == 1 && scheduledAlarms.size == 1 }
    }

    @Test
    fun scheduledActionSwitchesTheBulbNotifiesAndRearms() {
        val uid = signInNewUser()
        val bulbs = bulbsOf(uid)
        StandInBulb("127.0.0.50", 80, "NX-50").use { device ->
            bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.50"))
            val before = System.currentTimeMillis()
            alarm("b1", "on", uid)
            assertTrue(device.isOn)
            assertEquals(true, read(bulbs.child("b1/on"), Boolean::class.java))
            assertEquals("none", read(bulbs.child("b1/command"), String::class.java))
            assertTrue(read(bulbs.child("b1/lastUsed"), Long::class.java)!! >= before)
            assertEquals("💡 Bulb turned ON", notifications[0].extras.getString(Notification.EXTRA_TEXT))
            val rearmed = shadowOf(scheduledAlarms[0].operation).savedIntent
            assertEquals(listOf("b1", "on", uid), listOf("bulbId", "action", "userId").map { rearmed.getStringExtra(it) })
            assertEquals(before + 24 * 3_600_000.0, scheduledAlarms[0].triggerAtTime.toDouble(), 60_000.0)
        }
    }

    @Test
    fun scheduledActionFallsBackToACommand() {
        val uid = signInNewUser()
        val bulbs = bulbsOf(uid)
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.51", isOn = true))
        alarm("b1", "off", uid)
        assertEquals("off", read(bulbs.child("b1/command"), String::class.java))
        assertEquals(false, read(bulbs.child("b1/on"), Boolean::class.java))
        assertEquals("🌙 Bulb turned OFF", notifications[0].extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun bootRestoresEnabledSchedulesOnly() {
        val uid = signInNewUser()
        val bulbs = bulbsOf(uid)
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.9", schedule = Schedule(true, "07:30", "22:05")))
        bulbs.child("b2").setValue(Bulb("b2", "Fan", "127.0.0.10", schedule = Schedule(false, "06:00", "07:00")))
        bulbs.child("b3").setValue(Bulb("b3", "Hall", "127.0.0.11"))
        // Stored as ScheduleActivity saves it: no onTime/offTime, the times in weekSchedule.
        bulbs.child("b4").setValue(Bulb("b4", "Desk", "127.0.0.12", schedule = Schedule(true, weekSchedule = mapOf(
            "WED" to DaySchedule(true, listOf(TimeSlot("a", "08:00", "10:00"), TimeSlot("b", "18:30", "23:15"))),
            "FRI" to DaySchedule(false, listOf(TimeSlot("c", "09:00", "11:00")))))))

        context.sendBroadcast(Intent("com.norritix.app.OTHER").setClass(context, BootReceiver::class.java))
        waitUntil { true }
        assertTrue(scheduledAlarms.isEmpty())

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { scheduledAlarms.size == 6 }
        // The broadcast is kept alive until the database read has been handled, then finished.
        val boot = shadowOf(shadowOf(context).getReceiversForIntent(Intent(Intent.ACTION_BOOT_COMPLETED)).single())
        assertTrue(boot.wentAsync())
        waitUntil { shadowOf(boot.originalPendingResult).future.isDone }
        val now = System.currentTimeMillis()
        val set = scheduledAlarms.map { alarm ->
            val pending = shadowOf(alarm.operation)
            val bulbId = pending.savedIntent.getStringExtra("bulbId")
            val days = if (bulbId == "b4") 7 else 1
            assertTrue(alarm.triggerAtTime > now - 60_000 && alarm.triggerAtTime <= now + days * 24 * 3_600_000)
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            val weekly = if (bulbId == "b4") " day ${at.get(Calendar.DAY_OF_WEEK)} code ${pending.requestCode}" else ""
            "$bulbId ${pending.savedIntent.getStringExtra("action")} ${at.get(Calendar.HOUR_OF_DAY)}:${at.get(Calendar.MINUTE)}$weekly"
        }
        val wed = { slot: Int, on: Boolean -> " day ${Calendar.WEDNESDAY} code ${ScheduleActivity.getRequestCode("b4", 2, slot, on)}" }
        assertEquals(setOf("b1 on 7:30", "b1 off 22:5", "b4 on 8:0" + wed(0, true), "b4 off 10:0" + wed(0, false),
            "b4 on 18:30" + wed(1, true), "b4 off 23:15" + wed(1, false)), set.toSet())
    }

    @Test
    fun bootWithNobodySignedInSignsInAnonymously() {
        FirebaseAuth.getInstance().signOut()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { FirebaseAuth.getInstance().currentUser != null }
    }
}
